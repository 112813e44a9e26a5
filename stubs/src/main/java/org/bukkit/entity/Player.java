// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
}
