/*
 * Checks the plug-in's core behaviour on a fresh server. It covers the default files written on
 * enable and the default group given on join. It also covers how a player's permissions resolve
 * from group and user nodes, wildcards, weights, parents and cycles. Finally it checks that
 * quitting puts back the player's previous permissible and unloads the user, and that stopping the
 * server saves loaded users.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.evteno.stubs.CraftHumanEntity;
import org.junit.jupiter.api.Test;

class VergeTest extends ServerTest {

    @Test
    void enableWritesDefaultFilesAndJoinGivesDefaultGroup() throws Exception {
        assertTrue(Files.exists(file("config.yml")));
        assertTrue(read("groups.yml").contains("default:"));

        // A player who joins gets the default group as primary.
        assertTrue(run("join Steve", "verge user Steve info").contains("Primary Group: §bdefault"));
    }

    @Test
    void groupWildcardLetsPlayerUseTheCommand() {
        run("join Steve");
        // Without any granted node, a player is refused the verge command.
        assertTrue(run("sudo Steve verge").contains("[Steve] §8[§bVerge§8] §cYou do not have permission"));

        run("verge group default permission set verge.*");
        // A group wildcard such as verge.* is enough to open the help menu.
        assertTrue(run("sudo Steve verge").contains("[Steve] §b§lVerge Permissions §7- Help Menu"));
    }

    @Test
    void userDenyBeatsGroupWildcardAndHigherWeightWins() {
        run("join Steve", "verge group default permission set verge.*", "verge user Steve permission set verge.admin false");
        Player steve = player("Steve");
        // The user's own false beats the true his group grants through verge.*, while other nodes
        // under that wildcard stay granted.
        assertFalse(steve.hasPermission("verge.admin"));
        assertTrue(steve.hasPermission("verge.use"));
        // Denying verge.admin alone is enough for the command to refuse Steve.
        assertTrue(run("sudo Steve verge").contains("You do not have permission"));

        run("verge group default permission set fly false", "verge group staff create", "verge group staff permission set fly true",
                "verge group staff meta setweight 10", "verge user Steve parent add staff");
        // The group with the higher weight decides: staff at 10 grants fly over default's false at
        // 0.
        assertTrue(steve.hasPermission("fly"));
        run("verge group staff meta setweight 0");
        // At equal weight 0, the player gets default's false.
        assertFalse(steve.hasPermission("fly"));
    }

    @Test
    void resolutionRules() {
        run("join Steve", "verge group base create", "verge group base permission set worldedit.*",
                "verge group base permission set worldedit.command.* false", "verge group base permission set chat.color",
                "verge group mid create", "verge group mid parent add base", "verge group mid permission set chat.color false",
                // A cycle must not stop the resolution.
                "verge group base parent add mid", "verge user Steve parent add mid");
        Player steve = player("Steve");
        // wand matches only the broad worldedit.* and is granted, while undo matches the narrower
        // worldedit.command.* and is denied.
        assertTrue(steve.hasPermission("worldedit.wand"));
        assertFalse(steve.hasPermission("worldedit.command.undo"));
        // mid's own false for chat.color beats the true it inherits from base.
        assertFalse(steve.hasPermission("chat.color"));
        assertFalse(steve.hasPermission("other"));

        run("verge user Steve permission set *");
        // The user's "*" grants nodes that no group mentions.
        assertTrue(steve.hasPermission("other"));
        // The group's narrower worldedit.command.* false still wins over the user's broader "*".
        assertFalse(steve.hasPermission("worldedit.command.undo"));
    }

    @Test
    void quitRestoresOldPermissibleAndUnloadsUser() throws Exception {
        run("join Steve");
        Player steve = player("Steve");
        Field perm = CraftHumanEntity.class.getDeclaredField("perm");
        perm.setAccessible(true);
        VergePermissible injected = assertInstanceOf(VergePermissible.class, perm.get(steve));

        run("quit Steve");
        // On quit, the exact permissible from before the join is put back.
        assertSame(injected.getOldPerm(), perm.get(steve));
        assertNull(Verge.getInstance().getDataManager().getUser(steve.getUniqueId()));
    }

    @Test
    void stopSavesLoadedUsers() throws Exception {
        run("join Steve");
        String uuid = player("Steve").getUniqueId().toString();
        // Joining alone does not write a user file.
        assertFalse(Files.exists(file("users/" + uuid + ".yml")));

        server.stop();
        server = null;
        // Stopping the server writes the file, with "name: Steve" on the first line.
        assertEquals("Steve", Files.readAllLines(file("users/" + uuid + ".yml")).get(0).replace("name: ", ""));
    }
}
