// Stand-in for the Bukkit API (org.bukkit.plugin.PluginLogger): a plugin's logger, whose lines
// carry "[PluginName] " and go to the server's log.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(String pluginName, Logger serverLogger) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        setParent(serverLogger);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
