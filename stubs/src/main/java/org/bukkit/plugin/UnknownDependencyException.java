// Stand-in for the Bukkit API (org.bukkit.plugin.UnknownDependencyException).
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
    public UnknownDependencyException(String message) {
        super(message);
    }
}
