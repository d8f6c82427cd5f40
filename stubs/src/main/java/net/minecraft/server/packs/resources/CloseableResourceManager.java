// Stand-in for Minecraft's CloseableResourceManager (host; not rebuilt): a resource manager that holds packs open.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override
    void close();
}
