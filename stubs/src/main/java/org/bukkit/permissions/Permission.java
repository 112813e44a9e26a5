// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.permissions;

public class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
