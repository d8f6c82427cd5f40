// Stand-in for Minecraft's ConnectionProtocol (host; not rebuilt): the connection phases.
package net.minecraft.network;

public enum ConnectionProtocol {
	HANDSHAKING("handshake"),
	PLAY("play"),
	STATUS("status"),
	LOGIN("login"),
	CONFIGURATION("configuration");

	private final String id;

	ConnectionProtocol(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}
}
