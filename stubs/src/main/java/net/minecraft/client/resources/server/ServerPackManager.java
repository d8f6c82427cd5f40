// Stand-in for Minecraft's ServerPackManager (host; not rebuilt): the server packs the client holds.
package net.minecraft.client.resources.server;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerPackManager {
    public final List<ServerPackData> packs = new ArrayList<>();

    public static class ServerPackData {
        public final UUID id;
        public final URL url;
        public final String hash;

        public ServerPackData(UUID id, URL url, String hash) {
            this.id = id;
            this.url = url;
            this.hash = hash;
        }
    }
}
