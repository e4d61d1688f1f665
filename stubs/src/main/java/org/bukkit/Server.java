// Stand-in for the Bukkit API (org.bukkit.Server): the stand-in game server itself. It holds the
// worlds, players, whitelist, plugins, scheduler and services, ticks a main thread 20 times a second
// and prints what players and the console see. standin.StandInServer drives it from the console.
// The whitelist and the players who have played (with their statistics) are kept in the working
// folder (whitelist.json, players.json): read at start, written on stop.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.google.gson.Gson;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final PrintStream out;
    private final File worldContainer;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final AtomicInteger mapIds = new AtomicInteger();
    private final Queue<Runnable> mainThreadQueue = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopRequested;
    private volatile Thread mainThread;

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                    + record.getLevel() + "]: " + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace.toString().stripTrailing();
                }
                print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new World(this, "world", false));
        worlds.put("world_nether", new World(this, "world_nether", true));
        loadPlayers();
    }

    /** What the server keeps of a player who has played. */
    private record PlayerData(String name, long firstPlayed, long lastPlayed, Map<String, Integer> statistics) {
    }

    private void loadPlayers() {
        Gson gson = new Gson();
        try {
            File whitelistFile = new File(worldContainer, "whitelist.json");
            if (whitelistFile.exists()) {
                for (String uuid : gson.fromJson(Files.readString(whitelistFile.toPath()), String[].class)) {
                    whitelist.add(UUID.fromString(uuid));
                }
            }
            File playersFile = new File(worldContainer, "players.json");
            if (playersFile.exists()) {
                for (PlayerData data : gson.fromJson(Files.readString(playersFile.toPath()), PlayerData[].class)) {
                    OfflinePlayer player = new OfflinePlayer(this, data.name());
                    player.firstPlayed = data.firstPlayed();
                    player.lastPlayed = data.lastPlayed();
                    player.statistics.putAll(data.statistics());
                    known.put(player.getUniqueId(), player);
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not read the whitelist or the players", e);
        }
    }

    private void savePlayers() {
        Gson gson = new Gson();
        try {
            worldContainer.mkdirs();
            Files.writeString(new File(worldContainer, "whitelist.json").toPath(), gson.toJson(whitelist.stream().map(UUID::toString).toList()));
            Files.writeString(new File(worldContainer, "players.json").toPath(), gson.toJson(known.values().stream()
                .map(p -> new PlayerData(p.getName(), p.firstPlayed, p.lastPlayed, p.statistics)).toList()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save the whitelist or the players", e);
        }
    }

    /** Prints a line of what the console or a player sees. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public int getMaxPlayers() {
        // Bukkit reads the player limit from server.properties; this stub always reports 20.
        return 20;
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public List<World> getWorlds() {
        // A default Bukkit server also loads world_the_end; this stub has only these two worlds,
        // in this fixed order.
        return List.of(worlds.get("world"), worlds.get("world_nether"));
    }

    public Location getSpawn() {
        return new Location(getWorld("world"), 0.5, World.SURFACE + 1, 0.5);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Bukkit returns an unmodifiable live view of the online players; this stub returns a copy
        // that later joins and quits leave unchanged.
        return List.copyOf(online);
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A player by exact name, else the online player whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        // Bukkit picks the prefix match closest in length to the text; this stub takes the first
        // in join order, so with "Builder123" joined before "Build", "Buil" gives "Builder123".
        return online.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
            .orElseGet(() -> new OfflinePlayer(this, name));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    public Set<UUID> getWhitelist() {
        return whitelist;
    }

    /**
     * Bukkit rereads whitelist.json here; this stub does nothing, so the file is read only in the
     * constructor.
     */
    public void reloadWhitelist() {
    }

    public boolean isDefaultPermission(String permission) {
        return pluginManager.isDefaultPermission(permission);
    }

    public int broadcastMessage(String message) {
        // Bukkit sends broadcasts only to holders of the bukkit.broadcast.user permission; this
        // stub sends to every online player and the console.
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            if (!line.isBlank() && pluginManager.getCommandMap().dispatch(sender, line)) {
                return true;
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command exception: /" + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new Inventory(holder, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() {
        return bossBars;
    }

    /** A map view of the area around a position (centre on the map grid, scale CLOSEST). */
    public MapView createMap(Location at) {
        int size = 128;
        int centerX = Math.floorDiv(at.getBlockX() + 64, size) * size + size / 2 - 64;
        int centerZ = Math.floorDiv(at.getBlockZ() + 64, size) * size + size / 2 - 64;
        return new MapView(mapIds.getAndIncrement(), at.getWorld(), centerX, centerZ, MapView.Scale.CLOSEST);
    }

    /** A player connects: the state of an earlier session is kept. */
    public Player addPlayer(String name, boolean op) {
        OfflinePlayer previous = getOfflinePlayer(name);
        Player player = new Player(previous, op, getSpawn());
        known.put(player.getUniqueId(), player);
        online.add(player);
        player.teleport(player.getLocation());
        return player;
    }

    public void removePlayer(Player player) {
        // The player stays in known, so its data is still written to players.json on stop.
        online.remove(player);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs an action on the main thread at the next tick. */
    public void runOnMainThread(Runnable action) {
        mainThreadQueue.add(action);
    }

    /** Starts the main thread: 20 ticks a second, each running queued actions, then due tasks. */
    public void startTicking() {
        mainThread = new Thread(() -> {
            long next = System.nanoTime();
            while (!stopRequested) {
                Runnable action;
                // Actions queued while this loop drains are run in the same tick, before the
                // scheduler.
                while ((action = mainThreadQueue.poll()) != null) {
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        logger.log(Level.SEVERE, "Error on the main thread", e);
                    }
                }
                scheduler.tick();
                online.forEach(p -> p.incrementStatistic(Statistic.PLAY_ONE_MINUTE.name(), 1));
                // The deadline moves by a fixed 50 ms, so after a slow tick the following ticks
                // skip the sleep until the clock is caught up.
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            scheduler.shutdown();
            savePlayers();
            stopped.countDown();
        }, "Server thread");
        mainThread.start();
    }

    /** Stops the server at the end of the current tick: plugins are disabled in reverse order. */
    public void shutdown() {
        // Only the flag is set; without startTicking nothing disables the plugins, saves the
        // players or releases awaitStop.
        stopRequested = true;
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Without a restart script the stand-in, like Spigot, just stops. */
        public void restart() {
            logger.info("No restart script configured: stopping the server.");
            shutdown();
        }
    }
}
