// Stand-in for Minecraft's ClientInformation (host; not rebuilt): the client's settings as the server sees them.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled, boolean allowsListing,
                                ParticleStatus particleStatus) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, false, false, ParticleStatus.ALL);
    }
}
