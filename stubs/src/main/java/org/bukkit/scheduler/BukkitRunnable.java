// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Ties itself to one scheduled task.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }

    /**
     * False before scheduling, unlike Bukkit, which throws IllegalStateException.
     */
    public synchronized boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public synchronized int getTaskId() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        return task.getTaskId();
    }

    /**
     * Runs after the scheduler has queued the task, unlike Bukkit, which refuses before queuing.
     */
    private synchronized BukkitTask setup(BukkitTask scheduled) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = scheduled;
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTask(plugin, this));
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTaskAsynchronously(plugin, this));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }
}
