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
    public SmartPairer(String ssid, String password, String mcast, int timeout, Context context){
        config.setTimeout(timeout);
        engine = new PairingEngine(ssid, password, mcast, context, config, true);
    }

    /**
     * A zero or negative timeout means waiting without limit; it is passed on as
     * Integer.MAX_VALUE.
     */
    public List<ProbeResult> findDevices(int timeout){
        if(timeout <= 0)
            timeout = Integer.MAX_VALUE; // 永不超时
        return engine.search(timeout);
    }

    public void stop(){
        engine.stop();
    }
}
