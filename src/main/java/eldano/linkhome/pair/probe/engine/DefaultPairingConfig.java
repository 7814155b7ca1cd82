/*
 * Supplies PairingEngine's settings: fixed timings and reply length, plus a settable timeout that
 * starts at 60000 ms. The target and ports are read from system properties on every call, so a
 * changed property applies to the next call without a new instance.
 */
package eldano.linkhome.pair.probe.engine;

/**
 * Packets go to the broadcast address unless the system properties linkhome.probe.target /
 * linkhome.probe.port name another target; replies are read on linkhome.probe.listen (18266).
 */
public class DefaultPairingConfig implements PairingConfig {
    private int timeout = 60000;

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getTargetHostname() {
        return System.getProperty("linkhome.probe.target", "255.255.255.255");
    }

    @Override
    public int getTargetPort() {
        return Integer.getInteger("linkhome.probe.port", 7001);
    }

    @Override
    public int getListenPort() {
        return Integer.getInteger("linkhome.probe.listen", 18266);
    }

    /**
     * One length byte, six MAC bytes and four IPv4 bytes.
     */
    @Override
    public int getReplyLength() {
        return 1 + 6 + 4;
    }

    @Override
    public long getPacketInterval() {
        // With 8 ms between datagrams, a 2000 ms header phase sends at most about 250 packets and
        // a 4000 ms data phase about 500.
        return 8;
    }

    @Override
    public long getHeaderDuration() {
        return 2000;
    }

    @Override
    public long getDataDuration() {
        return 4000;
    }
}
