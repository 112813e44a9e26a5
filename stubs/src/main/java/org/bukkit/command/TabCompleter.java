// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
