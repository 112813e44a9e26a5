// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.event;

public abstract class Event {
}
