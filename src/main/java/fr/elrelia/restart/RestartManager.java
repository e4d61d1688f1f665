/*
 * Schedules, counts down and performs server restarts, both on request and automatically when the
 * server has stayed empty inside a daily time window. A restart is a snapshot of three
 * synchronized timestamps; a one-second timer reads them to refresh a shared boss bar and, at
 * zero, calls finishRestart, which clears them and stops the server in the way the detected
 * restart mode calls for. A second repeating task compares the time since the server became empty
 * against the configured threshold and window, and the join and quit listeners move that
 * empty-since stamp. The constructor must load the configuration before preparing the start
 * script, since the restart mode decides whether any script setup happens.
 */
package fr.elrelia.restart;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.i18n.MessageService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gère la planification et l'exécution des redémarrages du serveur via Spigot.
 */
public class RestartManager implements Listener {

    /**
     * How the server is brought back after a stop; AUTO is replaced during configuration loading
     * by whichever of the other three detectRestartMode returns, so it only survives as the
     * restartMode value through the default branch of finishRestart.
     */
    public enum RestartMode {
        AUTO,      // Détection automatique
        DOCKER,    // Docker/Kubernetes
        PANEL,     // Panneau de contrôle
        SCRIPT     // Script start.sh
    }

    private final ElreLiaPlugin plugin;
    private final MessageService messageService;
    private BossBar bossBar;
    private BukkitTask countdownTask;
    /**
     * Together with restartAtMillis and totalDurationMillis, -1 or 0 marks "no restart scheduled";
     * these three are written together under the instance lock.
     */
    private long scheduledAtMillis = -1L;
    private long restartAtMillis = -1L;
    private long totalDurationMillis = 0L;
    /**
     * Set once a countdown reaches its end, so a second timer tick or call cannot trigger the stop
     * twice; reset when a new restart is scheduled or one is cancelled.
     */
    private boolean finishing = false;
    private boolean autoRestartEnabled = false;
    private LocalTime autoWindowStart = LocalTime.of(2, 0);
    private LocalTime autoWindowEnd = LocalTime.of(5, 0);
    private long idleThresholdMillis = Duration.ofMinutes(10).toMillis();
    private long autoRestartDelayMillis = Duration.ofSeconds(60).toMillis();
    /**
     * Epoch millis at which the server was first seen empty, or -1 while players are online or
     * after the idle wait has been reset.
     */
    private long lastEmptyMillis;
    /**
     * Scheduler id of the auto-restart check, -1 while that task is not running, which is what
     * startAutoRestartTask and stopAutoRestartTask test.
     */
    private int autoCheckTaskId = -1;
    private static final String START_SCRIPT_NAME = "start.sh";
    private static final String START_SCRIPT_NAME_WIN = "start.bat";

    // Mode de redémarrage actif
    private RestartMode restartMode = RestartMode.AUTO;

    public RestartManager(ElreLiaPlugin plugin, MessageService messageService) {
        this.plugin = plugin;
        this.messageService = messageService;
        // Starting the idle clock here lets an empty server count its idle time from plugin start
        // rather than waiting for a first quit.
        this.lastEmptyMillis = Bukkit.getOnlinePlayers().isEmpty() ? System.currentTimeMillis() : -1L;

        // Must run before ensureRestartScriptConfigured, because it sets restartMode, including
        // the AUTO-to-concrete detection.
        loadAutoRestartConfig();
        ensureRestartScriptConfigured();
        startAutoRestartTask();
    }

