// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
