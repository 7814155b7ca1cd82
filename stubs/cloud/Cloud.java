/*
 * STAND-IN, not the product's cloud. Starts on this machine what the app talks to:
 * the discovery service (https, the port the code names: lbcx.cloud.example:8889, mapped to
 * 127.0.0.1 by stubs/hosts through -Djdk.net.hosts.file), the SDK/account API (CloudApi, https),
 * the image upload (plain http), the real MQTT broker (moquette, TLS) with the stand-in devices
 * (DeviceStandIn) and the UDP Wi-Fi set-up responder (PairingResponder).
 * The certificate is made at build time by keytool (pom.xml, target/cloud/cloud.p12).
 * Tests call Cloud.start() (one instance per JVM, shared across Robolectric sandboxes through JMX);
 * by hand: Cloud.main.
 */
package stubs.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Cloud {

    /** The discovery port the client code names (NetConfigStore.getLbcxUrl). */
    public static final int DISCOVERY_PORT = 8889;
    /** Every server below listens here; the discovery reply names only this address. */
    public static final String HOST = "127.0.0.1";

    /** Robolectric gives each sandbox its own copy of this class: the one running Cloud is found here. */
    private static final String NAME = "stubs.cloud:type=Cloud";

    final CloudApi api = new CloudApi(this);
    DeviceStandIn devices;
    PairingResponder pairing;
    int apiPort;
    int resPort;

    private Cloud() {
    }

    /** What tests reach of the running Cloud, with JDK types only (it may be another class loader's). */
    public interface Control {
        int pairingPort();

        int smartLinkPort();

        String smsCode(String mobile);

        String[] lastWifi();

        void addDeviceType(String json);

        void pairAs(String typeId);

        void addLoad(String deviceId, int year, int month, int day, String sum);

        void addSupport(String type, String json);

        void offerAppVersion(String version, String appUrl);

        void online(String deviceId, int online);
    }

    /**
     * Starts the stand-ins once per JVM (whichever class loader asks first); each call points the
     * SDK's UDP set-up and SmartLink at the responder.
     */
    public static void start() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(NAME);
            synchronized (server) {
                if (!server.isRegistered(name)) {
                    Cloud cloud = new Cloud();
                    cloud.open();
                    server.registerMBean(new StandardMBean(cloud.control(), Control.class), name);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in cloud did not start", e);
        }
        // The SDK's PairingEngine and SmartLink send their set-up datagrams to these.
        System.setProperty("linkhome.probe.target", HOST);
        System.setProperty("linkhome.probe.port", String.valueOf(call("pairingPort")));
        System.setProperty("linkhome.smartlink.target", HOST);
        System.setProperty("linkhome.smartlink.port", String.valueOf(call("smartLinkPort")));
    }

    private static Object call(String operation, Object... args) {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) signature[i] = args[i] instanceof Integer ? "int" : args[i].getClass().getName();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), operation, args, signature);
        } catch (Exception e) {
            throw new IllegalStateException(operation, e);
        }
    }

    private Control control() {
        return new Control() {
            public int pairingPort() {
                return pairing.port();
            }

            public int smartLinkPort() {
                return pairing.smartLinkPort();
            }

            public String smsCode(String mobile) {
                return api.smsCode(mobile);
            }

            public String[] lastWifi() {
                return pairing.lastWifi();
            }

            public void addDeviceType(String json) {
                api.addDeviceType(JsonParser.parseString(json).getAsJsonObject());
            }

            public void pairAs(String typeId) {
                api.pairAs(typeId);
            }

            public void addLoad(String deviceId, int year, int month, int day, String sum) {
                api.addLoad(deviceId, year, month, day, sum);
            }

            public void addSupport(String type, String json) {
                api.addSupport(type, JsonParser.parseString(json).getAsJsonObject());
            }

            public void offerAppVersion(String version, String appUrl) {
                api.offerAppVersion(version, appUrl);
            }

            public void online(String deviceId, int online) {
                synchronized (api) {
                    devices.online(api.deviceById(deviceId), online != 0);
                }
            }
        };
    }

    private void open() throws Exception {
        SSLContext ssl = sslContext();
        HttpsServer discovery = bindDiscovery(ssl);
        discovery.createContext("/", api);
        discovery.setExecutor(Executors.newCachedThreadPool(Cloud::daemon));

        HttpsServer apiServer = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
        apiServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        apiServer.createContext("/", api);
        apiServer.setExecutor(Executors.newCachedThreadPool(Cloud::daemon));
        apiPort = apiServer.getAddress().getPort();

        HttpsServer resServer = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
        resServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        resServer.createContext("/", api::resource);
        resServer.setExecutor(Executors.newCachedThreadPool(Cloud::daemon));
        resPort = resServer.getAddress().getPort();

        devices = new DeviceStandIn(api, System.getProperty("cloud.keystore", keystorePath()));
        pairing = new PairingResponder(api);

        discovery.start();
        apiServer.start();
        resServer.start();
    }

    /** Port 8889 is the code's: wait a while if another run on this machine holds it. */
    private static HttpsServer bindDiscovery(SSLContext ssl) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, DISCOVERY_PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                return server;
            } catch (BindException e) {
                if (i >= 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private static String keystorePath() {
        return "target/cloud/cloud.p12";
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", keystorePath()))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in cloud");
        thread.setDaemon(true);
        return thread;
    }

    /** The discovery reply: only this machine, with the ports picked at start. */
    JsonObject netConfig() {
        JsonObject config = new JsonObject();
        config.addProperty("apiServer", HOST);
        config.addProperty("apiPort", apiPort);
        config.addProperty("bizServer", HOST);
        config.addProperty("bizPort", apiPort);
        config.addProperty("resServer", HOST);
        config.addProperty("resPort", resPort);
        config.addProperty("notifyServer", HOST);
        config.addProperty("notifyPort", devices.port());
        return config;
    }

    /** The last SMS code the stand-in issued for this mobile on sec/vcode, or null. */
    public static String smsCode(String mobile) {
        start();
        return (String) call("smsCode", mobile);
    }

    /** {ssid, password} the pairing responder last decoded from the Wi-Fi set-up, or null. */
    public static String[] lastWifi() {
        start();
        return (String[]) call("lastWifi");
    }

    /**
     * Adds a model (JSON text with "_id", "title", "type", "multis", ...) to the device-type
     * catalogue (device/model/list); pairAs picks the model the next paired device binds as.
     */
    public static void addDeviceType(String json) {
        start();
        call("addDeviceType", json);
    }

    /** The model (device type _id) the next device set up over Wi-Fi binds as on prebind2. */
    public static void pairAs(String typeId) {
        start();
        call("pairAs", typeId);
    }

    /** Records a metered load (kWh as text) for device/load/* sums. */
    public static void addLoad(String deviceId, int year, int month, int day, String sum) {
        start();
        call("addLoad", deviceId, year, month, day, sum);
    }

    /** Adds a support channel row (JSON text) for app/appSupport of that type ("WX", "QQ", ...). */
    public static void addSupport(String type, String json) {
        start();
        call("addSupport", type, json);
    }

    /** From now on sys/app/verCheck offers this app version (and download address) to an app older than it. */
    public static void offerAppVersion(String version, String appUrl) {
        start();
        call("offerAppVersion", version, appUrl);
    }

    /** The device with this _id loses its power (0) or has it back (1): it reports that on /device/online. */
    public static void online(String deviceId, int online) {
        start();
        call("online", deviceId, online);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in cloud: discovery https://lbcx.cloud.example:" + DISCOVERY_PORT
                + ", udp set-up port " + call("pairingPort"));
        Thread.currentThread().join();
    }
}
