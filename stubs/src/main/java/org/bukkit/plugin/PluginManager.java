// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers each method of the listener that carries @EventHandler. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the registered handlers for this event, in priority order. */
    void callEvent(Event event);
}
