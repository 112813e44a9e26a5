// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks of 50 ms. */
public interface BukkitScheduler {

    /** Runs the task on the server's main thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
