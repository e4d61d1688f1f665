// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): tasks counted in ticks of the
// server's main thread (20 a second); sync tasks run on the main thread, async ones on a pool.
// As on a real server, a disabled plugin cannot schedule (IllegalPluginAccessException).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks against a tick counter that advances only when tick() is called; each call runs due
 * sync tasks on the calling thread and hands due async ones to a daemon pool.
 */
public class BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler Async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.getAndIncrement();
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, async, delay, period);
        // Async tasks without delay or period start on the pool at once, unlike Bukkit, which
        // waits for the next tick.
        if (async && delay <= 0 && period <= 0) {
            pool.execute(task::run);
        } else {
            tasks.put(task.id, task);
        }
        return task;
    }

    /** One tick of the main thread: runs the sync tasks that are due and hands the async ones to the pool. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                tasks.remove(task.id);
            }
            if (task.async) {
                pool.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1, so a negative one repeats every tick, unlike Bukkit, which
        // then runs the task once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> callable) {
        FutureTask<T> future = new FutureTask<>(callable);
        runTask(plugin, future);
        return future;
    }

    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancelled = true;
                return true;
            }
            return false;
        });
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
