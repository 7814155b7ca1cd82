package eldano.linkhome.pair.probe;

import android.content.Context;

import eldano.linkhome.pair.probe.engine.DefaultPairingConfig;
import eldano.linkhome.pair.probe.engine.PairingConfig;
import eldano.linkhome.pair.probe.engine.PairingEngine;

import java.util.List;

public class SmartPairer {
    /**
     * Each SmartPairer creates its own config, so setTimeout here affects only this engine.
     */
    private PairingConfig config = new DefaultPairingConfig();
    public PairingEngine engine;
    public SmartPairer(String ssid, String bssid, String password, int timeout, Context context){
        config.setTimeout(timeout);
        engine = new PairingEngine(ssid, bssid, password, context, config, true);
    }

    /**
     * A zero or negative count means no limit on the number of devices; it is passed on as
     * Integer.MAX_VALUE.
     */
    public List<ProbeResult> findDevices(int expectedCount){
        if(expectedCount <= 0)
            expectedCount = Integer.MAX_VALUE; // 不限数量
        return engine.search(expectedCount);
    }

    public void stop(){
        engine.stop();
    }
}
