package org.evteno.verge.manager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.evteno.verge.Verge;
import org.evteno.verge.model.Group;
import org.evteno.verge.model.User;

/**
 * Loads groups from groups.yml and users from users/<uuid>.yml; groups are keyed by lower-cased
 * name so lookups ignore case.
 */
public class DataManager {

    private final Verge plugin;
    private final File groupsFile;
    private final File usersDirectory;

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, User> loadedUsers = new ConcurrentHashMap<>();
    // Files whose last load failed; saves leave them alone so a syntax error does not cost their data.
    private final Set<File> unreadableFiles = ConcurrentHashMap.newKeySet();

    public DataManager(Verge plugin) {
        this.plugin = plugin;
        this.groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        this.usersDirectory = new File(plugin.getDataFolder(), "users");
    }

    public void init() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!usersDirectory.exists()) {
            usersDirectory.mkdirs();
        }

        // Create groups.yml if it does not exist
        if (!groupsFile.exists()) {
            // Copies the bundled default file; without it the load below would fail and leave no
            // groups but the default one.
            plugin.saveResource("groups.yml", false);
        }

        loadGroups();
    }

    public boolean loadGroups() {
        // Cleared first so a reload drops groups removed from the file; on a load failure the map
        // stays empty and groups.yml is not saved over until a load succeeds.
        groups.clear();
        unreadableFiles.remove(groupsFile);

        YamlConfiguration config = new YamlConfiguration();
        // Use '/' as path separator so permission nodes with dots stay single keys
        config.options().pathSeparator('/');
        try {
            config.load(groupsFile);
        } catch (Exception e) {
            if (groupsFile.exists()) unreadableFiles.add(groupsFile);
            plugin.getLogger().log(Level.SEVERE, "Could not load groups.yml", e);
            return false;
        }

        Set<String> keys = config.getKeys(false);
        for (String key : keys) {
            Group group = new Group(key);
            // A missing weight defaults to 0, below the weight 1 given to the generated default
            // group.
            group.setWeight(config.getInt(key + "/weight", 0));
            group.setPrefix(config.getString(key + "/prefix", ""));
            group.setSuffix(config.getString(key + "/suffix", ""));
            group.setParents(config.getStringList(key + "/parents"));

            // Load permissions
            ConfigurationSection permSection = config.getConfigurationSection(key + "/permissions");
            if (permSection != null) {
                Set<String> permKeys = permSection.getKeys(false);
                for (String perm : permKeys) {
                    boolean value = permSection.getBoolean(perm);
                    group.setPermission(perm, value);
                }
            }

            // The key is lower-cased here while the group keeps its original spelling, which
            // saveGroups writes back.
            groups.put(key.toLowerCase(), group);
        }

        // Create default group if missing
        String defaultGroupName = plugin.getConfig().getString("default-group", "default");
        // Guarantees the configured default group exists, since new users are assigned it as
        // primary group.
        if (!groups.containsKey(defaultGroupName.toLowerCase())) {
            Group defaultGroup = new Group(defaultGroupName);
            defaultGroup.setWeight(1);
            defaultGroup.setPrefix("&7[Member] &7");
            groups.put(defaultGroupName.toLowerCase(), defaultGroup);
            saveGroups();
        }
        return true;
    }

    public void saveGroups() {
        if (unreadableFiles.contains(groupsFile)) {
            plugin.getLogger().severe("groups.yml could not be loaded, so it is not saved over");
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        // Use '/' as path separator so permission nodes with dots stay single keys
        config.options().pathSeparator('/');

        for (Group group : groups.values()) {
            String name = group.getName();
            // Groups differing only in case cannot both be present, as the map key is lower-cased.
            config.set(name + "/weight", group.getWeight());
            config.set(name + "/prefix", group.getPrefix());
            config.set(name + "/suffix", group.getSuffix());
            config.set(name + "/parents", group.getParents());

            for (Map.Entry<String, Boolean> entry : group.getPermissions().entrySet()) {
                // With '/' as separator a node such as "worldedit.*" stays one key instead of
                // nested sections.
                config.set(name + "/permissions/" + entry.getKey(), entry.getValue());
            }
        }

        try {
            config.save(groupsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save groups.yml", e);
        }
    }

    public User loadUser(UUID uuid, String playerName) {
        File userFile = new File(usersDirectory, uuid.toString() + ".yml");
        // Starts from a fresh user so a missing or unreadable file still yields a usable, cached
        // user.
        User user = new User(uuid, playerName);
        unreadableFiles.remove(userFile);

        if (userFile.exists()) {
            YamlConfiguration config = new YamlConfiguration();
            // Use '/' as path separator so permission nodes with dots stay single keys
            config.options().pathSeparator('/');
            try {
                config.load(userFile);
                user.setLastKnownName(config.getString("name", playerName));
                user.setPrimaryGroup(config.getString("primary-group", plugin.getConfig().getString("default-group", "default")));
                user.setParents(config.getStringList("parents"));
                user.setPrefix(config.getString("prefix", ""));
                user.setSuffix(config.getString("suffix", ""));

                // Load personal permissions
                ConfigurationSection permSection = config.getConfigurationSection("permissions");
                if (permSection != null) {
                    Set<String> permKeys = permSection.getKeys(false);
                    for (String perm : permKeys) {
                        boolean value = permSection.getBoolean(perm);
                        user.setPermission(perm, value);
                    }
                }
            } catch (Exception e) {
                // On a parse error fields set before the failure are kept and the rest stay at
                // User defaults; the user is still cached, but the file is not saved over.
                unreadableFiles.add(userFile);
                plugin.getLogger().log(Level.SEVERE, "Could not load user data for " + uuid, e);
            }
        } else {
            // Set default group assignment for first-time users
            user.setPrimaryGroup(plugin.getConfig().getString("default-group", "default"));
        }

        // Replaces any already loaded instance for this uuid.
        loadedUsers.put(uuid, user);
        return user;
    }

    /**
     * Rewrites the whole file from memory; stored keys not set on the user are dropped. A file
     * that failed to load is left as it is.
     */
    public void saveUser(User user) {
        File userFile = new File(usersDirectory, user.getUuid().toString() + ".yml");
        if (unreadableFiles.contains(userFile)) {
            plugin.getLogger().severe("Could not load user data for " + user.getUuid() + ", so it is not saved over");
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        // Use '/' as path separator so permission nodes with dots stay single keys
        config.options().pathSeparator('/');

        config.set("name", user.getLastKnownName());
        config.set("primary-group", user.getPrimaryGroup());
        config.set("parents", user.getParents());
        config.set("prefix", user.getPrefix());
        config.set("suffix", user.getSuffix());

        for (Map.Entry<String, Boolean> entry : user.getPermissions().entrySet()) {
            config.set("permissions/" + entry.getKey(), entry.getValue());
        }

        try {
            config.save(userFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save user data for " + user.getUuid(), e);
        }
    }

    public void unloadUser(UUID uuid) {
        // Does not save; unsaved changes on this user are lost.
        loadedUsers.remove(uuid);
    }

    public Group getGroup(String name) {
        if (name == null) return null;
        return groups.get(name.toLowerCase());
    }

    public Group createGroup(String name) {
        if (name == null) return null;
        // An existing group is returned as is, matching case-insensitively, and nothing is saved.
        if (groups.containsKey(name.toLowerCase())) return groups.get(name.toLowerCase());
        
        Group group = new Group(name);
        groups.put(name.toLowerCase(), group);
        saveGroups();
        return group;
    }

    public boolean deleteGroup(String name) {
        if (name == null) return false;
        Group removed = groups.remove(name.toLowerCase());
        if (removed != null) {
            saveGroups();
            return true;
        }
        return false;
    }

    public Collection<Group> getGroups() {
        // Live view of the map, not a copy.
        return groups.values();
    }

    public User getUser(UUID uuid) {
        return loadedUsers.get(uuid);
    }

    public Collection<User> getLoadedUsers() {
        return loadedUsers.values();
    }
    
    public void saveAllLoadedUsers() {
        for (User user : loadedUsers.values()) {
            saveUser(user);
        }
    }
}
