// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager, as SimplePluginManager): loads plugin
// jars, enables and disables plugins, registers their commands and calls their event handlers.
// The fields plugins, lookupNames and commandMap are read by reflection, as on a real server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventPriority priority,
                                     boolean ignoreCancelled) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Loads a plugin jar (not enabled): plugin.yml, its own class loader, data folder plugins/NAME. */
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            if (jar.getJarEntry("plugin.yml") == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        } catch (java.io.IOException e) {
            throw new InvalidPluginException(e);
        }
        if (getPlugin(description.getName()) != null) {
            throw new InvalidPluginException("Ambiguous plugin name `" + description.getName() + "'");
        }
        // No depend entries are checked, whereas Bukkit refuses a plugin whose hard dependencies
        // are missing.
        try {
            PluginClassLoader loader = new PluginClassLoader(file, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(file.getParentFile(), description.getName()), file, loader);
            addPlugin(plugin);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | java.net.MalformedURLException e) {
            throw new InvalidPluginException(e);
        }
    }

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getName().replace(' ', '_').toLowerCase(Locale.ROOT), plugin);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // Only each command's usage is read; aliases, description, permission and
        // permission-message from plugin.yml are ignored, unlike Bukkit.
        plugin.getDescription().getCommands().forEach((name, values) -> commandMap.register(plugin.getName(),
            new PluginCommand(name, values.get("usage") == null ? null : values.get("usage").toString(), plugin)));
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only public methods, inherited ones included, are scanned; Bukkit also registers
        // non-public @EventHandler methods declared in the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
            }
        }
    }

    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (RegisteredHandler handler : handlers) {
                // A handler matches any event that is an instance of its parameter type, so one
                // taking a parent class hears every subclass; Bukkit binds each handler to the
                // handler list of its declared event class and refuses classes without one.
                if (handler.priority() != priority || !handler.method().getParameterTypes()[0].isInstance(event)
                        || (handler.ignoreCancelled() && event.isCancelled())) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    server.getLogger().log(Level.SEVERE, "Could not call handler " + handler.method(), e);
                }
            }
        }
    }

    /** True when a plugin.yml declares this permission with "default: true" (granted to everyone). */
    public boolean isDefaultPermission(String permission) {
        for (Plugin plugin : plugins) {
            Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
            // Only default true counts; defaults false, op and not op, and permissions registered
            // in code rather than in plugin.yml, are not considered as Bukkit would.
            if (declared != null && "true".equals(String.valueOf(declared.get("default")))) {
                return true;
            }
        }
        return false;
    }
}
