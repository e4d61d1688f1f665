// Stand-in for the Bukkit API (org.bukkit.ChatColor): colour and format codes (section sign + code).
package org.bukkit;

public enum ChatColor {
    AQUA('b'), BOLD('l'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), RESET('r'), UNDERLINE('n'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Removes every colour or format code, as the console shows text. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
