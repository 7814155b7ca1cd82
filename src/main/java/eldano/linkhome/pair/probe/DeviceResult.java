/*
 * Holds one device found by probing: a fixed name, address and auto-connect flag, plus an online
 * flag that setOnline can change after construction.
 */
package eldano.linkhome.pair.probe;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceResult implements ProbeResult {
    private final boolean autoConnect;
    private final String name;
    private final InetAddress address;
    /**
     * An AtomicBoolean, so a setOnline call on one thread is seen by isOnline on another; it
     * starts false.
     */
    private AtomicBoolean online;

    public DeviceResult(boolean autoConnect, String name, InetAddress address) {
        this.autoConnect = autoConnect;
        this.name = name;
        this.address = address;
        online = new AtomicBoolean(false);
    }

    public void setOnline(boolean online){
        this.online.set(online);
    }

    @Override
    public boolean isAutoConnect() {
        return autoConnect;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online.get();
    }
}
