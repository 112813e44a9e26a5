// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Reads and writes YAML files through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected char pathSeparator() {
        return options.pathSeparator();
    }

    /** Answers for a path that is not set. */
    public void addDefault(String path, Object value) {
        // Defaults are kept in a flat map keyed by the whole path, so get finds one only at that
        // exact path. Bukkit nests defaults along the path separator, so there a parent path
        // returns the section that holds them.
        defaults.put(path, value);
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null ? value : defaults.get(path);
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> loaded = new Yaml().load(reader);
            map = loaded != null ? loaded : new LinkedHashMap<>();
        }
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            defaults.forEach((path, value) -> {
                if (!isSet(path)) set(path, value);
            });
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) text.append("# ").append(line).append('\n');
        }
        text.append(map.isEmpty() ? "" : new Yaml(dumper).dump(map));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
