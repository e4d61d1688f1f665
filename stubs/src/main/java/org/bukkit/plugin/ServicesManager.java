// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager): services plugins provide to
// others (such as Vault's economy).
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority is ignored: getRegistration returns the first provider registered, not the
        // highest-priority one as in Bukkit.
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service) {
                return (RegisteredServiceProvider<T>) provider;
            }
        }
        return null;
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }
}
