/*
 * Main plugin class that starts every subsystem in a fixed order, gates the optional ones on
 * FeatureManager flags and on whether an economy provider was found, and hands most of them to an
 * embedded HTTP server thread. Availability of optional dependency plugins is detected once at
 * startup and then checked again every five minutes and whenever a matching plugin is enabled or
 * disabled. Each check updates one shared FeatureAvailability object in place. setupEconomy writes
 * the economy and economySetupFailureReason fields, and the detection code reads them afterwards,
 * so it must run first. The class is also its own event listener: it blocks block changes and most
 * block interactions for players who are not whitelisted, and it drives the HUD, menu,
 * notification and snapshot handling on join, sneak, swap, drop and quit. onDisable shuts the
 * subsystems down in order, and every one of them may be null.
 */
package fr.elrelia;

import fr.elrelia.api.HttpServerThread;
import fr.elrelia.auth.ApiKeyManager;
import fr.elrelia.auth.JWTManager;
import fr.elrelia.auth.NotifyUnregisteredCommand;
import fr.elrelia.auth.PlayerCodeManager;
import fr.elrelia.auth.UnregisteredPlayerNotifier;
import fr.elrelia.auth.UserDatabase;
import fr.elrelia.database.SQLiteInitializer;
import fr.elrelia.discord.DiscordWebhookManager;
import fr.elrelia.economy.DynamicPricing;
import fr.elrelia.economy.EconomyConfiguration;
import fr.elrelia.economy.MarketDatabase;
import fr.elrelia.economy.SellMenuManager;
import fr.elrelia.exploration.ExplorationTracker;
import fr.elrelia.features.FeatureManager;
import fr.elrelia.hud.CoordsCommand;
import fr.elrelia.hud.HudManager;
import fr.elrelia.i18n.MessageService;
import fr.elrelia.inventory.CustomInventoryManager;
import fr.elrelia.inventory.InventoryListener;
import fr.elrelia.inventory.LandMenuManager;
import fr.elrelia.inventory.MenuCommand;
import fr.elrelia.inventory.PlayerInventorySnapshotDatabase;
import fr.elrelia.inventory.RegisterCommand;
import fr.elrelia.jobs.JobsService;
import fr.elrelia.land.LandBorderVisualizer;
import fr.elrelia.land.LandCommand;
import fr.elrelia.land.LandListener;
import fr.elrelia.land.LandManager;
import fr.elrelia.leaderboard.LeaderboardService;
import fr.elrelia.monitoring.ServerStats;
import fr.elrelia.monitoring.ServerStatsService;
import fr.elrelia.monitoring.StatsHistoryManager;
import fr.elrelia.plugins.PluginDependencyManager;
import fr.elrelia.plugins.PluginRegistryService;
import fr.elrelia.portal.PortalCommand;
import fr.elrelia.portal.PortalDatabase;
import fr.elrelia.portal.PortalMenu;
import fr.elrelia.restart.RestartCommand;
import fr.elrelia.restart.RestartManager;
import fr.elrelia.shop.OfflineBalanceManager;
import fr.elrelia.shop.OfflineTransactionManager;
import fr.elrelia.shop.ShopCategory;
import fr.elrelia.shop.ShopCollectCommand;
import fr.elrelia.shop.ShopMenuManager;
import fr.elrelia.shop.ShopResourcesManager;
import fr.elrelia.shop.WeeklyShopManager;
import fr.elrelia.telemetry.TelemetryManager;
import fr.elrelia.tips.TipManager;
import fr.elrelia.update.UpdateManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as a listener on itself in onEnable, so the handlers below only fire once that line
 * is reached. Every field stays null until onEnable builds it. Fields tied to a disabled feature,
 * or to steps skipped by an early return, stay null for the plugin's lifetime, which is why the
 * handlers and onDisable check for null.
 */
public class ElreLiaPlugin extends JavaPlugin implements Listener {
    /**
     * Embedded HTTP server started near the end of onEnable. onDisable stops it and waits up to 5
     * seconds for the thread to end.
     */
    private HttpServerThread serverThread;
    private int port;
    /**
     * API token read from config after generateSecureTokensIfNeeded has had the chance to replace
     * the placeholder. If it is null, empty or still the placeholder, onEnable disables the plugin
     * before anything else starts.
     */
    private String token;
    /**
     * Assigned only by setupEconomy, and only when a provider registration exists. The failure
     * paths leave it unchanged. Subsystems built in onEnable receive whatever it holds at that
     * moment, which may be null.
     */
    private Economy economy = null;
    private HudManager hudManager;
    private EconomyConfiguration economyConfiguration;
    /**
     * Public and always created once onEnable gets past the user database step. The swap-hands and
     * menu-item handlers call it without a null check.
     */
    public CustomInventoryManager customInventoryManager;
    private WeeklyShopManager weeklyShopManager;
    private ShopMenuManager shopMenuManager;
    private MarketDatabase marketDatabase;
    private PlayerInventorySnapshotDatabase inventorySnapshotDatabase;

    private DynamicPricing dynamicPricing;
    private SellMenuManager sellMenuManager;
    private ShopResourcesManager shopResourcesManager;
    private DiscordWebhookManager discordWebhookManager;
    private UserDatabase userDatabase;
    private JWTManager jwtManager;
    private ApiKeyManager apiKeyManager;
    private PlayerCodeManager playerCodeManager;
    private UnregisteredPlayerNotifier unregisteredPlayerNotifier;
    /**
     * Starts as the unavailable placeholder until onEnable replaces it with the result of
     * detectFeatureAvailability. After that, detectAndUpdateFeatures mutates this same object
     * through update rather than replacing it, so the reference given to customInventoryManager
     * keeps seeing current values.
     */
    private FeatureAvailability featureAvailability = FeatureAvailability.unavailable();
    private FeatureManager featureManager;
    private JobsService jobsService;
    private LeaderboardService leaderboardService;
    /**
     * -1 means no task is scheduled. onDisable cancels only when the value differs from -1, so a
     * plugin disabled before scheduling skips the cancel.
     */
    private int featureDetectionTaskId = -1;
    private RestartManager restartManager;
    /**
     * Public portal components, created only when the PORTALS feature is enabled and otherwise
     * left null.
     */
    public PortalDatabase portalDatabase;
    public PortalCommand portalCommand;
    public PortalMenu portalMenu;
    private UpdateManager updateManager;
    private ExplorationTracker explorationTracker;
    private ServerStatsService serverStatsService;
    private StatsHistoryManager statsHistoryManager;
    /**
     * Same -1 sentinel as featureDetectionTaskId, for the monitoring task.
     */
    private int statsCollectionTaskId = -1;
    private LandManager landManager;
    private LandCommand landCommand;
    private LandListener landListener;
    private LandMenuManager landMenuManager;
    private LandBorderVisualizer landBorderVisualizer;
    private MessageService messageService;
    private TipManager tipManager;
    private PluginDependencyManager pluginDependencyManager;
    private PluginRegistryService pluginRegistryService;
    private OfflineBalanceManager offlineBalanceManager;
    private OfflineTransactionManager offlineTransactionManager;
    private TelemetryManager telemetryManager;

