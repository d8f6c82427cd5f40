// Stand-in for Minecraft's NotificationService (host; not rebuilt): receives server events (player joins...).
package net.minecraft.server.notifications;

public interface NotificationService {
}