    /**
     * Planifie un redémarrage du serveur après le délai donné.
     *
     * @return statut actualisé du redémarrage
     */
    public ScheduleResult scheduleRestart(Duration delay, CommandSender initiator) {
        if (delay == null) {
            return ScheduleResult.error("Durée invalide");
        }

        // On the main thread the work runs directly; queuing it and then waiting on the future
        // here would block the very thread that has to run it.
        if (Bukkit.isPrimaryThread()) {
            return executeSchedule(delay, initiator);
        }

        // From another thread the schedule is handed to the main thread and this caller blocks
        // until it has run, so the returned result reflects the applied state.
        CompletableFuture<ScheduleResult> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> future.complete(executeSchedule(delay, initiator)));
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ScheduleResult.error("Planification interrompue");
        } catch (ExecutionException e) {
            plugin.getLogger().severe("Erreur lors de la planification du redémarrage: " + e.getMessage());
            return ScheduleResult.error("Erreur interne");
        }
    }

    /**
     * Runs on the main thread only; it validates the delay, stores the new schedule, replaces any
     * running countdown and informs players, the initiator and the log.
     */
    private ScheduleResult executeSchedule(Duration delay, CommandSender initiator) {
        // Vérifier si la durée est invalide
        if (delay.isNegative() || delay.isZero()) {
            return ScheduleResult.error("La durée doit être supérieure à zéro");
        }

        // Sub-second delays are raised to one second, so a 500 ms request yields a 1000 ms
        // countdown and a nonzero total, which isRestartScheduledLocked needs.
        long delayMillis = Math.max(1000L, delay.toMillis());
        long now = System.currentTimeMillis();

        // The three timestamps are written as one unit so getStatus never sees a mix of old and
        // new values; scheduling again simply overwrites a pending restart.
        synchronized (this) {
            totalDurationMillis = delayMillis;
            scheduledAtMillis = now;
            restartAtMillis = now + delayMillis;
            finishing = false;
        }

        startCountdown();
        showBossBar();
        broadcastSchedule(delayMillis);

        // Générer le message de confirmation
        String friendly = messageService != null
                ? messageService.getMessage("restart.countdown").replace("{time}", formatDuration(delayMillis))
                : "Le serveur redémarrera dans " + formatDuration(delayMillis);

        // With no initiator the confirmation goes to the console.
        CommandSender target = initiator != null ? initiator : plugin.getServer().getConsoleSender();
        String initiatedMsg = messageService != null
                ? messageService.getMessage("restart.initiated").replace("{message}", friendly)
                : "§a" + friendly + "§a.";
        target.sendMessage(initiatedMsg);
        plugin.getLogger().info(friendly);

        // The returned status is a fresh snapshot taken after the fields were set.
        return ScheduleResult.success(friendly, getStatus());
    }

    /**
     * Cancels any earlier timer so only one countdown ticks, then starts a task every 20 ticks
     * with no initial delay.
     */
    private void startCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        updateBossBar();

        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                long remaining;
                synchronized (RestartManager.this) {
                    // A cancellation or finished restart clears the timestamps, so the timer stops
                    // itself here on its next tick.
                    if (!isRestartScheduledLocked()) {
                        cancel();
                        countdownTask = null;
                        return;
                    }
                    remaining = restartAtMillis - System.currentTimeMillis();
                }

                // Remaining time is computed from the wall clock rather than counted ticks, so
                // server lag shortens nothing and a late tick fires as soon as it runs.
                if (remaining <= 0L) {
                    finishRestart();
                    return;
                }

                updateBossBar();
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Does nothing when no restart is scheduled; otherwise refreshes progress and the title and
     * adds any online player not yet on the bar.
     */
    private void updateBossBar() {
        RestartStatus status = getStatus();
        if (status == null) {
            return;
        }

        ensureBossBar();
        bossBar.setVisible(true);

        double progress = status.getProgress();
        // Progress is remaining over total, so the bar drains from full toward empty as the
        // restart nears.
        bossBar.setProgress(Math.max(0.0D, Math.min(1.0D, progress)));

        String bossBarTitle = messageService != null
                ? messageService.getMessage("restart.countdown")
                    .replace("{time}", formatDuration(status.getRemainingMillis()))
                : "§cRedémarrage dans " + formatDuration(status.getRemainingMillis());
        bossBar.setTitle(bossBarTitle);

        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                if (!bossBar.getPlayers().contains(player)) {
                    bossBar.addPlayer(player);
                }
            } catch (Exception e) {
                plugin.getLogger().fine("Could not update boss bar for player: " + e.getMessage());
            }
        }
    }

    /**
     * Clears the schedule under the lock first, so the timer, status queries and the auto check
     * all see "not scheduled" before the server is stopped.
     */
    private void finishRestart() {
        synchronized (this) {
            if (finishing) {
                return;
            }
            finishing = true;
            restartAtMillis = -1L;
            totalDurationMillis = 0L;
            scheduledAtMillis = -1L;
        }

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        hideBossBar();

        String imminentMsg = messageService != null ? messageService.getMessage("restart.imminent") : "§c⚠ Le serveur redémarre maintenant !";
        Bukkit.broadcastMessage(imminentMsg);

        plugin.getLogger().info("Redémarrage déclenché (mode: " + restartMode.name() + ")");

        // The stop runs on a later tick, after the imminent broadcast has gone out.
        Bukkit.getScheduler().runTask(plugin, () -> {
            switch (restartMode) {
                case DOCKER:
                case PANEL:
                    // Pour Docker/Panel, on arrête le serveur
                    // L'orchestrateur (Docker/Panel) s'occupera de le redémarrer
                    String stoppingMsg = messageService != null ? messageService.getMessage("restart.stopping") : "§cArrêt du serveur (l'orchestrateur gérera le redémarrage)...";
                    Bukkit.getConsoleSender().sendMessage(stoppingMsg);
                    plugin.getServer().shutdown();
                    break;

                case SCRIPT:
                case AUTO:
                default:
                    // Pour Script ou mode auto, utiliser le restart Spigot, sauf sous la boucle du script
                    // de démarrage : elle relance déjà le serveur, le script de Spigot en lancerait un second
                    String scriptMsg = messageService != null ? messageService.getMessage("restart.auto_restart") : "§cRedémarrage automatique en cours...";
                    Bukkit.getConsoleSender().sendMessage(scriptMsg);
                    // The parent process's command-line arguments are each treated as a file path
                    // and checked for a looping start script; when process info is unavailable the
                    // optional is empty and this is false.
                    boolean underStartScript = ProcessHandle.current().parent().flatMap(p -> p.info().arguments()).stream()
                            .flatMap(Arrays::stream).map(File::new).anyMatch(this::isLoopingStartScript);
                    if (plugin.getServer().spigot() != null && !underStartScript) {
                        plugin.getServer().spigot().restart();
                    } else {
                        plugin.getServer().shutdown();
                    }
                    break;
            }
        });
    }

    /**
     * The warning text is used as a String.format pattern with the formatted duration as its only
     * argument.
     */
    private void broadcastSchedule(long delayMillis) {
        String messagePattern = messageService != null
                ? messageService.getMessage("restart.warning")
                : "§c⚠ Le serveur redémarrera dans %s !";
        String message = String.format(messagePattern, formatDuration(delayMillis));
        Bukkit.broadcastMessage(message);
    }

    /**
     * Creates the bar on first use, shows it to all online players, then fills in title and
     * progress.
     */
    private void showBossBar() {
        ensureBossBar();
        bossBar.setVisible(true);

        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                if (!bossBar.getPlayers().contains(player)) {
                    bossBar.addPlayer(player);
                }
            } catch (Exception e) {
                plugin.getLogger().fine("Could not add player to boss bar: " + e.getMessage());
            }
        }

        updateBossBar();
    }

    /**
     * Removing all players before hiding means players who join later only see the bar if a new
     * restart adds them.
     */
    private void hideBossBar() {
        if (bossBar == null) {
            return;
        }
        bossBar.removeAll();
        bossBar.setVisible(false);
    }

    private void ensureBossBar() {
        if (bossBar != null) {
            return;
        }
        bossBar = Bukkit.createBossBar("", BarColor.RED, BarStyle.SOLID);
    }

    /**
     * Annule un redémarrage planifié.
     */
    public synchronized void cancelScheduledRestart() {
        if (!isRestartScheduledLocked()) {
            return;
        }

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        restartAtMillis = -1L;
        totalDurationMillis = 0L;
        scheduledAtMillis = -1L;
        // L'attente d'inactivité repart de zéro : le redémarrage automatique annulé n'est pas reprogrammé aussitôt
        markServerActive();

        hideBossBar();
        finishing = false;
    }

    /**
     * @return le statut du redémarrage planifié, ou null s'il n'y en a aucun.
     */
    public synchronized RestartStatus getStatus() {
        if (!isRestartScheduledLocked()) {
            return null;
        }
        return new RestartStatus(scheduledAtMillis, restartAtMillis, totalDurationMillis);
    }

    public synchronized boolean isRestartScheduled() {
        return isRestartScheduledLocked();
    }

    /**
     * Both conditions must hold; executeSchedule always sets a positive total, and finishRestart
     * and cancellation zero it.
     */
    private synchronized boolean isRestartScheduledLocked() {
        return restartAtMillis > 0L && totalDurationMillis > 0L;
    }

    /**
     * Returns an empty string when nothing is scheduled.
     */
    public synchronized String getCountdownText() {
        RestartStatus status = getStatus();
        if (status == null) {
            return "";
        }
        return formatDuration(status.getRemainingMillis());
    }

    /**
     * The red cells count the remaining share: with 10 segments and progress 0.34, round(3.4)
     * gives 3 red cells and 7 grey.
     */
    public synchronized String getProgressBar(int segments) {
        RestartStatus status = getStatus();
        if (status == null) {
            return "";
        }

        double ratio = status.getProgress();
        int filled = (int) Math.round(ratio * segments);
        filled = Math.max(0, Math.min(segments, filled));

        StringBuilder builder = new StringBuilder();
        builder.append("§7[");
        for (int i = 0; i < segments; i++) {
            if (i < filled) {
                builder.append("§c█");
            } else {
                builder.append("§8█");
            }
        }
        builder.append("§7]");
        return builder.toString();
    }

    /**
     * Analyse une durée au format 5/10s, 2m, 1h, 1d...
     */
    public static Duration parseDuration(String raw) {
        if (raw == null) {
            return null;
        }

        String clean = raw.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) {
            return null;
        }

        char last = clean.charAt(clean.length() - 1);
        long multiplier;
        String numberPart;

        switch (last) {
            case 's':
                multiplier = 1L;
                numberPart = clean.substring(0, clean.length() - 1);
                break;
            case 'm':
                multiplier = 60L;
                numberPart = clean.substring(0, clean.length() - 1);
                break;
            case 'h':
                multiplier = 3600L;
                numberPart = clean.substring(0, clean.length() - 1);
                break;
            case 'd':
                multiplier = 86400L;
                numberPart = clean.substring(0, clean.length() - 1);
                break;
            default:
                multiplier = 1L;
                numberPart = clean;
                break;
        }

        if (numberPart.isEmpty()) {
            return null;
        }

        try {
            long value = Long.parseLong(numberPart);
            return Duration.ofSeconds(value * multiplier);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rounds up to whole seconds and omits zero parts: 61500 ms becomes 62 s, shown as "1m 2s";
     * 3600000 ms shows "1h"; zero or negative shows "0s".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;

        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append("h ");
        }
        if (minutes > 0) {
            builder.append(minutes).append("m ");
        }
        if (secs > 0 || builder.length() == 0) {
            builder.append(secs).append("s");
        }
        return builder.toString().trim();
    }

    /**
     * S'assure que le script de redémarrage est correctement configuré.
     * Crée le script si nécessaire et configure spigot.yml.
     */
    private void ensureRestartScriptConfigured() {
        // Seulement pour le mode SCRIPT
        if (restartMode != RestartMode.SCRIPT) {
            plugin.getLogger().info("Mode " + restartMode.name() + ": no restart script configuration needed");
            return;
        }

        File serverDir = Bukkit.getWorldContainer().getAbsoluteFile();
        // Any os.name containing "win" selects the batch file name.
        boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
        String scriptName = isWindows ? START_SCRIPT_NAME_WIN : START_SCRIPT_NAME;
        File startScript = new File(serverDir, scriptName);

        if (!startScript.exists()) {
            createStartScript(startScript, isWindows);
        }

        configureSpigotYml(serverDir, scriptName);
    }

    /**
     * Vrai si ce fichier est le script de démarrage (start.sh/start.bat) et qu'il boucle, comme celui de createStartScript.
     */
    private boolean isLoopingStartScript(File script) {
        if (!script.getName().equals(START_SCRIPT_NAME) && !script.getName().equals(START_SCRIPT_NAME_WIN)) {
            return false;
        }
        try {
            String content = new String(Files.readAllBytes(script.toPath()));
            return content.contains("while true") || content.contains("goto start");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Crée le script de démarrage pour Linux/Windows.
     */
    private void createStartScript(File scriptFile, boolean isWindows) {
        try {
            String serverJarName = findServerJarName(scriptFile.getParentFile());

            try (PrintWriter writer = new PrintWriter(new FileWriter(scriptFile))) {
                if (isWindows) {
                    writer.println("@echo off");
                    writer.println(":start");
                    writer.println("java -Xmx4G -Xms2G -jar " + serverJarName + " nogui");
                    writer.println("goto start");
                } else {
                    writer.println("#!/bin/bash");
                    writer.println("");
                    writer.println("while true; do");
                    writer.println("    java -Xmx4G -Xms2G -jar " + serverJarName + " nogui");
                    writer.println("    echo \"Server stopped. Restarting in 5 seconds...\"");
                    writer.println("    sleep 5");
                    writer.println("done");
                }
            }

            if (!isWindows) {
                scriptFile.setExecutable(true, false);
            }

            plugin.getLogger()
                    .info("Script de démarrage créé: " + scriptFile.getAbsolutePath());
        } catch (IOException e) {
            plugin.getLogger()
                    .warning("Impossible de créer le script de démarrage: " + e.getMessage());
        }
    }

    /**
     * Détecte le nom du jar du serveur.
     */
    private String findServerJarName(File serverDir) {
        String[] commonNames = {
                "server.jar",
                "spigot.jar",
                "paper.jar",
                "purpur.jar",
                "bukkit.jar"
        };

        for (String name : commonNames) {
            File jarFile = new File(serverDir, name);
            if (jarFile.exists()) {
                return name;
            }
        }

        File[] jarFiles = serverDir.listFiles((dir, fileName) -> fileName.endsWith(".jar") && (fileName.contains("spigot") || fileName.contains("paper") || fileName.contains("purpur") || fileName.contains("server") || fileName.contains("bukkit")));

        if (jarFiles != null && jarFiles.length > 0) {
            // File.listFiles defines no ordering, so with several matching jars the chosen one is
            // not fixed.
            return jarFiles[0].getName();
        }

        return "server.jar";
    }

    /**
     * Configure spigot.yml avec le script de redémarrage.
     */
    private void configureSpigotYml(File serverDir, String scriptName) {
        // Returns with a warning if spigot.yml is absent; the file is saved only when the
        // restart-script value differs, so an already correct file is left untouched.
        File spigotYml = new File(serverDir, "spigot.yml");

        if (!spigotYml.exists()) {
            plugin.getLogger()
                    .warning("spigot.yml introuvable dans " + serverDir.getAbsolutePath());
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(spigotYml);

            String currentScript = config.getString("settings.restart-script", "");
            String expectedScript = "./" + scriptName;

            if (!expectedScript.equals(currentScript)) {
                config.set("settings.restart-script", expectedScript);
                config.save(spigotYml);
                plugin.getLogger()
                        .info("spigot.yml configuré avec restart-script: " + expectedScript);
            }
        } catch (IOException e) {
            plugin.getLogger()
                    .warning("Impossible de modifier spigot.yml: " + e.getMessage());
        }
    }

    public void reloadAutoRestartConfig() {
        loadAutoRestartConfig();
    }

    /**
     * Reads auto-restart settings, falling back to defaults on missing or bad values; idle minutes
     * and delay seconds are raised to at least 1, so an idle-minutes of 0 becomes 1 minute.
     */
    private void loadAutoRestartConfig() {
        autoRestartEnabled = plugin.getConfig().getBoolean("auto-restart.enabled", false);
        autoWindowStart = parseLocalTime(plugin.getConfig().getString("auto-restart.window.start"), LocalTime.of(2, 0));
        autoWindowEnd = parseLocalTime(plugin.getConfig().getString("auto-restart.window.end"), LocalTime.of(5, 0));

        int idleMinutes = Math.max(1, plugin.getConfig().getInt("auto-restart.idle-minutes", 10));
        idleThresholdMillis = Duration.ofMinutes(idleMinutes).toMillis();

        int delaySeconds = Math.max(1, plugin.getConfig().getInt("auto-restart.delay-seconds", 60));
        autoRestartDelayMillis = Math.max(1000L, Duration.ofSeconds(delaySeconds).toMillis());

        // Charger le mode de redémarrage depuis la configuration
        String modeStr = plugin.getConfig().getString("auto-restart.restart-mode", "auto").toUpperCase(Locale.ROOT);
        try {
            restartMode = RestartMode.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            restartMode = RestartMode.AUTO;
            plugin.getLogger().warning("Mode de redémarrage invalide '" + modeStr + "', utilisation de AUTO");
        }

        // Détecter automatiquement le mode si AUTO
        if (restartMode == RestartMode.AUTO) {
            restartMode = detectRestartMode();
            plugin.getLogger().info("Restart mode detected: " + restartMode.name());
        }
    }

    /**
     * Détecte automatiquement le mode de redémarrage du serveur.
     */
    private RestartMode detectRestartMode() {
        // Vérifier Docker
        if (isRunningInDocker()) {
            return RestartMode.DOCKER;
        }

        // Vérifier Panel (Pterodactyl, etc.)
        if (isRunningUnderPanel()) {
            return RestartMode.PANEL;
        }

        // Par défaut : script
        return RestartMode.SCRIPT;
    }

    /**
     * Vérifie si le serveur s'exécute dans Docker.
     */
    private boolean isRunningInDocker() {
        // Vérifier /.dockerenv
        if (new File("/.dockerenv").exists()) {
            return true;
        }

        // Vérifier les cgroups
        File cgroupFile = new File("/proc/1/cgroup");
        if (cgroupFile.exists()) {
            try {
                String content = new String(Files.readAllBytes(cgroupFile.toPath()));
                if (content.contains("docker") || content.contains("kubepods") || content.contains("containerd")) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }

        // Vérifier les variables d'environnement Docker
        String containerEnv = System.getenv("CONTAINER");
        return containerEnv != null && !containerEnv.isEmpty();
    }

    /**
     * Vérifie si le serveur s'exécute sous un panneau de contrôle (Pterodactyl, AMP, etc.).
     */
    private boolean isRunningUnderPanel() {
        // Pterodactyl
        if (System.getenv("P_SERVER_UUID") != null || System.getenv("PTERODACTYL_ENVIRONMENT") != null) {
            return true;
        }

        // AMP
        if (System.getenv("AMP_INSTANCE_NAME") != null) {
            return true;
        }

        // Variables d'environnement génériques de panneaux
        if (System.getenv("PANEL_HOST") != null || System.getenv("GAME_PANEL") != null) {
            return true;
        }

        return false;
    }

    /**
     * Runs evaluateAutoRestart every 20 ticks on the main thread, so its scheduleRestart call
     * takes the direct path.
     */
    private void startAutoRestartTask() {
        if (autoCheckTaskId != -1) {
            return;
        }
        autoCheckTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::evaluateAutoRestart, 0L, 20L);
    }

    private void stopAutoRestartTask() {
        if (autoCheckTaskId != -1) {
            Bukkit.getScheduler().cancelTask(autoCheckTaskId);
            autoCheckTaskId = -1;
        }
    }

    /**
     * Skipped while a restart is pending, which stops the check from scheduling again every second
     * once the idle conditions hold.
     */
    private void evaluateAutoRestart() {
        if (!autoRestartEnabled || isRestartScheduled()) {
            return;
        }

        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }

        // The first empty observation only stamps the time; the threshold counts from that stamp
        // on later ticks.
        if (lastEmptyMillis <= 0L) {
            lastEmptyMillis = System.currentTimeMillis();
            return;
        }

        long idleMillis = System.currentTimeMillis() - lastEmptyMillis;
        if (idleMillis < idleThresholdMillis) {
            return;
        }

        // Even past the threshold, nothing happens outside the window; the idle stamp is kept, so
        // the restart is scheduled as soon as the window opens.
        if (!isWithinAutoWindow(LocalTime.now())) {
            return;
        }

        plugin.getLogger()
                .info("Aucun joueur depuis " + formatDuration(idleMillis) + ", redémarrage automatique programmé.");

        Duration delay = Duration.ofMillis(Math.max(1000L, autoRestartDelayMillis));
        scheduleRestart(delay, plugin.getServer().getConsoleSender());
    }

    /**
     * Equal bounds mean all day. A normal window includes its start and excludes its end
     * (02:00–05:00 accepts 02:00, rejects 05:00); a window crossing midnight such as 22:00–04:00
     * accepts 23:30 and 03:00 but not 12:00.
     */
    private boolean isWithinAutoWindow(LocalTime now) {
        if (autoWindowStart.equals(autoWindowEnd)) {
            return true;
        }
        if (autoWindowStart.isBefore(autoWindowEnd)) {
            return !now.isBefore(autoWindowStart) && now.isBefore(autoWindowEnd);
        }
        return !now.isBefore(autoWindowStart) || now.isBefore(autoWindowEnd);
    }

    private LocalTime parseLocalTime(String raw, LocalTime fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        try {
            // Accepts ISO local times such as "02:00" or "02:00:30"; anything else falls back to
            // the default.
            return LocalTime.parse(raw.trim());
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    private void markServerActive() {
        lastEmptyMillis = -1L;
    }

    /**
     * Stamps only when the clock is reset, so several quits in a row keep the earliest empty time.
     */
    private void markServerIdle() {
        if (lastEmptyMillis == -1L) {
            lastEmptyMillis = System.currentTimeMillis();
        }
    }

    /**
     * Appelé lors de l'arrêt du plugin.
     */
    public void shutdown() {
        cancelScheduledRestart();
        stopAutoRestartTask();
    }

    /**
     * Résultat d'une tentative de planification.
     */
    public static class ScheduleResult {
        private final boolean success;
        private final String message;
        private final RestartStatus status;

        private ScheduleResult(boolean success, String message, RestartStatus status) {
            this.success = success;
            this.message = message;
            this.status = status;
        }

        public static ScheduleResult success(String message, RestartStatus status) {
            return new ScheduleResult(true, message, status);
        }

        public static ScheduleResult error(String message) {
            return new ScheduleResult(false, message, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public RestartStatus getStatus() {
            return status;
        }
    }

    /**
     * Représentation immuable d'un redémarrage planifié.
     */
    public static class RestartStatus {
        private final long scheduledAtMillis;
        private final long restartAtMillis;
        private final long totalDurationMillis;

        public RestartStatus(long scheduledAtMillis, long restartAtMillis, long totalDurationMillis) {
            this.scheduledAtMillis = scheduledAtMillis;
            this.restartAtMillis = restartAtMillis;
            this.totalDurationMillis = totalDurationMillis;
        }

        public long getScheduledAtMillis() {
            return scheduledAtMillis;
        }

        public long getRestartAtMillis() {
            return restartAtMillis;
        }

        public long getTotalDurationMillis() {
            return totalDurationMillis;
        }

        public long getRemainingMillis() {
            long remaining = restartAtMillis - System.currentTimeMillis();
            return Math.max(0L, remaining);
        }

        /**
         * Share of the delay still left: 30000 ms remaining of 60000 gives 0.5; a zero total
         * counts as full.
         */
        public double getProgress() {
            if (totalDurationMillis <= 0L) {
                return 1.0D;
            }
            double ratio = (double) getRemainingMillis() / totalDurationMillis;
            return Math.max(0.0D, Math.min(1.0D, ratio));
        }
    }

    /**
     * Any join resets the idle clock, and a player joining during a countdown is put on the boss
     * bar at once.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        markServerActive();

        // Ajouter le joueur à la boss bar si un redémarrage est planifié
        if (isRestartScheduled()) {
            ensureBossBar();
            bossBar.addPlayer(event.getPlayer());
        }
    }

    /**
     * During the quit event the leaving player still counts as online, so both the bar removal and
     * the emptiness check are deferred to a later tick.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Retirer le joueur de la boss bar
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    if (bossBar != null && !event.getPlayer().isOnline()) {
                        bossBar.removePlayer(event.getPlayer());
                    }
                } catch (Exception e) {
                    plugin.getLogger().fine("Non-critical error removing player from boss bar: " + e.getMessage());
                }
            }
        }.runTaskLater(plugin, 1L);

        // Marquer comme inactif si c'était le dernier joueur
        new BukkitRunnable() {
            @Override
            public void run() {
                if (Bukkit.getOnlinePlayers().isEmpty()) {
                    markServerIdle();
                }
            }
        }.runTask(plugin);
    }
}
