// Stand-in for Vault with an economy plugin (what EssentialsX does through Vault): the host-side
// "Vault" plugin of the stand-in server registers an in-memory economy in the ServicesManager.
// The balances are kept in plugins/Vault/balances.yml: read at enable, written at disable.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads saved balances keyed by UUID string at enable, registers the in-memory provider as the
 * Economy service, and writes every balance back at disable.
 */
public class VaultPlugin extends JavaPlugin {
    private final Provider economy = new Provider();

    @Override
    public void onEnable() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "balances.yml"));
        saved.getKeys(false).forEach(uuid -> economy.balances.put(UUID.fromString(uuid), saved.getDouble(uuid)));
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getLogger().info("[Economy] Essentials Economy hooked.");
    }

    @Override
    public void onDisable() {
        YamlConfiguration saved = new YamlConfiguration();
        economy.balances.forEach((uuid, balance) -> saved.set(uuid.toString(), balance));
        try {
            saved.save(new File(getDataFolder(), "balances.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save the balances: " + e.getMessage());
        }
    }

    /** The economy: balances in memory, real arithmetic, no overdraft. */
    public static class Provider implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public String getName() {
            return "Essentials Economy";
        }

        @Override
        public String currencyNamePlural() {
            return "dollars";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || balance < amount) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, amount < 0 ? "Cannot withdraw negative funds" : "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
