// Stand-in for a Minecraft server's player object (not the real thing). Permission plug-ins swap its
// field perm by reflection, looking for a class of this name, so the name and the field are kept.
package org.evteno.stubs;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

public class CraftHumanEntity implements Player {

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private PermissibleBase perm = new PermissibleBase(this);

    CraftHumanEntity(StubServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID a server in offline mode gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean isOp() {
        // Always false here; a real server checks its operator list.
        return false;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public boolean hasPermission(String node) {
        return perm.hasPermission(node);
    }

    public boolean isPermissionSet(String node) {
        return perm.isPermissionSet(node);
    }
}
