// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
