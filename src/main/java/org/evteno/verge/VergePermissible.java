package org.evteno.verge;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;

/**
 * Permissible placed on a player by PermissionManager; Verge's computed map is checked first, then
 * the player's own attachments, then the permissible it replaced.
 */
public class VergePermissible extends PermissibleBase {

    private final Player player;
    private final PermissibleBase oldPerm;
    private final Verge plugin;

    public VergePermissible(Player player, PermissibleBase oldPerm, Verge plugin) {
        super(player);
        this.player = player;
        this.oldPerm = oldPerm;
        this.plugin = plugin;
    }

    public PermissibleBase getOldPerm() {
        return oldPerm;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A null node is treated as not granted rather than passed on.
        if (permission == null) return false;

        // Check overrides in our Verge registry (supports wildcards like worldedit.*)
        Boolean override = getPermissionValue(permission);
        if (override != null) {
            return override;
        }

        // Fallback to original permissible (for things like player.isOp() or plugin-registered defaults)
        if (super.isPermissionSet(permission)) {
            // Only reached when Verge has no matching entry, so Verge values win over attachments
            // and op defaults.
            return super.hasPermission(permission);
        }

        if (oldPerm != null) {
            return oldPerm.hasPermission(permission);
        }

        return super.hasPermission(permission);
    }

    @Override
    public boolean hasPermission(Permission perm) {
        if (perm == null) return false;
        return hasPermission(perm.getName());
    }

    @Override
    public boolean isPermissionSet(String permission) {
        if (permission == null) return false;

        if (getPermissionValue(permission) != null) {
            return true;
        }

        if (super.isPermissionSet(permission)) {
            return true;
        }

        if (oldPerm != null) {
            return oldPerm.isPermissionSet(permission);
        }

        return super.isPermissionSet(permission);
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        if (perm == null) return false;
        return isPermissionSet(perm.getName());
    }

    /**
     * Checks for an explicit true/false permission set in our registry, 
     * including dynamic wildcard lookups (e.g. group.admin resolves group.* and *).
     * 
     * @return true if set to true, false if set to false, null if not explicitly set.
     */
    private Boolean getPermissionValue(String permission) {
        // The manager returns an empty map rather than null for unknown players, so this check
        // only guards the contract.
        Map<String, Boolean> active = plugin.getPermissionManager().getActivePermissions(player.getUniqueId());
        if (active == null) return null;

        // 1. Direct exact match
        if (active.containsKey(permission)) {
            // A stored false is returned as false, not skipped, so an explicit deny stops the
            // wildcard search.
            return active.get(permission);
        }

        // 2. Wildcard match (e.g. worldedit.command.undo -> worldedit.command.* -> worldedit.* -> *)
        String current = permission;
        int lastDot;
        // Walks from the most specific to the least specific wildcard; e.g. "a.b.c" checks "a.b.*"
        // then "a.*". A node without dots skips straight to "*".
        while ((lastDot = current.lastIndexOf('.')) != -1) {
            current = current.substring(0, lastDot);
            String wildcard = current + ".*";
            if (active.containsKey(wildcard)) {
                return active.get(wildcard);
            }
        }

        // 3. Root universal wildcard match (*)
        if (active.containsKey("*")) {
            return active.get("*");
        }

        return null;
    }
}
