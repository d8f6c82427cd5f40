// Stand-in for NeoForge's ConnectionType (host; not rebuilt): whether the other side runs NeoForge.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE,
    OTHER
}
