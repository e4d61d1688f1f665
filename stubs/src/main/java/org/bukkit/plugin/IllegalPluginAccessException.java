// Stand-in for the Bukkit API (org.bukkit.plugin.IllegalPluginAccessException): what a disabled
// plugin gets when it schedules a task or registers a listener.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
