/*
 * Implements the /verge admin command and its tab completion, which manage permission groups and
 * users and connect the plugin to an external web editor. onCommand requires verge.admin and
 * dispatches on the first argument. Group and user edits change the model through the plugin's
 * data manager, save it, and then refresh permissions through the permission manager. The editor
 * path serializes every group and every loaded user to JSON and posts it off the main thread. It
 * then polls every 30 ticks for newer versions and hands each changed snapshot to applyJsonChanges
 * on the main thread. Per-player poll tasks and remote session keys live in two concurrent maps,
 * which cleanupPollTasks empties while asking the service to delete each remaining session.
 */
package org.evteno.verge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.evteno.verge.model.Group;
import org.evteno.verge.model.User;
import org.evteno.verge.util.ColorUtils;

public class VergeCommand implements CommandExecutor, TabCompleter {

    private final Verge plugin;
    /**
     * Read once, when the class is loaded, from the verge.editor-url system property, with a
     * built-in fallback. Every editor endpoint (save, poll, load, delete) is this base plus a
     * path.
     */
    private static final String EDITOR_URL = System.getProperty("verge.editor-url", "https://permissions-editor.example");

    // Thread-safe maps for tracking polling background tasks and session keys
    private final Map<UUID, BukkitTask> activePollTasks = new ConcurrentHashMap<>();
    /**
     * Holds at most one open remote session key per player. Whenever an entry is replaced or
     * removed, the old key is passed to deleteSessionAsync, so the remote session is dropped along
     * with it.
     */
    private final Map<UUID, String> activeSessionKeys = new ConcurrentHashMap<>();

    public VergeCommand(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds the plugin tag to every message and converts the whole string with ColorUtils, so
     * callers can use & colour codes directly.
     */
    private void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(ColorUtils.translate("&8[&bVerge&8] " + message));
    }

