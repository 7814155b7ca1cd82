/*
 * Drives Wi-Fi provisioning of a device. It reads an app key and config version from an XML asset,
 * fetches and caches the server network config, then runs a pairing round against the cloud API
 * and the local network. configure stores the SSID, password, mode and timeouts and calls
 * validateAndPair. On a worker thread, validateAndPair makes sure a config is cached, sends the
 * first prebind request, then starts a UDP probe round that can alternate with SmartLink rounds
 * outside SAME_TIME mode. The pairing threads, MQTT bind events and reset() write two shared
 * PairState objects, which the worker polls every 500 ms: a status of 1 leads to the second
 * prebind request and a status of 2 to code 600.
 */
package eldano.linkhome.pair.link;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.hiflying.smartlink.SmartLinkedModule;

import eldano.linkhome.pair.control.BindListener;
import eldano.linkhome.pair.control.DeviceMqttManager;
import eldano.linkhome.pair.linkhomesdk.R;
import eldano.linkhome.pair.network.ApiResult;
import eldano.linkhome.pair.network.ConfigureNetModel;
import eldano.linkhome.pair.network.HttpRequest;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.probe.ProbeResult;
import eldano.linkhome.pair.probe.SmartPairer;
import eldano.linkhome.pair.smartlink.SmartLinkPairer;
import eldano.linkhome.pair.util.HomeUtils;
import eldano.linkhome.pair.util.NetworkUtils;
import eldano.linkhome.pair.util.VersionInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PairController implements BindListener {
    private static Class logTag = PairController.class;
    /**
     * Receives progress values (0, 10, 60, 70, 100) and the final message or failure of a pairing
     * run; set by configure and may be null.
     */
    private ProgressListener listener = null;
    /**
     * Receives the outcome of loading the asset config and the fetched business server; set in the
     * constructor before initialize runs.
     */
    private PairListener configCallback = null;
    private String ssid = "";
    private String password = "";
    /**
     * Pairing mode of the current run; SAME_TIME uses one long UDP round, while any other value
     * alternates short UDP and SmartLink rounds.
     */
    private PairModel pairModel = PairModel.SAME_TIME;
    private Context context = null;
    /**
     * Filled by loadAppConfig together with configVersion; validateAndPair fails with 201 when
     * either is empty.
     */
    private String appKey = null;
    private String configVersion = null;
    /**
     * Taken with tryLock for a whole pairing run, so a configure call made while a run is active
     * starts nothing. Its monitor is also used by startUdpPair around replacing udpPairer.
     */
    private final Lock pairLock = new ReentrantLock();
    private final LocationUpdater locationListener = new LocationUpdater();
    /**
     * MAC most recently passed to finishPrebind.
     */
    private String deviceMac = null;
    /**
     * Result of the UDP probe round: 0 pending, 1 device found with mac set, 2 failed.
     */
    private PairState prebindState = new PairState();

    /**
     * Total pairing budget in ms. In SAME_TIME mode it is the UDP round timeout; in other modes it
     * is the limit for elapsedTime. configure overwrites it.
     */
    private int sameTimeTimeout = 180000;

    /**
     * Length in ms of one UDP or SmartLink round outside SAME_TIME mode; configure sets it for
     * CIRCLE.
     */
    private int circleTimeout = 1000 * 21;
    /**
     * Sum of round lengths used so far in alternating mode; set to 0 in pairWithDelay and raised
     * by circleTimeout after each failed round.
     */
    private int elapsedTime = 0;
    private SmartPairer udpPairer = null;
    private SmartLinkPairer smartLinker = null;
    /**
     * Result of the SmartLink round or of an MQTT bind event, using the same 0/1/2 values as
     * prebindState.
     */
    private PairState smartLinkState = new PairState();

    /**
     * Registers as the MQTT bind listener and loads the asset config. With both location
     * permissions, it caches the last network location and asks for updates every 10 s or 100 m;
     * without them, it shows a toast. new Handler() binds to the calling thread's Looper, so the
     * constructor must run on a thread that has one, such as the main thread.
     */
    @SuppressLint("MissingPermission")
    PairController(Context context, PairListener callback) {
        this.context = context;
        this.configCallback = callback;
        // Registered first, so onBindStatus can mark smartLinkState as soon as the MQTT manager
        // reports a bind.
        DeviceMqttManager.getInstance(context).setBindListener(this);
        initialize();
        if (VersionInfo.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this.context)
                && VersionInfo.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this.context)) {
            LocationManager locationManager = ((LocationManager) context.getSystemService(Context
                    .LOCATION_SERVICE));
            if (locationManager != null) {
                // The last known location gives prebind2 coordinates before any update arrives; it
                // is null when the provider has no reading yet.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    NetConfigStore.saveGpsInfo(this.context, new double[]{location.getLatitude(), location
                            .getLongitude()});
                }
                // LocationUpdater stores the first update and then unregisters itself, so this
                // request yields at most one stored update.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100,
                        locationListener);
            }
        } else {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PairController.this.context, R.string.link_home_sdk_request_gps, Toast.LENGTH_LONG)
                            .show();
                }
            };
            // The toast runs later, when this thread's message loop handles the posted runnable.
            handler.post(runnable);
        }
    }

    /**
     * Reads the asset config; when it is complete, the network config is fetched in the
     * background, else the config callback gets 201.
     */
    void initialize() {
        PairResult<?> returnV = loadAppConfig();
        if (returnV.isSuccess()) {
            // The fetch runs only when the network is connected and reports nothing on failure;
            // validateAndPair and fetchBizServer fetch again when no config is cached.
            fetchConfigInBackground();
        } else if (configCallback != null) {
            configCallback.onError(returnV.code, returnV.message);
        }
    }

    /**
     * 根据code创建结果
     */
    private PairResult<?> resultForCode(int code) {
        // Codes without a case, such as 200, keep a null message. Every code that validateAndPair
        // and its wait loop pass here has a case.
        PairResult<?> result = new PairResult<>(code);
        switch (code) {
            //配置文件参数有误
            case 201:
                result.message = "match failed,please config link_home_sdk_value.xml!";
                break;
            //context 不能为空
            case 100:
                result.message = "match failed,Context must not be null";
                break;
            //ssid 不能为空
            case 101:
                result.message = "match failed,ssid must not be null";
                break;
            //未联网
            case 400:
                result.message = "match failed,please check phone network";
                break;
            //密码不能为空
            case 102:
                result.message = "match failed,password must not be null";
                break;
            case 103:
                result.message = "match failed,ISDKManager need valid token,if you do not invoke ISDKManager init " +
                        "method,please invoke";
                break;
            //服务器错误
            case 500:
                result.message = "server error";
                break;
            //配网超时
            case 600:
                result.message = "match failed,pair timeout";
                break;
            //获取网络配置失败
            case 202:
                result.message = "match failed,get config network failed";
                break;
            //预绑定失败
            case 601:
                result.message = "match failed,prebind01";
                break;
            //通知服务器添加设备失败
            case 602:
                result.message = "match failed,Authentication failed for prebind02";
                break;
        }
        return result;
    }

    /**
     * Adds the common JSON headers to each API call: the saved token, the device language, the
     * saved "region" setting (falling back to the locale country) and the saved app key. Connect
     * and read timeouts are 30 s. The token comes from NetConfigStore, which fetchBizServer fills,
     * and validateAndPair refuses to start with 103 when it is empty.
     */
    private void setHeaders(HttpRequest request) {
        request.addHeader("Content-type", "application/json; charset=UTF-8");
        request.addHeader("ws_auth_token", NetConfigStore.getToken(context));
        request.addHeader("language", context.getResources().getConfiguration().locale.getLanguage());
        request.addHeader("country", NetConfigStore.getSetting(context, "region",
                context.getResources().getConfiguration().locale.getCountry()));
        request.addHeader("appKey", NetConfigStore.getAppKey(context));
        request.setConnectTimeout(30000);
        request.setReadTimeout(30000);
        HttpRequest.LbcxHostnameVerifier hostnameVerifier = new HttpRequest.LbcxHostnameVerifier("jini");
        request.setHostnameVerifier(hostnameVerifier);
    }

    /**
     * Resets both result states first, so 1 or 2 values left by a previous run cannot end the new
     * wait loop. It then sleeps on the calling worker thread before and after starting the UDP
     * round. Outside SAME_TIME mode this is 4 s, progress 60, start, 1.5 s (5.5 s in all). In
     * SAME_TIME mode it is 3 s, progress 10, 2 s, progress 60, start, 1.5 s (6.5 s in all).
     */
    private void pairWithDelay(final String ssid, final String password, final PairModel model) {
        smartLinkState.reset();
        prebindState.reset();
        if (model != PairModel.SAME_TIME) {
            // Only the alternating modes use elapsedTime, so only they restart it.
            elapsedTime = 0;
            //执行UDP配网 smartLink
            try {
                Thread.sleep(1000 * 4);
                if (listener != null) {
                    listener.onStatus(60);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startUdpPair(password, ssid, model);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(1000 * 3);
                if (listener != null) {
                    listener.onStatus(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000 * 2);
                if (listener != null) {
                    listener.onStatus(60);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startUdpPair(password, ssid, model);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the SSID and password with convertSsidEncoding, then runs one probe round on a new
     * thread. The round times out after sameTimeTimeout in SAME_TIME mode and circleTimeout
     * otherwise. The method returns at once; the outcome arrives through prebindState or, after a
     * failed alternating round, through a SmartLink round.
     */
    private void startUdpPair(final String rawPassword, final String rawSsid, final PairModel model) {
        final String ssid = convertSsidEncoding(rawSsid);
        final String password = convertSsidEncoding(rawPassword);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The pairLock monitor covers stopping and replacing udpPairer among threads in
                // this block, so an older round is stopped before its field is overwritten.
                synchronized (pairLock) {
                    if (udpPairer != null) {
                        udpPairer.stop();
                    }
                    // The BSSID of the phone's current Wi-Fi goes to the pairer along with the
                    // converted SSID and password.
                    String bssid = NetworkUtils.getWifiBssid(context);
                    HomeUtils.logInfo(PairController.class, String.format("s:%s,bs:%s", ssid, bssid));
                    if (model == PairModel.SAME_TIME) {
                        udpPairer = new SmartPairer(ssid, bssid, password, sameTimeTimeout, context);
                    } else {
                        udpPairer = new SmartPairer(ssid, bssid, password, circleTimeout, context);
                    }
                }
                // Cleared after the new pairer exists and before the search, so an earlier round's
                // result is not seen while this round runs.
                prebindState.reset();
                // Blocks until the pairer returns, and only the first result is used. If the
                // pairer returns null or an empty list, prebindState stays 0 and the wait loop
                // keeps polling.
                List<ProbeResult> results = udpPairer.findDevices(1);
                if (results != null && results.size() > 0) {

                    ProbeResult result = results.get(0);
                    // A device counts as found only when it reports not online and auto-connect;
                    // its name is then used as the MAC for prebind2.
                    if (!result.isOnline() && result.isAutoConnect()) {
                        prebindState.status = 1;
                        prebindState.mac = result.getName();
                    } else {
                        // 循环模式下未超总时长时改用 SmartLink 重试
                        if (model != PairModel.SAME_TIME) {
                            // Example with CIRCLE and timeout 21000: sameTimeTimeout is 210000.
                            // Failed rounds raise elapsedTime to 21000, 42000, up to 189000, and
                            // each of these hands off. The tenth failed round reaches 210000 and
                            // sets status 2.
                            elapsedTime += circleTimeout;
                            if (elapsedTime < sameTimeTimeout) {
                                startSmartLink(rawPassword, rawSsid, model);
                                // The return leaves prebindState at 0, so the wait loop keeps
                                // waiting for the SmartLink side.
                                return;
                            }
                        }
                        // In SAME_TIME mode, a first result that does not match fails at once, and
                        // the wait loop then reports 600.
                        prebindState.status = 2;
                    }

                }
            }
        }).start();
    }

    /**
     * Sends prebind2 for the found MAC and passes the response data to onMessage, or the code and
     * message to onFailure. Being synchronized on this instance, two calls cannot run at the same
     * time.
     */
    private synchronized void finishPrebind(String deviceMac) {
        PairResult<?> result = requestPrebind2(deviceMac);
        this.deviceMac = deviceMac;
        if (result.isSuccess()) {
            if (listener != null) {
                listener.onMessage(result.data.toString());
            }
        } else {
            if (listener != null) {
                listener.onFailure(result.code, result.message);
            }
        }
    }

    /**
     * Runs one SmartLink round on a new thread with the unconverted SSID and password, after
     * cancelling any previous SmartLinkPairer. The timeout follows the same mode rule as the UDP
     * round. A returned module sets smartLinkState to 1 with its MAC.
     */
    private void startSmartLink(final String rawPassword, final String rawSsid, final PairModel model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (smartLinker != null) {
                    smartLinker.cancel();
                }
                smartLinker = new SmartLinkPairer(7, context, rawPassword, rawSsid);
                if (model == PairModel.SAME_TIME) {
                    smartLinker.setTimeout(sameTimeTimeout);
                } else {
                    smartLinker.setTimeout(circleTimeout);
                }
                // Cleared before pairDevices, so the wait loop does not see an older outcome
                // during this round.
                smartLinkState.reset();
                // Blocks for the whole round, and only the first module is used.
                List<SmartLinkedModule> results = smartLinker.pairDevices(1);
                HomeUtils.logError(getClass(), "runSmartLinker  return");
                if (results.size() > 0) {
                    SmartLinkedModule result = results.get(0);
                    smartLinkState.mac = result.getMac();
                    smartLinkState.status = 1;

                } else {
                    if (model != PairModel.SAME_TIME) {
                        // Mirrors the UDP branch. A failed SmartLink round hands back to UDP until
                        // elapsedTime reaches sameTimeTimeout, and rawPassword and rawSsid are passed on
                        // so the encoding is converted only once per UDP attempt.
                        elapsedTime += circleTimeout;
                        if (elapsedTime < sameTimeTimeout) {
                            startUdpPair(rawPassword, rawSsid, model);
                            return;
                        }
                    }
                    // Reached in SAME_TIME mode, or once elapsedTime has reached sameTimeTimeout.
                    smartLinkState.status = 2;
                }
            }
        }).start();

    }

    /**
     * Sends the device MAC and the cached latitude and longitude, up to 20 times. After each
     * attempt that ends without success and without an exception, it waits 2 s, so the worst case
     * is about 40 s plus request time. The first response whose "status" is true sets code 200,
     * stores "data" and sends progress 100. Otherwise the code stays 602, and the message is the
     * last failed API message, or null if none arrived.
     */
    private PairResult<String> requestPrebind2(String mac) {
        PairResult<String> returnV = new PairResult<>(602);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("devMac", mac);
            // Any exception while filling the body is printed, and the request is sent with
            // whatever fields were already put.
            jsonObject.put("lat", NetConfigStore.getGpsInfo(context)[0]);
            jsonObject.put("lon", NetConfigStore.getGpsInfo(context)[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onStatus(70);
        }
        for (int i = 0; i < 20; i++) {
            try {
                // The request and its headers are built anew on every attempt.
                HttpRequest request = new HttpRequest(buildApiUrl("device/sec/prebind2"));
                setHeaders(request);
                HttpRequest.HttpResponse response = request.send(jsonObject.toString());
                if (response.getStatusCode() == 200) {
                    String object = response.readString();
                    JSONObject result = new JSONObject(object);
                    ApiResult api = new ApiResult();
                    api.code = result.getInt("code");
                    api.success = result.getBoolean("status");
                    api.message = result.getString("msg");
                    // If "data" is missing, getString throws, and the catch counts the attempt as
                    // failed, without the 2 s pause.
                    String data = result.getString("data");
                    if (api.success) {
                        returnV.code = 200;
                        returnV.data = data;
                        if (listener != null) {
                            listener.onStatus(100);
                        }
                        break;
                    } else {
                        returnV.message = String.format("preBind2 failed:%s,code:%s", api.message, api.code);
                    }

                }
                Thread.sleep(1000 * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnV;
    }

    /**
     * Takes the first element below the root of the asset XML (getElementsByTagName("*") lists
     * descendants in document order) and reads its app_key and network_config_version attributes,
     * also saving the app key to NetConfigStore. A missing attribute reads as an empty string and
     * still gives 200; validateAndPair then fails with 201. A missing asset, a parse error or a
     * root without child elements gives 201.
     */
    private PairResult<?> loadAppConfig() {
        try {
            InputStream is = context.getAssets().open("link_home_sdk_value.xml",
                    AssetManager.ACCESS_BUFFER);
            if (null != is) {
                NodeList parents = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(is).getDocumentElement().getElementsByTagName("*");
                if (parents.getLength() > 0) {
                    Element config = (Element) parents.item(0);
                    String appKey = config.getAttribute("app_key");
                    String ver = config.getAttribute("network_config_version");
                    this.appKey = appKey;
                    this.configVersion = ver;
                    NetConfigStore.saveAppKey(context, this.appKey);
                    return new PairResult<Object>(200);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PairResult<Object>(201, "match failed,please config link_home_sdk_value.xml!");
    }

    private String buildApiUrl(String api) {
        ConfigureNetModel netBean = NetConfigStore.getNetConfig(context);
        return String.format("https://%s:%s/api/v2.0/%s", netBean.apiServer, netBean.apiPort, api);
    }

    /**
     * On a background thread, and only when the phone is online, fetches the network config. On
     * success it caches the config, reports the business server and port through onPaired and
     * calls setEnabled(false) on the MQTT manager. A failure reports nothing.
     */
    private void fetchConfigInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (HomeUtils.isNetworkConnected(context)) {
                    PairResult<ConfigureNetModel> rt = requestNetworkConfig();
                    if (rt.isSuccess()) {
                        NetConfigStore.saveNetConfig(rt.data, context);
                        if (configCallback != null) {
                            configCallback.onPaired(new DeviceInfo(rt.getData().bizServer, rt.getData().bizPort));
                        }
                        DeviceMqttManager.getInstance(context).setEnabled(false);
                    }
                }
            }
        }

        ).

                start();
    }

    /**
     * Posts the app key, config version, platform, time zone ID and package name to
     * NetConfigStore.getLbcxUrl(), then parses the "data" field into a ConfigureNetModel. The code
     * starts at 202 and becomes 200 only with HTTP 200 and "status" true. Otherwise the message
     * holds the API code and msg, the HTTP status, or the exception text.
     */
    private PairResult<ConfigureNetModel> requestNetworkConfig() {
        PairResult<ConfigureNetModel> ret = new PairResult<>(202);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appKey", appKey);
            jsonObject.put("ver", configVersion);
            jsonObject.put("appType", "Android");
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // The "locale" field carries the time zone ID, not a language tag.
            jsonObject.put("locale", mCalendar.getTimeZone().getID());
            jsonObject.put("packageName", VersionInfo.getPackageName(context));
            HttpRequest request = new HttpRequest(NetConfigStore.getLbcxUrl());
            setHeaders(request);
            HttpRequest.HttpResponse response = request.send(jsonObject.toString());
            int code = response.getStatusCode();
            if (code == 200) {
                String netWork = response.readString();
                JSONObject result = new JSONObject(netWork);
                ApiResult api = new ApiResult();
                api.code = result.getInt("code");
                api.success = result.getBoolean("status");
                api.message = result.getString("msg");
                String dataObject = result.getString("data");
                if (api.success) {
                    ret.code = 200;
                    ConfigureNetModel netBean = HomeUtils.parseObject(dataObject, ConfigureNetModel.class);
                    ret.data = netBean;
                    return ret;
                } else {
                    ret.message = String.format("code:%s,msg%s", api.code, api.message);
                }
            } else {
                ret.message = String.format("error:getStatusLineCode %s", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret.message = e.toString();
        }
        return ret;
    }

    /**
     * The checks run in order and each failure overwrites status, so the last failing check
     * decides the code. With both an empty SSID and an empty password the result is 102, and a
     * missing app key or version (201) overrides all the others. When every check passes, progress
     * 0 is sent and a worker thread does the rest.
     */
    private void validateAndPair() {
        int status = 200;
        if (context == null) {
            status = 100;
        }
        if (!HomeUtils.isNetworkConnected(context)) {
            status = 400;
        }
        if (TextUtils.isEmpty(ssid)) {
            status = 101;
        }
        if (TextUtils.isEmpty(password)) {
            status = 102;
        }

        if (TextUtils.isEmpty(NetConfigStore.getToken(context))) {
            status = 103;
        }

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(configVersion)) {
            status = 201;
        }
        if (status == 200) {
            if (listener != null) {
                listener.onStatus(0);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A missing cached config is fetched first; a failed fetch is reported as 500
                    // with the fetch message, before pairLock is tried.
                    if (NetConfigStore.getNetConfig(context) == null) {
                        PairResult<ConfigureNetModel> rt = requestNetworkConfig();
                        if (!rt.isSuccess()) {
                            if (listener != null) {
                                listener.onFailure(500, rt.message);
                            }
                            return;
                        }
                        NetConfigStore.saveNetConfig(rt.data, context);
                    }
                    // tryLock returns false while another run holds the lock, and this run then
                    // ends with no callback.
                    if (pairLock.tryLock()) {
                        DeviceMqttManager.getInstance(context).setEnabled(false);
                        // The first prebind must succeed before any UDP or SmartLink round starts;
                        // on failure, its code (601) and message go to onFailure.
                        PairResult<String> rt = requestPrebindWifi();
                        if (rt.isSuccess()) {
                            if (listener != null) {
                                listener.onStatus(10);
                            }
                            // Blocks this worker for 5.5 or 6.5 s; the rounds then run on their
                            // own threads.
                            pairWithDelay(ssid, password, pairModel);

                            // Polls both states every 500 ms. A UDP success is checked before a
                            // SmartLink or MQTT success, and success is checked before failure, so
                            // a 2 on either side ends the run with 600 only if neither side is at
                            // 1 on that poll. reset() sets both states to 2, which ends this loop
                            // the same way.
                            while (true) {
                                if (prebindState != null && prebindState.status == 1) {
                                    finishPrebind(prebindState.mac);
                                    break;
                                } else if (smartLinkState != null && smartLinkState.status == 1) {
                                    finishPrebind(smartLinkState.mac);
                                    break;
                                } else if (smartLinkState.status == 2 || prebindState.status == 2) {
                                    if (listener != null) {
                                        listener.onFailure(600, resultForCode(600).message);
                                    }
                                    break;
                                }
                                try {

                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(rt.code, rt.message);
                            }
                        }
                        // Released after success, prebind failure or timeout, so a later configure
                        // call can start a new run.
                        pairLock.unlock();
                    }
                }
            }).start();
        } else {
            if (listener != null) {
                listener.onFailure(status, resultForCode(status).message);
            } else {
                // Without a listener, the failure is only logged.
                HomeUtils.logError(getClass(), String.format("error code:%s,msg:%s", status, resultForCode(status)
                        .message));
            }
        }
    }


    /**
     * Sends the MAC reported by NetworkUtils.getMacAddress, with dashes and spaces removed
     * ("AA-BB-CC" becomes "AABBCC"), and the app version. It returns 200 only when the API
     * "status" is true. A non-200 HTTP status or an exception keeps 601 with a null message.
     */
    private PairResult<String> requestPrebindWifi() {
        PairResult<String> returnV = new PairResult<>(601);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routerMac", NetworkUtils.getMacAddress(context).replace("-", "").replace(" ", ""));
            jsonObject.put("ver", VersionInfo.getVersion(context));
            HttpRequest request = new HttpRequest(buildApiUrl("device/sec/prebind"));
            setHeaders(request);
            HttpRequest.HttpResponse response = request.send(jsonObject.toString());
            if (response.getStatusCode() == 200) {
                String object = response.readString();
                JSONObject result = new JSONObject(object);
                ApiResult api = new ApiResult();
                api.code = result.getInt("code");
                api.success = result.getBoolean("status");
                api.message = result.getString("msg");
                if (api.success) {
                    returnV.code = 200;
                    return returnV;
                } else {
                    returnV.message = String.format("preBindWifi failed :%s", api.message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnV;
    }

    /**
     * Reads the string's bytes in the platform default charset back as ISO-8859-1, which maps each
     * byte to one char of the same value. For example, "é" in UTF-8 is the bytes C3 A9 and becomes
     * the two chars "Ã©". ASCII text comes out unchanged. The same conversion is used for both the
     * SSID and the password.
     */
    String convertSsidEncoding(String ssid) {
        String ssidAscii = ssid;
        try {
            ssidAscii = new String(ssid.getBytes(), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ssidAscii;
    }

    /**
     * Saves the token first, so later requests carry it. On a new thread it then reports the
     * business server from the cached config, fetching and caching one first if none exists. A
     * failed fetch goes to onError with 202, or only to a warning log when there is no callback.
     * Each success path also calls setEnabled(false) on the MQTT manager.
     */
    void fetchBizServer(final String token, final PairListener callback) {
        NetConfigStore.saveToken(token, context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (NetConfigStore.getNetConfig(context) == null) {
                    PairResult<ConfigureNetModel> rt1 = requestNetworkConfig();
                    if (!rt1.isSuccess()) {
                        if (callback != null) {
                            callback.onError(202, rt1.message);
                        } else {
                            HomeUtils.logWarn(PairController.class, "error code:202");
                        }
                        return;
                    } else {
                        NetConfigStore.saveNetConfig(rt1.data, context);
                        if (callback != null) {
                            callback.onPaired(new DeviceInfo(rt1.getData().bizServer, rt1.getData().bizPort));
                        }
                        DeviceMqttManager.getInstance(context).setEnabled(false);
                    }

                } else {
                    // Read again here; a null config sends no callback.
                    ConfigureNetModel model = NetConfigStore.getNetConfig(context);
                    if (model != null) {
                        if (callback != null) {
                            callback.onPaired(new DeviceInfo(model.bizServer, model.bizPort));
                        }
                        DeviceMqttManager.getInstance(context).setEnabled(false);
                    }
                }
            }
        });
        thread.start();

    }

    /**
     * Stores the run parameters and starts validation. For CIRCLE, timeout is one round and the
     * total budget is ten rounds: 21000 gives 210000. For any other mode, timeout becomes
     * sameTimeTimeout, and circleTimeout keeps its previous value. The long is cast to int, so
     * values above Integer.MAX_VALUE do not keep their value.
     */
    void configure(String ssid, String password, long timeout, PairModel pairModel, ProgressListener callback) {
        this.ssid = ssid;
        this.password = password;
        this.pairModel = pairModel;
        this.listener = callback;
        if (pairModel == PairModel.CIRCLE) {
            circleTimeout = (int) timeout;
            sameTimeTimeout = circleTimeout * 10;
        } else {
            sameTimeTimeout = (int) timeout;
        }
        // A quoted SSID only logs a warning, and pairing goes on with the quotes as part of the
        // name.
        if (isQuotedSsid()) {
            HomeUtils.logWarn(logTag, "ssid include \" ssid\",please checked SSID(" + ssid + ")");
        }
        validateAndPair();
    }


    /**
     * True when the SSID starts and ends with a double quote and has more than two characters. For
     * example, "\"home\"" gives true, while "\"\"" gives false because its length is 2.
     */
    boolean isQuotedSsid() {
        if (ssid != null && ssid.length() > 2) {
            String begin = ssid.substring(0, 1);
            String end = ssid.substring(ssid.length() - 1, ssid.length());
            if (begin.equalsIgnoreCase("\"") && end.equalsIgnoreCase("\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any running SmartLink and UDP pairer, drops both, and marks both states failed, so a
     * run waiting in validateAndPair ends with 600.
     */
    void reset() {
        if (smartLinker != null) {
            smartLinker.cancel();
        }
        if (udpPairer != null) {
            udpPairer.stop();
        }
        udpPairer = null;
        smartLinker = null;

        prebindState.status = 2;
        smartLinkState.status = 2;


    }

    /**
     * Treated as a SmartLink success, so the wait loop sends prebind2 with deviceId in place of a
     * MAC.
     */
    @Override
    public void onBindStatus(String deviceId) {
        smartLinkState.status = 1;
        smartLinkState.mac = deviceId;
    }

    /**
     * Disconnects the MQTT manager and removes the location listener. The pairers are not touched
     * here; reset() cancels them.
     */
    public void stop() {
        DeviceMqttManager.getInstance(context).disconnect();
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Outcome of one step: code 200 means success, and other codes follow resultForCode's table.
     * data is set by the request methods only on success.
     */
    private class PairResult<T> {
        int code;
        String message;

        PairResult(int code) {
            this(code, null);
        }

        PairResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        private T data;

        T getData() {
            return data;
        }

        boolean isSuccess() {
            return code == 200;
        }


    }

    /**
     * Stores the first location update as GPS info for prebind2, then unregisters, so no later
     * updates are stored.
     */
    private class LocationUpdater implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                HomeUtils.logError(logTag, String.format("location :%s,%s", location.getLatitude(), location
                        .getLongitude()));
                NetConfigStore.saveGpsInfo(context, new double[]{location.getLatitude(), location.getLongitude()});
                LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                locationManager.removeUpdates(locationListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Written by the pairing threads, onBindStatus and reset, and read by the wait loop in
     * validateAndPair. status is 0 pending, 1 found with mac, 2 failed.
     */
    private class PairState {
        int status = 0;
        String mac;


        /**
         * Back to pending with no MAC; done at the start of each run and each round.
         */
        void reset() {
            status = 0;
            mac = null;
        }
    }

}
