/*
 * Keeps one MQTT session over TLS to a notify server and passes incoming device events to
 * registered listeners. connect reads the server address and token from NetConfigStore, then
 * starts MqttConnection on a new thread, so it returns before the session is up. sendBytes
 * publishes raw bytes on topic "c". Paho's callback thread runs messageArrived, which parses the
 * JSON topics and the binary topics "0", "1" and "2". JSON topics name a device by id with
 * serverNumber -1; binary topics pass a null id and a serverNumber. Listeners are held weakly, so
 * callers must keep their own references.
 */
package eldano.linkhome.pair.control;

import static eldano.linkhome.pair.util.HomeUtils.logError;
import static eldano.linkhome.pair.util.HomeUtils.logInfo;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import eldano.linkhome.pair.network.ConfigureNetModel;
import eldano.linkhome.pair.network.NetConfigStore;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMqttManager {

    private static Class logTag = DeviceMqttManager.class;

    private Context context = null;
    private static DeviceMqttManager instance;
    // added and removed on the main thread while the MQTT thread walks them
    private List<WeakReference<DeviceStatusListener>> statusListeners = new CopyOnWriteArrayList<>();
    private List<WeakReference<BreakerListener>> breakerListeners = new CopyOnWriteArrayList<>();
    private List<WeakReference<LightListener>> lightListeners = new CopyOnWriteArrayList<>();
    /**
     * A single MqttConnection lives for the whole manager; reconnects replace its client, not this
     * object.
     */
    private MqttConnection mqttConnection = null;
    /**
     * Single-slot listener: each set call replaces the previous one, and messageArrived nulls the
     * field once the referent has been collected.
     */
    private WeakReference<BindListener> bindListener = null;
    private WeakReference<UpgradeListener> upgradeListener=null;
    /**
     * Seconds, default 120; copied into MqttConnectOptions only when MqttConnection.connect builds
     * a new client.
     */
    private int keepAliveInterval = 120;

    private DeviceMqttManager(Context context_)
    {
        context = context_;
        mqttConnection = new MqttConnection();
    }

    /**
     * Double-checked creation: the Context from the first call is stored and used for every later
     * NetConfigStore read, and Contexts passed on later calls are ignored.
     */
    public static DeviceMqttManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceMqttManager.class) {
                if (instance == null) {
                    instance = new DeviceMqttManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Collects first and removes once, so a CopyOnWriteArrayList makes a single array copy however
     * many entries died; the loop walks a snapshot.
     */
    private <T> void removeDeadReferences(List<WeakReference<T>> references) {
        List<WeakReference<T>> deadReferences = new ArrayList<WeakReference<T>>();
        for (WeakReference<T> r : references) {
            if (r.get() == null)
                deadReferences.add(r);
        }
        references.removeAll(deadReferences);
    }

    /**
     * Removes only the first live entry equal to target, so a listener registered twice stays
     * registered once; a null target is ignored. Removing inside the loop is allowed because the
     * CopyOnWriteArrayList iterator walks a snapshot.
     */
    private <T> void removeReference(List<WeakReference<T>> references, T target) {
        if (target == null)
            return;
        for (WeakReference<T> reference : references) {
            if (reference.get() != null && reference.get().equals(target)) {
                references.remove(reference);
                return;
            }
        }
    }

    private String getServerUri() {
        ConfigureNetModel configureNetModel = NetConfigStore.getNetConfig(context);
        if (configureNetModel == null) {
            return null;
        }

        return "ssl://" + configureNetModel.notifyServer + ":" + configureNetModel.notifyPort;
    }

    private String getToken() {
        return NetConfigStore.getToken(context);
    }

    /**
     * Does nothing when already connected; otherwise it logs and returns if the token or server
     * URI is empty. The connect itself runs on a fresh thread, so success shows up later through
     * isConnected, and MqttConnection.run skips the attempt if another one is still in progress.
     */
    public synchronized void connect() {
        if (!mqttConnection.isConnected()) {
            String token = getToken();
            String serverUri = getServerUri();
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(serverUri)) {
                logError(logTag, "please check token and host");
                return;
            }
            logInfo(logTag, "token:***");
            // the token is used as the MQTT client id
            mqttConnection.configure(serverUri, token);
            new Thread(mqttConnection).start();
        }
    }

    /**
     * Prunes collected entries so the list does not fill with dead references; adding the same
     * listener twice makes it receive every event twice.
     */
    public void addStatusListener(DeviceStatusListener listener) {
        removeDeadReferences(statusListeners);
        statusListeners.add(new WeakReference<DeviceStatusListener>(listener));
    }

    /**
     * Held weakly like the other listeners; the caller must keep the object alive or bind messages
     * stop reaching it.
     */
    public void setBindListener(BindListener listener)
    {
        this.bindListener=new WeakReference<BindListener>(listener);
    }

    public void addBreakerListener(BreakerListener listener) {
        removeDeadReferences(breakerListeners);
        breakerListeners.add(new WeakReference<BreakerListener>(listener));
    }

    public void addLightListener(LightListener listener) {
        removeDeadReferences(lightListeners);
        lightListeners.add(new WeakReference<LightListener>(listener));
    }

    /**
     * set upgrade result listener
     */
    public void setUpgradeListener(UpgradeListener listener)
    {
        this.upgradeListener=new WeakReference<UpgradeListener>(listener);
    }

    /**
     * With true, it tears down the current client, gracefully or by force, and starts a new
     * connect. With false, it asks a live client to reconnect and returns; with nothing connected
     * it falls through to connect. MqttConnection uses setEnabled(true) as its recovery path after
     * a failed reconnect or a publish while offline.
     */
    public void setEnabled(boolean enable) {
        if (enable) {
            mqttConnection.disconnect();
        } else if (mqttConnection.isConnected()) {
            mqttConnection.reconnect();
            return;
        }
        connect();
    }

    /**
     * Returns false when offline; publish has then started a new connect, but this message is not
     * queued and must be sent again.
     */
    public boolean sendBytes(byte[] messageBytes) {
        return mqttConnection.publish(messageBytes);
    }

    /**
     * The keep-alive (seconds) of the next connect.
     */
    public void setKeepAliveInterval(int seconds) {
        keepAliveInterval = seconds;
    }

    /**
     * Acts only on a live session; a client that is between connections is left alone here,
     * whereas setEnabled(true) also closes it by force.
     */
    public synchronized void disconnect() {
        if (mqttConnection.isConnected()) {
            mqttConnection.disconnect();
        }
    }

    public void removeStatusListener(DeviceStatusListener listener) {
        removeDeadReferences(statusListeners);
        removeReference(statusListeners, listener);
    }

    public void removeBreakerListener(BreakerListener listener) {
        removeDeadReferences(breakerListeners);
        removeReference(breakerListeners, listener);
    }

    public void removeLightListener(LightListener listener) {
        removeDeadReferences(lightListeners);
        removeReference(lightListeners, listener);
    }

    /**
     * Clears only if the given object is the current listener, compared by identity. It empties
     * the WeakReference instead of nulling the field, so messageArrived nulls the field on the
     * next upgrade result.
     */
    public void removeUpgradeListener(UpgradeListener listener)
    {
        if (upgradeListener != null && upgradeListener.get() == listener) {
            upgradeListener.clear();
        }
    }

    /**
     * Owns the Paho client and its state flags; it runs as the connect task and receives every
     * Paho callback. Only connect is synchronized on this object; the other flag changes are not.
     */
    private class MqttConnection implements Runnable, MqttCallbackExtended {
        /**
         * Must run before run(), because connect reads these fields when it builds the client.
         */
        private void configure(String serverUri, String clientId) {
            this.serverUri = serverUri;
            this.clientId = clientId;
        }

        private String serverUri = null;
        private MqttClient client = null;
        private String clientId = null;
        /**
         * connecting is true only while connect() blocks. connected is set only after subscribing
         * succeeds and is cleared by connectionLost and disconnect, so it can be false while
         * Paho's socket is still up.
         */
        private boolean connecting = false;
        private boolean connected = false;
        /**
         * One message object is shared by every publish; its payload and QoS are overwritten on
         * each call.
         */
        private MqttMessage message = new MqttMessage();

        /**
         * Builds a new client each time, with a null persistence store and the JVM's default key
         * and trust managers for TLS. It blocks until the broker answers, then subscribes, and
         * connected becomes true only if both succeed. A failure after the client is created
         * returns false but leaves the client in place, so a later disconnect closes it by force.
         */
        private synchronized boolean connect() {
            boolean isSuccess = true;
            connecting = true;
            try {
                client = new MqttClient(serverUri, clientId, null);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                // With automatic reconnect on, Paho restores this same client after a drop and
                // then calls connectComplete with reconnect true.
                options.setAutomaticReconnect(true);
                options.setKeepAliveInterval(keepAliveInterval);
                options.setConnectionTimeout(180);
                options.setSocketFactory(sslContext.getSocketFactory());
                options.setMaxInflight(300);
                client.setCallback(this);
                IMqttToken token = client.connectWithResult(options);
                token.waitForCompletion();
                subscribe();
                connected = true;
            } catch (MqttException e) {
                e.printStackTrace();
                isSuccess = false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                isSuccess = false;
            } catch (KeyManagementException e) {
                e.printStackTrace();
                isSuccess = false;
            } finally {
                // Cleared on every path, so a failed attempt does not block the next run.
                connecting = false;
            }
            return isSuccess;
        }

        /**
         * Dropping the client makes isConnected false and makes the next connect build a fresh
         * client.
         */
        private void resetState() {
            connecting = false;
            connected = false;
            client = null;
        }

        /**
         * The fast path asks the existing client to reconnect, and Paho's already-connected reason
         * code counts as success. Any other failure, or no live session, falls back to
         * setEnabled(true), which disconnects and starts a full connect on a new thread.
         */
        private void reconnect() {
            if (isConnected()) {
                try {
                    client.reconnect();
                    return;
                } catch (MqttException e) {
                    if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                        return;
                    }
                    e.printStackTrace();
                    logError(logTag, "Cannot reConnect to Server: " + e.toString());
                }
            }
            setEnabled(true);
        }

        /**
         * All three must hold: a client exists, the flag says subscriptions are done, and Paho
         * reports its socket up.
         */
        private boolean isConnected() {
            return client != null && connected && client.isConnected();
        }

        private boolean isConnecting() {
            return connecting;
        }

        /**
         * Always ends in resetState, so afterwards isConnected is false and the next connect
         * builds a new client even if the disconnect call threw.
         */
        private void disconnect() {
            if (isConnected()) {
                try {
                    client.disconnect();
                    connected = false;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if (client != null) {
                // a client left reconnecting on its own would fight the next one over the same client id
                try {
                    client.disconnectForcibly();
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            resetState();
        }

        /**
         * Logs the payload bytes as decimal numbers, then sends them at QoS 0 on topic "c". When
         * offline with no connect running, it starts one through setEnabled(true) and still
         * returns false, so the caller has to retry.
         */
        public boolean publish(byte[] messageBytes) {
            String s=messageBytes[0]+" ";
            for(byte b:messageBytes)
            {
                s+=b+" ";
            }
            logError(logTag,"push code "+s);
            if (isConnected()) {
                try {
                    message.setPayload(messageBytes);
                    message.setQos(0);
                    client.publish("c", message);
                    return true;
                } catch (MqttException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                if (!isConnecting())
                    setEnabled(true);
                return false;
            }
        }

        /**
         * The topics handled in messageArrived. A clean session drops them on every connect.
         */
        private void subscribe() throws MqttException {
            client.subscribe(new String[]{"/device/hasbind", "/device/status", "/device/online", "/device/upgrade/result",
                    "/device/color/set", "/device/breaker/status", "0", "1", "2"});
        }

        /**
         * After an automatic reconnect: connected again, subscribed again (off the callback thread).
         */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Only reconnects are handled here, because the first connect subscribes inside
            // connect(). Until the resubscribe finishes, connected stays false; a publish in that
            // window returns false and, since connecting is also false, tears this client down and
            // starts a new one.
            if (reconnect) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            subscribe();
                            connected = true;
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Paho keeps reconnecting on its own; the flag stays false until connectComplete has
            // subscribed again.
            connected = false;
            logError(logTag, "mqtt connect lost,cause by " + cause.toString());
        }

        /**
         * Runs on Paho's callback thread. Topics are matched case-insensitively, and the JSON
         * payloads are turned into text with the platform default charset.
         */
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if ("/device/hasbind".equalsIgnoreCase(topic)) {
                String data = new String(message.getPayload());
                // With no live bind listener the field is nulled, which drops a stale reference
                // the first time a bind message finds it empty.
                if (bindListener != null &&bindListener.get() != null) {
                    // The whole payload string goes out as the device id, without parsing.
                    bindListener.get().onBindStatus(data);
                }else
                    bindListener=null;
            } else if ("/device/status".equalsIgnoreCase(topic)) {
                String data = new String(message.getPayload());
                try {
                    logInfo(logTag, "arrived message with topic:" + topic);
                    // All four keys must be present, or getString and getInt throw and the message
                    // is only logged. nodeId arrives as a string and is converted to an int before
                    // delivery.
                    JSONObject jsonObject = new JSONObject(data);
                    String deviceId = jsonObject.getString("id");
                    Integer status = jsonObject.getInt("status");
                    String nodeId = jsonObject.getString("nodeId");
                    Integer nodeStatus = jsonObject.getInt("nodeStatus");
                    for (WeakReference<DeviceStatusListener> listener : statusListeners) {
                        if (listener.get() != null)
                            listener.get().onDeviceStatusWithNode(deviceId,-1, status, nodeId == null ? 0 : Integer.valueOf(nodeId), nodeStatus);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logInfo(logTag, "topic:" + topic + ",data not jsonObject :" + data);
                }
            } else if ("/device/online".equalsIgnoreCase(topic)) {
                String data = new String(message.getPayload());
                try {
                    // Needs "id" and "online"; the online value is delivered as the status
                    // argument.
                    JSONObject jsonObject = new JSONObject(data);
                    String deviceId = jsonObject.getString("id");
                    Integer status = jsonObject.getInt("online");
                    logInfo(logTag, "arrived message with topic:" + topic + ",online:" + status);
                    for (WeakReference<DeviceStatusListener> listener : statusListeners) {
                        if (listener.get() != null)
                            listener.get().onDeviceStatus(deviceId,-1, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    logError(logTag, "topic:" + topic + ",data not jsonObject :" + data);
                }
            }else if("/device/upgrade/result".equalsIgnoreCase(topic))//upgrade result
            {
                // The payload is parsed only when a listener is live; otherwise the field is
                // nulled and the message dropped. Any exception, including a missing "id" or
                // "upgrade" key, is logged, not thrown.
                if(upgradeListener!=null&&upgradeListener.get()!=null)
                {
                    String data = new String(message.getPayload());
                    try {

                        JSONObject jsonObject=new JSONObject(data);
                        upgradeListener.get().onUpgradeResult(jsonObject.getString("id"),jsonObject.getBoolean("upgrade"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        logError(logTag, "topic:" + topic + ",data not jsonObject :" + data);
                    }
                }else
                    upgradeListener=null;
            }else if ("/device/color/set".equalsIgnoreCase(topic)) {
                String data = new String(message.getPayload());
                // ColorInfo leaves deviceId null unless the text splits into exactly four parts,
                // and the check below then skips the listeners. Values go out as node 0 with
                // action = type and values {color, brightness}.
                ColorInfo colorInfo = new ColorInfo(data);
                logError(logTag, "topic:" + topic + " ,deviceId:" + colorInfo.deviceId + ",type:" + colorInfo.type + ", color:" + colorInfo.color + ",brightness:" + colorInfo.brightness);
                if (colorInfo.deviceId != null) {
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(colorInfo.deviceId,-1, 0, colorInfo.type, new int[]{colorInfo.color, colorInfo.brightness});
                    }
                }

            } else if ("/device/breaker/status".equalsIgnoreCase(topic)) {
                String data = new String(message.getPayload());
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Needs "id" and "status"; the status is delivered with serverNumber -1
                    // because the device is named by id.
                    String deviceId = jsonObject.getString("id");
                    Integer status = jsonObject.getInt("status");
                    logError(logTag, "topic: ,deviceId:" + deviceId + " ,status:" + status);
                    for (WeakReference<BreakerListener> listener : breakerListeners) {
                        if (listener.get() != null)
                            listener.get().onBreakerStatus(deviceId, -1,status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logError(logTag, "topic:" + topic + ",data not jsonObject :" + data);
                }
            }else if ("0".equalsIgnoreCase(topic)) {
                byte[] data = message.getPayload();
                // The serial number is a little-endian 16-bit value in bytes 0 and 1: bytes 0x34,
                // 0x12 give 0x1234 = 4660. Topics "1" and "2" start with the same layout.
                int serverNumber = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                // Only the high nibble of byte 2 is used: 0xA5 gives 10.
                int ol = (data[2] & 0xFF) >> 4;
                logInfo(logTag, String.format("ONLINE(0) SN:%s,OL:%s", serverNumber, ol));
                for (WeakReference<DeviceStatusListener> listener : statusListeners) {
                    if (listener.get() != null)
                        listener.get().onDeviceStatus(null,serverNumber, ol);
                }
            } else if ("1".equalsIgnoreCase(topic)) {
                byte[] data = message.getPayload();
                logError(logTag, "s rec data:" + data.length);
                int serverNumber = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                // Byte 3 packs a node index in its low nibble and a one-bit value in bit 4: 0x13
                // gives node 3 and value 1. Byte 2 is not read, and the same bit goes out as both
                // status and nodeStatus.
                int nodeIndex = data[3] & 0x0F;
                int s = (data[3] >> 4) & 0x01;
                logInfo(logTag, String.format("STATUS(1) SN:%s,NI:%s,S:%s", serverNumber, nodeIndex, s));
                for (WeakReference<DeviceStatusListener> listener : statusListeners) {
                    if (listener.get() != null)
                        listener.get().onDeviceStatusWithNode(null,serverNumber, s, nodeIndex, s);
                }
            } else if ("2".equalsIgnoreCase(topic)) {
                byte[] data = message.getPayload();
                int serverNumber = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                // Byte 2 holds the node index in its low nibble and the action in its high nibble:
                // 0x42 gives node 2, action 4. Byte 3 is read as a signed byte, so 0xFF puts -1 in
                // v.
                int nodeIndex = data[2] & 0x0F;
                int action = (data[2] >> 4) & 0xF;
                int v = data[3];
                // Action 4 reads at least nine bytes: the value in byte 3, an ARGB colour from
                // bytes 4 to 7 with alpha first, and brightness in byte 8.
                if (action == 4) {
                    int color = Color.argb(data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF);
                    int brightness=data[8]&0xFF;
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, new int[]{v, color,brightness});
                    }
                    logInfo(logTag, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s,V2:%s,V3:%s", serverNumber, nodeIndex, action, v, color,brightness));
                } else if (action == 1) {
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, new int[]{v});
                    }
                    logInfo(logTag, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s", serverNumber, nodeIndex, action, v));
                } else if (action == 7) {
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, new int[]{v});
                    }
                    logInfo(logTag, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s", serverNumber, nodeIndex, action, v));
                } else if (action == 8) {
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, new int[]{v});
                    }
                    logInfo(logTag, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s", serverNumber, nodeIndex, action, v));
                } else if (action == 9) {
                    //device temperature
                    int[] temperatures = new int[nodeIndex * 2];
                    int start = 3;
                    String temperatureLog = "";
                    for (int i = 0; i < nodeIndex; i++) {
                        int currentIndex = i * 2;
                        int frameIndex = start + currentIndex;
                        int frameIndex2 = frameIndex + 1;
                        int nodeIndex_ = (data[frameIndex] & 0xFF) >> 4;
                        nodeIndex_ &= 0x0F;
                        int t1 = data[frameIndex] & 0xFF;
                        t1 &= 0x0F;
                        int t2 = data[frameIndex2] & 0xFF;
                        int temp = t1 << 8 | t2;
                        temperatures[currentIndex] = nodeIndex_;
                        temperatures[currentIndex + 1] = temp;

                        if (i == nodeIndex - 1) {
                            temperatureLog = String.format("%s,NI:%s T:%s", temperatureLog, nodeIndex_, temp);
                        } else {
                            temperatureLog = String.format("%s,NI:%s T:%s | ", temperatureLog, nodeIndex_, temp);
                        }
                    }

                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, temperatures);
                    }
                    logInfo(logTag, String.format("Temperature SN:%s,count:%s,A:%s vs:[%s]", serverNumber, nodeIndex, action, temperatureLog));
                } else {

                    // For any other action, the payload length decides the second value. Length 7:
                    // bytes 3 to 6 form an ARGB colour that replaces v, and brightness stays -1.
                    // Longer than 7: bytes 4 to 7 form an ARGB int delivered as brightness. Length
                    // 5 or 6: byte 4 alone is the brightness. Length 4 or less: brightness is -1.
                    int color = -1;
                    int brightness = -1;
                    if (data.length == 7) {
                        color = Color.argb(data[3] & 0xFF, data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF);
                        v = color;
                    } else if (data.length > 7) {
                        brightness = Color.argb(data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF);
                    } else if (data.length >= 5) {
                        brightness = data[4] & 0xFF;
                    }
                    for (WeakReference<LightListener> listener : lightListeners) {
                        if (listener.get() != null)
                            listener.get().onLightStatus(null,serverNumber, nodeIndex, action, new int[]{v, brightness});
                    }
                    logInfo(logTag, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s,V2:%s", serverNumber, nodeIndex, action, v, brightness));
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Only logs; delivery tokens are not tracked, and QoS 0 publishes get no
            // acknowledgement to act on.
            logInfo(logTag, "send mgs Complete");
        }

        /**
         * Body of the thread started by connect; it returns at once if a session is live or
         * another thread is inside connect(). The outcome is only logged.
         */
        @Override
        public void run() {
            // Connect to Broker
            if (!isConnected() && !isConnecting()) {
                if (connect()) {
                    logInfo(logTag, "mqtt connect success");
                } else {
                    logInfo(logTag, "mqtt connect failed");
                }
            }
        }
    }

    /**
     * Parses the colour command text. It deletes every D and T, turns every C, L and W into a
     * comma, and expects exactly four parts. The replacements apply anywhere in the text, so those
     * letters inside the id are removed or split too. Example: D12C16711680L80W1 becomes
     * 12,16711680,80,1, giving deviceId 12, brightness 80 and type 1.
     */
    private class ColorInfo {
        String deviceId;
        int color;
        int brightness;
        int type;

        private ColorInfo(String controlInfo) {
            if(!TextUtils.isEmpty(controlInfo)) {
                controlInfo = controlInfo.replace("D", "");
                controlInfo = controlInfo.replace("T", "");
                controlInfo = controlInfo.replace("C", ",");
                controlInfo = controlInfo.replace("L", ",");
                controlInfo = controlInfo.replace("W", ",");
                String[] controlItem = controlInfo.split(",");
                if (controlItem.length == 4) {
                    deviceId = controlItem[0];
                    int tempColor = Integer.valueOf(controlItem[1]);
                    // Only the low 24 bits are used as RGB and alpha is forced to 255, so 16711680
                    // (0xFF0000) gives opaque red.
                    color = Color.argb(255, tempColor >> 16 & 0xFF, tempColor >> 8 & 0xFF, tempColor & 0xFF);
                    brightness = Integer.valueOf(controlItem[2]);
                    type = Integer.valueOf(controlItem[3]);
                }
            }
        }
    }
}
