// Stand-in for the Bukkit API (org.bukkit.plugin.InvalidDescriptionException).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause) {
        // Message is cause.getMessage(), not cause.toString() as in Bukkit.
        super(cause.getMessage(), cause);
    }
}
