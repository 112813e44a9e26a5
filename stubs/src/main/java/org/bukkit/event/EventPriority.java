// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first and MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
