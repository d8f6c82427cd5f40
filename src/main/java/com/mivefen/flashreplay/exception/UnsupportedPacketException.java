/*
 * Unchecked exception marking a packet as unsupported; two constructors build the message from the
 * packet type's id, and the third takes a caller-supplied message and cause.
 */
package com.mivefen.flashreplay.exception;

import net.minecraft.network.protocol.Packet;

public class UnsupportedPacketException extends RuntimeException {
    public UnsupportedPacketException(Packet<?> packet) {
        super("Packet " + packet.type().id() + " is not supported");
    }

    public UnsupportedPacketException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedPacketException(Packet<?> packet, Throwable cause) {
        super("Packet " + packet.type().id() + " is not supported", cause);
    }
}
