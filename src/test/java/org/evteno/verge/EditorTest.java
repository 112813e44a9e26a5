package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.evteno.stubs.EditorService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the editor stand-in on the port that the build points verge.editor-url at. */
class EditorTest extends ServerTest {

    private static final String URL = System.getProperty("verge.editor-url");
    private final HttpClient http = HttpClient.newHttpClient();
    private EditorService editor;

    @BeforeEach
    void startEditor() throws Exception {
        editor = new EditorService(URI.create(URL).getPort());
    }

    @AfterEach
    void stopEditor() {
        editor.stop();
    }

    private HttpResponse<String> send(String path, String postBody) throws Exception {
        // A null body sends a GET; any other body sends a POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL + path));
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private void awaitStatus(String path, int status) throws Exception {
        // Polls up to 50 times, 100 ms apart (about five seconds), then asserts once more so a
        // timeout fails with the last status seen.
        for (int i = 0; i < 50 && send(path, null).statusCode() != status; i++) Thread.sleep(100);
        assertEquals(status, send(path, null).statusCode());
    }

    /** The link that the player was given, as a path on the editor. */
    private String link(String player) throws Exception {
        String text = "[" + player + "] §8[§bVerge§8] §eClick this link to edit permissions: §b" + URL;
        String output = awaitOutput(text);
        // The link's path is what follows the base URL up to the end of that output line.
        int at = output.indexOf(text) + text.length();
        return output.substring(at, output.indexOf('\n', at)).trim();
    }

    @Test
    void liveEditorAppliesPostedChanges() throws Exception {
        // From the console, the editor command is refused because it needs a player.
        assertTrue(run("verge editor").contains("This command can only be executed by players."));
        // Giving default verge.admin lets both joined players run the editor command.
        run("join Steve", "join Alex", "verge group default permission set verge.admin", "verge group old create",
                "sudo Steve verge editor", "sudo Alex verge editor");
        String steveLink = link("Steve");
        String alexLink = link("Alex");

        JsonObject data = JsonParser.parseString(send(steveLink, null).body()).getAsJsonObject();
        JsonObject groups = data.getAsJsonObject("groups");
        // Both default and old are dropped from the posted groups, to show below that only old is
        // really deleted.
        groups.remove("old");
        groups.remove("default");
        JsonObject vip = new JsonObject();
        // The group is posted under the key "vip" but with the name "VIP".
        vip.addProperty("name", "VIP");
        vip.addProperty("weight", 9);
        groups.add("vip", vip);
        String steve = player("Steve").getUniqueId().toString();
        data.getAsJsonObject("users").getAsJsonObject(steve).getAsJsonObject("permissions").addProperty("home.set", true);
        assertEquals(200, send(steveLink, data.toString()).statusCode());

        awaitOutput("[Steve] §8[§bVerge§8] §aWeb Editor changes applied live!");
        String groupsFile = read("groups.yml");
        // The file uses the posted name, not the JSON key.
        assertTrue(groupsFile.contains("VIP:\n  weight: 9"));
        // The default group comes back even though the posted data left it out.
        assertTrue(groupsFile.contains("default:"));
        assertFalse(groupsFile.contains("old:"));
        // The user permission added in the JSON reaches the online player without a rejoin.
        assertTrue(player("Steve").hasPermission("home.set"));

        run("quit Steve");
        // Quitting ends only Steve's session: his link soon gives 404 while Alex's still answers.
        awaitStatus(steveLink, 404);
        assertEquals(200, send(alexLink, null).statusCode());
        stop();
        // Stopping the server ends the remaining session too.
        assertEquals(404, send(alexLink, null).statusCode());
    }

    @Test
    void applyEditorAppliesSessionAndDeletesIt() throws Exception {
        String key = JsonParser.parseString(send("/api/save", "{\"groups\": {\"default\": {\"name\": \"default\", \"weight\": 4},"
                + " \"mod\": {\"name\": \"mod\", \"permissions\": {\"kick\": true}}}}").body()).getAsJsonObject().get("key").getAsString();
        run("verge applyeditor " + key);
        awaitOutput("Web Editor changes successfully applied!");
        assertTrue(read("groups.yml").contains("mod:"));
        assertTrue(read("groups.yml").contains("weight: 4"));
        awaitStatus("/api/load/" + key, 404);

        run("verge applyeditor " + key);
        // A second apply with the same key reports the 404 from the fetch.
        awaitOutput("Failed to fetch editor data: HTTP error code: 404");
        assertTrue(run("verge applyeditor").contains("Usage: /verge applyeditor <key>"));
    }
}
