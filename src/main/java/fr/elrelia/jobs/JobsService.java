/*
 * Reads and changes Jobs Reborn data through its static API and hands callers immutable-style
 * snapshot objects instead of live plugin objects. Every public query first checks that the API is
 * reachable and that its arguments are usable, and returns an empty or false result otherwise.
 * Real work then goes through callSync. That method runs the lambda directly on the server's main
 * thread, or hands it to the scheduler and blocks the calling thread for up to three seconds. The
 * nested classes copy values out of Job, JobInfo and JobProgression while still inside that
 * synchronous call, so callers can read them from any thread afterwards.
 */
package fr.elrelia.jobs;

import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.PlayerManager;
import com.gamingmesh.jobs.container.ActionType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobInfo;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import fr.elrelia.ElreLiaPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.scheduler.BukkitTask;

/**
 * Wrapper around the Jobs Reborn API that runs its calls on the server's main thread.
 */
public class JobsService {

    private final ElreLiaPlugin plugin;
    /**
     * Upper bound on how long an off-main-thread caller waits in callSync before a
     * TimeoutException is thrown.
     */
    private static final long SYNC_TIMEOUT_SECONDS = 3L;

    public JobsService(ElreLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Throwable rather than Exception is caught, so errors such as a failed class load also count
     * as unavailable instead of escaping.
     */
    public boolean isAvailable() {
        try {
            return Jobs.getInstance() != null;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Blank or null names give false without touching the API, while exceptions from the lookup
     * itself propagate to the caller.
     */
    public boolean jobExists(String jobName) throws Exception {
        if (!isAvailable() || jobName == null || jobName.isBlank()) {
            return false;
        }
        return callSync(() -> Jobs.getJob(jobName) != null);
    }

    /**
     * The list is built inside the synchronous call, and one JobDefinition is made per job in the
     * order Jobs.getJobs() yields them. An unavailable API gives an immutable empty list.
     */
    public List<JobDefinition> listJobs() throws Exception {
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        return callSync(() -> {
            List<JobDefinition> definitions = new ArrayList<>();
            for (Job job : Jobs.getJobs()) {
                definitions.add(JobDefinition.from(job));
            }
            return definitions;
        });
    }

    public Optional<PlayerSnapshot> getPlayerSnapshot(UUID uuid) throws Exception {
        if (uuid == null || !isAvailable()) {
            return Optional.empty();
        }
        // The lambda returns null for an unknown player, and Optional.ofNullable turns that into
        // an empty result instead of a snapshot.
        return Optional.ofNullable(callSync(() -> {
            PlayerManager manager = Jobs.getPlayerManager();
            JobsPlayer player = manager.getJobsPlayer(uuid);
            if (player == null) {
                return null;
            }
            List<PlayerJobSnapshot> snapshots = new ArrayList<>();
            for (JobProgression progression : player.getJobProgression()) {
                snapshots.add(new PlayerJobSnapshot(progression));
            }
            // currentJobs is passed as snapshots.size(), the number of progressions copied, while
            // maxJobs comes from the player manager. Points default to 0 when the player has no
            // points data.
            int maxJobs = manager.getMaxJobs(player);
            return new PlayerSnapshot(
                    uuid,
                    player.getName(),
                    player.isOnline(),
                    snapshots,
                    maxJobs,
                    snapshots.size(),
                    player.getTotalLevels(),
                    player.getPointsData() != null ? player.getPointsData().getCurrentPoints() : 0,
                    player.getPointsData() != null ? player.getPointsData().getTotalPoints() : 0
            );
        }));
    }

    /**
     * Joining is refused with false for an unknown player, an unknown job, or a job the player
     * already holds. true only means manager.joinJob was called without throwing.
     */
    public boolean joinJob(UUID uuid, String jobName) throws Exception {
        if (uuid == null || jobName == null || jobName.isBlank() || !isAvailable()) {
            return false;
        }
        return callSync(() -> {
            PlayerManager manager = Jobs.getPlayerManager();
            JobsPlayer player = manager.getJobsPlayer(uuid);
            if (player == null) {
                return false;
            }
            Job job = Jobs.getJob(jobName);
            if (job == null || player.isInJob(job)) {
                return false;
            }
            manager.joinJob(player, job);
            return true;
        });
    }

    /**
     * Unlike joinJob, there is no membership check here, and the result is whatever
     * manager.leaveJob reports.
     */
    public boolean leaveJob(UUID uuid, String jobName) throws Exception {
        if (uuid == null || jobName == null || jobName.isBlank() || !isAvailable()) {
            return false;
        }
        return callSync(() -> {
            PlayerManager manager = Jobs.getPlayerManager();
            JobsPlayer player = manager.getJobsPlayer(uuid);
            if (player == null) {
                return false;
            }
            Job job = Jobs.getJob(jobName);
            if (job == null) {
                return false;
            }
            return manager.leaveJob(player, job);
        });
    }

    /**
     * An empty Optional covers blank names, an unavailable API and a job name that does not
     * resolve.
     */
    public Optional<JobDetailedInfo> getJobDetails(String jobName) throws Exception {
        if (jobName == null || jobName.isBlank() || !isAvailable()) {
            return Optional.empty();
        }
        return Optional.ofNullable(callSync(() -> {
            Job job = Jobs.getJob(jobName);
            if (job == null) {
                return null;
            }
            return JobDetailedInfo.from(job);
        }));
    }

    /**
     * Runs the callable on the main thread and returns its value, rethrowing any Exception it
     * raised unchanged and wrapping any other Throwable in a RuntimeException. The result may be
     * null if the callable returns null.
     */
    private <T> T callSync(Callable<T> callable) throws Exception {
        // On the main thread the call must run inline: scheduling it and then waiting would block
        // the very thread that has to run the task, so the latch would only ever release by timing
        // out.
        if (plugin.getServer().isPrimaryThread()) {
            return callable.call();
        }
        // The atomic references carry the result or failure from the main thread back to the
        // waiting thread.
        AtomicReference<T> resultRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        // The latch is counted down in a finally block, so the waiter is released whether the
        // callable returns or throws.
        CountDownLatch latch = new CountDownLatch(1);
        BukkitTask task = plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                resultRef.set(callable.call());
            } catch (Throwable throwable) {
                errorRef.set(throwable);
            } finally {
                latch.countDown();
            }
        });
        // await returns false only when three seconds pass without the task finishing.
        if (!latch.await(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            task.cancel(); // the caller is told it failed: the call must not run later
            throw new TimeoutException("Jobs API call timed out");
        }
        // The stored failure is checked before the result, so a callable that threw never yields a
        // null value to the caller.
        if (errorRef.get() != null) {
            Throwable error = errorRef.get();
            // Checked and runtime exceptions keep their own type, while Errors and other
            // Throwables are wrapped so the method's throws Exception clause still holds.
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw new RuntimeException(error);
        }
        return resultRef.get();
    }

    /**
     * Basic representation of a Jobs definition.
     */
    public static final class JobDefinition {
        /**
         * Fields are filled once in the constructor from a Job and never changed afterwards.
         */
        private final String name;
        private final String displayName;
        private final String fullName;
        private final String shortName;
        private final String description;
        private final List<String> fullDescription;
        private final List<String> worldBlacklist;
        private final List<String> commandsOnJoin;
        private final List<String> commandsOnLeave;
        private final int maxLevel;
        private final int vipMaxLevel;
        /**
         * Boxed so that a null from the Jobs API is kept as null rather than forced to a number.
         */
        private final Integer maxSlots;
        private final boolean ignoreMaxJobs;
        private final int maxDailyQuests;
        private final long rejoinCooldown;
        private final String chatColor;
        private final double bonus;
        private final int totalPlayers;
        private final String bossbar;

        private JobDefinition(Job job) {
            this.name = job.getName();
            this.displayName = job.getDisplayName();
            this.fullName = job.getJobFullName();
            this.shortName = job.getShortName();
            this.description = job.getDescription();
            List<String> desc = job.getFullDescription();
            // A null list from the API becomes an empty list. fullDescription is a mutable
            // ArrayList copy, while the other lists below are made with List.copyOf and are
            // unmodifiable.
            this.fullDescription = desc == null ? List.of() : new ArrayList<>(desc);
            // getWorldBlacklist() is called twice, once for the null test and once for the copy.
            this.worldBlacklist = job.getWorldBlacklist() == null ? List.of() : List.copyOf(job.getWorldBlacklist());
            List<String> join = job.getCmdOnJoin();
            List<String> leave = job.getCmdOnLeave();
            this.commandsOnJoin = join == null ? List.of() : List.copyOf(join);
            this.commandsOnLeave = leave == null ? List.of() : List.copyOf(leave);
            this.maxLevel = job.getMaxLevel();
            this.vipMaxLevel = job.getVipMaxLevel();
            this.maxSlots = job.getMaxSlots();
            this.ignoreMaxJobs = job.isIgnoreMaxJobs();
            this.maxDailyQuests = job.getMaxDailyQuests();
            this.rejoinCooldown = job.getRejoinCd();
            this.chatColor = null;
            this.bonus = job.getBonus();
            this.totalPlayers = job.getTotalPlayers();
            this.bossbar = job.getBossbar();
        }

        public static JobDefinition from(Job job) {
            return new JobDefinition(job);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getShortName() {
            return shortName;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getFullDescription() {
            return fullDescription;
        }

        public List<String> getWorldBlacklist() {
            return worldBlacklist;
        }

        public List<String> getCommandsOnJoin() {
            return commandsOnJoin;
        }

        public List<String> getCommandsOnLeave() {
            return commandsOnLeave;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        public int getVipMaxLevel() {
            return vipMaxLevel;
        }

        public Integer getMaxSlots() {
            return maxSlots;
        }

        public boolean isIgnoreMaxJobs() {
            return ignoreMaxJobs;
        }

        public int getMaxDailyQuests() {
            return maxDailyQuests;
        }

        public long getRejoinCooldown() {
            return rejoinCooldown;
        }

        public String getChatColor() {
            return chatColor;
        }

        public double getBonus() {
            return bonus;
        }

        public int getTotalPlayers() {
            return totalPlayers;
        }

        public String getBossbar() {
            return bossbar;
        }
    }

    /**
     * Detailed job information including action types and their details.
     */
    public static final class JobDetailedInfo {
        /**
         * Holds a job's basic identity plus one JobActionInfo per configured action entry.
         */
        private final String name;
        private final String displayName;
        private final String fullName;
        private final String description;
        private final int maxLevel;
        private final List<JobActionInfo> actions;

        private JobDetailedInfo(Job job) {
            this.name = job.getName();
            this.displayName = job.getDisplayName();
            this.fullName = job.getJobFullName();
            this.description = job.getDescription();
            this.maxLevel = job.getMaxLevel();
            this.actions = new ArrayList<>();
            
            // ActionType values are visited in declaration order, and within each type the JobInfo
            // entries keep the API's order, so a job with two break entries and one place entry
            // yields three actions, both break entries coming before the place entry. Null or
            // empty lists add nothing.
            for (ActionType actionType : ActionType.values()) {
                List<JobInfo> jobInfoList = job.getJobInfo(actionType);
                if (jobInfoList != null && !jobInfoList.isEmpty()) {
                    for (JobInfo jobInfo : jobInfoList) {
                        actions.add(JobActionInfo.from(jobInfo, actionType));
                    }
                }
            }
        }

        public static JobDetailedInfo from(Job job) {
            return new JobDetailedInfo(job);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getDescription() {
            return description;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        /**
         * Returns the internal ArrayList itself, so changes made by a caller are seen by this
         * object.
         */
        public List<JobActionInfo> getActions() {
            return actions;
        }
    }

    /**
     * Information about a specific action type in a job.
     */
    public static final class JobActionInfo {
        private final String actionType;
        private final String target;
        private final String name;
        private final int fromLevel;
        private final int untilLevel;
        private final Map<String, Double> income;
        private final Map<String, Double> experience;
        private final Map<String, Double> points;

        /**
         * actionType holds the ActionType's name string, and target and name are both read from
         * jobInfo.getName().
         */
        private JobActionInfo(JobInfo jobInfo, ActionType actionType) {
            this.actionType = actionType.getName();
            this.target = jobInfo.getName();
            this.name = jobInfo.getName();
            this.fromLevel = jobInfo.getFromLevel();
            this.untilLevel = jobInfo.getUntilLevel();
            // Each map holds at most the key "1". A missing key means the sampled value was zero
            // or its lookup threw.
            this.income = new HashMap<>();
            this.experience = new HashMap<>();
            this.points = new HashMap<>();
            
            // Values are sampled at level 1 only; failures are skipped
            try {
                // Each of the three lookups has its own try block, so a failure in income still
                // lets experience and points be recorded.
                double moneyIncome = jobInfo.getIncome(0, 1, 1);
                if (moneyIncome != 0) {
                    income.put("1", moneyIncome);
                }
            } catch (Exception e) {
            }
            
            try {
                double expValue = jobInfo.getExperience(0, 1, 1);
                if (expValue != 0) {
                    experience.put("1", expValue);
                }
            } catch (Exception e) {
            }
            
            try {
                double pointsValue = jobInfo.getPoints(0, 1, 1);
                if (pointsValue != 0) {
                    points.put("1", pointsValue);
                }
            } catch (Exception e) {
            }
        }

        public static JobActionInfo from(JobInfo jobInfo, ActionType actionType) {
            return new JobActionInfo(jobInfo, actionType);
        }

        public String getActionType() {
            return actionType;
        }

        public String getTarget() {
            return target;
        }

        public String getName() {
            return name;
        }

        public int getFromLevel() {
            return fromLevel;
        }

        public int getUntilLevel() {
            return untilLevel;
        }

        public Map<String, Double> getIncome() {
            return income;
        }

        public Map<String, Double> getExperience() {
            return experience;
        }

        public Map<String, Double> getPoints() {
            return points;
        }
    }

    /**
     * Detailed per-player information about a job progression.
     */
    public static final class PlayerJobSnapshot {
        private final String jobName;
        private final String displayName;
        private final String shortName;
        private final String chatColor;
        private final int level;
        private final double experience;
        private final int maxExperience;
        private final double progress;
        private final boolean canRejoin;
        private final long leftOn;
        private final String rejoinTimeMessage;
        private final double bonus;

        /**
         * Copies one progression's level, experience and rejoin state along with the owning job's
         * names and bonus.
         */
        private PlayerJobSnapshot(JobProgression progression) {
            Job job = progression.getJob();
            this.jobName = job.getName();
            this.displayName = job.getDisplayName();
            this.shortName = job.getShortName();
            this.chatColor = null;
            this.level = progression.getLevel();
            this.experience = progression.getExperience();
            this.maxExperience = progression.getMaxExperience();
            // progress is experience divided by maxExperience, capped at 1.0. For example, 150 of
            // 200 gives 0.75 and 250 of 200 gives 1.0. A maxExperience of 0 or below skips the
            // division and counts as full.
            if (maxExperience > 0) {
                this.progress = Math.min(1.0, experience / maxExperience);
            } else {
                this.progress = 1.0;
            }
            this.canRejoin = progression.canRejoin();
            // A null leave time from the API is stored as 0.
            this.leftOn = progression.getLeftOn() != null ? progression.getLeftOn() : 0;
            this.rejoinTimeMessage = progression.getRejoinTimeMessage();
            this.bonus = job.getBonus();
        }

        public String getJobName() {
            return jobName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getShortName() {
            return shortName;
        }

        public String getChatColor() {
            return chatColor;
        }

        public int getLevel() {
            return level;
        }

        public double getExperience() {
            return experience;
        }

        public int getMaxExperience() {
            return maxExperience;
        }

        public double getProgress() {
            return progress;
        }

        public boolean isCanRejoin() {
            return canRejoin;
        }

        public long getLeftOn() {
            return leftOn;
        }

        public String getRejoinTimeMessage() {
            return rejoinTimeMessage;
        }

        public double getBonus() {
            return bonus;
        }
    }

    /**
     * Player-wide totals plus the per-job snapshots, built only inside getPlayerSnapshot's
     * synchronous call.
     */
    public static final class PlayerSnapshot {
        private final UUID uuid;
        private final String name;
        private final boolean online;
        private final List<PlayerJobSnapshot> jobs;
        private final int maxJobs;
        private final int currentJobs;
        private final int totalLevels;
        private final double currentPoints;
        private final double totalPoints;

        /**
         * currentJobs is supplied by the caller rather than computed here, and getPlayerSnapshot
         * passes the size of the jobs list.
         */
        private PlayerSnapshot(UUID uuid, String name, boolean online, List<PlayerJobSnapshot> jobs, int maxJobs, int currentJobs, int totalLevels, double currentPoints, double totalPoints) {
            this.uuid = uuid;
            this.name = name;
            this.online = online;
            // The list is stored as passed, without a copy.
            this.jobs = jobs;
            this.maxJobs = maxJobs;
            this.currentJobs = currentJobs;
            this.totalLevels = totalLevels;
            this.currentPoints = currentPoints;
            this.totalPoints = totalPoints;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public boolean isOnline() {
            return online;
        }

        public List<PlayerJobSnapshot> getJobs() {
            return jobs;
        }

        public int getMaxJobs() {
            return maxJobs;
        }

        public int getCurrentJobs() {
            return currentJobs;
        }

        public int getTotalLevels() {
            return totalLevels;
        }

        public double getCurrentPoints() {
            return currentPoints;
        }

        public double getTotalPoints() {
            return totalPoints;
        }
    }
}
