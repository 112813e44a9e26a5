/*
 * Drives the verge command from the console and checks three things: the replies, the files the
 * plug-in writes, and the permissions players end up with. The tests cover groups (create, list,
 * info, delete, permissions, parents, meta), users both online and never joined, reload after hand
 * edits, and tab completion. Each test starts a fresh server in its own folder. Each test builds
 * on the state created by its own earlier lines, so steps within a test must stay in order.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void groupCreateListInfoDelete() throws Exception {
        assertTrue(run("verge group vip create").contains("§aGroup §bvip §asuccessfully created."));
        // Group names clash regardless of case, so "VIP" is refused while "vip" exists.
        assertTrue(run("verge group VIP create").contains("Group 'VIP' already exists."));
        // A new group starts at weight 0 with no parents.
        assertTrue(run("verge group list").contains("§8- §fvip §7(Weight: 0, Parents: [])"));
        assertTrue(run("verge group vip info").contains("§8- §eWeight: §f0"));
        assertTrue(read("groups.yml").contains("vip:"));

        assertTrue(run("verge group vip delete").contains("successfully deleted"));
        assertFalse(read("groups.yml").contains("vip:"));
        assertTrue(run("verge group vip info").contains("Group 'vip' not found. Create it with: /verge group vip create"));
        // The default group cannot be deleted.
        assertTrue(run("verge group default delete").contains("You cannot delete the default group."));
    }

    @Test
    void groupPermissionParentAndMeta() throws Exception {
        run("join Steve", "verge group staff create", "verge group staff permission set worldedit.* true",
                "verge group staff permission set fly false", "verge user Steve parent add staff");
        Player steve = player("Steve");
        // The wildcard grants a node under it, and the unset at the next step takes it away at
        // once, without a rejoin.
        assertTrue(steve.hasPermission("worldedit.wand"));
        assertTrue(read("groups.yml").contains("worldedit.*: true"));
        run("verge group staff permission unset worldedit.*");
        assertFalse(steve.hasPermission("worldedit.wand"));

        // Without true or false, permission set stores true.
        run("verge group default permission set chat.color");
        assertTrue(run("verge group staff parent add default").contains("now inherits from"));
        assertTrue(read("groups.yml").contains("- default"));
        assertTrue(run("verge group staff parent add staff").contains("Group cannot inherit from itself."));
        assertTrue(run("verge group staff parent add nope").contains("Parent group 'nope' not found."));
        assertTrue(run("verge group staff parent remove default").contains("Removed parent"));
        // Steve still has chat.color after the parent link is removed, because his primary group
        // is default itself.
        assertTrue(steve.hasPermission("chat.color"));

        // Double and single quotes both keep an argument's spaces, and the result is saved as a
        // single-quoted YAML string.
        run("verge group staff meta setprefix \"&c[Staff] \"", "verge group staff meta setsuffix '&7 *'");
        assertTrue(read("groups.yml").contains("prefix: '&c[Staff] '"));
        assertTrue(read("groups.yml").contains("suffix: '&7 *'"));
        assertTrue(run("verge group staff meta setweight 7").contains("§aSet weight for group §bstaff §ato: §e7"));
        // A non-number weight is refused and the stored 7 is kept.
        assertTrue(run("verge group staff meta setweight seven").contains("Weight must be a valid integer."));
        assertTrue(read("groups.yml").contains("weight: 7"));
    }

    @Test
    void userCommandsOnlineAndOffline() throws Exception {
        run("join Steve", "verge group staff create", "verge group staff permission set fly");
        Player steve = player("Steve");
        run("verge user Steve permission set verge.admin", "verge user Steve setprimary staff");
        assertTrue(steve.hasPermission("verge.admin"));
        assertTrue(steve.hasPermission("fly"));
        // Going back to default as primary but adding staff as a parent keeps fly, so both routes
        // grant a group's permissions.
        run("verge user Steve setprimary default", "verge user Steve parent add staff", "verge user Steve meta setprefix &6[S]");
        assertTrue(steve.hasPermission("fly"));
        assertTrue(userFile("Steve").contains("prefix: '&6[S]'"));
        run("verge user Steve parent remove staff", "verge user Steve permission unset verge.admin");
        // Removing the parent and unsetting the node both take effect on the online player at
        // once.
        assertFalse(steve.hasPermission("fly"));
        assertFalse(steve.hasPermission("verge.admin"));

        // Alex never joined, so these commands edit his file directly. setprimary to a missing
        // group is refused, so his primary group stays unchanged.
        String info = run("verge user Alex permission set kit.daily", "verge user Alex parent add staff",
                "verge user Alex meta setsuffix &e!", "verge user Alex setprimary nope", "verge user Alex info");
        assertTrue(info.contains("Group 'nope' not found."));
        assertTrue(info.contains("§8- §eParent Groups: §f[staff]"));
        assertTrue(userFile("Alex").contains("kit.daily: true"));
        assertTrue(userFile("Alex").contains("suffix: '&e!'"));
        // Editing an offline user does not leave him among the loaded users.
        assertNull(Verge.getInstance().getDataManager().getUser(player("Alex").getUniqueId()));

        // The file is given an unclosed quote, so it cannot be parsed as YAML.
        Files.writeString(file("users/" + player("Alex").getUniqueId() + ".yml"), "prefix: '&a\n");
        run("verge user Alex permission set y");
        // The command leaves the unreadable file exactly as it was instead of writing over it.
        assertEquals("prefix: '&a\n", userFile("Alex"));
    }

    @Test
    void reloadReadsEditedGroupsAndConfig() throws Exception {
        run("join Steve");
        Files.writeString(file("groups.yml"), "member:\n  weight: 3\n  prefix: '&a'\n  permissions:\n    home.set: true\n");
        Files.writeString(file("config.yml"), "default-group: member\nchat-format: '{prefix}{player} > {message}'\n");
        assertTrue(run("verge reload").contains("Configuration and groups successfully reloaded!"));

        assertTrue(run("verge group list").contains("§fmember §7(Weight: 3"));
        // The group named by default-group is now the one protected from deletion.
        assertTrue(run("verge group member delete").contains("You cannot delete the default group."));
        // Users created after the reload get the configured default group as their primary group.
        assertTrue(run("verge user Alex permission set x", "verge user Alex info").contains("Primary Group: §bmember"));
        run("verge user Steve setprimary member");
        assertTrue(player("Steve").hasPermission("home.set"));
        // The chat-format placeholders are filled in, and the '&a' prefix becomes '§a'.
        assertTrue(run("chat Steve hi").contains("§aSteve > hi"));

        Files.writeString(file("groups.yml"), "member:\n  prefix: '&a\n");
        // A groups.yml that fails to parse is reported, not loaded.
        assertTrue(run("verge reload").contains("Could not load groups.yml; see the console."));
        run("verge group vip create");
        // A later save does not overwrite the file that failed to load.
        assertEquals("member:\n  prefix: '&a\n", read("groups.yml"));
    }

    @Test
    void tabCompletion() {
        run("join Steve", "verge group vip create");
        assertEquals("[group]", run("tab verge gr").trim());
        // Completions are filtered by the typed start, and list comes first among the group words.
        assertTrue(run("tab verge group ").contains("[list, "));
        assertTrue(run("tab verge group v").contains("[vip]"));
        assertEquals("[create, delete, info, permission, parent, meta]", run("tab verge group vip ").trim());
        assertEquals("[setprefix, setsuffix, setweight]", run("tab verge group vip meta ").trim());
        // Parent suggestions leave out the group itself, so with only default and vip present just
        // default is offered.
        assertEquals("[default]", run("tab verge group vip parent add ").trim());
        assertEquals("[true, false]", run("tab verge group vip permission set node ").trim());
        // User names are completed from online players.
        assertEquals("[Steve]", run("tab verge user ").trim());
        assertEquals("[setprimary]", run("tab verge user Steve setp").trim());
    }
}
