/*
 * Wires the plugin together on enable: publishes the static instance, writes the default config,
 * builds a DataManager that loads groups, and gives it to a PermissionManager. It then registers
 * the listener and the verge command, and recalculates permissions for players already online. On
 * disable it saves cached users, calls the command's poll cleanup and restores each online
 * player's original permissible.
 */
package org.evteno.verge;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;
import org.evteno.verge.manager.DataManager;
import org.evteno.verge.manager.PermissionManager;

public class Verge extends JavaPlugin {

    /**
     * Null before onEnable and after onDisable; VergeAPI checks for this and returns empty
     * results.
     */
    private static Verge instance;
    private DataManager dataManager;
    private PermissionManager permissionManager;
    private VergeCommand commandExecutor;

    public static Verge getInstance() {
        return instance;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * Read from the config on every call; a missing key counts as false.
     */
    public boolean isDebugEnabled() {
        return getConfig().getBoolean("debug", false);
    }

    @Override
    public void onEnable() {
        instance = this;

        // Initialize bStats metrics
        int pluginId = 32173;
        new Metrics(this, pluginId);

        // Initialize Config
        saveDefaultConfig();

        // Initialize Manager
        dataManager = new DataManager(this);
        // Runs after saveDefaultConfig because loading groups reads default-group from the config,
        // and before the PermissionManager and listener that use its caches.
        dataManager.init();

        permissionManager = new PermissionManager(this, dataManager);

        // Register Listener
        getServer().getPluginManager().registerEvents(new VergeListener(this), this);

        // Register Command
        commandExecutor = new VergeCommand(this);
        getCommand("verge").setExecutor(commandExecutor);
        getCommand("verge").setTabCompleter(commandExecutor);

        // Load and inject players that are already online
        permissionManager.updateAllOnlinePlayers();

        getLogger().info("Verge permissions plugin has been enabled! (Version 1.0.0)");
    }

    @Override
    public void onDisable() {
        // Save all changes synchronously
        if (dataManager != null) {
            // Users are saved before the permissibles are removed. The null checks cover an
            // onEnable that failed before these fields were set.
            dataManager.saveAllLoadedUsers();
        }

        // Clean up polling and injected hooks
        if (commandExecutor != null) {
            commandExecutor.cleanupPollTasks();
        }

        if (permissionManager != null) {
            permissionManager.cleanupAllOnlinePlayers();
        }

        getLogger().info("Verge permissions plugin has been disabled.");
        instance = null;
    }
}
