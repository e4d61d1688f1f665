// The stand-in Minecraft server (not a rebuild of one): from its working folder it loads
// plugins/*.jar as a Paper server does, with the host-side Vault and Jobs plugins (unless
// --without NAME), ticks a main thread and takes the console verbs of ../shared/host.md on stdin.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {
    private static final String USAGE = "Usage: join NAME [op] | quit NAME | NAME /command | /command | NAME say TEXT"
        + " | NAME click SLOT [right|shift] | NAME close | NAME sneak|unsneak|swap|drop | NAME move X Y Z [WORLD]"
        + " | NAME rightclick X Y Z | NAME break X Y Z | NAME place X Y Z MATERIAL | NAME give MATERIAL [AMOUNT]"
        + " | NAME show | eco give|take|set NAME AMOUNT | whitelist add|remove NAME | plugins | stop";

    private final Server server;
    private final File folder;
    private final Set<String> without;

    public StandInServer(File folder, Set<String> without, PrintStream out) {
        this.folder = folder;
        this.without = without.stream().map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        this.server = new Server(folder, out);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        Set<String> without = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                without.add(args[++i]);
            } else {
                folder = new File(args[i]);
            }
        }
        StandInServer standIn = new StandInServer(folder, without, System.out);
        standIn.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = console.readLine()) != null) {
                    standIn.execute(line);
                }
            } catch (java.io.IOException ignored) {
                // console closed: the server keeps running, as a real one does
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        standIn.server.awaitStop();
        System.exit(0);
    }

    public Server getServer() {
        return server;
    }

    /** Loads the host plugins and plugins/*.jar, starts the main thread and enables them on it. */
    public void start() throws Exception {
        Bukkit.setServer(server);
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        server.getLogger().info("Starting the stand-in server in " + folder.getAbsolutePath());
        addHostPlugin("name: Vault\nversion: 1.7.3-b131\nmain: standin.VaultPlugin\n");
        addHostPlugin("name: Jobs\nversion: 5.2.4.0\nmain: standin.JobsPlugin\ncommands:\n  jobs:\n    description: Jobs Reborn\n");
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.getPluginManager().loadPlugin(jar);
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "' in folder 'plugins'", e);
            }
        }
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.getLogger().info("[" + plugin.getName() + "] Loading " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.onLoad();
        }
        server.startTicking();
        onMainThread(() -> enableInOrder(new ArrayList<>(List.of(server.getPluginManager().getPlugins())))).get();
        server.getLogger().info("Done! The console takes: " + USAGE.substring(7));
    }

    private void addHostPlugin(String pluginYml) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(pluginYml.getBytes(StandardCharsets.UTF_8)));
        if (!without.contains(description.getName().toLowerCase(Locale.ROOT))) {
            HostPluginLoader loader = new HostPluginLoader(description.getMain());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(folder, "plugins/" + description.getName()), null, loader);
            server.getPluginManager().addPlugin(plugin);
        }
    }

    /** Enables plugins after the loaded plugins they (soft-)depend on. */
    private void enableInOrder(List<Plugin> pending) {
        while (!pending.isEmpty()) {
            // Only soft-depend entries order the enabling here; depend and loadbefore are not
            // consulted, unlike Paper, which orders plugins by all three.
            Plugin next = pending.stream().filter(p -> p.getDescription().getSoftDepend().stream()
                .noneMatch(d -> pending.stream().anyMatch(o -> o != p && o.getName().equalsIgnoreCase(d))))
                .findFirst().orElse(pending.get(0));
            pending.remove(next);
            server.getPluginManager().enablePlugin(next);
        }
    }

    private CompletableFuture<Void> onMainThread(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.runOnMainThread(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Stops the server (plugins disabled in reverse order) and waits for it. */
    public void stop() throws InterruptedException {
        server.shutdown();
        server.awaitStop();
    }

    /** Runs one console line; the future completes once the server has handled it. */
    public CompletableFuture<Void> execute(String input) {
        String line = input.trim();
        if (line.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        String[] words = line.split(" +");
        if (words.length > 2 && words[1].equals("say")) {
            return CompletableFuture.runAsync(() -> chat(words[0], line.substring(line.indexOf("say") + 4)));
        }
        return onMainThread(() -> handle(line, words));
    }

    private void handle(String line, String[] words) {
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
                case "quit" -> quit(player(words[1]));
                case "eco" -> eco(words[1], words[2], Double.parseDouble(words[3]));
                case "whitelist" -> {
                    Bukkit.getOfflinePlayer(words[2]).setWhitelisted(words[1].equals("add"));
                    server.print(words[1].equals("add") ? "Added " + words[2] + " to the whitelist" : "Removed " + words[2] + " from the whitelist");
                }
                case "plugins" -> server.print("Plugins (" + server.getPluginManager().getPlugins().length + "): "
                    + Arrays.stream(server.getPluginManager().getPlugins()).map(p -> p.getName() + " v"
                    + p.getDescription().getVersion() + (p.isEnabled() ? " (enabled)" : " (disabled)")).collect(Collectors.joining(", ")));
                case "stop" -> server.shutdown();
                default -> {
                    if (words[0].startsWith("/")) {
                        server.dispatchCommand(server.getConsoleSender(), line.substring(1));
                    } else {
                        playerAction(player(words[0]), words, line);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            server.print(e.getMessage() != null && !(e instanceof ArrayIndexOutOfBoundsException) ? e.getMessage() + " - " + USAGE : USAGE);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return player;
    }

    private void join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = server.addPlayer(name, op);
        server.print(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        server.print(player.getName() + " left the game");
    }

    private void chat(String name, String message) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            server.print("No player " + name + " online");
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.broadcastMessage("<" + name + "> " + message);
        }
    }

    private void eco(String action, String name, double amount) {
        RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            throw new IllegalArgumentException("No economy provider is registered");
        }
        Economy economy = registration.getProvider();
        org.bukkit.OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        boolean done = switch (action) {
            case "give" -> economy.depositPlayer(player, amount).transactionSuccess();
            case "take" -> economy.withdrawPlayer(player, amount).transactionSuccess();
            case "set" -> economy.withdrawPlayer(player, economy.getBalance(player)).transactionSuccess()
                && economy.depositPlayer(player, amount).transactionSuccess();
            default -> throw new IllegalArgumentException("eco give|take|set NAME AMOUNT");
        };
        server.print((done ? "" : "Refused: ") + name + "'s balance: " + String.format(Locale.ROOT, "%.2f", economy.getBalance(player)));
    }

    private Block block(Player player, String[] words) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    private void playerAction(Player player, String[] words, String line) {
        if (words[1].startsWith("/")) {
            player.performCommand(line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (words[1]) {
            case "click" -> {
                if (!player.hasOpenInventory()) {
                    throw new IllegalArgumentException(player.getName() + " has no open inventory");
                }
                ClickType type = words.length < 4 ? ClickType.LEFT : words[3].equals("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT;
                server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]), type));
            }
            case "close" -> player.closeInventory();
            case "sneak", "unsneak" -> {
                PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, words[1].equals("sneak"));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    player.setSneaking(event.isSneaking());
                }
            }
            case "swap" -> {
                PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // The swap always treats slot 0 as the main hand, where a real server uses the
                    // selected hotbar slot.
                    ItemStack main = player.getInventory().getItem(0);
                    ItemStack off = player.getInventory().getItemInOffHand();
                    player.getInventory().setItem(0, off.getType() == Material.AIR ? null : off);
                    player.getInventory().setItemInOffHand(main);
                }
            }
            case "drop" -> {
                PlayerDropItemEvent event = new PlayerDropItemEvent(player);
                server.getPluginManager().callEvent(event);
                // Dropping only lowers the count in slot 0 by one: no item entity appears in the
                // world, unlike a real drop.
                ItemStack held = player.getInventory().getItem(0);
                if (!event.isCancelled() && held != null) {
                    held.setAmount(held.getAmount() - 1);
                }
            }
            case "move" -> move(player, words);
            case "rightclick" -> server.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(player, words), EquipmentSlot.HAND));
            case "break" -> {
                Block block = block(player, words);
                Material type = block.getType();
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // The block simply turns to air, with no items dropped and no wear on the
                    // tool, both of which a real server applies in survival mode.
                    block.setType(Material.AIR);
                    player.incrementStatistic(Statistic.MINE_BLOCK.name() + ":" + type.name(), 1);
                    // the tool in hand is used, as the game counts it
                    Material tool = player.getInventory().getItemInMainHand().getType();
                    if (tool.name().matches(".*_(PICKAXE|AXE|SHOVEL|HOE|SWORD)")) {
                        player.incrementStatistic(Statistic.USE_ITEM.name() + ":" + tool.name(), 1);
                    }
                }
            }
            case "place" -> {
                Block block = block(player, words);
                Material material = Material.valueOf(words[5].toUpperCase(Locale.ROOT));
                Material previous = block.getType();
                // Placing neither needs nor uses up an item in hand, while a real server takes the
                // placed item from the player's hand in survival mode.
                block.setType(material);
                BlockPlaceEvent event = new BlockPlaceEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    block.setType(previous);
                } else {
                    player.incrementStatistic(Statistic.USE_ITEM.name() + ":" + material.name(), 1);
                }
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                    words.length > 3 ? Integer.parseInt(words[3]) : 1);
                if (item.getType() == Material.FILLED_MAP) {
                    MapMeta meta = (MapMeta) item.getItemMeta();
                    meta.setMapView(server.createMap(player.getLocation()));
                    item.setItemMeta(meta);
                }
                player.getInventory().addItem(item);
                server.print("Gave " + item + " to " + player.getName());
            }
            case "show" -> show(player);
            default -> throw new IllegalArgumentException("Unknown action " + words[1]);
        }
    }

    private void move(Player player, String[] words) {
        World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("No world " + words[5]);
        }
        Location from = player.getLocation();
        Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        // PlayerMoveEvent is fired here even for a move into another world, which a real server
        // handles as a teleport with its own events.
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(to);
            if (from.getWorld() == world) {
                player.incrementStatistic(Statistic.WALK_ONE_CM.name(), (int) Math.round(from.distance(to) * 100));
            }
        }
    }

    /** What the player sees: position, balance, held items, inventory, open menu, sidebar, boss bars, particles. */
    private void show(Player player) {
        String name = player.getName();
        Location at = player.getLocation();
        server.print("[show " + name + "] location: " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ());
        RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
        if (economy != null) {
            server.print("[show " + name + "] balance: " + String.format(Locale.ROOT, "%.2f", economy.getProvider().getBalance(player)));
        }
        server.print("[show " + name + "] held: " + describe(player.getInventory().getItemInMainHand())
            + " | off hand: " + describe(player.getInventory().getItemInOffHand()));
        printSlots(name, "inventory", player.getInventory());
        if (player.hasOpenInventory()) {
            InventoryView view = player.getOpenInventory();
            printSlots(name, "open: " + ChatColor.stripColor(view.getTitle()), view.getTopInventory());
        }
        List<String> sidebar = player.getScoreboard().sidebarLines();
        if (!sidebar.isEmpty()) {
            server.print("[show " + name + "] sidebar:");
            sidebar.forEach(l -> server.print("[show " + name + "]   " + ChatColor.stripColor(l)));
        }
        for (BossBar bar : server.getBossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(player)) {
                server.print("[show " + name + "] boss bar: " + ChatColor.stripColor(bar.getTitle())
                    + String.format(Locale.ROOT, " (%.0f%%)", bar.getProgress() * 100));
            }
        }
        Map<Particle, Integer> particles = player.takeParticlesSeen();
        if (!particles.isEmpty()) {
            server.print("[show " + name + "] particles: " + particles);
        }
    }

    private void printSlots(String name, String label, Inventory inventory) {
        server.print("[show " + name + "] " + label + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                server.print("[show " + name + "]   slot " + slot + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "nothing";
        }
        String text = ChatColor.stripColor(item.toString()).replace(" \"\"", "");
        ItemMeta meta = item.getItemMeta();
        if (meta.getLore() != null && !meta.getLore().isEmpty()) {
            text += " [" + meta.getLore().stream().map(ChatColor::stripColor).collect(Collectors.joining(" | ")) + "]";
        }
        return text;
    }
}
