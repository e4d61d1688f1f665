// Stand-in for the Bukkit API (org.bukkit.command.SimpleCommandMap): the known commands by label
// (plain and "plugin:label"), read by reflection as on a real server.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public void register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.putIfAbsent(label, command);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    boolean unregister(Command command) {
        return knownCommands.values().removeIf(c -> c == command);
    }

    /** Runs "label args..."; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