    /**
     * Checks verge.admin, then dispatches on the first argument, compared in lower case. Every
     * path returns true, including a denied permission or unknown input, so Bukkit never prints
     * the command's usage text itself.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Core permission enforcement
        if (!sender.hasPermission("verge.admin")) {
            sendMessage(sender, "&cYou do not have permission to execute this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();

        // Groups are reloaded from disk and online players are refreshed even when loadGroups
        // reports failure. Only the message differs between the two outcomes.
        if (sub.equals("reload")) {
            plugin.reloadConfig();
            boolean loaded = plugin.getDataManager().loadGroups();
            plugin.getPermissionManager().updateAllOnlinePlayers();
            sendMessage(sender, loaded ? "&aConfiguration and groups successfully reloaded!" : "&cCould not load groups.yml; see the console.");
            return true;
        }

        if (sub.equals("group")) {
            handleGroupCommand(sender, args);
            return true;
        }

        if (sub.equals("user")) {
            handleUserCommand(sender, args);
            return true;
        }

        if (sub.equals("editor")) {
            handleEditorCommand(sender, args);
            return true;
        }

        if (sub.equals("applyeditor")) {
            handleApplyEditorCommand(sender, args);
            return true;
        }

        // Any unrecognised first argument shows the same help menu as giving no arguments at all.
        sendHelp(sender);
        return true;
    }

    /**
     * args[1] is the group name, or the word list. args[2] is the action and args[3] onward are
     * its operands. The branches are tested in order, and input that none of them accepts ends at
     * the generic invalid-arguments message.
     */
    private void handleGroupCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge group <group|list> [action]");
            return;
        }

        String groupName = args[1];

        // This is tested before the group lookup and ignores case. A group literally named list
        // therefore cannot be reached through this command.
        if (groupName.equalsIgnoreCase("list")) {
            Collection<Group> groups = plugin.getDataManager().getGroups();
            sendMessage(sender, "&7--- &bVerge Groups List &7---");
            for (Group g : groups) {
                sender.sendMessage(ColorUtils.translate("&8- &f" + g.getName() + " &7(Weight: " + g.getWeight() + ", Parents: " + g.getParents() + ")"));
            }
            return;
        }

        // The group is looked up once and reused by every branch below. Create needs it to be
        // null, and every other action needs it to be non-null.
        Group group = plugin.getDataManager().getGroup(groupName);

        // Create matches only with exactly three arguments, so /verge group vip create extra falls
        // through to the not-found or invalid message.
        if (args.length == 3 && args[2].equalsIgnoreCase("create")) {
            if (group != null) {
                sendMessage(sender, "&cGroup '" + groupName + "' already exists.");
                return;
            }
            plugin.getDataManager().createGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully created.");
            return;
        }

        if (group == null) {
            sendMessage(sender, "&cGroup '" + groupName + "' not found. Create it with: /verge group " + groupName + " create");
            return;
        }

        if (args.length == 3 && args[2].equalsIgnoreCase("delete")) {
            // The default group name comes from config key default-group, falling back to default,
            // and is compared ignoring case. With that fallback, /verge group Default delete is
            // refused.
            if (groupName.equalsIgnoreCase(plugin.getConfig().getString("default-group", "default"))) {
                sendMessage(sender, "&cYou cannot delete the default group.");
                return;
            }
            plugin.getDataManager().deleteGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully deleted.");
            plugin.getPermissionManager().updateAllOnlinePlayers();
            return;
        }

        if (args.length == 3 && args[2].equalsIgnoreCase("info")) {
            sendMessage(sender, "&7--- &bGroup Info: &f" + group.getName() + " &7---");
            sender.sendMessage(ColorUtils.translate("&8- &eWeight: &f" + group.getWeight()));
            sender.sendMessage(ColorUtils.translate("&8- &ePrefix: &f\"" + group.getPrefix() + "&f\""));
            sender.sendMessage(ColorUtils.translate("&8- &eSuffix: &f\"" + group.getSuffix() + "&f\""));
            sender.sendMessage(ColorUtils.translate("&8- &eParents: &f" + group.getParents()));
            sender.sendMessage(ColorUtils.translate("&8- &ePermissions:"));
            group.getPermissions().forEach((perm, value) -> {
                sender.sendMessage(ColorUtils.translate("  &8• &f" + perm + "&7: " + (value ? "&a" : "&c") + value));
            });
            return;
        }

        // Needs at least a group, the word permission, an action and a node. An action other than
        // set or unset falls through to the generic invalid-arguments message.
        if (args.length >= 5 && args[2].equalsIgnoreCase("permission")) {
            String action = args[3].toLowerCase();
            String perm = args[4];

            if (action.equals("set")) {
                boolean value = true;
                if (args.length >= 6) {
                    // Boolean.parseBoolean yields true only for "true" in any case. So set node
                    // yes stores false, while omitting the value stores true.
                    value = Boolean.parseBoolean(args[5]);
                }
                group.setPermission(perm, value);
                // The group file is saved before players are refreshed, so a later reload still
                // sees the new node.
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().updateAllOnlinePlayers();
                sendMessage(sender, "&aSet permission &e" + perm + " &ato &b" + value + " &afor group &f" + group.getName());
                return;
            } else if (action.equals("unset")) {
                group.removePermission(perm);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().updateAllOnlinePlayers();
                sendMessage(sender, "&aUnset permission &e" + perm + " &afor group &f" + group.getName());
                return;
            }
        }

        // Requires exactly five arguments. parent add vip extra therefore reaches the generic
        // invalid message instead of either branch.
        if (args.length == 5 && args[2].equalsIgnoreCase("parent")) {
            String action = args[3].toLowerCase();
            String parentGroupName = args[4];

            if (action.equals("add")) {
                // Only direct self-inheritance is refused here, with the names compared ignoring
                // case.
                if (parentGroupName.equalsIgnoreCase(group.getName())) {
                    sendMessage(sender, "&cGroup cannot inherit from itself.");
                    return;
                }
                Group parentGroup = plugin.getDataManager().getGroup(parentGroupName);
                if (parentGroup == null) {
                    sendMessage(sender, "&cParent group '" + parentGroupName + "' not found.");
                    return;
                }
                // The parent's stored name, not the typed one, is added. Typing VIP for a group
                // stored as vip records vip.
                if (!group.getParents().contains(parentGroup.getName())) {
                    group.getParents().add(parentGroup.getName());
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().updateAllOnlinePlayers();
                    sendMessage(sender, "&aGroup &b" + group.getName() + " &anow inherits from &f" + parentGroup.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &aalready inherits from &f" + parentGroup.getName());
                }
                return;
            } else if (action.equals("remove")) {
                // Unlike add, the typed name goes straight to the parents collection without a
                // getGroup lookup. The result of remove tells whether anything was stored under
                // that exact string.
                if (group.getParents().remove(parentGroupName)) {
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().updateAllOnlinePlayers();
                    sendMessage(sender, "&aRemoved parent &f" + parentGroupName + " &afrom group &b" + group.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &adoes not inherit from &f" + parentGroupName);
                }
                return;
            }
        }

        // Everything from args[4] on is joined into one value, so prefixes can contain spaces. For
        // example, meta setprefix "&7[VIP] " keeps its trailing space.
        if (args.length >= 5 && args[2].equalsIgnoreCase("meta")) {
            String action = args[3].toLowerCase();
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                group.setPrefix(value);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().updateAllOnlinePlayers();
                sendMessage(sender, "&aSet prefix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setsuffix")) {
                group.setSuffix(value);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().updateAllOnlinePlayers();
                sendMessage(sender, "&aSet suffix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setweight")) {
                try {
                    // The joined and unquoted value must parse as a whole. "10" and \"10\" both
                    // give 10, but "1 0" throws and only the error message is sent.
                    int weight = Integer.parseInt(value);
                    group.setWeight(weight);
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().updateAllOnlinePlayers();
                    sendMessage(sender, "&aSet weight for group &b" + group.getName() + " &ato: &e" + weight);
                } catch (NumberFormatException e) {
                    sendMessage(sender, "&cWeight must be a valid integer.");
                }
                return;
            }
        }

        // Reached by unknown actions and wrong argument counts. Nothing is saved or refreshed on
        // this path.
        sendMessage(sender, "&cInvalid group command arguments.");
    }

    /**
     * args[1] is a player name, which may be offline, and args[2] is the action. The User is
     * fetched from memory or loaded just for this command. Mutating branches save it, then either
     * recalculate the online player's permissions or unload the temporary copy.
     */
    private void handleUserCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /verge user <player> <info|permission|parent|setprimary|meta>");
            return;
        }

        String playerName = args[1];

        // Resolve the target player's UUID
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        UUID uuid = offlinePlayer.getUniqueId();

        // Check if the user is already loaded in memory
        User user = plugin.getDataManager().getUser(uuid);
        // Tracks whether the user was loaded before this command. Only users loaded here are
        // unloaded again, and only if the player is offline. Every branch below repeats that check
        // before returning.
        boolean wasLoaded = user != null;
        if (!wasLoaded) {
            // Load the user temporarily
            user = plugin.getDataManager().loadUser(uuid, playerName);
        }

        String sub = args[2].toLowerCase();

        // This branch only reads, so nothing is saved and no recalculation is done. Direct values
        // are shown, not the ones resolved through groups.
        if (sub.equals("info")) {
            sendMessage(sender, "&7--- &bUser Info: &f" + user.getLastKnownName() + " &7---");
            sender.sendMessage(ColorUtils.translate("&8- &eUUID: &f" + user.getUuid()));
            sender.sendMessage(ColorUtils.translate("&8- &ePrimary Group: &b" + user.getPrimaryGroup()));
            sender.sendMessage(ColorUtils.translate("&8- &eParent Groups: &f" + user.getParents()));
            sender.sendMessage(ColorUtils.translate("&8- &eDirect Prefix: &f\"" + user.getPrefix() + "&f\""));
            sender.sendMessage(ColorUtils.translate("&8- &eDirect Suffix: &f\"" + user.getSuffix() + "&f\""));
            sender.sendMessage(ColorUtils.translate("&8- &eDirect Permissions:"));
            user.getPermissions().forEach((perm, value) -> {
                sender.sendMessage(ColorUtils.translate("  &8• &f" + perm + "&7: " + (value ? "&a" : "&c") + value));
            });
            // Unload if they weren't loaded before
            if (!offlinePlayer.isOnline() && !wasLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // An action other than set or unset only sends an error. The online-or-unload step below
        // still runs, so a temporarily loaded user is not left in memory.
        if (args.length >= 5 && sub.equals("permission")) {
            String action = args[3].toLowerCase();
            String perm = args[4];

            if (action.equals("set")) {
                boolean value = true;
                if (args.length >= 6) {
                    value = Boolean.parseBoolean(args[5]);
                }
                user.setPermission(perm, value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct permission &e" + perm + " &ato &b" + value + " &afor user &f" + user.getLastKnownName());
            } else if (action.equals("unset")) {
                user.removePermission(perm);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aUnset direct permission &e" + perm + " &afor user &f" + user.getLastKnownName());
            } else {
                sendMessage(sender, "&cInvalid permission action. Use 'set' or 'unset'.");
            }

            // saveUser already ran above, so unloading a user loaded for this command does not
            // lose the change. An online player gets an immediate recalculation instead.
            if (offlinePlayer.isOnline()) {
                plugin.getPermissionManager().recalculatePermissions(uuid);
            } else if (!wasLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Requires exactly five arguments. Add resolves the group and stores its canonical name;
        // remove matches the typed name as given.
        if (args.length == 5 && sub.equals("parent")) {
            String action = args[3].toLowerCase();
            String groupName = args[4];

            if (action.equals("add")) {
                Group group = plugin.getDataManager().getGroup(groupName);
                if (group == null) {
                    sendMessage(sender, "&cGroup '" + groupName + "' not found.");
                } else {
                    if (!user.getParents().contains(group.getName())) {
                        user.getParents().add(group.getName());
                        plugin.getDataManager().saveUser(user);
                        sendMessage(sender, "&aAdded group &b" + group.getName() + " &ato parent list of user &f" + user.getLastKnownName());
                    } else {
                        sendMessage(sender, "&cUser &f" + user.getLastKnownName() + " &aalready inherits from group &b" + group.getName());
                    }
                }
            } else if (action.equals("remove")) {
                if (user.getParents().remove(groupName)) {
                    plugin.getDataManager().saveUser(user);
                    sendMessage(sender, "&aRemoved group &b" + groupName + " &afrom parent list of user &f" + user.getLastKnownName());
                } else {
                    sendMessage(sender, "&cUser &f" + user.getLastKnownName() + " &adoes not inherit from group &b" + groupName);
                }
            } else {
                sendMessage(sender, "&cInvalid parent action. Use 'add' or 'remove'.");
            }

            if (offlinePlayer.isOnline()) {
                plugin.getPermissionManager().recalculatePermissions(uuid);
            } else if (!wasLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Requires exactly four arguments. The group must exist, and its stored name is what gets
        // recorded as primary.
        if (args.length == 4 && sub.equals("setprimary")) {
            String groupName = args[3];
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group == null) {
                sendMessage(sender, "&cGroup '" + groupName + "' not found.");
            } else {
                user.setPrimaryGroup(group.getName());
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet primary group of user &f" + user.getLastKnownName() + " &ato &b" + group.getName());
            }

            if (offlinePlayer.isOnline()) {
                plugin.getPermissionManager().recalculatePermissions(uuid);
            } else if (!wasLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Unlike the group meta command, users have no setweight action. Values are joined and
        // unquoted by joinArgs exactly as for groups.
        if (args.length >= 5 && sub.equals("meta")) {
            String action = args[3].toLowerCase();
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                user.setPrefix(value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct prefix for user &f" + user.getLastKnownName() + " &ato: &f\"" + value + "&f\"");
            } else if (action.equals("setsuffix")) {
                user.setSuffix(value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct suffix for user &f" + user.getLastKnownName() + " &ato: &f\"" + value + "&f\"");
            } else {
                sendMessage(sender, "&cInvalid meta action. Use 'setprefix' or 'setsuffix'.");
            }

            if (offlinePlayer.isOnline()) {
                plugin.getPermissionManager().recalculatePermissions(uuid);
            } else if (!wasLoaded) {
                plugin.getDataManager().unloadUser(uuid);
            }
            return;
        }

        // Unmatched user input still unloads a user that was loaded only for this command, before
        // the error is reported.
        if (!offlinePlayer.isOnline() && !wasLoaded) {
            plugin.getDataManager().unloadUser(uuid);
        }

        sendMessage(sender, "&cInvalid user command arguments.");
    }

    /**
     * Joins the arguments from startIndex with single spaces. One pair of matching outer quotes is
     * stripped. For example, "&7[VIP] " becomes &7[VIP] with its trailing space, because the joined
     * text is trimmed before the quotes are removed. A lone quote character is left as is, since
     * the string needs at least two characters.
     */
    private String joinArgs(String[] args, int startIndex) {
        StringBuilder sb = new StringBuilder();
        // Every argument is followed by one space, and trim removes the final one. If startIndex
        // is past the end, the result is the empty string.
        for (int i = startIndex; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }
        String val = sb.toString().trim();
        if (val.length() >= 2 && ((val.startsWith("\"") && val.endsWith("\"")) || (val.startsWith("'") && val.endsWith("'")))) {
            val = val.substring(1, val.length() - 1);
        }
        return val;
    }

    /**
     * Fixed text only. It is reached only after onCommand's verge.admin check, for empty or
     * unknown input.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ColorUtils.translate("&8&m----------------------------------------"));
        sender.sendMessage(ColorUtils.translate("&b&lVerge Permissions &7- Help Menu"));
        sender.sendMessage(ColorUtils.translate("&f/verge reload &7- Reload config & groups"));
        sender.sendMessage(ColorUtils.translate("&f/verge editor &7- Open Web Editor (Live Updates)"));
        sender.sendMessage(ColorUtils.translate("&f/verge applyeditor <key> &7- Apply changes manually"));
        sender.sendMessage(ColorUtils.translate("&f/verge group list &7- List all groups"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> create &7- Create group"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> delete &7- Delete group"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> info &7- Show group info"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> permission set <perm> [val] &7- Set permission"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> permission unset <perm> &7- Unset permission"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> parent add|remove <parent> &7- Manage parents"));
        sender.sendMessage(ColorUtils.translate("&f/verge group <group> meta setprefix|setsuffix|setweight <val> &7- Manage meta"));
        sender.sendMessage(ColorUtils.translate("&f/verge user <user> info &7- Show player info"));
        sender.sendMessage(ColorUtils.translate("&f/verge user <user> permission set|unset <perm> [val] &7- Manage user permission"));
        sender.sendMessage(ColorUtils.translate("&f/verge user <user> parent add|remove <group> &7- Manage user groups"));
        sender.sendMessage(ColorUtils.translate("&f/verge user <user> setprimary <group> &7- Set primary group"));
        sender.sendMessage(ColorUtils.translate("&f/verge user <user> meta setprefix|setsuffix <val> &7- Manage user meta"));
        sender.sendMessage(ColorUtils.translate("&8&m----------------------------------------"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The same verge.admin gate as onCommand. Without it the sender gets no suggestions at
        // all.
        if (!sender.hasPermission("verge.admin")) return Collections.emptyList();

        // Each position is matched by argument count. The typed prefix goes through filter, so
        // suggestions ignore case but keep their original spelling.
        if (args.length == 1) {
            return filter(Arrays.asList("reload", "group", "user", "editor", "applyeditor"), args[0]);
        }

        if (args[0].equalsIgnoreCase("group")) {
            if (args.length == 2) {
                List<String> groups = new ArrayList<>();
                groups.add("list");
                for (Group g : plugin.getDataManager().getGroups()) {
                    groups.add(g.getName());
                }
                return filter(groups, args[1]);
            }

            // After list no further words are suggested, which matches handleGroupCommand
            // returning right after printing the list.
            if (args.length == 3 && !args[1].equalsIgnoreCase("list")) {
                return filter(Arrays.asList("create", "delete", "info", "permission", "parent", "meta"), args[2]);
            }

            if (args.length == 4 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                if (sub.equals("permission")) return filter(Arrays.asList("set", "unset"), args[3]);
                if (sub.equals("parent")) return filter(Arrays.asList("add", "remove"), args[3]);
                if (sub.equals("meta")) return filter(Arrays.asList("setprefix", "setsuffix", "setweight"), args[3]);
            }

            // Parent candidates leave out the group being edited, compared ignoring case, which
            // mirrors the self-inheritance refusal in handleGroupCommand.
            if (args.length == 5 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("parent") && (action.equals("add") || action.equals("remove"))) {
                    List<String> groups = new ArrayList<>();
                    for (Group g : plugin.getDataManager().getGroups()) {
                        if (!g.getName().equalsIgnoreCase(args[1])) groups.add(g.getName());
                    }
                    return filter(groups, args[4]);
                }
                // Only these two node names are offered. Any other node can still be typed by
                // hand.
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("verge.admin", "verge.use"), args[4]);
                }
            }

            if (args.length == 6 && !args[1].equalsIgnoreCase("list")) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        if (args[0].equalsIgnoreCase("user")) {
            if (args.length == 2) {
                // Only online names are suggested, although handleUserCommand also accepts offline
                // players through getOfflinePlayer.
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
            }

            if (args.length == 3) {
                return filter(Arrays.asList("info", "permission", "parent", "setprimary", "meta"), args[2]);
            }

            if (args.length == 4) {
                String sub = args[2].toLowerCase();
                if (sub.equals("permission")) return filter(Arrays.asList("set", "unset"), args[3]);
                if (sub.equals("parent")) return filter(Arrays.asList("add", "remove"), args[3]);
                // The group names offered for setprimary are the stored ones, which is the same
                // form handleUserCommand records.
                if (sub.equals("setprimary")) return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[3]);
                if (sub.equals("meta")) return filter(Arrays.asList("setprefix", "setsuffix"), args[3]);
            }

            if (args.length == 5) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("parent") && (action.equals("add") || action.equals("remove"))) {
                    return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[4]);
                }
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("verge.admin", "verge.use"), args[4]);
                }
            }

            if (args.length == 6) {
                String sub = args[2].toLowerCase();
                String action = args[3].toLowerCase();
                if (sub.equals("permission") && action.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        // Covers every position and subcommand not handled above, including anything after group
        // list.
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the order of options. An empty input returns every
     * option, and input Pe keeps permission.
     */
    private List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) {
                result.add(opt);
            }
        }
        return result;
    }

    /**
     * Each cancel is wrapped separately, so one failing task does not stop the others from being
     * cancelled. Remote deletions are only scheduled here and run later on async threads.
     */
    public void cleanupPollTasks() {
        // Stop all active polling background tasks
        for (BukkitTask task : activePollTasks.values()) {
            try {
                task.cancel();
            } catch (Exception ignored) {}
        }
        activePollTasks.clear();

        // Asynchronously delete all remaining editor sessions
        for (String sessionKey : activeSessionKeys.values()) {
            deleteSessionAsync(sessionKey);
        }
        activeSessionKeys.clear();
    }

    /**
     * Only players can open the editor, because live polling and its messages are tied to a
     * player's UUID and online status.
     */
    private void handleEditorCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "&cThis command can only be executed by players.");
            return;
        }

        sendMessage(player, "&aGenerating editor link... Please wait.");

        // Serialization, the save request and the response parsing all run on an async scheduler
        // thread. Any failure is logged and its message is sent to the player.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String jsonBody = serializeSessionData();
                String response = makePostRequest(EDITOR_URL + "/api/save", jsonBody);
                // The save endpoint must answer with a JSON object whose key field names the new
                // session. That key is both the link id and the polling key.
                JsonObject resJson = new JsonParser().parse(response).getAsJsonObject();
                String key = resJson.get("key").getAsString();
                String loadLink = EDITOR_URL + "/?id=" + key;

                sendMessage(player, "&aWeb Editor successfully generated!");
                sendMessage(player, "&eClick this link to edit permissions: &b" + loadLink);

                // This call comes from the async thread. startPollingTask only updates the
                // concurrent maps and schedules a new timer, so it does not need the main thread.
                startPollingTask(player, key);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to generate editor session", e);
                sendMessage(player, "&cFailed to generate editor session: " + e.getMessage());
            }
        });
    }

    /**
     * Keeps one poll loop per player. A running loop is cancelled and its old session is deleted
     * remotely before the new loop is scheduled with a 30-tick delay and period.
     */
    private void startPollingTask(Player player, String sessionKey) {
        UUID playerUuid = player.getUniqueId();

        // Cancel currently running task for the player if any
        BukkitTask existing = activePollTasks.remove(playerUuid);
        if (existing != null) {
            try {
                existing.cancel();
            } catch (Exception ignored) {}
        }

        // Track the session ID
        String previousKey = activeSessionKeys.put(playerUuid, sessionKey);
        // put returns the key that was replaced. Deleting it here keeps only the newest session
        // alive for this player.
        if (previousKey != null) {
            deleteSessionAsync(previousKey);
        }

        BukkitTask task = new BukkitRunnable() {
            // The last snapshot version already seen. Each poll sends it, so the service reports
            // changed only for newer data.
            private int currentVersion = 1;

            @Override
            public void run() {
                // Check if player is still online
                Player onlinePlayer = Bukkit.getPlayer(playerUuid);
                // When the player has left, the loop removes its own entries and deletes the
                // remote session, so cleanupPollTasks later has nothing of this player's to
                // handle.
                if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                    // Stop polling
                    activePollTasks.remove(playerUuid);
                    String key = activeSessionKeys.remove(playerUuid);
                    if (key != null) {
                        deleteSessionAsync(key);
                    }
                    cancel();
                    return;
                }

                try {
                    // For key abc at version 3 this requests EDITOR_URL/api/poll/abc?version=3.
                    String pollUrl = EDITOR_URL + "/api/poll/" + sessionKey + "?version=" + currentVersion;
                    String responseBody = makeGetRequest(pollUrl);

                    if (responseBody == null) return;

                    JsonObject resJson = new JsonParser().parse(responseBody).getAsJsonObject();
                    // A missing changed field counts as no change, so the loop simply waits for
                    // the next tick.
                    boolean changed = resJson.has("changed") && resJson.get("changed").getAsBoolean();

                    if (changed) {
                        // The version is advanced before the data is applied. If the apply later
                        // fails on the main thread, that snapshot is not fetched again.
                        currentVersion = resJson.get("version").getAsInt();
                        JsonObject newData = resJson.get("data").getAsJsonObject();

                        // applyJsonChanges edits groups and users and refreshes players, so it is
                        // moved from the async timer onto the main server thread.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Player p = Bukkit.getPlayer(playerUuid);
                            // The player is checked again because they may have left between the
                            // poll and this main-thread run. In that case the snapshot is dropped
                            // without being applied.
                            if (p != null && p.isOnline()) {
                                try {
                                    applyJsonChanges(newData);
                                    sendMessage(p, "&aWeb Editor changes applied live!");
                                } catch (Exception e) {
                                    sendMessage(p, "&cFailed to apply live changes: " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                    // Polling errors are ignored silently
                }
            }
        }.runTaskTimerAsynchronously(plugin, 30L, 30L); // Poll every 1.5 seconds

        // Recorded so that a later editor command, the offline check inside the loop, or
        // cleanupPollTasks can cancel this loop.
        activePollTasks.put(playerUuid, task);
    }

    /**
     * Applies a saved editor session once, without polling. Consoles may use it too, because only
     * the sender receives messages.
     */
    private void handleApplyEditorCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge applyeditor <key>");
            return;
        }

        String key = args[1];
        sendMessage(sender, "&aFetching changes from editor for key &e" + key + "&a...");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The load endpoint's whole response is treated as the root object, with the same
                // groups and users layout that serializeSessionData produces.
                String responseBody = makeGetRequest(EDITOR_URL + "/api/load/" + key);
                JsonObject resJson = new JsonParser().parse(responseBody).getAsJsonObject();

                // The fetch stays on the async thread, while applying the changes is moved to the
                // main thread for the same reason as live polling.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        applyJsonChanges(resJson);
                        sendMessage(sender, "&aWeb Editor changes successfully applied!");
                        // The remote session is deleted only after the changes were applied
                        // without an exception. After a failure, the same key can be retried.
                        deleteSessionAsync(key);
                    } catch (Exception e) {
                        sendMessage(sender, "&cFailed to apply changes: " + e.getMessage());
                    }
                });

            } catch (Exception e) {
                sendMessage(sender, "&cFailed to fetch editor data: " + e.getMessage());
            }
        });
    }

    /**
     * Fire-and-forget: the POST body is an empty JSON object, the response is discarded, and any
     * error is dropped. The caller never learns whether deletion succeeded.
     */
    private void deleteSessionAsync(String key) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                makePostRequest(EDITOR_URL + "/api/delete/" + key, "{}");
            } catch (Exception ignored) {}
        });
    }

    /**
     * Builds one JSON object with groups keyed by lower-cased name and users keyed by UUID string.
     * For example:
     * {"groups":{"vip":{"name":"VIP","weight":10,"prefix":"","suffix":"","parents":["default"],"permissions":{"a.b":true}}},"users":{}}.
     */
    private String serializeSessionData() {
        JsonObject rootObj = new JsonObject();

        JsonObject groupsObj = new JsonObject();
        for (Group group : plugin.getDataManager().getGroups()) {
            JsonObject ginfo = new JsonObject();
            ginfo.addProperty("name", group.getName());
            ginfo.addProperty("weight", group.getWeight());
            ginfo.addProperty("prefix", group.getPrefix());
            ginfo.addProperty("suffix", group.getSuffix());

            JsonArray parentsArray = new JsonArray();
            for (String p : group.getParents()) {
                parentsArray.add(new JsonPrimitive(p));
            }
            ginfo.add("parents", parentsArray);

            JsonObject permsObj = new JsonObject();
            group.getPermissions().forEach(permsObj::addProperty);
            ginfo.add("permissions", permsObj);

            // Lower-cased keys are what applyJsonChanges expects. It looks groups up by key and
            // treats missing keys as deletions.
            groupsObj.add(group.getName().toLowerCase(), ginfo);
        }
        rootObj.add("groups", groupsObj);

        JsonObject usersObj = new JsonObject();
        // Only users currently in memory are sent. Offline users whose data is not loaded do not
        // appear in the editor.
        for (User user : plugin.getDataManager().getLoadedUsers()) {
            JsonObject uinfo = new JsonObject();
            uinfo.addProperty("name", user.getLastKnownName());
            uinfo.addProperty("primary-group", user.getPrimaryGroup());
            uinfo.addProperty("prefix", user.getPrefix());
            uinfo.addProperty("suffix", user.getSuffix());

            JsonArray parentsArray = new JsonArray();
            for (String p : user.getParents()) {
                parentsArray.add(new JsonPrimitive(p));
            }
            uinfo.add("parents", parentsArray);

            JsonObject permsObj = new JsonObject();
            user.getPermissions().forEach(permsObj::addProperty);
            uinfo.add("permissions", permsObj);

            usersObj.add(user.getUuid().toString(), uinfo);
        }
        rootObj.add("users", usersObj);

        return rootObj.toString();
    }

    /**
     * Applies a full snapshot instead of a patch. Every listed group or user has all of its fields
     * overwritten, and a missing field resets to its default. Groups are saved in one step before
     * users are processed, so an exception in the users section leaves the group changes already
     * in place.
     */
    private void applyJsonChanges(JsonObject root) {
        if (root.has("groups")) {
            JsonObject groupsObj = root.getAsJsonObject("groups");
            Set<String> activeGroupKeys = new HashSet<>();

            for (Map.Entry<String, JsonElement> entry : groupsObj.entrySet()) {
                // Keys are lower-cased before the lookup and recorded, so a key typed as VIP in
                // the editor still matches stored group vip.
                String key = entry.getKey().toLowerCase();
                activeGroupKeys.add(key);

                JsonObject ginfo = entry.getValue().getAsJsonObject();
                Group group = plugin.getDataManager().getGroup(key);
                if (group == null) {
                    // A group not yet stored is created from its name field. If that field is
                    // missing, get returns null and the call throws, which the callers report to
                    // the sender.
                    group = plugin.getDataManager().createGroup(ginfo.get("name").getAsString());
                }

                // Absent fields become weight 0 and an empty prefix and suffix. Leaving out a
                // field in the editor data therefore clears it.
                group.setWeight(ginfo.has("weight") ? ginfo.get("weight").getAsInt() : 0);
                group.setPrefix(ginfo.has("prefix") ? ginfo.get("prefix").getAsString() : "");
                group.setSuffix(ginfo.has("suffix") ? ginfo.get("suffix").getAsString() : "");

                List<String> parents = new ArrayList<>();
                if (ginfo.has("parents")) {
                    for (JsonElement pe : ginfo.getAsJsonArray("parents")) {
                        parents.add(pe.getAsString());
                    }
                }
                group.setParents(parents);

                Map<String, Boolean> perms = new HashMap<>();
                if (ginfo.has("permissions")) {
                    for (Map.Entry<String, JsonElement> pe : ginfo.getAsJsonObject("permissions").entrySet()) {
                        perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                    }
                }
                group.setPermissions(perms);
            }

            // Clean up any deleted groups
            for (Group group : new ArrayList<>(plugin.getDataManager().getGroups())) {
                // A stored group survives only if its lower-cased name is one of the payload's
                // keys. The default group is never removed. The loop walks a copy, so deleteGroup
                // does not change the collection being iterated.
                String k = group.getName().toLowerCase();
                if (!activeGroupKeys.contains(k) && !k.equalsIgnoreCase(plugin.getConfig().getString("default-group", "default"))) {
                    plugin.getDataManager().deleteGroup(group.getName());
                }
            }
            // All group edits and deletions are written with one save, before any user is touched.
            plugin.getDataManager().saveGroups();
        }

        if (root.has("users")) {
            JsonObject usersObj = root.getAsJsonObject("users");
            for (Map.Entry<String, JsonElement> entry : usersObj.entrySet()) {
                // Each user key must be a UUID string. A malformed key throws
                // IllegalArgumentException, which stops the remaining users from being processed.
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject uinfo = entry.getValue().getAsJsonObject();

                User user = plugin.getDataManager().getUser(uuid);
                boolean needsUnload = false;
                if (user == null) {
                    // Users not in memory are loaded under the payload name, or User when the name
                    // is absent, and unloaded again after saving.
                    user = plugin.getDataManager().loadUser(uuid, uinfo.has("name") ? uinfo.get("name").getAsString() : "User");
                    needsUnload = true;
                }

                // As with groups, missing fields fall back to defaults: primary group default, an
                // empty prefix and suffix, and no parents or permissions.
                user.setPrimaryGroup(uinfo.has("primary-group") ? uinfo.get("primary-group").getAsString() : "default");
                user.setPrefix(uinfo.has("prefix") ? uinfo.get("prefix").getAsString() : "");
                user.setSuffix(uinfo.has("suffix") ? uinfo.get("suffix").getAsString() : "");

                List<String> parents = new ArrayList<>();
                if (uinfo.has("parents")) {
                    for (JsonElement pe : uinfo.getAsJsonArray("parents")) {
                        parents.add(pe.getAsString());
                    }
                }
                user.setParents(parents);

                Map<String, Boolean> perms = new HashMap<>();
                if (uinfo.has("permissions")) {
                    for (Map.Entry<String, JsonElement> pe : uinfo.getAsJsonObject("permissions").entrySet()) {
                        perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                    }
                }
                user.setPermissions(perms);

                plugin.getDataManager().saveUser(user);
                // Only users that were already loaded are recalculated. Users loaded for this
                // apply are written and dropped.
                if (needsUnload) {
                    plugin.getDataManager().unloadUser(uuid);
                } else {
                    plugin.getPermissionManager().recalculatePermissions(uuid);
                }
            }
        }

        // Run once after all edits, so group changes reach every online player, including ones not
        // listed in users.
        plugin.getPermissionManager().updateAllOnlinePlayers();
    }

    /**
     * Sends the payload as UTF-8 JSON with 5-second connect and read timeouts. A 2xx status
     * returns the body; any other status disconnects and throws with the code.
     */
    private String makePostRequest(String urlStr, String payload) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (OutputStream os = conn.getOutputStream()) {
            // The body is encoded as UTF-8 explicitly, matching the reader used for the response.
            byte[] input = payload.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Each line is trimmed and the lines are joined without separators. A body of
                    // {, "key": "abc" and } on three lines becomes {"key": "abc"}, which still
                    // parses as JSON.
                    response.append(responseLine.trim());
                }
                return response.toString();
            }
        } else {
            conn.disconnect();
            // The exception carries only the status code. Callers show its message to the sender,
            // or drop it silently when polling or deleting.
            throw new RuntimeException("HTTP error code: " + code);
        }
    }

    /**
     * Same timeouts and response handling as makePostRequest, but without a body. It returns the
     * joined text or throws, and never returns null.
     */
    private String makeGetRequest(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
                return response.toString();
            }
        } else {
            conn.disconnect();
            throw new RuntimeException("HTTP error code: " + code);
        }
    }
}
