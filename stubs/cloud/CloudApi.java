/*
 * STAND-IN, not the product's cloud API. Serves cloud/get, the SDK endpoints (ApiClient, control
 * posts of pairing.DeviceController, prebind of pair.link.PairController) and the app's account
 * endpoints (BaseApiClient + ApiPaths) over plain in-memory maps, in the reply envelope the client
 * parses: {code, status, msg, data}. Whatever the app adds, changes or deletes is what it reads
 * back. A missing or replaced token answers code 1100. Paths are served under every /api/vN.0/.
 */
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

class CloudApi implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** What the app sets on a bound device: its name, place and agent. */
    private static final List<String> PLACED = Arrays.asList("title", "roomId", "roomTitle", "houseId", "houseTitle", "agent", "lat", "lon");

    /** The cloud's own thermometer presets, fNo 1-11 (the app's icons); temperatures in its unit, °C * 2 + 100. */
    private static final Map<String, JsonObject> SYSTEM_PRESETS = new LinkedHashMap<>();

    static {
        String[] names = {"Beef", "Veal", "Lamb", "Pork", "Chicken", "Turkey", "Fish", "Hamburger", "BBQ", "Hot smoke", "Cold smoke"};
        int[][] celsius = {{63}, {63}, {63}, {63}, {74}, {74}, {63}, {71}, {93}, {107, 135}, {20, 30}}; // done, or {min, max}
        for (int i = 0; i < names.length; i++) {
            int[] c = celsius[i];
            JsonObject preset = new JsonObject();
            preset.addProperty("fNo", i + 1);
            preset.addProperty("fType", c.length - 1);
            preset.addProperty("name", names[i]);
            preset.addProperty("fMax", c[c.length - 1] * 2 + 100);
            preset.addProperty("fMin", c[0] * 2 + 100);
            SYSTEM_PRESETS.put(String.valueOf(i + 1), preset);
        }
    }

    private final Cloud cloud;
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() << 8);
    private int shortNums = 0x100;
    private int presets = 0;
    private String pairType = "switch";
    private JsonObject appVersion; // {latestVer, appUrl} offered on sys/app/verCheck, or null

    // the store: one map per kind of record, _id -> record
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();      // token -> account _id
    private final Map<String, String> smsCodes = new LinkedHashMap<>();    // mobile -> last code
    private final Map<String, JsonObject> houses = new LinkedHashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> types = new LinkedHashMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<String, JsonObject> timers = new LinkedHashMap<>();
    private final Map<String, JsonObject> multiControls = new LinkedHashMap<>();
    private final Map<String, JsonObject> linkages = new LinkedHashMap<>();
    private final Map<String, JsonObject> loads = new LinkedHashMap<>();
    private final Map<String, JsonObject> thermometerPresets = new LinkedHashMap<>();
    private final Map<String, JsonArray> support = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, String> onlineMacs = new LinkedHashMap<>();  // MAC -> device address
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, JsonObject> deviceLogs = new LinkedHashMap<>();
    private final Map<String, JsonObject> feedback = new LinkedHashMap<>();

    CloudApi(Cloud cloud) {
        this.cloud = cloud;
        // the model of the stand-in device that answers the UDP set-up
        JsonObject standIn = new JsonObject();
        standIn.addProperty("_id", pairType);
        standIn.addProperty("title", "Stand-in switch");
        standIn.addProperty("type", 1);
        standIn.addProperty("multis", 1);
        standIn.addProperty("firmwareVersion", "1.0");
        types.put(pairType, standIn);
    }

    /** Lower-case hex ids: the client's ColorInfo strips upper-case D/T/C/L/W from device ids. */
    private String newId() {
        return String.format("%024x", ids.incrementAndGet());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+\\.0/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        try {
            synchronized (this) {
                reply = dispatch(path, body, exchange.getRequestHeaders().getFirst("ws_auth_token"));
            }
        } catch (RuntimeException e) {
            reply = envelope(400, false, "bad request: " + e, null);
        }
        send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject envelope(int code, boolean status, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        reply.add("data", data == null ? JsonNull.INSTANCE : data);
        return reply;
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(200, true, "ok", data == null ? new JsonObject() : data);
    }

    private static JsonObject fail(int code, String msg) {
        return envelope(code, false, msg, null);
    }

    private static JsonObject idOf(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean same(JsonObject o, String key, String value) {
        return value != null && value.equals(str(o, key));
    }

    private static JsonArray select(Map<String, JsonObject> table, Predicate<JsonObject> filter) {
        JsonArray out = new JsonArray();
        for (JsonObject o : table.values()) if (filter.test(o)) out.add(o.deepCopy());
        return out;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet())
            if (!e.getKey().equals("_id") && !e.getKey().equals("_family")) into.add(e.getKey(), e.getValue());
    }

    /** Adds a record owned by the account's family; answers its _id. */
    private JsonObject add(Map<String, JsonObject> table, JsonObject body, JsonObject user) {
        JsonObject record = body.deepCopy();
        String id = newId();
        record.addProperty("_id", id);
        record.addProperty("_family", str(user, "familyId"));
        table.put(id, record);
        return ok(idOf(id));
    }

    private JsonObject update(Map<String, JsonObject> table, JsonObject body, JsonObject user) {
        JsonObject record = owned(table, str(body, "_id"), user);
        if (record == null) return fail(404, "not found");
        merge(record, body);
        return ok(idOf(str(record, "_id")));
    }

    private JsonObject delete(Map<String, JsonObject> table, String id, JsonObject user) {
        if (owned(table, id, user) == null) return fail(404, "not found");
        table.remove(id);
        return ok(new JsonPrimitive(""));
    }

    private static JsonObject owned(Map<String, JsonObject> table, String id, JsonObject user) {
        JsonObject record = id == null ? null : table.get(id);
        return record != null && same(record, "_family", str(user, "familyId")) ? record : null;
    }

    private Predicate<JsonObject> family(JsonObject user) {
        String familyId = str(user, "familyId");
        return o -> same(o, "_family", familyId);
    }

    private JsonObject dispatch(String path, String text, String token) {
        switch (path) {
            case "cloud/get":
                return ok(cloud.netConfig());
            case "device/exec": // Base64 of a binary control frame, not JSON
                if (token == null || !tokens.containsKey(token)) return fail(1100, "token expired, please log in again");
                return cloud.devices.control(Base64.getDecoder().decode(text.trim())) ? ok(null) : fail(404, "no such device");
            default:
        }
        JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        switch (path) { // account endpoints that need no session
            case "sec/vcode":
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(str(body, "mobile"), code);
                return ok(new JsonPrimitive(""));
            case "sec/reg":
                return register(body);
            case "sec/chgpwd":
                return resetPassword(body);
            case "sec/login":
                return login(body);
            case "app/appSupport":
                JsonArray items = support.get(str(body, "type"));
                return ok(items == null ? new JsonArray() : items.deepCopy());
            case "sys/app/verCheck": { // newer when the offered version is above the one the app sent
                JsonObject version = new JsonObject();
                version.addProperty("hasNewVer", appVersion != null && newer(str(appVersion, "latestVer"), str(body, "ver")));
                if (appVersion != null) merge(version, appVersion);
                return ok(version);
            }
            default:
        }
        JsonObject user = token == null ? null : accounts.get(tokens.get(token));
        if (user == null) return fail(1100, "token expired, please log in again");
        return session(path, body, user);
    }

    private JsonObject register(JsonObject body) {
        String mobile = str(body, "mobile");
        if (mobile == null || !same(body, "vCode", smsCodes.get(mobile))) return fail(1002, "wrong verification code");
        if (findAccount(mobile) != null) return fail(1003, "account already exists");
        smsCodes.remove(mobile);
        JsonObject user = new JsonObject();
        String id = newId();
        user.addProperty("_id", id);
        user.addProperty("userId", mobile);
        user.addProperty("mobile", mobile);
        user.addProperty("password", str(body, "password"));
        user.addProperty("nickName", mobile);
        user.addProperty("familyId", newId());
        if (body.has("timezone")) user.addProperty("timezone", str(body, "timezone"));
        if (body.has("ext")) user.addProperty("countryCode", Integer.parseInt(str(body, "ext")));
        accounts.put(id, user);
        return ok(withToken(user));
    }

    private JsonObject resetPassword(JsonObject body) {
        String mobile = str(body, "mobile");
        JsonObject user = findAccount(mobile);
        if (user == null) return fail(1004, "no such account");
        if (!same(body, "vCode", smsCodes.get(mobile))) return fail(1002, "wrong verification code");
        smsCodes.remove(mobile);
        user.addProperty("password", str(body, "password"));
        return ok(account(user));
    }

    /** What the client reads of an account: all but the password. */
    private static JsonObject account(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject login(JsonObject body) {
        JsonObject user = findAccount(str(body, "mobile"));
        if (user == null || !same(user, "password", str(body, "password"))) return fail(1001, "wrong account or password");
        if (body.has("timezone")) user.addProperty("timezone", str(body, "timezone"));
        return ok(withToken(user));
    }

    /** A new session token; the account's earlier token expires (answers 1100 from then on). */
    private JsonObject withToken(JsonObject user) {
        tokens.values().removeIf(id -> same(user, "_id", id));
        String token = newId() + newId();
        tokens.put(token, str(user, "_id"));
        user.addProperty("token", token);
        return account(user);
    }

    private JsonObject findAccount(String name) {
        for (JsonObject user : accounts.values())
            if (same(user, "mobile", name) || same(user, "userId", name)) return user;
        return null;
    }

    private JsonObject session(String path, JsonObject body, JsonObject user) {
        String familyId = str(user, "familyId");
        switch (path) {
            // account
            case "sec/bind/mobile": // binding a phone: the code issued for that mobile
                if (!same(body, "vCode", smsCodes.get(str(body, "mobile")))) return fail(1002, "wrong verification code");
                user.addProperty("mobile", str(body, "mobile"));
                return ok(new JsonPrimitive(""));
            case "sec/chg/userid":
                if (findAccount(str(body, "userid")) != null) return fail(1003, "user id taken");
                user.addProperty("userId", str(body, "userid"));
                return ok(new JsonPrimitive(""));
            case "sec/chg/nickname":
                user.addProperty("nickName", str(body, "nickname"));
                return ok(new JsonPrimitive(""));
            case "sec/token/refresh":
                return ok(withToken(user));
            case "sec/chg/pwd":
                if (body.has("oldPwd") && !same(user, "password", str(body, "oldPwd"))) return fail(1001, "wrong password");
                if (!same(body, "pwd1", str(body, "pwd2"))) return fail(1005, "passwords differ");
                user.addProperty("password", str(body, "pwd1"));
                return ok(new JsonPrimitive(""));
            // family
            case "account/family/add":
                return ok(idOf(familyId));
            case "account/family/join":
                if (str(body, "familyId") == null) return fail(404, "no such family");
                user.addProperty("familyId", str(body, "familyId"));
                return ok(idOf(str(body, "familyId")));
            case "account/family/list": {
                JsonArray members = new JsonArray();
                for (JsonObject member : accounts.values()) {
                    if (!same(member, "familyId", str(body, "familyId"))) continue;
                    JsonObject m = account(member);
                    m.remove("token");
                    m.addProperty("canDelete", !same(member, "_id", str(user, "_id")));
                    members.add(m);
                }
                return ok(members);
            }
            case "account/family/del":
                user.addProperty("familyId", newId());
                return ok(new JsonPrimitive(""));
            case "account/family/add/other": { // the account joins the family that owns the house
                JsonObject house = owned(houses, str(body, "houseId"), user);
                JsonObject other = findAccount(str(body, "account"));
                if (house == null || other == null) return fail(404, "no such house or account");
                other.addProperty("familyId", familyId);
                message(familyId, "member", str(other, "mobile") + " joined " + str(house, "title"));
                return ok(new JsonPrimitive(""));
            }
            case "account/family/del/other": {
                JsonObject other = accounts.get(str(body, "deleteAccId"));
                if (other == null || !same(other, "familyId", familyId)) return fail(404, "not a member");
                other.addProperty("familyId", newId());
                return ok(new JsonPrimitive(""));
            }
            // houses and rooms
            case "house/list":
                return ok(select(houses, family(user)));
            case "house/get": {
                JsonObject house = owned(houses, str(body, "_id"), user);
                return house == null ? fail(404, "no such house") : ok(house.deepCopy());
            }
            case "house/add":
                return add(houses, body, user);
            case "house/update":
                return update(houses, body, user);
            case "house/del": {
                String houseId = str(body, "_id");
                JsonObject reply = delete(houses, houseId, user);
                rooms.values().removeIf(r -> same(r, "houseId", houseId));
                for (JsonObject d : devices.values()) if (same(d, "houseId", houseId)) { d.remove("houseId"); d.remove("roomId"); }
                return reply;
            }
            case "house/room/list":
                return ok(select(rooms, family(user).and(r -> same(r, "houseId", str(body, "houseId")))));
            case "house/room/add":
                return add(rooms, body, user);
            case "house/room/update":
                return update(rooms, body, user);
            case "house/room/del": {
                String roomId = str(body, "_id");
                for (JsonObject d : devices.values()) if (same(d, "roomId", roomId)) { d.remove("roomId"); d.remove("roomTitle"); }
                return delete(rooms, roomId, user);
            }
            case "house/room/device/list":
                return ok(select(devices, family(user).and(d -> same(d, "roomId", str(body, "roomId")))));
            case "house/room/notdevice/list":
                return ok(select(devices, family(user).and(d -> !same(d, "roomId", str(body, "roomId")))));
            // devices
            case "device/list":
                return ok(select(devices, family(user)));
            case "device/get": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                return device == null ? fail(404, "no such device") : ok(device.deepCopy());
            }
            case "device/move": {
                JsonObject device = owned(devices, str(body, "_id"), user);
                JsonObject room = owned(rooms, str(body, "roomId"), user);
                if (device == null || room == null) return fail(404, "no such device or room");
                place(device, room);
                return ok(new JsonPrimitive(""));
            }
            case "device/model/list":
                return ok(select(types, t -> true));
            case "device/model/get/pcode": {
                JsonObject type = types.get(str(body, "_id"));
                return type == null ? fail(404, "no such model") : ok(type.deepCopy());
            }
            case "device/sec/sdk/bind":
                return bind(body, user);
            case "device/sec/update":
                return update(devices, body, user);
            case "device/sec/del": {
                String deviceId = str(body, "_id");
                timers.values().removeIf(t -> same(t, "deviceId", deviceId));
                return delete(devices, deviceId, user);
            }
            case "device/title/update": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                if (device == null) return fail(404, "no such device");
                if (body.has("title")) device.addProperty("title", str(body, "title"));
                if (body.has("devices")) {
                    JsonObject titles = device.has("multiTitles") ? device.getAsJsonObject("multiTitles") : new JsonObject();
                    for (JsonElement node : body.getAsJsonArray("devices"))
                        titles.addProperty(str(node.getAsJsonObject(), "nodeId"), str(node.getAsJsonObject(), "title"));
                    device.add("multiTitles", titles);
                }
                return ok(new JsonPrimitive(""));
            }
            case "device/rom/verCheck": {
                JsonObject device = owned(devices, str(body, "_id"), user);
                if (device == null) return fail(404, "no such device");
                JsonObject type = types.get(str(device, "modelId"));
                String current = str(device, "firmware");
                String latest = type == null || str(type, "firmwareVersion") == null ? current : str(type, "firmwareVersion");
                JsonObject version = new JsonObject();
                version.addProperty("currVer", current);
                version.addProperty("latestVer", latest);
                version.addProperty("note", "");
                version.addProperty("hasNewVer", latest != null && !latest.equals(current));
                return ok(version);
            }
            case "device/firmware/upgrade": {
                JsonObject device = owned(devices, str(body, "_id"), user);
                if (device == null) return fail(404, "no such device");
                JsonObject type = types.get(str(device, "modelId"));
                if (type != null && type.has("firmwareVersion")) device.add("firmware", type.get("firmwareVersion"));
                cloud.devices.upgraded(str(device, "_id"));
                return ok(new JsonPrimitive(""));
            }
            case "device/delay/set":
            case "device/delay/del":
            case "device/breaker/timer/set":
            case "device/breaker/param/set":
            case "tempr/unit/set":
            case "tempr/tmp/set":
            case "tempr/tmp/del":
            case "tempr/time/set":
            case "tempr/time/del":
                return deviceSetting(path, body, user);
            case "device/light/bed/sence/title/chg": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                if (device == null) return fail(404, "no such device");
                device.add("bedSceneTitles", body);
                return ok(new JsonPrimitive(""));
            }
            // control posts (pairing.DeviceController)
            case "device/status/all": {
                JsonObject device = owned(devices, str(body, "_id"), user);
                if (device == null) return fail(404, "no such device");
                cloud.devices.switchAll(device, body.get("status").getAsInt());
                log(device, path);
                return ok(null);
            }
            case "device/light/chg": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                if (device == null) return fail(404, "no such device");
                cloud.devices.light(device, body);
                log(device, path);
                return ok(null);
            }
            case "device/reset": { // every node off, the settings dropped
                JsonObject device = owned(devices, str(body, "_id"), user);
                if (device == null) return fail(404, "no such device");
                device.keySet().removeIf(key -> key.endsWith("_set"));
                if (device.has("multiProps")) for (JsonElement props : device.getAsJsonObject("multiProps").asMap().values())
                    if (props.isJsonObject()) props.getAsJsonObject().remove("delay");
                cloud.devices.switchAll(device, 0);
                log(device, path);
                return ok(null);
            }
            case "device/restart": {
                JsonObject device = owned(devices, str(body, "_id"), user);
                if (device == null) return fail(404, "no such device");
                cloud.devices.online(device, true);
                log(device, path);
                return ok(null);
            }
            case "device/log/list":
                return ok(select(deviceLogs, family(user).and(l -> same(l, "deviceId", str(body, "deviceId")))));
            case "device/share/add": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                JsonObject other = findAccount(str(body, "account"));
                if (device == null || other == null) return fail(404, "no such device or account");
                body.addProperty("accId", str(other, "_id"));
                body.addProperty("deviceTitle", str(device, "title"));
                message(str(other, "familyId"), "share", str(user, "mobile") + " shared " + str(device, "title"));
                return add(shares, body, user);
            }
            case "device/share/list":
                return ok(select(shares, family(user).and(sh -> same(sh, "deviceId", str(body, "deviceId")))));
            case "device/share/del":
                return delete(shares, str(body, "_id"), user);
            case "msg/list":
                return ok(select(messages, family(user).and(m -> !body.has("type") || same(m, "type", str(body, "type")))));
            case "msg/del":
                return delete(messages, str(body, "_id"), user);
            case "sys/feedback/list":
                return ok(select(feedback, family(user).and(f -> same(f, "type", str(body, "type")))));
            case "device/light/bed/sence/do":
                return ok(null);
            // load sums
            case "device/load/sum":
                return loadSum(body);
            case "device/load/month/sum":
            case "device/load/month/day":
            case "device/load/year/sum":
                return loadList(path, body);
            // timers
            case "device/schd/list":
                return ok(select(timers, family(user).and(t -> same(t, "deviceId", str(body, "deviceId"))
                        && (!body.has("nodeId") || same(t, "nodeId", str(body, "nodeId"))))));
            case "device/schd/get": {
                JsonObject timer = owned(timers, str(body, "_id"), user);
                return timer == null ? fail(404, "no such timer") : ok(timer.deepCopy());
            }
            case "device/schd/single/add":
            case "device/schd/period/add": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                if (device == null) return fail(404, "no such device");
                body.addProperty("deviceTitle", str(device, "title"));
                device.addProperty("hasTimer", true);
                return add(timers, body, user);
            }
            case "device/schd/single/update":
            case "device/schd/period/update":
                return update(timers, body, user);
            case "device/schd/del":
                return delete(timers, str(body, "_id"), user);
            // scenes
            case "scene/list":
                return ok(select(scenes, family(user).and(s -> same(s, "houseId", str(body, "houseId")))));
            case "scene/get": {
                JsonObject scene = owned(scenes, str(body, "_id"), user);
                return scene == null ? fail(404, "no such scene") : ok(scene.deepCopy());
            }
            case "scene/device/list": // the house's devices a scene can take, a row per channel
                return ok(sceneDevices(str(body, "houseId"), user));
            case "scene/add":
                if (!body.has("devices")) body.add("devices", new JsonArray());
                return add(scenes, body, user);
            case "scene/update":
                return update(scenes, body, user);
            case "scene/del":
                return delete(scenes, str(body, "_id"), user);
            case "scene/action": {
                JsonObject scene = owned(scenes, str(body, "_id"), user);
                if (scene == null) return fail(404, "no such scene");
                if (scene.has("devices")) for (JsonElement e : scene.getAsJsonArray("devices")) {
                    JsonObject step = e.getAsJsonObject();
                    JsonObject device = owned(devices, str(step, "_id") != null ? str(step, "_id") : str(step, "deviceId"), user);
                    if (device != null) cloud.devices.switchNode(device, str(step, "nodeId"), step.has("action") ? step.get("action").getAsInt() : 0);
                }
                return ok(new JsonPrimitive(""));
            }
            // multi-control and linkage
            case "device/multictl/save":
                return saveGroup(multiControls, "deviceId", "nodeId", body, user);
            case "device/linkage/save":
                return saveGroup(linkages, "mDevId", "mNodeId", body, user);
            case "device/multictl/get":
            case "device/linkage/get": {
                boolean multi = path.startsWith("device/multictl");
                JsonObject group = multi ? findGroup(multiControls, "deviceId", "nodeId", body, user)
                        : findGroup(linkages, "mDevId", "mNodeId", body, user);
                if (group != null) return ok(group.deepCopy());
                JsonObject none = new JsonObject(); // nothing saved yet: an empty group of the channel asked for
                none.addProperty(multi ? "deviceId" : "mDevId", str(body, "deviceId"));
                none.addProperty(multi ? "nodeId" : "mNodeId", str(body, "nodeId"));
                none.add("devices", new JsonArray());
                return ok(none);
            }
            case "device/multictl/peer/list":
            case "device/linkage/sub/list":
                return ok(switchChannels(body, user));
            case "device/multictl/del":
            case "device/linkage/del": {
                Map<String, JsonObject> table = path.startsWith("device/multictl") ? multiControls : linkages;
                JsonObject group = table == multiControls ? findGroup(table, "deviceId", "nodeId", body, user)
                        : findGroup(table, "mDevId", "mNodeId", body, user);
                return group == null ? fail(404, "none set") : delete(table, str(group, "_id"), user);
            }
            // thermometer presets: the system's (fNo 1-11, the family's own copy once edited) and the family's (fNo > 100)
            case "tempr/pred/new": {
                JsonObject preset = body.deepCopy();
                preset.addProperty("fNo", (preset.get("fType").getAsInt() == 0 ? 1000 : 2000) + ++presets);
                preset.addProperty("_family", familyId);
                thermometerPresets.put(familyId + "/" + str(preset, "fNo"), preset);
                return ok(new JsonPrimitive(""));
            }
            case "tempr/pred/update": {
                JsonObject preset = presetsOf(user).get(str(body, "fNo"));
                if (preset == null) return fail(404, "no such preset");
                merge(preset, body);
                preset.addProperty("_family", familyId);
                thermometerPresets.put(familyId + "/" + str(preset, "fNo"), preset);
                return ok(new JsonPrimitive(""));
            }
            case "tempr/pred/del":
                return delete(thermometerPresets, familyId + "/" + str(body, "fNo"), user);
            case "tempr/pred/list":
                return ok(select(presetsOf(user), p -> true));
            case "tempr/sys/pred": {
                JsonObject preset = SYSTEM_PRESETS.get(str(body, "fNo"));
                return preset == null ? fail(404, "not a system preset") : ok(preset.deepCopy());
            }
            case "tempr/alarm/hist": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                return ok(device == null || !device.has("alarms") ? new JsonArray() : device.getAsJsonArray("alarms").deepCopy());
            }
            case "tempr/alarm/del": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                if (device == null) return fail(404, "no such device");
                device.remove("alarms");
                return ok(new JsonPrimitive(""));
            }
            case "device/leakage/list": {
                JsonObject device = owned(devices, str(body, "deviceId"), user);
                return ok(device == null || !device.has("leakages") ? new JsonArray() : device.getAsJsonArray("leakages").deepCopy());
            }
            // pairing (pair.link.PairController)
            case "device/sec/prebind":
                user.addProperty("routerMac", str(body, "routerMac"));
                return ok(null);
            case "device/sec/prebind2":
                return prebind2(body, user);
            default:
                return fail(404, "no such endpoint: " + path);
        }
    }

    private JsonArray sceneDevices(String houseId, JsonObject user) {
        JsonArray rows = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (!family(user).test(d) || !same(d, "houseId", houseId)) continue;
            int multis = d.has("multis") ? d.get("multis").getAsInt() : 1;
            JsonObject titles = d.has("multiTitles") ? d.getAsJsonObject("multiTitles") : new JsonObject();
            for (int node = multis > 1 ? 1 : 0; node <= (multis > 1 ? multis : 0); node++) { // node 0: the device as a whole
                JsonObject row = d.deepCopy();
                String nodeId = String.valueOf(node);
                if (node > 0) row.addProperty("nodeId", nodeId);
                row.addProperty("showTitle", node == 0 ? str(d, "title")
                        : str(d, "title") + " - " + (titles.has(nodeId) ? str(titles, nodeId) : nodeId));
                rows.add(row);
            }
        }
        return rows;
    }

    /** True when version a is above b, compared number by number ("1.10" above "1.9"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return false;
    }

    /** Delay settings are kept on the device they name; the thermometer's in its multiProps (probeSetting). */
    private JsonObject deviceSetting(String path, JsonObject body, JsonObject user) {
        JsonObject device = null;
        for (JsonObject d : devices.values())
            if (family(user).test(d) && same(d, "shortNum", str(body, "shortNum"))) device = d;
        if (device == null) return fail(404, "no such device");
        log(device, path);
        if (path.startsWith("tempr/")) return probeSetting(device, path, body);
        String key = path.replace('/', '_');
        if (path.endsWith("/del")) {
            key = key.substring(0, key.length() - 3) + "set";
            if (device.has(key)) device.getAsJsonObject(key).remove(String.valueOf(str(body, "nodeId")));
        } else {
            JsonObject byNode = device.has(key) ? device.getAsJsonObject(key) : new JsonObject();
            byNode.add(String.valueOf(str(body, "nodeId")), body);
            device.add(key, byNode);
        }
        if (path.startsWith("device/delay/")) cloud.devices.delay(device, body, path.endsWith("/set"));
        return ok(new JsonPrimitive(""));
    }

    /** One line of the device's log: what was done to it through the cloud, and when. */
    private void log(JsonObject device, String action) {
        JsonObject entry = new JsonObject();
        entry.addProperty("deviceId", str(device, "_id"));
        entry.addProperty("action", action);
        entry.addProperty("time", String.valueOf(System.currentTimeMillis()));
        entry.addProperty("_family", str(device, "_family"));
        deviceLogs.put(newId(), entry);
    }

    private void message(String familyId, String type, String title) {
        JsonObject message = new JsonObject();
        String id = newId();
        message.addProperty("_id", id);
        message.addProperty("type", type);
        message.addProperty("title", title);
        message.addProperty("_family", familyId);
        messages.put(id, message);
    }

    private JsonObject bind(JsonObject body, JsonObject user) {
        JsonObject device = null;
        for (JsonObject d : devices.values()) // the app names a paired device by deviceId
            if (same(d, "_id", str(body, "_id")) || same(d, "_id", str(body, "deviceId")) || same(d, "mac", str(body, "mac"))) device = d;
        JsonObject reported = device == null ? new JsonObject() : device.deepCopy();
        if (device != null && !same(device, "_family", str(user, "familyId"))) return fail(1006, "device bound to another account");
        if (device == null) {
            String id = newId();
            device = new JsonObject();
            device.addProperty("_id", id);
            device.addProperty("shortNum", ++shortNums);
            device.addProperty("_family", str(user, "familyId"));
            devices.put(id, device);
        }
        JsonElement shortNum = device.get("shortNum");
        merge(device, body);
        // what a bound device reports of itself stays; the app names it and places it
        for (String key : reported.keySet()) if (!PLACED.contains(key)) device.add(key, reported.get(key));
        device.add("shortNum", shortNum);
        device.addProperty("deviceId", str(device, "_id"));
        place(device, owned(rooms, str(device, "roomId"), user));
        if (str(device, "timezone") == null)
            device.addProperty("timezone", str(user, "timezone") != null ? str(user, "timezone") : TimeZone.getDefault().getID());
        cloud.devices.seed(device);
        return ok(device.deepCopy());
    }

    private static void place(JsonObject device, JsonObject room) {
        if (room == null) return;
        device.addProperty("roomId", str(room, "_id"));
        device.addProperty("roomTitle", str(room, "title"));
        device.addProperty("houseId", str(room, "houseId"));
    }

    private JsonObject prebind2(JsonObject body, JsonObject user) {
        String mac = str(body, "devMac");
        if (mac == null || !onlineMacs.containsKey(mac.toLowerCase()) && devices.get(mac) == null) {
            return fail(602, "device not online yet");
        }
        JsonObject device = devices.get(mac);
        if (device == null) {
            JsonObject found = new JsonObject();
            found.addProperty("mac", mac.toLowerCase());
            JsonObject type = types.get(pairType);
            if (type != null) {
                found.addProperty("modelId", str(type, "_id"));
                found.addProperty("typeName", str(type, "title"));
                found.addProperty("title", str(type, "title"));
                found.add("type", type.get("type"));
                found.add("multis", type.get("multis"));
                found.add("firmware", type.get("firmwareVersion"));
                found.addProperty("img", str(type, "img"));
            }
            found.addProperty("status", 0);
            found.addProperty("lat", str(body, "lat"));
            found.addProperty("lon", str(body, "lon"));
            found.addProperty("routerMac", str(user, "routerMac"));
            JsonObject reply = bind(found, user);
            if (!reply.get("status").getAsBoolean()) return reply;
            device = devices.get(str(reply.getAsJsonObject("data"), "_id"));
        } else if (!same(device, "_family", str(user, "familyId"))) {
            return fail(1006, "device bound to another account");
        }
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", str(device, "_id"));
        data.add("shortNum", device.get("shortNum"));
        return ok(data);
    }

    private JsonObject saveGroup(Map<String, JsonObject> table, String deviceKey, String nodeKey, JsonObject body, JsonObject user) {
        JsonObject group = findGroup(table, deviceKey, nodeKey, body, user);
        if (group == null) return add(table, body, user);
        merge(group, body);
        return ok(idOf(str(group, "_id")));
    }

    private JsonObject findGroup(Map<String, JsonObject> table, String deviceKey, String nodeKey, JsonObject body, JsonObject user) {
        String deviceId = str(body, body.has(deviceKey) ? deviceKey : "deviceId");
        String nodeId = str(body, body.has(nodeKey) ? nodeKey : "nodeId");
        for (JsonObject g : table.values()) {
            if (!same(g, "_family", str(user, "familyId"))) continue;
            if (same(g, deviceKey, deviceId) && (nodeId == null || same(g, nodeKey, nodeId))) return g;
            if (table == multiControls && g.has("devices")) // a multi-control group is found from any of its peers
                for (JsonElement peer : g.getAsJsonArray("devices"))
                    if (same(peer.getAsJsonObject(), "deviceId", deviceId)
                            && (nodeId == null || same(peer.getAsJsonObject(), "nodeId", nodeId))) return g;
        }
        return null;
    }

    /**
     * The thermometer's unit (multiProps.unit) and a probe's preset (fNo, fName, fType, fMax, fMin)
     * and countdown (dTime, dNote), kept in multiProps[nodeId] where the app reads them.
     */
    private JsonObject probeSetting(JsonObject device, String path, JsonObject body) {
        JsonObject props = DeviceStandIn.thermometer(device);
        if (path.equals("tempr/unit/set")) {
            props.add("unit", body.get("unit"));
            return ok(new JsonPrimitive(""));
        }
        JsonObject probe = props.getAsJsonObject(str(body, "nodeId"));
        if (probe == null) return fail(404, "no such probe");
        switch (path) {
            case "tempr/tmp/set":
                for (String key : new String[]{"fNo", "fName", "fType", "fMax", "fMin"}) probe.add(key, body.get(key));
                break;
            case "tempr/tmp/del":
                for (String key : new String[]{"fNo", "fType", "fMax", "fMin"}) probe.addProperty(key, 0);
                probe.remove("fName");
                break;
            case "tempr/time/set":
                probe.add("dTime", body.get("dTime"));
                probe.add("dNote", body.get("dNote"));
                break;
            default: // tempr/time/del
                probe.addProperty("dTime", 0);
                probe.remove("dNote");
        }
        return ok(new JsonPrimitive(""));
    }

    /** The presets a family sees, by fNo: the system's, each replaced by the family's edited copy, then its own. */
    private Map<String, JsonObject> presetsOf(JsonObject user) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : SYSTEM_PRESETS.entrySet()) out.put(e.getKey(), e.getValue().deepCopy());
        for (JsonObject p : thermometerPresets.values()) if (family(user).test(p)) out.put(str(p, "fNo"), p);
        return out;
    }

    /**
     * What a multi-control or linkage group may take: the house's switch devices (types 0-2) and
     * their channels, all but the channel asking (a type 0 device is one whole, without node).
     */
    private JsonArray switchChannels(JsonObject body, JsonObject user) {
        JsonArray out = new JsonArray();
        String houseId = str(body, "houseId");
        for (JsonObject d : devices.values()) {
            int type = d.has("type") ? d.get("type").getAsInt() : 0;
            if (!family(user).test(d) || type > 2 || houseId != null && !same(d, "houseId", houseId)) continue;
            List<String> nodes = new ArrayList<>();
            if (d.has("multiStatus")) nodes.addAll(d.getAsJsonObject("multiStatus").keySet());
            for (int i = 1; nodes.isEmpty() && i <= (d.has("multis") ? d.get("multis").getAsInt() : 1); i++) nodes.add(String.valueOf(i));
            if (type == 0) nodes = Collections.singletonList(null);
            JsonObject titles = d.has("multiTitles") ? d.getAsJsonObject("multiTitles") : new JsonObject();
            for (String node : nodes) {
                if (same(d, "_id", str(body, "deviceId")) && (node == null || node.equals(str(body, "nodeId")))) continue;
                JsonObject channel = new JsonObject();
                channel.addProperty("deviceId", str(d, "_id"));
                channel.addProperty("title", str(d, "title"));
                channel.addProperty("type", type);
                channel.addProperty("nodeId", node);
                channel.addProperty("nodeTitle", node == null ? null : titles.has(node) ? str(titles, node) : node);
                channel.addProperty("showTitle", str(d, "title") + (node == null ? "" : " - " + str(channel, "nodeTitle")));
                out.add(channel);
            }
        }
        return out;
    }

    private JsonObject loadSum(JsonObject body) {
        String deviceId = str(body, "deviceId");
        Calendar now = Calendar.getInstance();
        double month = 0;
        for (JsonObject l : loads.values())
            if (same(l, "deviceId", deviceId) && l.get("year").getAsInt() == now.get(Calendar.YEAR)
                    && l.get("month").getAsInt() == now.get(Calendar.MONTH) + 1) month += Double.parseDouble(str(l, "sum"));
        JsonObject device = devices.get(deviceId);
        JsonObject sum = new JsonObject();
        sum.addProperty("deviceId", deviceId);
        sum.addProperty("currPower", device != null && device.has("currPower") ? device.get("currPower").getAsDouble() : 0.0);
        sum.addProperty("sumOfMonth", String.valueOf(month));
        return ok(sum);
    }

    /** Month sums of a device, or the day sums of one month (body = LoadSumMonth). */
    private JsonObject loadList(String path, JsonObject body) {
        boolean days = path.endsWith("/day"), years = path.endsWith("/year/sum");
        Map<String, Double> sums = new LinkedHashMap<>();
        for (JsonObject l : loads.values()) {
            if (!same(l, "deviceId", str(body, "deviceId"))) continue;
            if (days && !(same(l, "year", str(body, "year")) && same(l, "month", str(body, "month")))) continue;
            String key = days ? str(l, "day") : years ? str(l, "year") : str(l, "year") + "-" + str(l, "month");
            sums.merge(key, Double.parseDouble(str(l, "sum")), Double::sum);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            JsonObject row = new JsonObject();
            if (days) {
                row.addProperty("day", Integer.parseInt(e.getKey()));
            } else {
                row.addProperty("deviceId", str(body, "deviceId"));
                row.addProperty("year", Integer.parseInt(e.getKey().split("-")[0]));
                if (!years) row.addProperty("month", Integer.parseInt(e.getKey().split("-")[1]));
            }
            row.addProperty("sum", String.valueOf(e.getValue()));
            out.add(row);
        }
        return ok(out);
    }

    /** HTTPS resource server: POST /api/v1.0/up/imgs stores the file, GET serves it back. */
    void resource(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] image;
            synchronized (this) {
                image = images.get(exchange.getRequestURI().getPath());
            }
            if (image == null) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/octet-stream", image);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject reply;
        if (!exchange.getRequestURI().getPath().matches(".*/up/(imgs|logs)") || type == null || !type.contains("boundary=")) {
            reply = fail(400, "multipart upload expected");
        } else {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String latin = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
            int header = latin.indexOf("filename=\"");
            int start = latin.indexOf("\r\n\r\n", header) + 4;
            int end = latin.indexOf("\r\n" + boundary, start);
            if (header < 0 || start < 4 || end < 0) {
                reply = fail(400, "no file part");
            } else {
                String name = latin.substring(header + 10, latin.indexOf('"', header + 10));
                String path = "/imgs/" + newId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(body, start, end - start);
                synchronized (this) {
                    images.put(path, file.toByteArray());
                    JsonObject user = accounts.get(tokens.get(exchange.getRequestHeaders().getFirst("ws_auth_token")));
                    if (user != null && exchange.getRequestURI().getPath().endsWith("/up/logs")) {
                        JsonObject upload = new JsonObject(); // a log sent by the user, listed as their feedback
                        upload.addProperty("type", "log");
                        upload.addProperty("url", "https://" + Cloud.HOST + ":" + cloud.resPort + path);
                        upload.addProperty("_family", str(user, "familyId"));
                        feedback.put(newId(), upload);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("url", "https://" + Cloud.HOST + ":" + cloud.resPort + path);
                reply = ok(data);
            }
        }
        send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    // used by the device stand-ins and by Cloud's accessors

    synchronized JsonObject deviceByShortNum(int shortNum) {
        for (JsonObject d : devices.values())
            if (d.has("shortNum") && d.get("shortNum").getAsInt() == shortNum) return d;
        return null;
    }

    synchronized JsonObject deviceById(String id) {
        return devices.get(id);
    }

    synchronized void deviceOnline(String mac, String address) {
        onlineMacs.put(mac, address);
    }

    synchronized Iterable<JsonObject> devices() {
        return devices.values();
    }

    /** The power a metering socket's load draws when on: the mean of its last recorded day (kWh / 24 h, in W). */
    synchronized double meanPower(String deviceId) {
        JsonObject last = null;
        for (JsonObject l : loads.values())
            if (same(l, "deviceId", deviceId) && (last == null || day(l) > day(last))) last = l;
        return last == null ? 0 : Math.round(Double.parseDouble(str(last, "sum")) * 10000 / 24) / 10.0;
    }

    private static int day(JsonObject load) {
        return load.get("year").getAsInt() * 10000 + load.get("month").getAsInt() * 100 + load.get("day").getAsInt();
    }

    synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    synchronized void addDeviceType(JsonObject type) {
        types.put(str(type, "_id"), type.deepCopy());
    }

    synchronized void pairAs(String typeId) {
        pairType = typeId;
    }

    synchronized void addLoad(String deviceId, int year, int month, int day, String sum) {
        JsonObject load = new JsonObject();
        load.addProperty("deviceId", deviceId);
        load.addProperty("year", year);
        load.addProperty("month", month);
        load.addProperty("day", day);
        load.addProperty("sum", sum);
        loads.put(newId(), load);
    }

    synchronized void addSupport(String type, JsonObject item) {
        support.computeIfAbsent(type, t -> new JsonArray()).add(item.deepCopy());
    }

    synchronized void offerAppVersion(String version, String appUrl) {
        appVersion = new JsonObject();
        appVersion.addProperty("latestVer", version);
        appVersion.addProperty("appUrl", appUrl);
    }
}
