// Stand-in for Sable's SableUDPPacket (other mod's API): a packet Sable sends over its UDP channel.
package dev.ryanhcode.sable.network.udp;

public interface SableUDPPacket {
}
