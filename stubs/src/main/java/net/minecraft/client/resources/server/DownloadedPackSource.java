// Stand-in for Minecraft's DownloadedPackSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.resources.server;

public class DownloadedPackSource {
    public final ServerPackManager manager = new ServerPackManager();
}
