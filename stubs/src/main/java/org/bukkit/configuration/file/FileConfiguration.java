// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A configuration kept in a file; YamlConfiguration is the one kind. */
public abstract class FileConfiguration extends MemorySection {
}
