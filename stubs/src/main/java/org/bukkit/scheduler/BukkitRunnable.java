// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A task that can cancel itself from within run. */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
        return task;
    }

    public synchronized void cancel() {
        // Before the task is scheduled this throws NullPointerException; Bukkit throws
        // IllegalStateException instead.
        task.cancel();
    }
}
