// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender): the server console, which
// has every permission; what it is told is printed on stdout.
package org.bukkit.command;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            server.print(ChatColor.stripColor(line));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
