// Stand-in for NeoForge's HandlerThread (host; not rebuilt): the thread a registered payload handler runs on.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
