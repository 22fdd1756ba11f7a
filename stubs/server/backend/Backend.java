/*
 * Stand-in for the app's backend (the HTTP API under .../jeecg-boot/java) and for the PCs it
 * serves over MQTT. Neither can be had here, so this one program plays both, on 127.0.0.1: a
 * mosquitto broker it starts, an HTTP server (JDK com.sun.net.httpserver) and a Paho client for
 * the backend/PC side. Its data lives in memory, seeded from stubs/server/seed.json; every request
 * does its operation on that data. The activation endpoints (code/state, code/active) always
 * refuse. A file travels in chunks, one MQTT message each: a JSON header {name, size, offset},
 * a newline, then the chunk's bytes (as download.MqttFileDown and upload.FileUpload read them).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Backend {

    public static final String PREFIX = "/jeecg-boot/java";
    public static final String LOGIN_PATH = "/user/login";
    static final int CHUNK = 16384;

    private static HttpServer http;
    private static MqttClient mqtt;
    private static int brokerPort;
    private static String baseUrl;
    private static final ExecutorService mqttWork = Executors.newSingleThreadExecutor();

    // the data, guarded by LOCK
    private static final Object LOCK = new Object();
    private static JsonObject mqttLogin;
    private static JsonObject latestVersion;
    private static Map<String, JsonObject> users;
    private static Map<String, JsonObject> devices;
    private static List<JsonObject> groups;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, JsonObject> rtcSessions = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private static final Map<String, byte[]> uploaded = new HashMap<>();
    private static int nextId = 100;

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        reset();
        startBroker();

        // the test build sets wrc.baseUrl before any app reads net.Urls: listen where it points
        String preset = System.getProperty("wrc.baseUrl", "");
        int httpPort = preset.startsWith("http://127.0.0.1:") ? java.net.URI.create(preset).getPort() : 0;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext(PREFIX + "/", Backend::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
        System.setProperty("wrc.baseUrl", baseUrl);

        mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, "wrc_backend", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setUserName(str(mqttLogin, "user"));
        options.setPassword(str(mqttLogin, "pass").toCharArray());
        mqtt.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // a clean session forgets the subscriptions: take them again after a reconnect
                if (reconnect) {
                    mqttWork.execute(Backend::subscribe);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                byte[] payload = message.getPayload();
                mqttWork.execute(() -> {
                    try {
                        onMqtt(topic, payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // the broker takes a moment to listen
        for (int tries = 1; !mqtt.isConnected(); tries++) {
            try {
                mqtt.connect(options);
            } catch (MqttException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        subscribe();
    }

    /**
     * Debian's mosquitto on a free port of 127.0.0.1, for the login of the seed's "mqtt" only, its
     * sessions in memory; it ends with this JVM.
     */
    private static void startBroker() throws Exception {
        brokerPort = freePort();
        Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "wrc-broker"));
        Path passwords = dir.resolve("passwords");
        Process passwd = new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.toString(),
                str(mqttLogin, "user"), str(mqttLogin, "pass")).inheritIO().start();
        if (passwd.waitFor() != 0) {
            throw new IOException("mosquitto_passwd failed");
        }
        Path conf = dir.resolve("mosquitto.conf");
        // "user root": as root, mosquitto would otherwise run as user mosquitto, who can't read dir
        Files.write(conf, ("listener " + brokerPort + " 127.0.0.1\nallow_anonymous false\npassword_file " + passwords
                + "\npersistence false\nuser root\n").getBytes(StandardCharsets.UTF_8));
        Process broker = new ProcessBuilder("mosquitto", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
    }

    private static void subscribe() {
        try {
            mqtt.subscribe(new String[]{"wrc/pc/#", "+/+/get"}, new int[]{1, 1});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int brokerPort() {
        return brokerPort;
    }

    public static String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in: " + baseUrl + "  broker: tcp://127.0.0.1:" + brokerPort);
        Thread.currentThread().join();
    }

    /** Reloads the seed file and forgets sign-ins, sessions and transfers. */
    public static void reset() throws IOException {
        String file = System.getProperty("wrc.seed", "stubs/server/seed.json");
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (LOCK) {
            mqttLogin = seed.getAsJsonObject("mqtt");
            latestVersion = seed.getAsJsonObject("latestVersion");
            users = byId(seed.getAsJsonArray("users"));
            devices = byId(seed.getAsJsonArray("devices"));
            groups = new ArrayList<>(byId(seed.getAsJsonArray("groups")).values());
            tokens.clear();
            rtcSessions.clear();
            uploads.clear();
            uploaded.clear();
        }
    }

    // ---------------------------------------------------------------- PC side, for tests

    /** A copy of the device as stored (with its password). */
    public static JsonObject device(String deviceId) {
        synchronized (LOCK) {
            JsonObject d = devices.get(deviceId);
            return d == null ? null : d.deepCopy();
        }
    }

    /** The control board goes on or off line: HARDWARE_CONNECTED / HARDWARE_DISCONNECTED. */
    public static void setHardwareOnline(String deviceId, boolean online) {
        synchronized (LOCK) {
            JsonObject d = devices.get(deviceId);
            d.addProperty("hardwareState", online ? 1 : 0);
            pushStatus(d, online ? "HARDWARE_CONNECTED" : "HARDWARE_DISCONNECTED");
        }
    }

    /** The newest app version that system/version offers; the seed's equals the app's own. */
    public static void setLatestVersion(String versionNumber, boolean force) {
        synchronized (LOCK) {
            latestVersion.addProperty("versionNumber", versionNumber);
            latestVersion.addProperty("isForce", force ? "1" : "0");
        }
    }

    /** The answer SDP the app sent for the device's remote desktop session, or null. */
    public static String rtcAnswer(String deviceId) {
        synchronized (LOCK) {
            JsonObject s = rtcSessions.get(deviceId);
            return s == null ? null : str(s, "answer");
        }
    }

    /** The PC asks the phone of user uid to upload the file at path. */
    public static void requestUpload(String deviceId, long uid, String path) {
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        synchronized (LOCK) {
            data.addProperty("topic", "wrc/pc/upload/" + str(devices.get(deviceId), "userId"));
        }
        publish("wrc/android/upload/" + uid, message("UPLOAD", data));
    }

    /** The bytes of a file the app uploaded, once all its chunks arrived; else null. */
    public static byte[] uploaded(String name) {
        synchronized (LOCK) {
            return uploaded.get(name);
        }
    }

    /** The PC sends a file to the phone of user uid, in chunks. */
    public static void pushDownload(long uid, String name, byte[] bytes) {
        int offset = 0;
        do {
            int len = Math.min(CHUNK, bytes.length - offset);
            JsonObject header = new JsonObject();
            header.addProperty("name", name);
            header.addProperty("size", bytes.length);
            header.addProperty("offset", offset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes((header + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes, offset, len);
            publish("wrc/android/download/" + uid, out.toByteArray());
            offset += len;
        } while (offset < bytes.length);
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type, platform, User-Token");
            ex.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                send(ex, 204, "text/plain", null);
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/system/apk/")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path));
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject result = route(path, params(body), ex.getRequestHeaders().getFirst("User-Token"));
                send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** JSON bodies as the app sends them; a form body is read too. */
    private static JsonObject params(String body) throws IOException {
        if (body.trim().startsWith("{")) {
            return JsonParser.parseString(body).getAsJsonObject();
        }
        JsonObject p = new JsonObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.addProperty(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return p;
    }

    static JsonObject route(String path, JsonObject p, String token) {
        synchronized (LOCK) {
            if (LOGIN_PATH.equals(path)) {
                return login(p);
            }
            if ("/system/version".equals(path)) {
                return systemVersion(p);
            }
            String uid = token == null ? null : tokens.get(token);
            if (uid == null || !users.containsKey(uid)) {
                return result(401, "账号过期,请重新登录", null);
            }
            JsonObject user = users.get(uid);
            JsonObject dev;
            JsonObject group;
            switch (path) {
                case "/user/token/effective":
                    return ok(null);
                case "/user/info/v2": {
                    JsonObject data = new JsonObject();
                    JsonObject info = user.deepCopy();
                    info.remove("password");
                    info.remove("recentDeviceId");
                    data.add("userInfo", info);
                    JsonObject controlled = null;
                    for (JsonObject d : devices.values()) {
                        if (uid.equals(str(d, "controlUserId")) && num(d, "connectStatus") == 1) {
                            controlled = d;
                        }
                    }
                    data.add("device", view(controlled, uid));
                    String recent = str(user, "recentDeviceId");
                    data.add("recentDevice", view(recent == null ? null : devices.get(recent), uid));
                    return ok(data);
                }
                case "/user/logout/v2":
                    tokens.remove(token);
                    return ok(null);
                case "/user/cancel":
                    users.remove(uid);
                    tokens.values().removeIf(uid::equals);
                    groups.removeIf(g -> uid.equals(str(g, "userId")));
                    for (JsonObject d : devices.values()) {
                        if (uid.equals(str(d, "controlUserId"))) {
                            release(d);
                            pushStatus(d, "DISCONNECTED");
                        }
                    }
                    return ok(null);
                case "/device/platform/pc/version": {
                    dev = byCode(str(p, "authCode"));
                    if (dev == null) {
                        return result(404, "设备不存在", null);
                    }
                    JsonObject data = new JsonObject();
                    data.add("version", dev.get("version"));
                    data.add("userId", dev.get("userId"));
                    data.add("deviceState", dev.get("deviceState"));
                    return ok(data);
                }
                case "/device/info/v2":
                    dev = str(p, "deviceId") != null ? devices.get(str(p, "deviceId")) : byCode(str(p, "authCode"));
                    return dev == null ? result(404, "设备不存在", null) : ok(view(dev, uid));
                case "/device/connect":
                    dev = byCode(str(p, "authCode"));
                    if (dev == null) {
                        return result(404, "设备不存在", null);
                    }
                    if (!str(dev, "password").equals(str(p, "authPassword"))) {
                        return result(400, "密码错误", null);
                    }
                    if (num(dev, "deviceState") != 1) {
                        return result(400, "设备不在线", null);
                    }
                    if (num(dev, "connectStatus") == 1 && !uid.equals(str(dev, "controlUserId"))) {
                        return result(400, "设备已被其他用户连接", null);
                    }
                    dev.addProperty("connectStatus", 1);
                    dev.addProperty("controlUserId", uid);
                    user.addProperty("recentDeviceId", str(dev, "id"));
                    pushStatus(dev, "CONNECTED");
                    return ok(view(dev, uid));
                case "/device/disconnect":
                    dev = devices.get(str(p, "deviceId"));
                    if (dev == null) {
                        return result(404, "设备不存在", null);
                    }
                    if (!uid.equals(str(dev, "controlUserId"))) {
                        return result(400, "未连接此设备", null);
                    }
                    release(dev);
                    pushStatus(dev, "DISCONNECTED");
                    return ok(null);
                case "/device/password/verification":
                    dev = devices.get(str(p, "deviceId"));
                    if (dev == null) {
                        return result(404, "设备不存在", null);
                    }
                    return str(dev, "password").equals(str(p, "password")) ? ok(null) : result(400, "密码错误", null);
                case "/device/getBind": {
                    JsonArray list = new JsonArray();
                    for (JsonObject d : devices.values()) {
                        if (uid.equals(str(d, "ownerId"))) {
                            list.add(view(d, uid));
                        }
                    }
                    return ok(list);
                }
                case "/code/state":
                case "/code/active":
                    return result(403, "激活服务不可用", null);
                case "/group/list": {
                    JsonArray list = new JsonArray();
                    for (JsonObject g : groups) {
                        if (!uid.equals(str(g, "userId"))) {
                            continue;
                        }
                        JsonArray list2 = new JsonArray();
                        int online = 0;
                        for (JsonElement e : g.getAsJsonArray("devices")) {
                            JsonObject d = view(devices.get(str(e.getAsJsonObject(), "deviceId")), uid).getAsJsonObject();
                            d.add("deviceAlia", e.getAsJsonObject().get("deviceAlia"));
                            online += num(d, "hardwareState") == 1 ? 1 : 0;
                            list2.add(d);
                        }
                        JsonObject item = new JsonObject();
                        item.add("id", g.get("id"));
                        item.add("name", g.get("name"));
                        item.add("devices", list2);
                        item.addProperty("onlineDevice", online);
                        item.addProperty("totalDevice", list2.size());
                        list.add(item);
                    }
                    return ok(list);
                }
                case "/group/add":
                    if (isBlank(str(p, "groupName"))) {
                        return result(400, "请输入分组名", null);
                    }
                    group = new JsonObject();
                    group.addProperty("id", "g" + nextId++);
                    group.addProperty("userId", uid);
                    group.addProperty("name", str(p, "groupName"));
                    group.add("devices", new JsonArray());
                    groups.add(group);
                    return ok(null);
                case "/group/rename":
                case "/group/delete":
                case "/group/device/add":
                case "/group/device/rename":
                case "/group/delete/device":
                    group = null;
                    for (JsonObject g : groups) {
                        if (uid.equals(str(g, "userId")) && g.get("id").getAsString().equals(str(p, "groupId"))) {
                            group = g;
                        }
                    }
                    if (group == null) {
                        return result(404, "分组不存在", null);
                    }
                    return groupOp(path, group, p);
            }
            return result(404, "接口不存在", null);
        }
    }

    private static JsonObject groupOp(String path, JsonObject group, JsonObject p) {
        String deviceId = str(p, "deviceId");
        JsonObject entry = null;
        for (JsonElement e : group.getAsJsonArray("devices")) {
            if (str(e.getAsJsonObject(), "deviceId").equals(deviceId)) {
                entry = e.getAsJsonObject();
            }
        }
        switch (path) {
            case "/group/rename":
                if (isBlank(str(p, "groupName"))) {
                    return result(400, "请输入分组名", null);
                }
                group.addProperty("name", str(p, "groupName"));
                return ok(null);
            case "/group/delete":
                groups.remove(group);
                return ok(null);
            case "/group/device/add":
                if (!devices.containsKey(deviceId)) {
                    return result(404, "设备不存在", null);
                }
                if (entry != null) {
                    return result(400, "设备已在此分组", null);
                }
                entry = new JsonObject();
                entry.addProperty("deviceId", deviceId);
                entry.addProperty("deviceAlia", str(p, "deviceName"));
                group.getAsJsonArray("devices").add(entry);
                return ok(null);
            case "/group/device/rename":
                if (entry == null) {
                    return result(404, "设备不在此分组", null);
                }
                entry.addProperty("deviceAlia", str(p, "deviceName"));
                return ok(null);
            default:
                return entry == null ? result(404, "设备不在此分组", null) : removeEntry(group, deviceId);
        }
    }

    private static JsonObject login(JsonObject p) {
        for (JsonObject u : users.values()) {
            if (str(u, "phone").equals(str(p, "phone")) && str(u, "password").equals(str(p, "password"))) {
                String token = UUID.randomUUID().toString();
                String uid = str(u, "id");
                tokens.put(token, uid);
                JsonObject mqttInfo = new JsonObject();
                mqttInfo.addProperty("path", "127.0.0.1");
                mqttInfo.addProperty("port", String.valueOf(brokerPort));
                mqttInfo.add("user", mqttLogin.get("user"));
                mqttInfo.add("pass", mqttLogin.get("pass"));
                JsonArray topics = new JsonArray();
                for (String t : Arrays.asList("wrc/android/", "wrc/android/upload/", "wrc/android/download/")) {
                    topics.add(t + uid);
                }
                mqttInfo.add("topic", topics);
                JsonObject account = new JsonObject();
                account.addProperty("uid", Long.parseLong(uid));
                account.addProperty("token", token);
                account.add("mqtt", mqttInfo);
                return ok(account);
            }
        }
        return result(400, "手机号或密码错误", null);
    }

    private static JsonObject systemVersion(JsonObject p) {
        JsonObject version = new JsonObject();
        String latest = str(latestVersion, "versionNumber");
        if (compareVersion(latest, str(p, "versionNumber")) > 0) {
            version = latestVersion.deepCopy();
            version.addProperty("url", baseUrl + "/system/apk/app-" + latest + ".apk");
        } else {
            version.addProperty("versionNumber", "0");
        }
        JsonObject data = new JsonObject();
        data.add("version", version);
        return ok(data);
    }

    /** A small APK-shaped file (a zip with a manifest entry) named after the asked version. */
    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("stand-in package " + path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- MQTT

    private static void onMqtt(String topic, byte[] payload) {
        String[] parts = topic.split("/");
        if (parts.length == 3 && "get".equals(parts[2])) {
            boardCommand(parts[0], parts[1], JsonParser.parseString(utf8(payload)).getAsJsonObject());
        } else if (parts.length == 4 && "webrtc".equals(parts[2])) {
            signaling(parts[3], JsonParser.parseString(utf8(payload)).getAsJsonObject());
        } else if (parts.length == 4 && "upload".equals(parts[2])) {
            uploadChunk(payload);
        } else if (parts.length == 3) {
            pcMessage(parts[2], JsonParser.parseString(utf8(payload)).getAsJsonObject());
        }
    }

    /** status "1" shutdown, "2" startup, "3" restart, "6"/"7" enable/disable touch (DeviceManager). */
    private static void boardCommand(String pcSn, String pcMac, JsonObject cmd) {
        synchronized (LOCK) {
            JsonObject d = null;
            for (JsonObject x : devices.values()) {
                if (pcSn.equals(str(x, "pcSn")) && pcMac.equals(str(x, "pcMac"))) {
                    d = x;
                }
            }
            if (d == null || num(d, "hardwareState") != 1) {
                return;
            }
            String status = str(cmd, "status");
            if ("1".equals(status) || "2".equals(status) || "3".equals(status)) {
                boolean on = !"1".equals(status);
                d.addProperty("hardwareOpenState", on ? 1 : 0);
                d.addProperty("deviceState", on ? 1 : 0);
                d.addProperty("wake", on ? 1 : 0);
                if (!"2".equals(status)) {
                    release(d);
                }
                pushStatus(d, on ? "HARDWARE_ON" : "HARDWARE_OFF");
            } else if ("6".equals(status) || "7".equals(status)) {
                d.addProperty("touch", "6".equals(status) ? 1 : 0);
                pushStatus(d, "DEVICE_STATUS");
            }
        }
    }

    /** Messages to wrc/pc/<PC userId>: the prertc REQUEST, SESSIONSTART, SYSTEM_SLEEP. */
    private static void pcMessage(String pcUserId, JsonObject msg) {
        synchronized (LOCK) {
            JsonObject d = null;
            for (JsonObject x : devices.values()) {
                if (pcUserId.equals(str(x, "userId"))) {
                    d = x;
                }
            }
            // a PC whose program is off line answers nothing
            if (d == null || num(d, "deviceState") != 1) {
                return;
            }
            JsonObject data = msg.getAsJsonObject("data");
            String uid = str(data, "uid");
            switch (str(msg, "msg_type")) {
                case "REQUEST": {
                    if (!"device.auth.password".equals(str(data, "service"))) {
                        return;
                    }
                    JsonObject reply = new JsonObject();
                    reply.add("seq", data.get("seq"));
                    boolean match = str(d, "authCode").equals(str(data, "authCode"))
                            && str(d, "password").equals(str(data, "password"));
                    reply.addProperty("code", match ? 200 : 403);
                    reply.addProperty("msg", match ? "验证成功" : "授权码或密码错误");
                    if (match) {
                        reply.add("device", view(d, uid));
                    }
                    publish("wrc/android/" + uid, message(match ? "RESPONSE" : "REQERROR", reply));
                    break;
                }
                case "SESSIONSTART": {
                    JsonObject out = new JsonObject();
                    out.addProperty("transaction", UUID.randomUUID().toString().substring(0, 12));
                    if (num(d, "connectStatus") != 1 || !uid.equals(str(d, "controlUserId"))) {
                        JsonObject error = new JsonObject();
                        error.addProperty("code", 403);
                        error.addProperty("reason", "Not connected");
                        out.addProperty("command", "error");
                        out.add("error", error);
                    } else {
                        String handleId = "pc" + System.currentTimeMillis();
                        JsonObject session = new JsonObject();
                        session.addProperty("uid", uid);
                        session.addProperty("handleId", handleId);
                        rtcSessions.put(str(d, "id"), session);
                        JsonObject jsep = new JsonObject();
                        jsep.addProperty("type", "offer");
                        jsep.addProperty("sdp", "v=0\r\no=- " + handleId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\n"
                                + "a=rtpmap:96 VP8/90000\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:1\r\na=label:channel\r\n");
                        JsonObject offer = new JsonObject();
                        offer.addProperty("sender", Long.parseLong(pcUserId));
                        offer.addProperty("user", Long.parseLong(uid));
                        offer.addProperty("handleId", handleId);
                        offer.addProperty("feedId", 0);
                        offer.add("jsep", jsep);
                        out.addProperty("command", "offer");
                        out.add("data", offer);
                    }
                    publish("wrc/android/webrtc/" + uid, out.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "SYSTEM_SLEEP":
                    d.addProperty("wake", 0);
                    publish("wrc/android/" + uid, message("ACK_SYSTEM_SLEEP", view(d, uid)));
                    break;
            }
        }
    }

    /** Signaling from the app to wrc/pc/webrtc/<PC userId>: the answer is kept, a keepalive acked. */
    private static void signaling(String pcUserId, JsonObject msg) {
        synchronized (LOCK) {
            JsonObject data = msg.getAsJsonObject("data");
            JsonObject session = null;
            for (JsonObject s : rtcSessions.values()) {
                if (str(s, "handleId").equals(str(data, "handleId"))) {
                    session = s;
                }
            }
            switch (str(msg, "command")) {
                case "keepalive": {
                    JsonObject ack = new JsonObject();
                    ack.addProperty("command", "ack");
                    ack.add("transaction", msg.get("transaction"));
                    publish("wrc/android/webrtc/" + str(data, "sender"), ack.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "answer":
                    if (session != null) {
                        session.add("answer", data.getAsJsonObject("jsep").get("sdp"));
                    }
                    break;
            }
        }
    }

    private static void uploadChunk(byte[] payload) {
        int nl = 0;
        while (payload[nl] != '\n') {
            nl++;
        }
        JsonObject header = JsonParser.parseString(new String(payload, 0, nl, StandardCharsets.UTF_8)).getAsJsonObject();
        String name = str(header, "name");
        synchronized (LOCK) {
            ByteArrayOutputStream file = uploads.computeIfAbsent(name, k -> new ByteArrayOutputStream());
            if (num(header, "offset") == 0) {
                file.reset();
            }
            file.write(payload, nl + 1, payload.length - nl - 1);
            if (file.size() >= num(header, "size")) {
                uploaded.put(name, file.toByteArray());
                uploads.remove(name);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Everyone who shows the device: its owner, its controller, group holders, recent users. */
    private static Set<String> watchers(JsonObject d) {
        Set<String> to = new LinkedHashSet<>();
        String id = str(d, "id");
        for (String key : new String[]{"ownerId", "controlUserId"}) {
            if (str(d, key) != null) {
                to.add(str(d, key));
            }
        }
        for (JsonObject g : groups) {
            for (JsonElement e : g.getAsJsonArray("devices")) {
                if (id.equals(str(e.getAsJsonObject(), "deviceId"))) {
                    to.add(str(g, "userId"));
                }
            }
        }
        for (JsonObject u : users.values()) {
            if (id.equals(str(u, "recentDeviceId"))) {
                to.add(str(u, "id"));
            }
        }
        return to;
    }

    private static void pushStatus(JsonObject d, String type) {
        for (String uid : watchers(d)) {
            publish("wrc/android/" + uid, message(type, view(d, uid)));
        }
    }

    private static void release(JsonObject d) {
        d.addProperty("connectStatus", 0);
        d.add("controlUserId", JsonNull.INSTANCE);
    }

    private static byte[] message(String type, JsonElement data) {
        JsonObject m = new JsonObject();
        m.addProperty("timestamp", System.currentTimeMillis());
        m.addProperty("msg_type", type);
        m.add("data", data);
        return m.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void publish(String topic, byte[] payload) {
        try {
            mqtt.publish(topic, payload, 1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The device as user uid sees it: no password, its alias from the user's group, existGroup. */
    private static JsonElement view(JsonObject d, String uid) {
        if (d == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject v = d.deepCopy();
        v.remove("password");
        boolean freeGroup = false;
        for (JsonObject g : groups) {
            if (!uid.equals(str(g, "userId"))) {
                continue;
            }
            boolean in = false;
            for (JsonElement e : g.getAsJsonArray("devices")) {
                if (str(d, "id").equals(str(e.getAsJsonObject(), "deviceId"))) {
                    in = true;
                    if (!v.has("deviceAlia")) {
                        v.add("deviceAlia", e.getAsJsonObject().get("deviceAlia"));
                    }
                }
            }
            freeGroup |= !in;
        }
        v.addProperty("existGroup", freeGroup);
        return v;
    }

    private static JsonObject removeEntry(JsonObject group, String deviceId) {
        group.getAsJsonArray("devices").asList().removeIf(e -> deviceId.equals(str(e.getAsJsonObject(), "deviceId")));
        return ok(null);
    }

    private static JsonObject byCode(String authCode) {
        for (JsonObject d : devices.values()) {
            if (str(d, "authCode").equals(authCode)) {
                return d;
            }
        }
        return null;
    }

    private static Map<String, JsonObject> byId(JsonArray array) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : array) {
            map.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().deepCopy());
        }
        return map;
    }

    private static JsonObject ok(JsonElement data) {
        return result(200, "操作成功", data);
    }

    private static JsonObject result(int ret, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("ret", ret);
        r.addProperty("msg", msg);
        r.add("data", data);
        r.addProperty("timestamp", System.currentTimeMillis());
        return r;
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersion(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
