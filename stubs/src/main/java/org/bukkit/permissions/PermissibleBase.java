// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.permissions;

/**
 * A player's default permissible. Nothing sets permissions on it in this stand-in, so no node is
 * set, and each node is granted only to an operator.
 */
public class PermissibleBase {

    private final ServerOperator opable;

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    public boolean isPermissionSet(String name) {
        return false;
    }

    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    public boolean hasPermission(String name) {
        return opable.isOp();
    }

    public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}
