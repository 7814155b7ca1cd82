package eldano.linkhome.api;

import android.content.Context;

import eldano.linkhome.pair.network.ConfigureNetModel;
import eldano.linkhome.pair.network.NetConfigStore;

class UrlBuilder {

    private static String buildUrl(Context ctx, String version, String action) {
        ConfigureNetModel config = NetConfigStore.getNetConfig(ctx);
        if (config != null) {
            return String.format("https://%s:%s/api/%s/%s", config.apiServer, config.apiPort, version, action);
        }
        // Returns null when no network configuration is stored, so every helper below can return
        // null and callers must check for it.
        return null;
    }

    static String getV1Url(Context ctx, String action) {
        return buildUrl(ctx, "v1.0", action);
    }

    static String getV2Url(Context ctx, String action) {
        return buildUrl(ctx, "v2.0", action);
    }
    static  String getV3Url(Context ctx, String action) {
        return buildUrl(ctx, "v3.0", action);
    }
    static String getV5Url(Context ctx, String action) {
        return buildUrl(ctx, "v5.0", action);
    }
}
