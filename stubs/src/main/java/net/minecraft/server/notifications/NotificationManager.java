// Stand-in for Minecraft's NotificationManager (host; not rebuilt): the server's notification fan-out (no listeners here).
package net.minecraft.server.notifications;

public class NotificationManager implements NotificationService {
}
