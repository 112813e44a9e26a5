// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID uuid);

    /** The online player of that name, or an offline one for a player who may never have joined. */
    OfflinePlayer getOfflinePlayer(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
