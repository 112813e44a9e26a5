/*
 * Holds one player's stored state, keyed by a UUID that never changes while the remembered name
 * can be updated. Parent groups come in two parts: a single primary group plus a free list of
 * further parents. getEffectiveParents merges the two into one ordered list without duplicates. As
 * in Group, the list and map getters return the live collections, while the bulk setters copy
 * their argument.
 */
package org.evteno.verge.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A player's data as stored in users/<uuid>.yml: a primary group, further parent groups, and a
 * prefix, suffix and permissions of the player's own.
 */
public class User {

    private final UUID uuid;
    private String lastKnownName;
    /**
     * Every new User starts in the group named default until a caller calls setPrimaryGroup.
     */
    private String primaryGroup = "default";
    private List<String> parents = new ArrayList<>();
    private String prefix = "";
    private String suffix = "";
    /**
     * Insertion-ordered, so a node that is set again keeps its first position.
     */
    private Map<String, Boolean> permissions = new LinkedHashMap<>();

    public User(UUID uuid, String name) {
        this.uuid = uuid;
        this.lastKnownName = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    /** The live list, which callers add to and remove from. */
    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        // Copies the argument, so the caller's list stays separate from this user.
        this.parents = new ArrayList<>(parents);
    }

    /** The primary group, then the parents, each once. */
    public List<String> getEffectiveParents() {
        // The LinkedHashSet drops repeats but keeps the first place of each name. For example,
        // primary "vip" with parents ["default", "vip"] gives ["vip", "default"]: the primary
        // group always comes first, and the repeated "vip" is dropped.
        Set<String> groups = new LinkedHashSet<>();
        groups.add(primaryGroup);
        groups.addAll(parents);
        // Returns a fresh list, so changing it does not alter the primary group or the parents.
        return new ArrayList<>(groups);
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
        // Copying into a new LinkedHashMap keeps the argument's iteration order but detaches it
        // from the caller.
        this.permissions = new LinkedHashMap<>(permissions);
    }
}
