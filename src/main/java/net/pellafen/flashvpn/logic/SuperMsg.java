/*
 * Holds one decoded frame from the tunnel channel: its type byte and payload.
 */
package net.pellafen.flashvpn.logic;

public class SuperMsg {
    public byte msgType;
    public byte[] data;
}
