/*
 * Offers static lookups of a player's chat prefix, suffix, primary group and group list, reached
 * through Verge.getInstance and DataManager's cache of loaded users. Each method returns an empty
 * string or an empty list when the player is null, the plugin is disabled, or the user is not
 * cached. The prefix and suffix come from the user's own non-blank value if set, and otherwise
 * from the heaviest parent group that has one.
 */
package org.evteno.verge.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.evteno.verge.Verge;
import org.evteno.verge.model.Group;
import org.evteno.verge.model.User;
import org.evteno.verge.util.ColorUtils;

public class VergeAPI {

    public static String getPrefix(Player player) {
        if (player == null) return "";
        
        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        // A player whose user is not in the cache gets an empty prefix.
        if (user == null) return "";

        // Check if user has a direct custom prefix assigned
        if (user.getPrefix() != null && !user.getPrefix().trim().isEmpty()) {
            return ColorUtils.translate(user.getPrefix());
        }

        // Search effective parents for the first available prefix (highest weight first)
        List<Group> effectiveGroups = new ArrayList<>();
        // Parent names that have no matching group are dropped.
        for (String groupName : user.getEffectiveParents()) {
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group != null) {
                effectiveGroups.add(group);
            }
        }

        // Sort by weight descending
        effectiveGroups.sort((g1, g2) -> Integer.compare(g2.getWeight(), g1.getWeight()));

        // List.sort is stable, so groups of equal weight keep their order from
        // getEffectiveParents. A blank prefix passes the choice to the next group. Example: vip at
        // weight 10 with an empty prefix and default at weight 1 with a prefix give default's
        // prefix.
        for (Group group : effectiveGroups) {
            if (group.getPrefix() != null && !group.getPrefix().trim().isEmpty()) {
                return ColorUtils.translate(group.getPrefix());
            }
        }

        return "";
    }

    /**
     * Works like getPrefix but on suffix fields: the user's own non-blank suffix wins, and
     * otherwise the heaviest group with a non-blank suffix.
     */
    public static String getSuffix(Player player) {
        if (player == null) return "";

        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        if (user == null) return "";

        // Check if user has a direct custom suffix assigned
        if (user.getSuffix() != null && !user.getSuffix().trim().isEmpty()) {
            return ColorUtils.translate(user.getSuffix());
        }

        // Search effective parents for the first available suffix (highest weight first)
        List<Group> effectiveGroups = new ArrayList<>();
        for (String groupName : user.getEffectiveParents()) {
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group != null) {
                effectiveGroups.add(group);
            }
        }

        // Sort by weight descending
        effectiveGroups.sort((g1, g2) -> Integer.compare(g2.getWeight(), g1.getWeight()));

        for (Group group : effectiveGroups) {
            if (group.getSuffix() != null && !group.getSuffix().trim().isEmpty()) {
                return ColorUtils.translate(group.getSuffix());
            }
        }

        return "";
    }

    public static String getPrimaryGroup(Player player) {
        if (player == null) return "";

        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        // No group lookup is done; the stored primary group name is returned as it is, whether or
        // not such a group exists.
        return user != null ? user.getPrimaryGroup() : "";
    }

    public static List<String> getGroups(Player player) {
        if (player == null) return Collections.emptyList();

        Verge plugin = Verge.getInstance();
        if (plugin == null) return Collections.emptyList();

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        // A new list on each call; changing it does not change the user.
        return user != null ? user.getEffectiveParents() : Collections.emptyList();
    }
}
