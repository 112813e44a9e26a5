// Stand-in for a Minecraft server with the Bukkit API (not the real thing): it loads one plug-in jar,
// reads console lines and does the host's part for them.
package org.evteno.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StubServer implements Server, PluginManager {

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final PrintStream out;
    private final JavaPlugin plugin;
    private final StubScheduler scheduler = new StubScheduler();
    private final Map<UUID, CraftHumanEntity> players = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(getName(), message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Loads the plug-in (a jar or a folder of classes) with its data folder under root/plugins, and enables it. */
    public StubServer(File root, File pluginFile, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        scheduler.callSync(() -> plugin.setEnabled(true));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-stub-1.0.0-server.jar <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StubServer server = new StubServer(new File("."), new File(args[0]), System.out);
        System.out.println("Ready. Lines: join <name>, quit <name>, chat <name> <message>, sudo <name> <command>,"
                + " tab <command>, stop; any other line is a console command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.run(line);
        }
        server.stop();
    }

    void print(String receiver, String message) {
        out.println("[" + receiver + "] " + message);
    }

    /** Handles one console line on the main thread and returns when it is done. */
    public void run(String line) {
        scheduler.callSync(() -> {
            String[] words = line.split(" ", 3);
            String rest = line.substring(Math.min(line.length(), words[0].length() + 1));
            if (words[0].equals("join")) {
                join(rest);
            } else if (words[0].equals("tab")) {
                complete(rest);
            } else if (List.of("quit", "chat", "sudo").contains(words[0])) {
                CraftHumanEntity player = words.length > 1 ? online(words[1]) : null;
                if (player == null) {
                    out.println("No such player is online.");
                } else if (words[0].equals("quit")) {
                    callEvent(new PlayerQuitEvent(player));
                    players.remove(player.getUniqueId());
                    out.println(player.getName() + " left the game");
                } else if (words[0].equals("chat")) {
                    chat(player, words.length > 2 ? words[2] : "");
                } else {
                    dispatch(player, words.length > 2 ? words[2] : "");
                }
            } else {
                dispatch(console, line);
            }
        });
    }

    /** Disables the plug-in, with its players still online, and stops the scheduler. */
    public void stop() throws InterruptedException {
        scheduler.callSync(() -> plugin.setEnabled(false));
        scheduler.shutdown();
    }

    private void join(String name) {
        if (name.isBlank() || online(name) != null) {
            out.println("Give the name of a player who is not online.");
            return;
        }
        CraftHumanEntity player = new CraftHumanEntity(this, name);
        players.put(player.getUniqueId(), player);
        out.println(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    /**
     * Bukkit normally fires AsyncPlayerChatEvent off the main thread, but here chat runs inside
     * callSync on the single main thread. Its handlers therefore run synchronously, in line with
     * every other event.
     */
    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        callEvent(event);
        if (!event.isCancelled()) out.println(String.format(event.getFormat(), player.getName(), event.getMessage()));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // The boolean from onCommand is ignored, and nothing checks the command's permission
            // first. Bukkit tests that permission before it runs the executor, and it sends the
            // command's usage text when the executor returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing " + commandLine, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Prints what the command's tab completer offers for the last word, which may be empty. */
    private void complete(String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        // With no tab completer this prints "[]", and a completer that returns null prints "null".
        // Bukkit instead offers the names of online players in both of those cases.
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            out.println("[]");
            return;
        }
        out.println(command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private CraftHumanEntity online(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods finds only public methods, so a non-public @EventHandler method is never
        // registered here. Bukkit also scans the class's declared methods, so it picks up private
        // handlers too.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        // A stable sort: handlers of one priority keep the order they were registered in.
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to a listener", e);
            }
        }
    }

    @Override
    public String getName() {
        return "Verge stand-in server";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        CraftHumanEntity player = online(name);
        return player != null ? player : new CraftHumanEntity(this, name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
