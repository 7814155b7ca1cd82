/*
 * PairingEngine sends both arrays in turn, each datagram byte for byte.
 */
package eldano.linkhome.pair.probe.engine;

/**
 * The datagrams of one pairing run: the fixed header (guide) packets and the data packets.
 */
public interface PacketSource {
    byte[][] getHeaderPackets();

    byte[][] getDataPackets();
}