    /**
     * The order of steps matters: config and tokens come first, economy detection comes before
     * feature availability, and the databases come before the managers built on them. There are
     * three early exits: an invalid token, a failed user database, and an IOException from the
     * HTTP server. Each one calls disablePlugin and returns, so later subsystems are never built
     * and stay null.
     */
    public void onEnable() {
        // Initialiser la base de données SQLite native JDBC avant toute utilisation
        SQLiteInitializer.initialize(getDataFolder());
    
        // Désactiver le cache pour éviter les problèmes de lock file
        ImageIO.setUseCache(false);
    
        // Generate default config.yml if it doesn't exist
        saveDefaultConfig();
 
        // Generate secure tokens for the API token and JWT secret if they are still placeholders
        generateSecureTokensIfNeeded();
 
        // Built right after the config is defaulted. It is later passed to the portal and land
        // systems.
        economyConfiguration = new EconomyConfiguration(this);
 
        // Initialize feature manager (needed before defining feature fallbacks)
        featureManager = new FeatureManager(this);
        getLogger().info("Feature manager initialized");
 
        // Initialize message service and shared shop translations
        messageService = new MessageService(this);
        // Shop category labels are filled from the message service here, before any shop object
        // that could read them is created.
        ShopCategory.initializeStrings(messageService);
 
        // Initialize plugin dependency manager
        pluginDependencyManager = new PluginDependencyManager(this, messageService);
        getLogger().info("Plugin dependency manager initialized");
 
        // Initialize plugin registry service
        pluginRegistryService = new PluginRegistryService(this);
        // The installed plugin count comes from the registry service as it is built. Remote
        // registry data is only fetched later, in the telemetry block.
        getLogger().info("Plugin registry service initialized with " + pluginRegistryService.getInstalledPluginCount() + " plugins");
 
        // Load config values
        port = getConfig().getInt("port", 9123);
        // Port defaults to 9123 when the key is missing. The token has no default, so a missing
        // key yields null, which the next check rejects.
        token = getConfig().getString("token");
 
        // Validate token
        if (token == null || token.isEmpty() || "GENERATE_RANDOM".equals(token)) {
            // Nothing has been registered, scheduled or started yet, so disabling here leaves only
            // the config-derived services built. onDisable does not touch any of them.
            getLogger().severe("Token cannot be empty or set to placeholder! Please check config.yml");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
 
        // Process auto-whitelist
        loadAutoWhitelist();
 
        // Initialize restart manager before HUD so restart data is available
        restartManager = new RestartManager(this, messageService);
        // Created and registered as a listener before the HUD manager, which receives this same
        // instance through setRestartManager further down.
        getServer().getPluginManager().registerEvents(restartManager, this);
 
        // Builds the webhook manager from the current config before any join event could need it.
        reloadDiscordWebhookConfiguration();
 
        // Setup economy - but don't fail if not available
        boolean economyReady = setupEconomy();
        // For no_economy_provider, setupEconomy has already logged detailed warnings, so this
        // generic warning is skipped. Every other failure reason logs it.
        if (!economyReady) {
            // Only warn if it's a missing plugin, not a configuration issue
            if (!"no_economy_provider".equals(economySetupFailureReason)) {
                getLogger().warning("Vault is not installed! HUD will not be able to display balance.");
            }
        } else {
            getLogger().info("Economy system initialized successfully with " + economy.getName());
        }
 
        // The offline balance and transaction managers exist only when an economy provider was
        // found at startup. The shopcollect command is likewise registered only when they exist.
        if (economyReady) {
            offlineBalanceManager = new OfflineBalanceManager(this, economy);
            offlineTransactionManager = new OfflineTransactionManager(this, messageService);
            getLogger().info("Offline shopping system initialized");
        }

        // Must follow setupEconomy, because detectFeatureAvailability reads the
        // economySetupFailureReason it left behind to choose the economy message.
        featureAvailability = detectFeatureAvailability(economyReady);
 
        // jobsService stays null when JOBS is disabled. The leaderboard service and the HTTP
        // server still receive it, along with a possibly null economy.
        if (featureManager.isEnabled(FeatureManager.Feature.JOBS)) {
            jobsService = new JobsService(this);
            getLogger().info("Jobs service initialized");
        }

        if (featureManager.isEnabled(FeatureManager.Feature.LEADERBOARD)) {
            leaderboardService = new LeaderboardService(this, economy, jobsService);
            getLogger().info("Leaderboard service initialized");
        }
 
        // Initialize database
        marketDatabase = new MarketDatabase(this);
        // The market tables are initialised before DynamicPricing, the sell menu and the shop
        // managers are built on this database.
        marketDatabase.initDatabase();

        inventorySnapshotDatabase = new PlayerInventorySnapshotDatabase(this);
        inventorySnapshotDatabase.initDatabase();

        // Initialize user database (critical - plugin is disabled if this fails)
        try {
            // Unlike the other databases, a failure here is fatal. The catch disables the plugin
            // before any listener is registered.
            userDatabase = new UserDatabase(this);
            getLogger().info("User database initialized");
        } catch (Exception e) {
            getLogger().severe("Failed to initialize user database: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
 
        // Needs the user database, so it can only be created after the try block above succeeds.
        unregisteredPlayerNotifier = new UnregisteredPlayerNotifier(this, userDatabase);
        getLogger().info("Unregistered player notifier initialized");

        // Bukkit returns null when the command is not declared in plugin.yml. This command only
        // logs a warning in that case, while the commands registered further down are used without
        // this check.
        PluginCommand notifyCommand = getCommand("notifyunregistered");
        if (notifyCommand != null) {
            notifyCommand.setExecutor(new NotifyUnregisteredCommand(unregisteredPlayerNotifier, messageService));
        } else {
            getLogger().warning("La commande notifyunregistered est absente de plugin.yml");
        }

        // Initialize JWT manager
        String jwtSecret = getConfig().getString("jwt.secret", generateSecureToken(48));
        int jwtExpirationHours = getConfig().getInt("jwt.expiration-hours", 24);
        // When jwt.secret is absent, the fallback is a freshly generated 48-byte secret that is
        // never written back to config, so it lasts only for this run. Expiration defaults to 24
        // hours.
        jwtManager = new JWTManager(jwtSecret, jwtExpirationHours);
        getLogger().info("JWT Manager initialized (expiration: " + jwtExpirationHours + " hours)");
 
        apiKeyManager = new ApiKeyManager(this);
        getLogger().info("API Key Manager initialized");
 
        // Initialize dynamic pricing system (needed for all systems)
        dynamicPricing = new DynamicPricing(marketDatabase, messageService);

        // Initialize global shop resources manager
        shopResourcesManager = new ShopResourcesManager(this, dynamicPricing);
        // The shop resources tables are prepared here, before the weekly shop manager receives
        // this manager through setResourcesManager.
        shopResourcesManager.initDatabase();
 
        // Initialize sell menu manager
        sellMenuManager = new SellMenuManager(marketDatabase, dynamicPricing, economy, messageService);
 
        // Initialize HUD manager
        hudManager = new HudManager(this, economy, messageService);
        // The restart manager is attached before the update task starts, so the first HUD refresh
        // can already read restart data. restoreHudForOnlinePlayers covers players who were online
        // when the plugin enabled, since they get no join event.
        hudManager.setRestartManager(restartManager);
        hudManager.startUpdateTask();
        hudManager.restoreHudForOnlinePlayers();
 
        // Initialize inventory manager (always needed)
        customInventoryManager = new CustomInventoryManager();
        // Passes the shared FeatureAvailability instance. Later in-place updates from the
        // detection task are visible through it.
        customInventoryManager.setFeatureAvailability(featureAvailability);
        // A single code manager instance, shared by the register command and the HTTP server.
        playerCodeManager = new PlayerCodeManager();
 
        // Initialize weekly shop system only if enabled
        if (featureManager.isEnabled(FeatureManager.Feature.SHOP)) {
            // Weekly shop and shop menu exist only with the SHOP feature. Both stay null
            // otherwise, and the wiring below checks for that.
            weeklyShopManager = new WeeklyShopManager(this, marketDatabase, dynamicPricing, messageService);
            weeklyShopManager.setResourcesManager(shopResourcesManager);
            shopMenuManager = new ShopMenuManager(weeklyShopManager, economy, marketDatabase, dynamicPricing);
            getLogger().info("Shop system initialized");
        }

        // Initialize portal system only if enabled
        if (featureManager.isEnabled(FeatureManager.Feature.PORTALS)) {
            portalDatabase = new PortalDatabase(this);
            portalCommand = new PortalCommand(this, portalDatabase, economy, economyConfiguration, marketDatabase, messageService);
            portalMenu = new PortalMenu(this, portalCommand, portalDatabase, economyConfiguration, economy, messageService);
            getServer().getPluginManager().registerEvents(portalCommand, this);
            getServer().getPluginManager().registerEvents(portalMenu, this);
            // Registered without a null check, so the portal command must be declared in
            // plugin.yml whenever the feature is on.
            getCommand("portal").setExecutor(portalCommand);
            getLogger().info("Portal system initialized");
        }

        // Initialize land protection system only if enabled
        if (featureManager.isEnabled(FeatureManager.Feature.LANDS)) {
            landManager = new LandManager(this);
            landCommand = new LandCommand(landManager, messageService);
            // The land listener owns the purchase menu. That menu is registered as a separate
            // listener and also handed to the land command.
            landListener = new LandListener(this, landCommand, landManager, economy, economyConfiguration, messageService);
            getServer().getPluginManager().registerEvents(landListener, this);
            getServer().getPluginManager().registerEvents(landListener.getPurchaseMenu(), this);
            landCommand.setPurchaseMenu(landListener.getPurchaseMenu());
            getCommand("land").setExecutor(landCommand);
            // The border visualizer is created before the land menu manager, which takes it as a
            // constructor argument.
            landBorderVisualizer = new LandBorderVisualizer(this);
            landMenuManager = new LandMenuManager(landManager, landBorderVisualizer, messageService);
            getLogger().info("Land system initialized");
        }

        // Set up references after initialization (with null checks for disabled features)
        if (shopMenuManager != null) {
            // Cross-references are set only after every optional manager has had its chance to be
            // built. A disabled feature leaves its manager null, so its setter is skipped.
            shopMenuManager.setHudManager(hudManager);
            shopMenuManager.setMessageService(messageService);
            customInventoryManager.setShopMenuManager(shopMenuManager);
        }
        if (sellMenuManager != null) {
            customInventoryManager.setSellMenuManager(sellMenuManager);
        }
        if (landMenuManager != null) {
            customInventoryManager.setLandMenuManager(landMenuManager);
        }
        customInventoryManager.setFeatureManager(featureManager);
        customInventoryManager.setMessageService(messageService);

        // The inventory listener gets the same nullable managers as the custom inventory manager,
        // so clicks in a disabled feature's menu have no manager to route to.
        InventoryListener inventoryListener = new InventoryListener(customInventoryManager);
        if (shopMenuManager != null) {
            inventoryListener.setShopMenuManager(shopMenuManager);
        }
        if (sellMenuManager != null) {
            inventoryListener.setSellMenuManager(sellMenuManager);
        }
        if (landMenuManager != null) {
            inventoryListener.setLandMenuManager(landMenuManager);
        }
        inventoryListener.setMessageService(messageService);
 
        // Register this plugin as listener for whitelist enforcement
        getServer().getPluginManager().registerEvents(this, this);
 
        // Register event listeners (with nullable managers)
        getServer().getPluginManager().registerEvents(inventoryListener, this);
        // These four commands are always registered, and the calls assume each one is declared in
        // plugin.yml.
        getCommand("menu").setExecutor(new MenuCommand(customInventoryManager, messageService));
        getCommand("register").setExecutor(new RegisterCommand(this, playerCodeManager, messageService));
        getCommand("coords").setExecutor(new CoordsCommand(hudManager, messageService));
        getCommand("restart").setExecutor(new RestartCommand(restartManager, messageService));
        if (offlineTransactionManager != null) {
            // Only registered when an economy provider existed at startup, because the offline
            // transaction manager is created only then.
            getCommand("shopcollect").setExecutor(new ShopCollectCommand(this, offlineTransactionManager, messageService));
        }
 
        // Initialize auto-update manager
        boolean autoUpdateEnabled = getConfig().getBoolean("auto-update.enabled", true);
        boolean autoUpdateNotify = getConfig().getBoolean("auto-update.notify", true);
        // Leftover files are cleaned up before the update check runs. The enabled and notify flags
        // both default to true when absent from config.
        updateManager = new UpdateManager(this, "example-owner", "elrelia", autoUpdateEnabled, autoUpdateNotify);
        updateManager.cleanupDisabledPluginFiles();
        updateManager.checkForUpdates();
        
        if (autoUpdateEnabled) {
            getLogger().info("Auto-update is enabled. Plugin will automatically download updates on startup.");
        }
 
        // Initialize exploration tracker if maps feature is enabled
        if (featureManager.isEnabled(FeatureManager.Feature.MAPS)) {
            // The exploration tracker is only created and registered when the MAPS feature is on.
            // onDisable saves its data only if it exists.
            explorationTracker = new ExplorationTracker(this);
            getServer().getPluginManager().registerEvents(explorationTracker, this);
            getLogger().info("Exploration tracker initialized");
        }

        // Initialize tip manager if tips feature is enabled
        if (featureManager.isEnabled(FeatureManager.Feature.TIPS)) {
            tipManager = new TipManager(this);
            getServer().getPluginManager().registerEvents(tipManager, this);
            getLogger().info("Tips system initialized");
        }

        // Initialize server stats service for monitoring
        serverStatsService = new ServerStatsService(this);
        statsHistoryManager = new StatsHistoryManager(this);
        // Scheduled only after both monitoring services exist, because the repeating task reads
        // both fields on every run.
        startStatsCollectionTask();
        getLogger().info("Server monitoring system initialized");

        // Start HTTP server thread
        try {
            // Stop any previous server instance to avoid port conflicts
            if (serverThread != null) {
                // Stops a server instance still held in the field, waits up to 5 seconds for its
                // thread, then sleeps 500 ms before the new server binds the same port.
                getLogger().info("Stopping previous HTTP server instance...");
                serverThread.stopServer();
                try {
                    // Wait for previous server thread to terminate
                    serverThread.join(5000);
                } catch (InterruptedException e) {
                    getLogger().warning("Interrupted while waiting for previous server to stop");
                }
                serverThread = null;
                // Short delay to let the port be released
                Thread.sleep(500);
            }
            // Several of these arguments can be null here: weeklyShopManager without SHOP,
            // jobsService without JOBS, leaderboardService without LEADERBOARD, and economy
            // without a provider.
            serverThread = new HttpServerThread(
                this,
                port,
                token,
                userDatabase,
                jwtManager,
                apiKeyManager,
                playerCodeManager,
                marketDatabase,
                dynamicPricing,
                weeklyShopManager,
                economy,
                jobsService,
                leaderboardService,
                shopResourcesManager,
                updateManager,
                restartManager,
                featureManager,
                inventorySnapshotDatabase,
                messageService);
            serverThread.start();

            // Waits up to 10 seconds for the server to report startup. A recorded startup
            // exception, or a plain timeout, is turned into an IOException so the catch below
            // disables the plugin.
            if (!serverThread.awaitStartup(10000)) {
                Exception startupError = serverThread.getStartupException();
                if (startupError != null) {
                    throw new IOException("HTTP server failed to start: " + startupError.getMessage(), startupError);
                }
                throw new IOException("HTTP server startup timed out");
            }

            // Display prominent startup banner
            printStartupBanner(port);
            
        } catch (IOException e) {
            // Any bind or startup failure is fatal: the plugin is disabled and the feature
            // detection task is never scheduled.
            getLogger().severe("Failed to start HTTP server: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        } catch (InterruptedException e) {
            // An interrupt restores the thread's interrupt flag, but enabling continues, so
            // telemetry and feature detection still start without the banner.
            getLogger().warning("Interrupted while starting HTTP server");
            Thread.currentThread().interrupt();
        }
 
        // ============================================================================
        // Start Telemetry Manager
        // ============================================================================
        // NOTE: Any failure here is caught and logged; it does not stop the rest
        // of the plugin's startup
        // ============================================================================
        boolean telemetryEnabled = getConfig().getBoolean("telemetry.enabled", true);
        // Telemetry is on unless config explicitly sets it false. Any exception inside the block
        // is only logged, so the rest of startup continues.
        if (telemetryEnabled) {
            try {
                String telemetryServiceUrl = getConfig().getString("telemetry.service-url", 
                    "https://telemetry.example");
                // The auth token defaults to an empty string. The remote plugin registry is
                // pointed at the telemetry URL and fetched only when the telemetry manager starts
                // without throwing.
                String telemetryAuthToken = getConfig().getString("telemetry.auth-token", "");
                telemetryManager = new TelemetryManager(
                    this, telemetryServiceUrl, telemetryAuthToken);
                telemetryManager.start();
                getLogger().info("Telemetry enabled - reporting to: " + telemetryServiceUrl);
                
                // Connect to remote plugin registry if telemetry is enabled
                pluginRegistryService.setRemoteServiceUrl(telemetryServiceUrl);
                pluginRegistryService.fetchFromRemote();
            } catch (Exception e) {
                getLogger().warning("Telemetry initialization failed (non-critical): " + e.getMessage());
            }
        } else {
            getLogger().info("Telemetry is disabled via config (telemetry.enabled=false)");
        }
 
        // Scheduled last, so periodic rechecks begin only after every subsystem above exists.
        startFeatureDetectionTask();
    }

    private void startFeatureDetectionTask() {
        // 6000 ticks is 300 seconds at the standard 20 ticks per second, so the first run comes
        // five minutes after enable and then every five minutes. It runs on the main server
        // thread.
        featureDetectionTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(
            this,
            () -> detectAndUpdateFeatures(),
            6000L, // 5 minutes initial delay
            6000L  // Every 5 minutes
        );
        getLogger().info("Feature detection task scheduled (every 5 minutes)");
    }
    
    private void startStatsCollectionTask() {
        // The same five-minute period as feature detection. Exceptions are caught inside the task,
        // so a failed sample is logged and the next one still runs five minutes later.
        statsCollectionTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(
            this,
            () -> {
                try {
                    ServerStats currentStats = serverStatsService.getCurrentStats();
                    statsHistoryManager.addStats(currentStats);
                } catch (Exception e) {
                    getLogger().warning("Error collecting server stats: " + e.getMessage());
                }
            },
            6000L, // 5 minutes initial delay
            6000L  // Every 5 minutes
        );
        getLogger().info("Stats collection task scheduled (every 5 minutes)");
    }

    /**
     * Re-runs setupEconomy, which may now assign the economy field, and rebuilds the availability
     * messages the same way detectFeatureAvailability does. Logging happens only when update
     * reports a change. The detected flags make each "detected" line appear at most once per
     * FeatureAvailability object.
     */
    private void detectAndUpdateFeatures() {
        boolean economyAvailable = setupEconomy();
        // Economy availability comes from setupEconomy alone. The economy candidate list is used
        // only to name plugins in the fallback message.
        List<String> economyCandidates = resolvePluginCandidates("dependencies.economy", Arrays.asList("Vault"));
        List<String> jobsCandidates = resolvePluginCandidates("dependencies.jobs",
            Arrays.asList("Jobs", "Jobs Reborn", "JobsReborn", "jobs"));
        List<String> shopsCandidates = resolvePluginCandidates("dependencies.shops",
            Arrays.asList("Shops", "MarketPlacePlus", "MarketplacePlus"));

        // Jobs and shops count as available when any resolved candidate is loaded and enabled.
        // With no config, the defaults are checked, for example Jobs, JobsReborn or jobs.
        boolean jobsAvailable = isAnyPluginEnabled(jobsCandidates);
        boolean shopsAvailable = isAnyPluginEnabled(shopsCandidates);

        String economyDefault;
        // The no-provider case gets its own default text and its own config key, because Vault is
        // loaded but nothing has registered with it.
        if ("no_economy_provider".equals(economySetupFailureReason)) {
            economyDefault = "Vault is installed but no economy plugin is registered. Install EssentialsX, CMI or a compatible plugin.";
        } else {
            economyDefault = "Vault or a compatible plugin (" + formatPluginList(economyCandidates) + ") is not loaded.";
        }
        String jobsDefault = "Install the Jobs plugin (or equivalent) to display job statistics.";
        String shopsDefault = "Install the Shops or MarketPlacePlus plugin (or equivalent) to manage your personal shop.";

        String economyMessage;
        // An available dependency gets an empty message. A missing one takes the config override
        // if set, otherwise the default text.
        if (economyAvailable) {
            economyMessage = "";
        } else if ("no_economy_provider".equals(economySetupFailureReason)) {
            economyMessage = buildMissingMessage("dependencies.messages.economy.no_provider", economyDefault);
        } else {
            economyMessage = buildMissingMessage("dependencies.messages.economy", economyDefault);
        }
        String jobsMessage = jobsAvailable ? "" : buildMissingMessage("dependencies.messages.jobs", jobsDefault);
        String shopsMessage = shopsAvailable ? "" : buildMissingMessage("dependencies.messages.shops", shopsDefault);

        if (featureAvailability.update(economyAvailable, jobsAvailable, shopsAvailable,
                                       economyMessage, jobsMessage, shopsMessage)) {
            getLogger().info("Feature availability updated -> economy: " + economyAvailable
                + ", jobs: " + jobsAvailable);

            // Notify when a dependency is first detected
            if (economyAvailable && !featureAvailability.hasEconomyBeenDetected()) {
                featureAvailability.markEconomyAsDetected();
                getLogger().info("✓ Economy plugin detected!");
            }
            if (jobsAvailable && !featureAvailability.hasJobsBeenDetected()) {
                featureAvailability.markJobsAsDetected();
                getLogger().info("✓ Jobs plugin detected!");
            }
        }
    }
    
    @Override
    public void onDisable() {
        // Stop telemetry manager first
        if (telemetryManager != null) {
            telemetryManager.stop();
        }
        if (featureDetectionTaskId != -1) {
            getServer().getScheduler().cancelTask(featureDetectionTaskId);
        }
        if (statsCollectionTaskId != -1) {
            getServer().getScheduler().cancelTask(statsCollectionTaskId);
        }
        // Shutdown restart manager
        if (restartManager != null) {
            restartManager.shutdown();
        }
        if (unregisteredPlayerNotifier != null) {
            unregisteredPlayerNotifier.shutdownAll();
        }
        if (userDatabase != null) {
            userDatabase.close();
        }
        if (marketDatabase != null) {
            marketDatabase.close();
        }
        if (shopResourcesManager != null) {
            shopResourcesManager.close();
        }
        if (offlineBalanceManager != null) {
            offlineBalanceManager.shutdown();
        }
        if (offlineTransactionManager != null) {
            offlineTransactionManager.shutdown();
        }
        if (inventorySnapshotDatabase != null) {
            // Snapshots of all online players are saved while the snapshot database is still open,
            // since shutdown gives them no quit event before the close.
            for (Player online : getServer().getOnlinePlayers()) {
                inventorySnapshotDatabase.saveSnapshot(online);
            }
            inventorySnapshotDatabase.close();
            getLogger().info("Inventory snapshot database closed");
        }
        if (hudManager != null) {
            hudManager.stopUpdateTask();
        }
        if (leaderboardService != null) {
            leaderboardService.shutdown();
        }
        if (explorationTracker != null) {
            explorationTracker.saveAllData();
            getLogger().info("Exploration data saved");
        }
        if (landManager != null) {
            landManager.close();
            getLogger().info("Land database closed");
        }
        if (landBorderVisualizer != null) {
            landBorderVisualizer.cleanup();
            getLogger().info("Land border visualizations cleaned up");
        }
        if (serverThread != null) {
            // Waits at most 5 seconds for the server thread. An interrupt is only logged and
            // shutdown carries on.
            serverThread.stopServer();
            try {
                serverThread.join(5000);
            } catch (InterruptedException e) {
                getLogger().warning("Interrupted while waiting for server thread to stop");
            }
        }
        getLogger().info("WhitelistAPI has been disabled");
    }
 
    public void reloadDiscordWebhookConfiguration() {
        // Replaces the webhook manager with a new instance built from the current config, so
        // callers should fetch it through getDiscordWebhookManager rather than keep an old
        // reference. The URL defaults to empty and the enabled flag to false. Enabled with an
        // empty URL only logs a warning.
        String webhookUrl = getConfig().getString("discord.webhook-url", "");
        boolean webhookEnabled = getConfig().getBoolean("discord.enabled", false);
        discordWebhookManager = new DiscordWebhookManager(this, webhookUrl, webhookEnabled);
        if (webhookEnabled && !webhookUrl.isEmpty()) {
            getLogger().info("Discord webhook notifications enabled");
        } else if (webhookEnabled) {
            getLogger().warning("Discord webhook enabled but no URL configured!");
        } else {
            getLogger().info("Discord webhook notifications disabled");
        }
    }
 
    public DiscordWebhookManager getDiscordWebhookManager() {
        return discordWebhookManager;
    }
 
    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    public ExplorationTracker getExplorationTracker() {
        return explorationTracker;
    }
    
    public RestartManager getRestartManager() {
        return restartManager;
    }
    
    public SellMenuManager getSellMenuManager() {
        return sellMenuManager;
    }
    
    public DynamicPricing getDynamicPricing() {
        return dynamicPricing;
    }
    
    public LandManager getLandManager() {
        return landManager;
    }
    
    public LandCommand getLandCommand() {
        return landCommand;
    }
    
    public LandMenuManager getLandMenuManager() {
        return landMenuManager;
    }
    
    public LandBorderVisualizer getLandBorderVisualizer() {
        return landBorderVisualizer;
    }
    
    public TipManager getTipManager() {
        return tipManager;
    }
    
    /**
     * Get the message service for internationalization
     * @return MessageService instance
     */
    public MessageService getMessageService() {
        return messageService;
    }
    
    /**
     * Get the plugin dependency manager
     * @return PluginDependencyManager instance
     */
    public PluginDependencyManager getPluginDependencyManager() {
        return pluginDependencyManager;
    }
    
    /**
     * Get the plugin registry service
     * @return PluginRegistryService instance
     */
    public PluginRegistryService getPluginRegistryService() {
        return pluginRegistryService;
    }
 
    /**
     * Load players from config and add them to whitelist automatically
     */
    private void loadAutoWhitelist() {
        // Runs once per enable and only when auto-whitelist.enabled is true. Each configured name
        // is trimmed and blank entries are skipped. Names already whitelisted count as neither
        // added nor failed. For example, three entries where one is blank and one is already
        // whitelisted end with 1 added and 0 failed.
        if (!getConfig().getBoolean("auto-whitelist.enabled", false)) {
            getLogger().info("Auto-whitelist is disabled");
            return;
        }
 
        List<String> players = getConfig().getStringList("auto-whitelist.players");
        if (players == null || players.isEmpty()) {
            getLogger().warning("Auto-whitelist is enabled but no players are configured!");
            return;
        }
 
        getLogger().info("Loading auto-whitelist with " + players.size() + " player(s)...");
        int successCount = 0;
        int failCount = 0;
 
        for (String playerName : players) {
            if (playerName == null || playerName.trim().isEmpty()) {
                continue;
            }
 
            playerName = playerName.trim();
            try {
                // The player is looked up by name. An exception on one entry increments failCount
                // and the loop moves on to the next name.
                OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
 
                if (!player.isWhitelisted()) {
                    player.setWhitelisted(true);
                    successCount++;
                    getLogger().info("  ✓ Added '" + playerName + "' to whitelist");
                } else {
                    getLogger().info("  - '" + playerName + "' already whitelisted");
                }
            } catch (Exception e) {
                failCount++;
                getLogger().warning("  ✗ Failed to whitelist '" + playerName + "': " + e.getMessage());
            }
        }
 
        // The whitelist is reloaded only when at least one name was newly added.
        if (successCount > 0) {
            Bukkit.reloadWhitelist();
            getLogger().info("Auto-whitelist completed: " + successCount + " added, " + failCount + " failed");
        } else {
            getLogger().info("Auto-whitelist completed: no new players added");
        }
    }
 
    /**
     * Add a player to the whitelist
     */
    public boolean addToWhitelist(String playerName) {
        // Sets the flag even when it is already set, reloads the whitelist, then tells the player
        // if they are online. The result is false only when an exception was thrown. The message
        // falls back to a fixed text when the message service is not built yet.
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            player.setWhitelisted(true);
            Bukkit.reloadWhitelist();
 
            Player onlinePlayer = player.getPlayer();
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                onlinePlayer.sendMessage(messageService != null
                    ? messageService.getMessage("whitelist.added")
                    : "§a✓ Vous avez été ajouté à la whitelist du serveur !");
            }
 
            return true;
        } catch (Exception e) {
            getLogger().warning("Failed to add " + playerName + " to whitelist: " + e.getMessage());
            return false;
        }
    }
 
    /**
     * Remove a player from the whitelist
     */
    public boolean removeFromWhitelist(String playerName) {
        try {
            // Mirrors addToWhitelist, clearing the flag instead. The player is told only when
            // online.
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            player.setWhitelisted(false);
            Bukkit.reloadWhitelist();
 
            Player onlinePlayer = player.getPlayer();
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                onlinePlayer.sendMessage(messageService != null
                    ? messageService.getMessage("whitelist.removed")
                    : "§c✗ Vous avez été retiré de la whitelist du serveur.");
            }
 
            return true;
        } catch (Exception e) {
            getLogger().warning("Failed to remove " + playerName + " from whitelist: " + e.getMessage());
            return false;
        }
    }
 
    /**
     * Check if a player is whitelisted
     */
    public boolean isWhitelisted(String playerName) {
        try {
            // Any exception during the lookup is logged and reported as not whitelisted.
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return player.isWhitelisted();
        } catch (Exception e) {
            getLogger().warning("Failed to check whitelist status for " + playerName + ": " + e.getMessage());
            return false;
        }
    }
    
    public FeatureAvailability getFeatureAvailability() {
        return featureAvailability;
    }
    
    public FeatureManager getFeatureManager() {
        return featureManager;
    }
    
    public EconomyConfiguration getEconomyConfiguration() {
        return economyConfiguration;
    }
    
    public HudManager getHudManager() {
        return hudManager;
    }

    public JobsService getJobsService() {
        return jobsService;
    }
    
    // ============================================================
    // WHITELIST ENFORCEMENT - Prevent non-whitelisted players from
    // breaking/placing blocks or interacting
    // ============================================================
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // At HIGHEST priority this runs after lower-priority handlers and cancels regardless of
        // their decision. Only the whitelist flag is checked, so an operator who is not
        // whitelisted is blocked too.
        Player player = event.getPlayer();
        
        // Check if player is whitelisted
        if (!player.isWhitelisted()) {
            event.setCancelled(true);
            player.sendMessage(messageService != null
                ? messageService.getMessage("whitelist.required_break")
                : "§c✗ Vous devez être dans la whitelist pour casser des blocs !");
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Same rule as onBlockBreak, applied to block placement at HIGHEST priority.
        Player player = event.getPlayer();
        
        // Check if player is whitelisted
        if (!player.isWhitelisted()) {
            event.setCancelled(true);
            player.sendMessage(messageService != null
                ? messageService.getMessage("whitelist.required_place")
                : "§c✗ Vous devez être dans la whitelist pour placer des blocs !");
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks with no target block, such as clicks in the air, pass through untouched. A
        // non-whitelisted player may still use the block types accepted by isDoor, and every other
        // block click is cancelled with a message.
        Player player = event.getPlayer();
        Block clickedBlock = event.getClickedBlock();
        
        // Check if player is whitelisted
        // Only allow interaction with doors, gates, etc. for non-whitelisted players
        if (!player.isWhitelisted() && clickedBlock != null) {
            Material blockType = clickedBlock.getType();
            
            // Allow interaction with doors, gates, and other passable blocks for non-whitelisted players
            if (isDoor(blockType)) {
                return;
            }
            
            // Cancel all other interactions
            event.setCancelled(true);
            player.sendMessage(messageService != null
                ? messageService.getMessage("whitelist.required_interact")
                : "§c✗ Vous devez être dans la whitelist pour interagir avec les blocs !");
        }
    }
    
    /**
     * Check if a material is a door or similar passable block
     * @param material the material to check
     * @return true if the material is a door type
     */
    private boolean isDoor(Material material) {
        // Substring test on the Bukkit enum name: OAK_DOOR, OAK_FENCE_GATE and IRON_TRAPDOOR all
        // match, as does any other material whose name contains DOOR or GATE.
        return material.name().contains("DOOR") || 
               material.name().contains("GATE") || 
               material.name().contains("TRAPDOOR");
    }
    
    /**
     * Null after a successful setupEconomy. Otherwise it holds vault_not_installed,
     * no_economy_provider or economy_provider_null from the last attempt. onEnable and both
     * detection methods read it to choose messages.
     */
    private String economySetupFailureReason = null;

    /**
     * Called at enable, on every five-minute detection run and on each relevant plugin enable or
     * disable. The no-provider warnings below are therefore logged again on each of those runs
     * while no provider is registered. The Vault check only needs the plugin to be loaded, not
     * enabled.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            economySetupFailureReason = "vault_not_installed";
            return false;
        }
        // Debug: List all loaded plugins to help diagnose economy plugin detection
        if (getLogger().isLoggable(Level.FINE)) {
            getLogger().fine("=== Plugin Detection Debug ===");
            for (Plugin p : getServer().getPluginManager().getPlugins()) {
            getLogger().fine("  - " + p.getName() + " v" + p.getDescription().getVersion() + " (enabled: " + p.isEnabled() + ")");
            }
            getLogger().fine("==============================");
        }
 
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            economySetupFailureReason = "no_economy_provider";
 
            // Look for known economy plugins
            StringBuilder detectedPlugins = new StringBuilder();
            // Fixed names are looked up first. The second loop then adds any plugin whose
            // lowercase name contains economy, essentials or money, unless its name already
            // appears anywhere in the builder text.
            String[] economyPluginNames = {"Essentials", "EssentialsX", "CMI", "iConomy", "Fe", "TheNewEconomy", "XConomy"};
            
            for (String name : economyPluginNames) {
                Plugin p = getServer().getPluginManager().getPlugin(name);
                if (p != null) {
                    detectedPlugins.append(name).append(" (").append(p.isEnabled() ? "enabled" : "disabled").append("), ");
                }
            }
            
            // Also check by partial name match
            for (Plugin p : getServer().getPluginManager().getPlugins()) {
                String pName = p.getName().toLowerCase();
                if ((pName.contains("economy") || pName.contains("essentials") || pName.contains("money")) &&
                    !detectedPlugins.toString().contains(p.getName())) {
                    detectedPlugins.append(p.getName()).append(" (").append(p.isEnabled() ? "enabled" : "disabled").append("), ");
                }
            }
            
            if (detectedPlugins.length() > 0) {
                getLogger().warning("Vault is installed but no economy provider is registered.");
                getLogger().warning("Detected potential economy plugins: " + detectedPlugins.toString());
                getLogger().warning("Make sure EssentialsX (or your economy plugin) is properly configured to register with Vault.");
                getLogger().warning("For EssentialsX: ensure config.yml has 'economy: true' and the plugin loads after Vault.");
            } else {
                getLogger().warning("Vault is installed but no economy provider is registered. Install an economy plugin like EssentialsX, CMI, or iConomy.");
            }
            return false;
        }
        // A registration with a null provider is treated as a failure of its own.
        economy = rsp.getProvider();
        if (economy == null) {
            economySetupFailureReason = "economy_provider_null";
            return false;
        }
    
        getLogger().info("Economy provider detected: " + economy.getName());
        // A successful run clears any reason left by an earlier failed attempt.
        economySetupFailureReason = null;
        return true;
    }
    
    public String getEconomySetupFailureReason() {
        return economySetupFailureReason;
    }

    /**
     * Economy availability is passed in from onEnable's setupEconomy call, while jobs and shops
     * are looked up here. Unlike detectAndUpdateFeatures, this builds a new FeatureAvailability
     * object and logs the shops flag as well.
     */
    private FeatureAvailability detectFeatureAvailability(boolean economyAvailable) {
        List<String> economyCandidates = resolvePluginCandidates("dependencies.economy", Arrays.asList("Vault"));
        List<String> jobsCandidates = resolvePluginCandidates("dependencies.jobs",
            Arrays.asList("Jobs", "Jobs Reborn", "JobsReborn", "jobs"));
        List<String> shopsCandidates = resolvePluginCandidates("dependencies.shops",
            Arrays.asList("Shops", "MarketPlacePlus", "MarketplacePlus"));

        boolean jobsAvailable = isAnyPluginEnabled(jobsCandidates);
        boolean shopsAvailable = isAnyPluginEnabled(shopsCandidates);

        String economyDefault;
        if ("no_economy_provider".equals(economySetupFailureReason)) {
            economyDefault = "Vault is installed but no economy plugin is registered. Install EssentialsX, CMI or a compatible plugin.";
        } else {
            economyDefault = "Vault or a compatible plugin (" + formatPluginList(economyCandidates) + ") is not loaded.";
        }
        String jobsDefault = "Install the Jobs plugin (or equivalent) to display job statistics.";
        String shopsDefault = "Install the Shops or MarketPlacePlus plugin (or equivalent) to manage your personal shop.";

        String economyMessage;
        if (economyAvailable) {
            economyMessage = "";
        } else if ("no_economy_provider".equals(economySetupFailureReason)) {
            economyMessage = buildMissingMessage("dependencies.messages.economy.no_provider", economyDefault);
        } else {
            economyMessage = buildMissingMessage("dependencies.messages.economy", economyDefault);
        }
        String jobsMessage = jobsAvailable ? "" : buildMissingMessage("dependencies.messages.jobs", jobsDefault);
        String shopsMessage = shopsAvailable ? "" : buildMissingMessage("dependencies.messages.shops", shopsDefault);

        getLogger().info("Feature availability -> economy: " + economyAvailable
            + ", jobs: " + jobsAvailable
            + ", shops: " + shopsAvailable);

        return new FeatureAvailability(economyAvailable, jobsAvailable, shopsAvailable,
                economyMessage, jobsMessage, shopsMessage);
    }

    /**
     * Trims configured names and drops null or blank entries. Defaults are used only when nothing
     * usable remains: for example, a config list of " " and "" gives the defaults. Defaults are
     * copied into a new list, never returned directly.
     */
    private List<String> resolvePluginCandidates(String configPath, List<String> defaults) {
        List<String> configured = getConfig().getStringList(configPath);
        List<String> filtered = new ArrayList<>();
        if (configured != null) {
            for (String entry : configured) {
                if (entry == null) {
                    continue;
                }
                String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    filtered.add(trimmed);
                }
            }
        }
        if (filtered.isEmpty() && defaults != null) {
            filtered.addAll(defaults);
        }
        return filtered;
    }

    /**
     * True on the first candidate that resolves to a loaded and enabled plugin. A loaded but
     * disabled plugin does not count.
     */
    private boolean isAnyPluginEnabled(List<String> pluginNames) {
        if (pluginNames == null || pluginNames.isEmpty()) {
            return false;
        }
        for (String candidate : pluginNames) {
            Plugin plugin = findPluginByName(candidate);
            if (plugin != null && plugin.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the trimmed name as given, then scans the loaded plugins case-insensitively, so a
     * configured "jobs" finds a plugin named "Jobs".
     */
    private Plugin findPluginByName(String candidate) {
        if (candidate == null || candidate.trim().isEmpty()) {
            return null;
        }
        String normalized = candidate.trim();
        PluginManager pluginManager = getServer().getPluginManager();

        Plugin plugin = pluginManager.getPlugin(normalized);
        if (plugin != null) {
            return plugin;
        }

        for (Plugin loaded : pluginManager.getPlugins()) {
            String loadedName = loaded.getName();
            if (loadedName != null && loadedName.equalsIgnoreCase(normalized)) {
                return loaded;
            }
        }
        return null;
    }

    /**
     * Re-reads all three candidate lists from config on each call, and compares case-insensitively
     * so event names match however the config spells them.
     */
    private boolean isRelevantDependencyPlugin(String pluginName) {
        if (pluginName == null || pluginName.isBlank()) {
            return false;
        }
        List<String> economyCandidates = resolvePluginCandidates("dependencies.economy", Arrays.asList("Vault"));
        List<String> jobsCandidates = resolvePluginCandidates("dependencies.jobs",
            Arrays.asList("Jobs", "Jobs Reborn", "JobsReborn", "jobs"));
        List<String> shopsCandidates = resolvePluginCandidates("dependencies.shops",
            Arrays.asList("Shops", "MarketPlacePlus", "MarketplacePlus"));

        for (String candidate : economyCandidates) {
            if (candidate != null && candidate.equalsIgnoreCase(pluginName)) {
                return true;
            }
        }
        for (String candidate : jobsCandidates) {
            if (candidate != null && candidate.equalsIgnoreCase(pluginName)) {
                return true;
            }
        }
        for (String candidate : shopsCandidates) {
            if (candidate != null && candidate.equalsIgnoreCase(pluginName)) {
                return true;
            }
        }
        return false;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // An enabled plugin already reports itself as enabled during this event, so detection can
        // run immediately.
        if (event == null || event.getPlugin() == null) {
            return;
        }
        String name = event.getPlugin().getName();
        if (isRelevantDependencyPlugin(name)) {
            detectAndUpdateFeatures();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event == null || event.getPlugin() == null) {
            return;
        }
        String name = event.getPlugin().getName();
        if (isRelevantDependencyPlugin(name)) {
            // The plugin still counts as enabled while its disable event runs: check on the next tick
            getServer().getScheduler().runTask(this, this::detectAndUpdateFeatures);
        }
    }

    private String buildMissingMessage(String configPath, String defaultMessage) {
        // A configured value is trimmed and used only if something remains after trimming.
        // Otherwise the built-in default message is returned.
        String configured = getConfig().getString(configPath);
        if (configured != null) {
            String trimmed = configured.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return defaultMessage;
    }

    private String formatPluginList(List<String> pluginNames) {
        // Joins names with a comma and space, so a list holding only Vault becomes "Vault". The
        // fallback text applies only to a null or empty list.
        if (pluginNames == null || pluginNames.isEmpty()) {
            return "plugin requis";
        }
        return String.join(", ", pluginNames);
    }

    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The steps run in order inside one try block: HUD, webhook, notifier, connection log,
        // then the operator notice. An exception in an earlier step skips the later ones and is
        // only logged, without a stack trace.
        Player player = event.getPlayer();
        try {
            // Initialize HUD for player
            if (hudManager != null) {
                hudManager.onPlayerJoin(player);
            }
            
            // Send Discord notification for player join
            if (discordWebhookManager != null) {
                discordWebhookManager.sendPlayerJoinNotification(player);
            }
            
            // Notify unregistered players
            if (unregisteredPlayerNotifier != null) {
                unregisteredPlayerNotifier.onPlayerJoin(player);
            }
            
            // Log connection event
            if (userDatabase != null) {
                userDatabase.logConnectionEvent(player.getName(), player.getUniqueId(), "JOIN");
            }

            // Inform admins on how to access the dashboard
            notifyOpAboutDashboard(player);
        } catch (Exception e) {
            getLogger().warning("Error handling player join for " + player.getName() + ": " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Handle sneak for HUD display
        if (hudManager != null) {
            // Passes both sneak starts and sneak stops to the HUD manager.
            hudManager.handlePlayerSneak(event.getPlayer(), event.isSneaking());
        }
    }
    
    @EventHandler
    public void onPlayerSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        
        // Sneaking while pressing swap-hands opens the custom menu, and the swap itself is
        // cancelled. Without sneaking, the swap proceeds normally.
        if (player.isSneaking()) {
            // Open custom inventory
            event.setCancelled(true);
            customInventoryManager.openCustomInventory(player);
            
            // Send click sound
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.5f);
        }
    }
    
    @EventHandler
    public void onMenuItemUse(PlayerInteractEvent event) {
        // Right click with the menu item given by /menu item: open the custom inventory
        ItemStack item = event.getItem();
        // The menu item is recognised as a compass whose display name equals the localised
        // menu.display_name text. A compass with any other name, or a left click, passes through
        // untouched.
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && item != null && item.getType() == Material.COMPASS
                && messageService.getMessage("menu.display_name").equals(item.getItemMeta().getDisplayName())) {
            event.setCancelled(true);
            customInventoryManager.openCustomInventory(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Handle drop item for coordinate display
        Player player = event.getPlayer();
        
        // Sneak plus drop toggles the coordinate display only while the HUD is visible. In that
        // case the drop is cancelled so the item stays in hand; otherwise the drop goes ahead.
        if (player.isSneaking()) {
            // Check if player has HUD visible
            if (hudManager != null && hudManager.isHudVisible(player)) {
                event.setCancelled(true); // Prevent actual item drop
                
                // Toggle coordinate display
                hudManager.toggleCoordinatesDisplay(player);
                
                // Send subtle feedback sound
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
            }
        }
    }
    
    /**
     * MONITOR priority runs after every other handler, and this handler only logs and saves
     * without changing the event. The inventory snapshot is taken while the player object is still
     * available during the quit event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        try {
            // Cancel unregistered player notifications
            if (unregisteredPlayerNotifier != null) {
                unregisteredPlayerNotifier.onPlayerQuit(player);
            }
    
            // Log disconnection event
            if (userDatabase != null) {
                userDatabase.logConnectionEvent(player.getName(), player.getUniqueId(), "QUIT");
            }

            if (inventorySnapshotDatabase != null) {
                inventorySnapshotDatabase.saveSnapshot(player);
            }
        } catch (Exception e) {
            getLogger().warning("Error handling player quit for " + player.getName() + ": " + e.getMessage());
            // The stack trace is printed only when the debug flag is true in config.
            if (getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    public MarketDatabase getMarketDatabase() {
        return marketDatabase;
    }
    
    public LeaderboardService getLeaderboardService() {
        return leaderboardService;
    }
    
    public JWTManager getJwtManager() {
        return jwtManager;
    }
    
    public ApiKeyManager getApiKeyManager() {
        return apiKeyManager;
    }
    
    public UserDatabase getUserDatabase() {
        return userDatabase;
    }
    
    public StatsHistoryManager getStatsHistoryManager() {
        return statsHistoryManager;
    }
    
    public OfflineBalanceManager getOfflineBalanceManager() {
        return offlineBalanceManager;
    }
    
    public OfflineTransactionManager getOfflineTransactionManager() {
        return offlineTransactionManager;
    }
    
    public TelemetryManager getTelemetryManager() {
        return telemetryManager;
    }
    
    /**
     * Generate secure random tokens if config values are still set to placeholder "GENERATE_RANDOM"
     * This creates cryptographically random tokens for both the API token and JWT secret
     */
    private void generateSecureTokensIfNeeded() {
        // Replaces only values exactly equal to GENERATE_RANDOM. Config is saved only when at
        // least one value was replaced, so an already configured file is never rewritten here.
        boolean configChanged = false;
        
        // Generate API token if it's set to GENERATE_RANDOM
        String currentToken = getConfig().getString("token");
        if ("GENERATE_RANDOM".equals(currentToken)) {
            // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
            String newToken = generateSecureToken(32);
            getConfig().set("token", newToken);
            configChanged = true;
            getLogger().info("Generated new secure API token");
        }
        
        // Generate JWT secret if it's set to GENERATE_RANDOM
        String currentJwtSecret = getConfig().getString("jwt.secret");
        if ("GENERATE_RANDOM".equals(currentJwtSecret)) {
            // 48 random bytes encode to exactly 64 Base64 characters, because 48 is a multiple of
            // 3.
            String newJwtSecret = generateSecureToken(48);
            getConfig().set("jwt.secret", newJwtSecret);
            configChanged = true;
            getLogger().info("Generated new secure JWT secret");
        }
        
        // Save config if any values were changed
        if (configChanged) {
            saveConfig();
            getLogger().info("Secure tokens have been generated and saved to config.yml");
        }
    }
    
    /**
     * Generate a cryptographically secure random string
     * @param length the length of the token in bytes (will be Base64 encoded, resulting in ~4/3 * length chars)
     * @return a URL-safe Base64-encoded random string
     */
    private String generateSecureToken(int length) {
        // Each call uses a new SecureRandom. The URL-safe alphabet replaces + and / with - and _,
        // so the value can go into headers and URLs without escaping.
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[length];
        secureRandom.nextBytes(randomBytes);
        
        // Use URL-safe Base64 encoding without padding
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }
    
    /**
     * Print a prominent startup banner with the dashboard URL
     * @param port the port the HTTP server is running on
     */
    private void printStartupBanner(int port) {
        String url = "http://localhost:" + port;
        
        getLogger().info("");
        getLogger().info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        getLogger().info("\u2551                                                            \u2551");
        getLogger().info("\u2551   \u2713 ElreLia is now running!                     \u2551");
        getLogger().info("\u2551                                                            \u2551");
        // Padding keeps the right border aligned: the URL line comes to 18 + 42 = 60 characters
        // after the left border, and the port line to 9 + 51 = 60. A value longer than its pad
        // width is not cut, so the border shifts right.
        getLogger().info("║   Dashboard URL: " + padRight(url, 42) + "║");
        getLogger().info("║   Port: " + padRight(String.valueOf(port), 51) + "║");
        getLogger().info("\u2551                                                            \u2551");
        getLogger().info("\u2551   Open this URL in your browser to access the dashboard.   \u2551");
        getLogger().info("\u2551                                                            \u2551");
        getLogger().info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        getLogger().info("");
    }
    
    /**
     * Pad a string to a specific length
     * @param str the string to pad
     * @param length the target length
     * @return padded string
     */
    private String padRight(String str, int length) {
        // For example, padding the port text "9123" (4 characters) to 51 appends 47 spaces.
        // Strings already at or over the target length are returned unchanged.
        if (str.length() >= length) {
            return str;
        }
        return str + " ".repeat(length - str.length());
    }

    /**
     * Notify server operators (ops) about the dashboard availability shortly after login,
     * as long as the user database says this admin should still be notified.
     *
     * @param player The player who just joined.
     */
    public void notifyOpAboutDashboard(Player player) {
        // Runs for operators only, and only when the user database exists and says this admin
        // should still be notified. The counter is incremented at once, before the message goes
        // out, so the count rises even if the delayed message never reaches the player.
        if (!player.isOp()) {
            return;
        }

        if (userDatabase == null) {
            return;
        }

        try {
            String playerUuid = player.getUniqueId().toString();
            
            // Check if we should notify this admin
            if (userDatabase.shouldNotifyAdmin(playerUuid)) {
                // Increment notification count
                userDatabase.incrementAdminStartupNotificationCount(playerUuid);
                
                // Sent 40 ticks, about 2 seconds, after login. The port field is read when the
                // task runs, and every text line except the URL and port comes from the message
                // service.
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    String url = "http://localhost:" + port;
                    player.sendMessage("");
                    player.sendMessage(ChatColor.GREEN + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    player.sendMessage(ChatColor.GREEN + "   " + ChatColor.BOLD + "✓ ElreLia " + ChatColor.GREEN + messageService.getMessage("admin.dashboard.running"));
                    player.sendMessage("");
                    player.sendMessage(ChatColor.AQUA + "   " + messageService.getMessage("admin.dashboard.url_label") + " " + ChatColor.YELLOW + ChatColor.UNDERLINE + url);
                    player.sendMessage(ChatColor.GRAY + "   " + messageService.getMessage("admin.dashboard.port_label") + " " + ChatColor.WHITE + port);
                    player.sendMessage("");
                    player.sendMessage(ChatColor.GRAY + "   " + messageService.getMessage("admin.dashboard.hint"));
                    player.sendMessage(ChatColor.GREEN + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    player.sendMessage("");
                }, 40L); // 2 seconds after login
            }
        } catch (Exception e) {
            getLogger().warning("Error checking admin notification status: " + e.getMessage());
        }
    }
}
