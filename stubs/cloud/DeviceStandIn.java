/*
 * STAND-IN for the devices behind the cloud, on the REAL MQTT broker (moquette, in-process, TLS
 * with the build-time certificate). Not the product's firmware: it takes the control frames the
 * app publishes on topic "c" (pairing.DeviceController: 0x01 state, 0x02 rgb, 0x03 light), and the
 * cloud's control posts, changes the stored state of the device with that shortNum and publishes
 * its new status on the topics DeviceMqttManager handles ("1", "2", /device/breaker/status,
 * /device/online, /device/upgrade/result).
 * Every second the devices report their readings, kept by the cloud: a thermometer (type 16) its
 * probes (topic "2", method 9), a metering socket its power.
 */
package stubs.cloud;

import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class DeviceStandIn extends AbstractInterceptHandler {

    /** Types of the colour lamps: bed lamp, four-colour lamps, pat lights, diffuser. */
    private static final List<Integer> LAMPS = Arrays.asList(5, 10, 13, 14, 17, 18);

    private final Server broker = new Server();
    private final CloudApi api;
    private final int port;

    DeviceStandIn(CloudApi api, String keystore) throws IOException {
        this.api = api;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", Cloud.HOST);
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(port));
        config.setProperty("jks_path", keystore);
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", "changeit");
        config.setProperty("key_manager_password", "changeit");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("immediate_buffer_flush", "true");
        broker.startServer(new MemoryConfig(config), Collections.singletonList(this));
        Executors.newSingleThreadScheduledExecutor(Cloud::daemon).scheduleWithFixedDelay(this::report, 1, 1, TimeUnit.SECONDS);
    }

    int port() {
        return port;
    }

    @Override
    public String getID() {
        return "stand-in devices";
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        try {
            if ("c".equals(message.getTopicName())) control(ByteBufUtil.getBytes(message.getPayload()));
        } finally {
            message.getPayload().release();
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    private void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(payload)).build(), getID());
    }

    /** A control frame: [kind, shortNum lo, shortNum hi, type, node, ...]. */
    boolean control(byte[] frame) {
        if (frame.length < 5) return false;
        JsonObject device = api.deviceByShortNum((frame[1] & 0xff) | (frame[2] & 0xff) << 8);
        if (device == null) return false;
        int node = frame[4] & 0x0f;
        synchronized (api) {
            if (frame[0] == 1) {
                setNode(device, String.valueOf(node), (frame[4] >> 4) & 1);
                publish("1", new byte[]{frame[1], frame[2], frame[3], frame[4]});
                if (frame[3] == 4) { // a breaker reports its circuit after each switch
                    device.addProperty("breakerStatus", (frame[4] >> 4) & 1);
                    publish("/device/breaker/status", ("{\"id\":\"" + device.get("_id").getAsString() + "\",\"status\":"
                            + ((frame[4] >> 4) & 1) + "}").getBytes(StandardCharsets.UTF_8));
                }
            } else if (frame[0] == 2 && frame.length >= 9) { // colour and brightness
                JsonObject props = props(device, node);
                props.addProperty("rgb", (frame[5] & 0xff) << 16 | (frame[6] & 0xff) << 8 | frame[7] & 0xff);
                props.addProperty("brightness", frame[8] & 0xff);
                device.add("rgb", props.get("rgb"));
                device.add("cBrightness", props.get("brightness"));
                reportLamp(frame, node, props);
                publish("2", new byte[]{frame[1], frame[2], (byte) (1 << 4 | node), frame[8]});
            } else if (frame[0] == 3 && frame.length >= 6) { // a scene or mode (high nibble) with its speed
                JsonObject props = props(device, node);
                props.addProperty("currScene", (frame[5] >> 4) & 0x0f);
                if (frame[3] == 9) { // a ceiling light reports its scene (method 8)
                    publish("2", new byte[]{frame[1], frame[2], (byte) (8 << 4 | node), (byte) ((frame[5] >> 4) & 0x0f)});
                    return true;
                }
                props.addProperty("speed", frame[5] & 0x0f);
                if (frame.length >= 9) props.addProperty("rgb", (frame[6] & 0xff) << 16 | (frame[7] & 0xff) << 8 | frame[8] & 0xff);
                reportLamp(frame, node, props);
            } else {
                return false;
            }
        }
        return true;
    }

    private static void setNode(JsonObject device, String node, int on) {
        JsonObject nodes = device.has("multiStatus") ? device.getAsJsonObject("multiStatus") : new JsonObject();
        nodes.addProperty(node, on);
        device.add("multiStatus", nodes);
        int any = 0;
        for (String key : nodes.keySet()) any |= nodes.get(key).getAsInt();
        device.addProperty("status", any);
    }

    /** The readings of every device that has some, as it reports them to the cloud. */
    private void report() {
        synchronized (api) {
            for (JsonObject device : api.devices()) {
                if (device.has("isPowerStat") && device.get("isPowerStat").getAsBoolean()) {
                    boolean on = device.has("status") && device.get("status").getAsInt() != 0;
                    device.addProperty("currPower", on ? api.meanPower(device.get("_id").getAsString()) : 0);
                }
                if (!device.has("type") || device.get("type").getAsInt() != 16) continue;
                JsonObject props = thermometer(device);
                List<String> nodes = new ArrayList<>(device.getAsJsonObject("multiStatus").keySet());
                byte[] frame = new byte[3 + 2 * nodes.size()];
                int shortNum = device.get("shortNum").getAsInt();
                frame[0] = (byte) shortNum;
                frame[1] = (byte) (shortNum >> 8);
                frame[2] = (byte) (9 << 4 | nodes.size());
                for (int i = 0; i < nodes.size(); i++) {
                    JsonObject probe = props.getAsJsonObject(nodes.get(i));
                    int curr = probe.get("curr").getAsInt(), target = probe.get("fMax").getAsInt();
                    if (probe.get("fNo").getAsInt() != 0) curr += Integer.signum(target - curr); // heating to the preset
                    probe.addProperty("curr", curr);
                    frame[3 + 2 * i] = (byte) (Integer.parseInt(nodes.get(i)) << 4 | (curr >> 8) & 0x0f);
                    frame[4 + 2 * i] = (byte) curr;
                }
                publish("2", frame);
            }
        }
    }

    /**
     * A thermometer's state, as it reports it (multiProps): unit (0 °C), battery, the time of day it
     * started (seconds since midnight), and per probe (multiStatus node) its reading (°C * 2 + 100,
     * from 25 °C), preset and countdown; what the cloud keeps is completed where missing.
     */
    static JsonObject thermometer(JsonObject device) {
        JsonObject props = device.has("multiProps") ? device.getAsJsonObject("multiProps") : new JsonObject();
        device.add("multiProps", props);
        JsonObject nodes = device.has("multiStatus") ? device.getAsJsonObject("multiStatus") : new JsonObject();
        device.add("multiStatus", nodes);
        int probes = device.has("multis") ? device.get("multis").getAsInt() : 1;
        for (int i = 1; nodes.size() == 0 && i <= probes; i++) nodes.addProperty(String.valueOf(i), 1);
        fill(props, new String[]{"unit", "power", "charging", "start"}, 0, 100, 0, LocalTime.now().toSecondOfDay());
        for (String node : nodes.keySet()) {
            JsonObject probe = props.has(node) ? props.getAsJsonObject(node) : new JsonObject();
            fill(probe, new String[]{"fNo", "fType", "fMax", "fMin", "dTime", "curr"}, 0, 0, 0, 0, 0, 150);
            props.add(node, probe);
        }
        return props;
    }

    private static void fill(JsonObject into, String[] keys, int... values) {
        for (int i = 0; i < keys.length; i++) if (!into.has(keys[i])) into.addProperty(keys[i], values[i]);
    }

    /** device/status/all: every node of the device on or off. */
    void switchAll(JsonObject device, int status) {
        List<String> nodes = new ArrayList<>();
        if (device.has("multiStatus")) nodes.addAll(device.getAsJsonObject("multiStatus").keySet());
        int multis = device.has("multis") ? device.get("multis").getAsInt() : 1;
        for (int i = 1; nodes.isEmpty() && i <= multis; i++) nodes.add(String.valueOf(i));
        for (String node : nodes) switchNode(device, node, status);
    }

    /** One node on or off (scene actions, status/all), reported on topic "1". */
    void switchNode(JsonObject device, String node, int status) {
        int index = node == null ? 1 : Integer.parseInt(node);
        int on = status != 0 ? 1 : 0;
        setNode(device, String.valueOf(index), on);
        int shortNum = device.get("shortNum").getAsInt();
        int type = device.has("type") ? device.get("type").getAsInt() : 0;
        publish("1", new byte[]{(byte) shortNum, (byte) (shortNum >> 8), (byte) type, (byte) (on << 4 | index & 0x0f)});
    }

    /** device/light/chg {deviceId, nodeId, rgb, brightness, rayType, temperature}: kept per node, reported as method 5. */
    void light(JsonObject device, JsonObject body) {
        int node = body.has("nodeId") ? body.get("nodeId").getAsInt() : 1;
        JsonObject props = props(device, node);
        for (String key : new String[]{"rgb", "brightness", "rayType", "temperature"}) if (body.has(key)) props.add(key, body.get(key));
        int shortNum = device.get("shortNum").getAsInt();
        publish("2", new byte[]{(byte) shortNum, (byte) (shortNum >> 8), (byte) (5 << 4 | node),
                (byte) props.get("brightness").getAsInt(), (byte) props.get("temperature").getAsInt()});
    }

    /** device/delay/set or del: the node's switch-off time, kept with its properties. */
    void delay(JsonObject device, JsonObject body, boolean set) {
        JsonObject props = props(device, body.get("nodeId").getAsInt());
        if (set) props.add("delay", body.deepCopy());
        else props.remove("delay");
    }

    /** A lamp's state (method 4): scene, colour and speed. */
    private void reportLamp(byte[] frame, int node, JsonObject props) {
        int rgb = props.get("rgb").getAsInt();
        publish("2", new byte[]{frame[1], frame[2], (byte) (4 << 4 | node), props.get("currScene").getAsByte(),
                (byte) 0xff, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, props.get("speed").getAsByte()});
    }

    private static JsonObject props(JsonObject device, int node) {
        if (!device.has("multiProps")) device.add("multiProps", new JsonObject());
        JsonObject all = device.getAsJsonObject("multiProps");
        if (!all.has(String.valueOf(node))) all.add(String.valueOf(node), new JsonObject());
        return all.getAsJsonObject(String.valueOf(node));
    }

    /**
     * What a device of its model reports once bound: a state per node, a lamp's properties per
     * node, a breaker's circuit; and that it is online.
     */
    void seed(JsonObject device) {
        int type = device.has("type") ? device.get("type").getAsInt() : 0;
        int multis = device.has("multis") ? device.get("multis").getAsInt() : 1;
        int status = device.has("status") ? device.get("status").getAsInt() : 0;
        for (int node = 1; node <= multis; node++) {
            if (!device.has("multiStatus") || !device.getAsJsonObject("multiStatus").has(String.valueOf(node))) setNode(device, String.valueOf(node), status);
            if (type != 9 && !LAMPS.contains(type)) continue;
            JsonObject props = props(device, node);
            if (type == 9 && !props.has("brightness")) {
                props.addProperty("brightness", 50);
                props.addProperty("temperature", 50);
            } else if (LAMPS.contains(type) && !props.has("rgb")) {
                props.addProperty("currScene", 3);
                props.addProperty("speed", 2);
                props.addProperty("brightness", 100);
                props.addProperty("rgb", 0xffffff);
                props.addProperty("water", 1);
            }
        }
        if (LAMPS.contains(type) && !device.has("cBrightness")) { // the lamp's state as the cloud lists it
            device.add("rgb", props(device, 1).get("rgb"));
            device.add("cBrightness", props(device, 1).get("brightness"));
        }
        if (type == 4 && !device.has("breakerStatus")) device.addProperty("breakerStatus", status);
        online(device, true);
    }

    /** Online or offline, reported on /device/online. */
    void online(JsonObject device, boolean online) {
        device.addProperty("online", online);
        publish("/device/online", ("{\"id\":\"" + device.get("_id").getAsString() + "\",\"online\":" + (online ? 1 : 0) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** device/firmware/upgrade done: reported on /device/upgrade/result. */
    void upgraded(String deviceId) {
        publish("/device/upgrade/result", ("{\"id\":\"" + deviceId + "\",\"upgrade\":true}").getBytes(StandardCharsets.UTF_8));
    }
}
