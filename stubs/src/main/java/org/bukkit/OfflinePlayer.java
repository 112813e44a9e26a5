// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    UUID getUniqueId();

    boolean isOnline();
}
