/*
 * Loads, enables, disables, unloads and reloads Bukkit plugins while the server runs, finding
 * plugins by case-insensitive name and jar files through their plugin.yml. Loading reads the
 * description first, hands the jar to the server's plugin manager, registers the result, calls
 * onLoad, enables it and resyncs commands. Unloading disables the plugin, strips it from the
 * manager's internal plugin list, name lookup and command map via reflection, then closes its
 * class loader. reloadPlugin chains the two around the same jar, and the safeLoadPlugin variants
 * return failures as LoadResult values instead of throwing.
 */
package fr.elrelia.plugins;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginLoader {
    
    /**
     * Only its data folder and logger are used; the plugins directory is taken as that folder's
     * parent, so plugins/Host gives plugins.
     */
    private final JavaPlugin hostPlugin;
    private final Logger logger;
    
    /**
     * isPaperServer treats the presence of this class on the classpath as a sign of a Paper
     * server.
     */
    private static final String PAPER_ENTRYPOINT_HANDLER = "io.papermc.paper.plugin.entrypoint.EntrypointHandler";
    private static final String PAPER_LAUNCH_ENTRYPOINT_HANDLER = "io.papermc.paper.plugin.entrypoint.LaunchEntryPointHandler";
    
    public PluginLoader(JavaPlugin plugin) {
        this.hostPlugin = plugin;
        this.logger = plugin.getLogger();
    }

    public File getPluginsDirectory() {
        return hostPlugin.getDataFolder().getParentFile();
    }
    
    public PluginManager getPluginManager() {
        return Bukkit.getPluginManager();
    }

    public Plugin[] getPlugins() {
        return getPluginManager().getPlugins();
    }

    /**
     * Linear scan of the manager's current plugins; the first whose name matches ignoring case
     * wins, so "essentials" finds "Essentials".
     */
    public Optional<Plugin> getPlugin(String name) {
        return Arrays.stream(getPlugins())
                .filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst();
    }
    
    public boolean isPluginLoaded(String name) {
        return getPlugin(name).isPresent();
    }
    
    public boolean isPluginEnabled(String name) {
        return getPlugin(name).map(Plugin::isEnabled).orElse(false);
    }
    
    /**
     * Reads plugin.yml straight from the jar without loading any plugin classes. Every failure,
     * including an unreadable jar or a missing entry, leaves as InvalidDescriptionException,
     * because the outer catch rewraps whatever the block throws.
     */
    public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("plugin.yml not found in " + file.getName());
            }
            try (InputStream is = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(is);
            }
        } catch (Exception e) {
            throw new InvalidDescriptionException(e);
        }
    }
    
    /**
     * Returns true only when this call actually moved the plugin from disabled to enabled; an
     * already enabled plugin gives false and is left untouched.
     */
    public boolean enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return false;
        }
        
        getPluginManager().enablePlugin(plugin);
        if (!plugin.isEnabled()) {
            return false; // its enable hook failed: the plugin manager left it disabled
        }
        
        logger.info("Plugin " + plugin.getName() + " enabled successfully");
        return true;
    }
    
    public boolean enablePlugin(String name) {
        return getPlugin(name).map(this::enablePlugin).orElse(false);
    }

    /**
     * Threads started by the plugin are stopped before the manager disables it; false means the
     * plugin was already disabled and nothing was done.
     */
    public boolean disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return false;
        }
        
        stopPluginThreads(plugin);
        
        getPluginManager().disablePlugin(plugin);
        
        logger.info("Plugin " + plugin.getName() + " disabled successfully");
        return true;
    }
    
    public boolean disablePlugin(String name) {
        return getPlugin(name).map(this::disablePlugin).orElse(false);
    }

    /**
     * Scans every live thread in the JVM. Each thread traced to the plugin's class loader is
     * interrupted, given up to 2000 ms to exit, and forced to stop if it is still alive. Any
     * throwable raised along the way is logged, and the scan moves on to the next thread.
     */
    private void stopPluginThreads(Plugin plugin) {
        ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();
        
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {
            if (isThreadFromClassLoader(thread, pluginClassLoader)) {
                try {
                    thread.interrupt();
                    thread.join(2000);
                    
                    if (thread.isAlive()) {
                        logger.warning("Force stopping thread from " + plugin.getName() + ": " + thread.getName());
                        thread.stop();
                    }
                } catch (Throwable t) {
                    logger.warning("Error stopping thread: " + t.getMessage());
                }
            }
        }
    }
    
    /**
     * A thread counts as the plugin's if its own class, or the Runnable held in Thread's private
     * target field, was loaded by the given loader. If the reflective read fails, only the class
     * check decides.
     */
    private boolean isThreadFromClassLoader(Thread thread, ClassLoader classLoader) {
        if (classLoader.equals(thread.getClass().getClassLoader())) {
            return true;
        }
        
        try {
            Field targetField = Thread.class.getDeclaredField("target");
            targetField.setAccessible(true);
            Object target = targetField.get(thread);
            
            if (target != null && classLoader.equals(target.getClass().getClassLoader())) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        
        return false;
    }
    
    /**
     * Order matters here. The name is read from plugin.yml before loading, so a duplicate load
     * returns the existing instance instead of creating a second copy. The plugin is registered in
     * the manager's list before onLoad and enabling, and commands are resynced last. Missing
     * dependencies, bad jars and bad descriptions are rethrown as IllegalStateException with the
     * file or plugin name added.
     */
    public Plugin loadPlugin(File file) throws Exception {
        if (!file.exists()) {
            throw new IllegalArgumentException("Plugin file does not exist: " + file.getAbsolutePath());
        }
        
        PluginDescriptionFile description = getPluginDescription(file);
        String pluginName = description.getName();
        
        if (isPluginLoaded(pluginName)) {
            logger.warning("Plugin " + pluginName + " is already loaded");
            return getPlugin(pluginName).orElse(null);
        }
        
        Plugin plugin;
        
        try {
            if (isPaperServer()) {
                plugin = loadPluginPaper(file);
            } else {
                plugin = getPluginManager().loadPlugin(file);
            }
        } catch (UnknownDependencyException e) {
            throw new IllegalStateException("Missing dependency for " + pluginName + ": " + e.getMessage(), e);
        } catch (InvalidPluginException e) {
            // Appends the cause's message in parentheses only when it is non-empty, giving
            // "Invalid plugin file: x.jar (reason)"; otherwise only the file name is shown.
            String detail = (e.getMessage() != null && !e.getMessage().isEmpty()) 
                ? " (" + e.getMessage() + ")" 
                : "";
            throw new IllegalStateException("Invalid plugin file: " + file.getName() + detail, e);
        } catch (InvalidDescriptionException e) {
            String detail = (e.getMessage() != null && !e.getMessage().isEmpty()) 
                ? " (" + e.getMessage() + ")" 
                : "";
            throw new IllegalStateException("Invalid plugin description in: " + file.getName() + detail, e);
        }
        
        if (plugin == null) {
            throw new IllegalStateException("Failed to load plugin: " + pluginName);
        }
        
        addToPluginsList(plugin);
        
        plugin.onLoad();
        
        // When this throws, the plugin stays loaded and registered even though it is not enabled.
        if (!enablePlugin(plugin)) {
            throw new IllegalStateException("Plugin " + pluginName + " was loaded but could not be enabled");
        }
        
        syncCommands();
        
        logger.info("Successfully loaded and enabled plugin: " + pluginName + " v" + plugin.getDescription().getVersion());
        
        return plugin;
    }
    
    public Plugin loadPlugin(String filename) throws Exception {
        // Appends .jar unless the name already ends with it in any letter case, so "Foo" looks for
        // Foo.jar and "Foo.JAR" is used unchanged. If that file is absent, the jars are searched
        // by their plugin.yml name instead.
        File pluginFile = new File(getPluginsDirectory(), filename + (filename.toLowerCase().endsWith(".jar") ? "" : ".jar"));
        
        if (!pluginFile.exists()) {
            pluginFile = findPluginFileByName(filename);
        }
        
        if (pluginFile == null || !pluginFile.exists()) {
            throw new IllegalStateException("Plugin file not found for: " + filename);
        }
        
        return loadPlugin(pluginFile);
    }

    /**
     * Returns the first jar in the plugins directory whose plugin.yml name matches ignoring case,
     * or null. Jars without a readable description are skipped, and a directory that cannot be
     * listed yields null.
     */
    private File findPluginFileByName(String pluginName) {
        File pluginsDir = getPluginsDirectory();
        File[] jars = pluginsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        
        if (jars == null) {
            return null;
        }
        
        for (File jar : jars) {
            try {
                PluginDescriptionFile desc = getPluginDescription(jar);
                if (desc.getName().equalsIgnoreCase(pluginName)) {
                    return jar;
                }
            } catch (InvalidDescriptionException ignored) {
            }
        }
        
        return null;
    }

    private boolean isPaperServer() {
        try {
            Class.forName(PAPER_ENTRYPOINT_HANDLER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private Plugin loadPluginPaper(File file) throws Exception {
        logger.info("Loading plugin using Paper's plugin system: " + file.getName());
        
        // Fails with ClassNotFoundException if Paper's runtime plugin classes are missing
        Class.forName("io.papermc.paper.plugin.manager.RuntimePluginEntrypointHandler");
        Class.forName("io.papermc.paper.plugin.storage.ProviderStorage");
        
        // The reflected reads of paperPluginManager and instanceManager only probe Paper's
        // internals. Whether they succeed or not, the jar is loaded through the standard manager's
        // loadPlugin. Any exception in this block, including one from the first loadPlugin call,
        // is logged and leads to exactly one more loadPlugin attempt.
        try {
            Field paperPluginManagerField = Bukkit.getServer().getClass().getDeclaredField("paperPluginManager");
            paperPluginManagerField.setAccessible(true);
            Object paperPluginManager = paperPluginManagerField.get(Bukkit.getServer());
            
            Field instanceManagerField = paperPluginManager.getClass().getDeclaredField("instanceManager");
            instanceManagerField.setAccessible(true);
            instanceManagerField.get(paperPluginManager);
            
            return getPluginManager().loadPlugin(file);
        } catch (Exception e) {
            logger.info("Paper direct loading failed, falling back to standard method: " + e.getMessage());
            return getPluginManager().loadPlugin(file);
        }
    }

    /**
     * Appends the plugin to the manager's private plugins list unless it is already there, so
     * calling this twice is harmless. Reflection failures are only logged, and loading continues.
     */
    private void addToPluginsList(Plugin plugin) {
        try {
            Field pluginsField = getPluginManager().getClass().getDeclaredField("plugins");
            pluginsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Plugin> plugins = (List<Plugin>) pluginsField.get(getPluginManager());
            
            if (!plugins.contains(plugin)) {
                plugins.add(plugin);
            }
        } catch (Throwable t) {
            logger.warning("Could not add plugin to plugins list: " + t.getMessage());
        }
    }

    /**
     * Reflectively invokes the server class's own syncCommands method; any failure, including the
     * method's absence, is silently ignored.
     */
    private void syncCommands() {
        try {
            Method syncMethod = Bukkit.getServer().getClass().getDeclaredMethod("syncCommands");
            syncMethod.setAccessible(true);
            syncMethod.invoke(Bukkit.getServer());
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * Disables the plugin first, then removes it from the manager's internals. If any internal
     * field cannot be read, an IllegalStateException is thrown and nothing is removed, although
     * the plugin has already been disabled by then.
     */
    public void unloadPlugin(Plugin plugin) {
        String pluginName = plugin.getName();
        
        disablePlugin(plugin);
        
        Object pluginManager = getPluginManager();
        List<Plugin> plugins;
        Map<String, Plugin> lookupNames;
        SimpleCommandMap commandMap;
        Map<String, Command> knownCommands;
        
        try {
            // Prefers Paper's instanceManager as the object holding plugin state. On any failure,
            // pluginManager keeps the Bukkit manager, and the fields below are read from that
            // instead.
            try {
                Field paperPluginManagerField = Bukkit.getServer().getClass().getDeclaredField("paperPluginManager");
                paperPluginManagerField.setAccessible(true);
                pluginManager = paperPluginManagerField.get(Bukkit.getServer());
                
                Field instanceManagerField = pluginManager.getClass().getDeclaredField("instanceManager");
                instanceManagerField.setAccessible(true);
                pluginManager = instanceManagerField.get(pluginManager);
            } catch (Throwable ignored) {
            }
            
            Field pluginsField = pluginManager.getClass().getDeclaredField("plugins");
            pluginsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Plugin> tmpPlugins = (List<Plugin>) pluginsField.get(pluginManager);
            plugins = tmpPlugins;
            
            Field lookupNamesField = pluginManager.getClass().getDeclaredField("lookupNames");
            lookupNamesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Plugin> tmpLookupNames = (Map<String, Plugin>) lookupNamesField.get(pluginManager);
            lookupNames = tmpLookupNames;
            
            Field commandMapField = pluginManager.getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            commandMap = (SimpleCommandMap) commandMapField.get(pluginManager);
            
            Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> tmpKnownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
            knownCommands = tmpKnownCommands;
        } catch (Throwable t) {
            logger.severe("Failed to get plugin internals for unloading: " + t.getMessage());
            throw new IllegalStateException("Could not unload " + pluginName + ": " + t.getMessage(), t);
        }
        
        plugins.remove(plugin);
        // Removes the entry under the lower-cased name, such as "essentials" for a plugin named
        // "Essentials".
        lookupNames.remove(pluginName.toLowerCase());
        
        // Walks every command map entry with an explicit iterator so entries can be removed
        // mid-loop. Each label or alias whose PluginCommand belongs to this exact plugin instance
        // is unregistered and dropped.
        Iterator<Map.Entry<String, Command>> it = knownCommands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Command> entry = it.next();
            if (entry.getValue() instanceof PluginCommand) {
                PluginCommand command = (PluginCommand) entry.getValue();
                if (command.getPlugin() == plugin) {
                    command.unregister(commandMap);
                    it.remove();
                }
            }
        }
        
        // Closing the URLClassLoader closes the jar files it opened; a failure is logged and
        // unloading still completes.
        if (plugin.getClass().getClassLoader() instanceof URLClassLoader) {
            try {
                ((URLClassLoader) plugin.getClass().getClassLoader()).close();
            } catch (Throwable t) {
                logger.warning("Failed to close classloader for " + pluginName + ": " + t.getMessage());
            }
        }
        
        syncCommands();
        
        // Only asks the JVM to collect garbage, such as the unloaded plugin's classes; nothing
        // waits for it to happen.
        System.gc();
        
        logger.info("Successfully unloaded plugin: " + pluginName);
    }
    
    /**
     * Does nothing when no plugin matches the name.
     */
    public void unloadPlugin(String name) {
        getPlugin(name).ifPresent(this::unloadPlugin);
    }
    
    /**
     * The jar is resolved before unloading, so a plugin whose file cannot be found is left
     * untouched rather than unloaded with nothing to load back. The returned instance is a new
     * object loaded from the same file.
     */
    public Plugin reloadPlugin(Plugin plugin) throws Exception {
        String pluginName = plugin.getName();
        File pluginFile = getPluginFile(plugin).orElse(null);
        
        if (pluginFile == null) {
            throw new IllegalStateException("Could not find JAR file for plugin: " + pluginName);
        }
        
        unloadPlugin(plugin);
        
        return loadPlugin(pluginFile);
    }

    /**
     * Calls JavaPlugin's protected getFile reflectively. If that fails, for example because the
     * plugin is not a JavaPlugin, it falls back to scanning jars by plugin.yml name and returns
     * empty when none match.
     */
    public Optional<File> getPluginFile(Plugin plugin) {
        try {
            Method getFileMethod = JavaPlugin.class.getDeclaredMethod("getFile");
            getFileMethod.setAccessible(true);
            return Optional.of((File) getFileMethod.invoke(plugin));
        } catch (Throwable e) {
            File file = findPluginFileByName(plugin.getName());
            return Optional.ofNullable(file);
        }
    }

    /**
     * Outcome of a load attempt: plugin is null on failure, and message carries the exception's
     * message, which may itself be null.
     */
    public static class LoadResult {
        private final boolean success;
        private final String message;
        private final Plugin plugin;
        
        public LoadResult(boolean success, String message, Plugin plugin) {
            this.success = success;
            this.message = message;
            this.plugin = plugin;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
        
        public Plugin getPlugin() {
            return plugin;
        }
        
        public static LoadResult success(Plugin plugin) {
            return new LoadResult(true, "Plugin loaded successfully", plugin);
        }
        
        public static LoadResult failure(String message) {
            return new LoadResult(false, message, null);
        }
    }
    
    /**
     * Never throws for load errors: each Exception is logged at SEVERE with its stack trace and
     * turned into a failure result.
     */
    public LoadResult safeLoadPlugin(File file) {
        try {
            Plugin plugin = loadPlugin(file);
            return LoadResult.success(plugin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load plugin: " + e.getMessage(), e);
            return LoadResult.failure(e.getMessage());
        }
    }
    
    /**
     * Works like the File form, but resolves the name through loadPlugin(String) and includes the
     * requested name in the log line.
     */
    public LoadResult safeLoadPlugin(String filename) {
        try {
            Plugin plugin = loadPlugin(filename);
            return LoadResult.success(plugin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load plugin " + filename + ": " + e.getMessage(), e);
            return LoadResult.failure(e.getMessage());
        }
    }
}
