// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
