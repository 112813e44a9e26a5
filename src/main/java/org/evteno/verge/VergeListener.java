/*
 * Links player events to the managers. Joining loads the user's file into the cache, then computes
 * and injects permissions. Quitting restores the original permissible and drops the user from the
 * cache. Chat messages get a format built from the player's prefix and suffix.
 */
package org.evteno.verge;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.evteno.verge.api.VergeAPI;
import org.evteno.verge.model.User;
import org.evteno.verge.util.ColorUtils;

public class VergeListener implements Listener {

    private final Verge plugin;

    public VergeListener(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before other plugins' join handlers, so permissions are already in place when
     * those handlers check them.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Load or initialize user
        User user = plugin.getDataManager().loadUser(player.getUniqueId(), player.getName());
        
        // Sync username if it has changed
        if (!player.getName().equals(user.getLastKnownName())) {
            user.setLastKnownName(player.getName());
            plugin.getDataManager().saveUser(user);
        }

        // Calculate effective permissions and trigger injection
        plugin.getPermissionManager().recalculatePermissions(player.getUniqueId());
    }

    /**
     * MONITOR runs after every other quit handler, so those handlers still see the player's
     * permissions before they are removed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Remove permissible override
        plugin.getPermissionManager().removePermissible(player);
        
        // Unload user from cache
        plugin.getDataManager().unloadUser(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Only modify format if Verge is the chat formatter
        if (!plugin.getConfig().getBoolean("formatter-enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        String format = plugin.getConfig().getString("chat-format", "{prefix}{player}{suffix}&7: &f{message}");
        
        String prefix = VergeAPI.getPrefix(player);
        String suffix = VergeAPI.getSuffix(player);
        
        // The chat format is later used with String.format, with the player name and message as
        // arguments, so a literal % in a prefix must be doubled. For example, a prefix of 100%
        // becomes 100%%.
        String escapedPrefix = prefix.replace("%", "%%");
        String escapedSuffix = suffix.replace("%", "%%");

        // With the default format, a prefix P and an empty suffix, this yields P%1$s&7: &f%2$s
        // before color translation.
        String formattedString = format.replace("{prefix}", escapedPrefix)
                .replace("{player}", "%1$s")
                .replace("{suffix}", escapedSuffix)
                .replace("{message}", "%2$s");

        event.setFormat(ColorUtils.translate(formattedString));
    }
}
