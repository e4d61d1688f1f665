// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a command declared in a plugin's
// plugin.yml, run by the executor the plugin sets.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name);
        this.plugin = plugin;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException with this text instead, and also checks the command's
        // permission, which this stub skips.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            return true;
        }
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && usage != null && !usage.isEmpty()) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }
}
