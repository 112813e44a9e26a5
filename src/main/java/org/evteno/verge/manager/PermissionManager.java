/*
 * Computes each cached user's effective permission map from weighted groups, their parent chains
 * and personal nodes, and stores it per UUID. It installs a VergePermissible on the player by
 * reflection. That permissible reads the stored map on every check, so later recalculations change
 * results without injecting again. removePermissible puts back the wrapped permissible and drops
 * the map. recalculatePermissions needs the user to be loaded in DataManager first.
 */
package org.evteno.verge.manager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.evteno.verge.Verge;
import org.evteno.verge.VergePermissible;
import org.evteno.verge.model.Group;
import org.evteno.verge.model.User;

public class PermissionManager {

    private final Verge plugin;
    private final DataManager dataManager;

    // Cache for active computed permissions mapped by player UUID
    private final Map<UUID, Map<String, Boolean>> activePermissionsCache = new ConcurrentHashMap<>();

    public PermissionManager(Verge plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    public Map<String, Boolean> getActivePermissions(UUID uuid) {
        // A missing entry gives an empty map, not null, so VergePermissible finds no override and
        // falls back to the original permissible.
        return activePermissionsCache.getOrDefault(uuid, Collections.emptyMap());
    }

    /**
     * Does nothing unless the user is already in DataManager's cache. The new map replaces the old
     * one as a whole, and injection is skipped if the player already has a VergePermissible.
     */
    public void recalculatePermissions(UUID uuid) {
        User user = dataManager.getUser(uuid);
        if (user == null) return;

        Map<String, Boolean> computed = calculatePermissions(user);
        activePermissionsCache.put(uuid, computed);

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            injectPermissible(player);
        }
    }

    private Map<String, Boolean> calculatePermissions(User user) {
        Map<String, Boolean> resolved = new HashMap<>();

        List<Group> effectiveGroups = new ArrayList<>();
        for (String gName : user.getEffectiveParents()) {
            Group group = dataManager.getGroup(gName);
            if (group != null) {
                effectiveGroups.add(group);
            }
        }

        // Sort groups by weight ascending. Higher weight overrides lower weight.
        effectiveGroups.sort(Comparator.comparingInt(Group::getWeight));

        // One visited set is shared by all top-level groups, so a group already reached as a
        // parent is not applied again at its own weight. Example: user in base (weight 1, parent
        // staff) and staff (weight 5). Resolving base applies staff and then base, and staff is
        // skipped later, so base overrides staff on shared nodes.
        Set<String> visited = new HashSet<>();
        for (Group group : effectiveGroups) {
            resolveGroup(group, resolved, visited);
        }

        // Layer user's individual permission overrides on top of the group permissions
        resolved.putAll(user.getPermissions());

        // User nodes were applied last, so a personal false beats any group true. Keys are stored
        // exactly, wildcards such as worldedit.* included; VergePermissible expands them at check
        // time.
        return resolved;
    }

    /**
     * Works depth first: parents in ascending weight, then the group's own nodes. So a child beats
     * its parents, and a heavier parent beats a lighter one. The visited check uses lower-cased
     * names, matching DataManager's keys, and also stops parent cycles from recursing forever.
     */
    private void resolveGroup(Group group, Map<String, Boolean> resolved, Set<String> visited) {
        if (group == null) return;
        if (visited.contains(group.getName().toLowerCase())) return;
        visited.add(group.getName().toLowerCase());

        // Resolve parents first so the group's own permissions override them
        List<Group> parents = new ArrayList<>();
        for (String parentName : group.getParents()) {
            Group parent = dataManager.getGroup(parentName);
            if (parent != null) {
                parents.add(parent);
            }
        }

        parents.sort(Comparator.comparingInt(Group::getWeight));

        for (Group parent : parents) {
            resolveGroup(parent, resolved, visited);
        }

        // Layer current group's permissions over parents
        resolved.putAll(group.getPermissions());
    }

    public void injectPermissible(Player player) {
        try {
            // Find CraftHumanEntity class in the player's class hierarchy
            Class<?> entityClass = player.getClass();
            // Walks up the superclasses comparing simple names; if none matches, the loop ends at
            // null after Object.
            while (entityClass != null && !entityClass.getSimpleName().equals("CraftHumanEntity")) {
                entityClass = entityClass.getSuperclass();
            }

            if (entityClass == null) {
                plugin.getLogger().warning("Could not find CraftHumanEntity in hierarchy for " + player.getName());
                return;
            }

            // If the field is missing, or its value is not a PermissibleBase, an exception is
            // thrown and logged below, and the player is left unchanged.
            Field permField = entityClass.getDeclaredField("perm");
            permField.setAccessible(true);

            PermissibleBase currentPerm = (PermissibleBase) permField.get(player);
            // Without this check, recalculating for an online player would wrap the wrapper again.
            if (currentPerm instanceof VergePermissible) {
                return; // Already injected
            }

            // Set custom injected permissible maintaining old base to respect other rules
            permField.set(player, new VergePermissible(player, currentPerm, plugin));
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("Successfully injected permissible for player " + player.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to inject VergePermissible for player: " + player.getName(), e);
        }
    }

    public void removePermissible(Player player) {
        try {
            Class<?> entityClass = player.getClass();
            while (entityClass != null && !entityClass.getSimpleName().equals("CraftHumanEntity")) {
                entityClass = entityClass.getSuperclass();
            }

            if (entityClass == null) {
                return;
            }

            Field permField = entityClass.getDeclaredField("perm");
            permField.setAccessible(true);

            PermissibleBase currentPerm = (PermissibleBase) permField.get(player);
            // Only a VergePermissible is replaced, putting back the permissible it wrapped; any
            // other permissible is left alone.
            if (currentPerm instanceof VergePermissible) {
                // Restore original permissible base
                permField.set(player, ((VergePermissible) currentPerm).getOldPerm());
                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("Successfully restored original permissible for player " + player.getName());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to remove VergePermissible for player: " + player.getName(), e);
        }

        // This is outside the try, so the cached map is dropped even when reflection fails.
        activePermissionsCache.remove(player.getUniqueId());
    }

    public void updateAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // loadUser must come first because recalculatePermissions ignores users that are not
            // cached; this covers players online before the plugin was enabled.
            dataManager.loadUser(player.getUniqueId(), player.getName());
            recalculatePermissions(player.getUniqueId());
        }
    }

    /**
     * Only restores permissibles and clears their cached maps; users are not saved here, since
     * onDisable saves them beforehand.
     */
    public void cleanupAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            removePermissible(player);
        }
    }
}
