package org.evteno.verge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.evteno.stubs.StubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets the stand-in server with the plug-in from target/classes, in a folder of its own. */
abstract class ServerTest {

    @TempDir
    Path dir;
    StubServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        server = new StubServer(dir.toFile(), new File("target/classes"), new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int before = out.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8).substring(before);
    }

    /** Waits up to ten seconds for the output to hold the text, and returns the whole output. */
    String awaitOutput(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(100);
        if (!out.toString(StandardCharsets.UTF_8).contains(text)) throw new AssertionError("No '" + text + "' in:\n" + out);
        return out.toString(StandardCharsets.UTF_8);
    }

    Player player(String name) {
        return (Player) Bukkit.getOfflinePlayer(name);
    }

    Path file(String name) {
        return dir.resolve("plugins/Verge/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    String userFile(String name) throws IOException {
        return read("users/" + player(name).getUniqueId() + ".yml");
    }
}
