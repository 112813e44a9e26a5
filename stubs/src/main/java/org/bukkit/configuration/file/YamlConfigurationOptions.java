// Stand-in for the Bukkit API, written for Verge's build and tests: only the members that are called.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private char pathSeparator = '.';
    private boolean copyDefaults;
    private String header;

    /** The character that joins the keys of a path; with '/', a node such as worldedit.* stays one key. */
    public char pathSeparator() {
        return pathSeparator;
    }

    public YamlConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }

    /** Whether save writes the defaults that are not set. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Lines written as comments at the top of the file. */
    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
