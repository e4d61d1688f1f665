// Stand-in for the Vault API (net.milkbowl.vault.economy.Economy): the economy a provider plugin
// registers in the ServicesManager; the members the project's code calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();

    String currencyNamePlural();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
