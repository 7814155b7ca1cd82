/*
 * STAND-IN for the devices behind the cloud, on the REAL MQTT broker (moquette, in-process, TLS
 * with the build-time certificate). Not the product's firmware: it takes the control frames the
 * app publishes on topic "c" (pairing.PairController: 0x01 state, 0x02 rgb, 0x03 light), and the
 * cloud's control posts, changes the stored state of the device with that shortNum and publishes
 * its new status on the topics DeviceMqttManager handles ("1", "2", /device/color/set, /device/online,
 * /device/upgrade/result).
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class DeviceStandIn extends AbstractInterceptHandler {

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

    /** A control frame (§4.3): [kind, shortNum lo, shortNum hi, type, node, ...]. */
    boolean control(byte[] frame) {
        if (frame.length < 5) return false;
        JsonObject device = api.deviceByShortNum((frame[1] & 0xff) | (frame[2] & 0xff) << 8);
        if (device == null) return false;
        int node = frame[4] & 0x0f;
        synchronized (api) {
            if (frame[0] == 1) {
                setNode(device, String.valueOf(node), (frame[4] >> 4) & 1);
                publish("1", new byte[]{frame[1], frame[2], frame[3], frame[4]});
            } else if (frame[0] == 2 && frame.length >= 9) {
                device.addProperty("rgb", (frame[5] & 0xff) << 16 | (frame[6] & 0xff) << 8 | frame[7] & 0xff);
                device.addProperty("wBrightness", frame[8] & 0xff);
                publish("2", new byte[]{frame[1], frame[2], (byte) (4 << 4 | node), 1,
                        (byte) 0xff, frame[5], frame[6], frame[7], frame[8]});
            } else if (frame[0] == 3 && frame.length >= 6) {
                int action = (frame[5] >> 4) & 0x0f;
                int direction = frame[5] & 0x0f;
                device.addProperty("action", action);
                if (frame.length >= 9) {
                    device.addProperty("rgb", (frame[6] & 0xff) << 16 | (frame[7] & 0xff) << 8 | frame[8] & 0xff);
                }
                int rgb = device.has("rgb") ? device.get("rgb").getAsInt() : 0xffffff;
                if (action == 4) { // the app reads colour and brightness for action 4
                    int brightness = device.has("wBrightness") ? device.get("wBrightness").getAsInt() : 100;
                    publish("2", new byte[]{frame[1], frame[2], (byte) (action << 4 | node), (byte) direction,
                            (byte) 0xff, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, (byte) brightness});
                } else if (frame.length >= 9) {
                    publish("2", new byte[]{frame[1], frame[2], (byte) (action << 4 | node),
                            (byte) 0xff, frame[6], frame[7], frame[8]});
                } else {
                    publish("2", new byte[]{frame[1], frame[2], (byte) (action << 4 | node), (byte) direction});
                }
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
     * A thermometer's state, as it reports it (multiProps): unit (0 °C), battery, the time it
     * started, and per probe (multiStatus node) its reading (°C * 2 + 100, from 25 °C), preset and
     * countdown; what the cloud keeps is completed where missing.
     */
    static JsonObject thermometer(JsonObject device) {
        JsonObject props = device.has("multiProps") ? device.getAsJsonObject("multiProps") : new JsonObject();
        device.add("multiProps", props);
        JsonObject nodes = device.has("multiStatus") ? device.getAsJsonObject("multiStatus") : new JsonObject();
        device.add("multiStatus", nodes);
        int probes = device.has("multis") ? device.get("multis").getAsInt() : 1;
        for (int i = 1; nodes.size() == 0 && i <= probes; i++) nodes.addProperty(String.valueOf(i), 1);
        fill(props, new String[]{"unit", "power", "charging", "start"}, 0, 100, 0, (int) (System.currentTimeMillis() / 1000));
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

    /** device/light/chg {deviceId, nodeId, rgb, brightness, rayType, temperature}. */
    void light(JsonObject device, JsonObject body) {
        for (String key : new String[]{"rgb", "rayType", "temperature"}) if (body.has(key)) device.add(key, body.get(key));
        if (body.has("brightness")) device.add("wBrightness", body.get("brightness"));
        int rgb = device.has("rgb") ? device.get("rgb").getAsInt() : 0;
        int brightness = device.has("wBrightness") ? device.get("wBrightness").getAsInt() : 0;
        int rayType = device.has("rayType") ? device.get("rayType").getAsInt() : 0;
        publish("/device/color/set", ("D" + device.get("_id").getAsString() + "C" + rgb + "L" + brightness + "W" + rayType)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** device/restart done: the device is back and reports online on /device/online. */
    void online(JsonObject device) {
        publish("/device/online", ("{\"id\":\"" + device.get("_id").getAsString() + "\",\"online\":1}").getBytes(StandardCharsets.UTF_8));
    }

    /** device/firmware/upgrade done: reported on /device/upgrade/result. */
    void upgraded(String deviceId) {
        publish("/device/upgrade/result", ("{\"id\":\"" + deviceId + "\",\"upgrade\":true}").getBytes(StandardCharsets.UTF_8));
    }
}
