// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    /** The keys directly under this section (deep listing is not needed by any caller). */
    Set<String> getKeys(boolean deep);

    boolean getBoolean(String path);
}
