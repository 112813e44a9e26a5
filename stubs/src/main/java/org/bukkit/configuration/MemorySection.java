// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Nested maps addressed by paths whose keys are joined with the root's path separator. */
public class MemorySection implements ConfigurationSection {

    protected Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;

    protected MemorySection() {
        root = this;
    }

    private MemorySection(MemorySection root, Map<String, Object> map) {
        this.root = root;
        this.map = map;
    }

    /** The root overrides this with its options' separator. */
    protected char pathSeparator() {
        return root == this ? '.' : root.pathSeparator();
    }

    private String[] keys(String path) {
        return path.split(Pattern.quote(String.valueOf(pathSeparator())));
    }

    public Object get(String path) {
        return find(path);
    }

    private Object find(String path) {
        // An empty path looks up the key "" and usually gives null in this stub, unlike Bukkit,
        // which returns the section itself.
        Object node = map;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = keys(path);
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<String, Object>());
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep argument is ignored, so only top-level keys come back, unlike Bukkit, which
        // also lists nested paths when deep is true.
        return new LinkedHashSet<>(map.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) list.add(String.valueOf(value));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new MemorySection(root, (Map<String, Object>) section) : null;
    }
}
