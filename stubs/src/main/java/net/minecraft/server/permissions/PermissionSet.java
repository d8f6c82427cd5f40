// Stand-in for Minecraft's PermissionSet (host; not rebuilt): which permissions a command source holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(String permission);
}
