/*
 * PairingEngine reads the timeout once per search, but the target port and interval on every
 * packet.
 */
package eldano.linkhome.pair.probe.engine;

/**
 * Settings of one PairingEngine run. Times are in ms.
 */
public interface PairingConfig {
    void setTimeout(int timeout);

    int getTimeout();

    String getTargetHostname();

    int getTargetPort();

    int getListenPort();

    int getReplyLength();

    long getPacketInterval();

    long getHeaderDuration();

    long getDataDuration();
}
