/*
 * Checks the chat line the plug-in builds from group and user meta, and what VergeAPI reports for
 * a player. Each step runs console lines and then compares the printed chat output with an exact
 * string.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.evteno.verge.api.VergeAPI;
import org.junit.jupiter.api.Test;

class ChatTest extends ServerTest {

    @Test
    void chatLineCarriesPrefixAndSuffix() throws Exception {
        run("join Steve");
        // With no other groups, the line shows the default group's "[Member]" prefix in grey and
        // the message in white.
        assertEquals("§7[Member] §7Steve§7: §fhello", run("chat Steve hello").trim());

        run("verge group vip create", "verge group vip meta setweight 5", "verge group vip meta setprefix &6[VIP 100%] ",
                "verge group low create", "verge group low meta setprefix &8[Low]", "verge group low meta setsuffix &e*",
                "verge user Steve parent add vip", "verge user Steve parent add low");
        // The prefix comes from vip at weight 5, while low supplies the suffix. The trailing space
        // of the typed prefix does not reach the line, and the '%' signs in both the prefix and
        // the message appear literally.
        assertEquals("§6[VIP 100%]Steve§e*§7: §f50% off", run("chat Steve 50% off").trim());

        run("verge user Steve meta setsuffix &c!");
        // A suffix set on the user replaces the suffix that came from a group.
        assertEquals("§6[VIP 100%]Steve§c!§7: §fhi", run("chat Steve hi").trim());

        Files.writeString(file("config.yml"), "formatter-enabled: false\n");
        run("verge reload");
        // With formatter-enabled false after a reload, the plain "<name> message" line appears.
        assertEquals("<Steve> hi", run("chat Steve hi").trim());
    }

    @Test
    void apiAnswersForLoadedPlayersOnly() {
        run("join Steve", "verge group vip create", "verge group vip meta setsuffix &b+", "verge user Steve setprimary vip",
                "verge user Steve parent add default", "verge user Steve meta setprefix &d[Me]");
        Player steve = player("Steve");
        assertEquals("§d[Me]", VergeAPI.getPrefix(steve));
        assertEquals("§b+", VergeAPI.getSuffix(steve));
        assertEquals("vip", VergeAPI.getPrimaryGroup(steve));
        // The primary group is listed first, then the added parent.
        assertEquals(List.of("vip", "default"), VergeAPI.getGroups(steve));

        run("quit Steve");
        // Once the player has quit, and also for a null player, each call gives an empty string or
        // an empty list rather than throwing.
        for (Player player : new Player[] {steve, null}) {
            assertEquals("", VergeAPI.getPrefix(player));
            assertEquals("", VergeAPI.getSuffix(player));
            assertEquals("", VergeAPI.getPrimaryGroup(player));
            assertEquals(List.of(), VergeAPI.getGroups(player));
        }
    }
}
