/*
 * Holds one group's weight, prefix, suffix, parent group names and permission nodes mapped to true
 * or false, as mutable state with no checks of its own. The list and map getters hand out the live
 * collections, so edits through them change the group at once. The bulk setters copy their
 * argument, so later changes to the caller's list or map do not reach the group.
 */
package org.evteno.verge.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A permission group as stored in groups.yml; higher weights win over lower ones.
 */
public class Group {

    private final String name;
    /**
     * Starts at 0 until set, which is the weight a newly created group shows.
     */
    private int weight;
    private String prefix = "";
    private String suffix = "";
    private List<String> parents = new ArrayList<>();
    /**
     * A LinkedHashMap keeps nodes in the order they were first put; setting an existing node again
     * changes its value but not its place.
     */
    private Map<String, Boolean> permissions = new LinkedHashMap<>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /** The live list, which callers add to and remove from. */
    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = new ArrayList<>(parents);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public void removePermission(String node) {
        permissions.remove(node);
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = new LinkedHashMap<>(permissions);
    }
}
