/*
 * Stand-in for the app's own server and the Firebase Realtime Database behind it, neither of which
 * can be had. A small HTTP server on loopback that keeps its data in memory, loaded at start from a
 * seed JSON file (stubs/seed.json). It serves the database by path (GET /db/<path>), which the
 * Firebase Database stand-in reads, and the calls the app's screens make (auth/login, login/...,
 * referapi/..., scratchapi, spinapi, paytmpayout, paytmmanualrequest, giftcardmanualrequest).
 * Payouts and redeem requests are recorded under "Redeems"; nothing is paid or sent anywhere.
 *
 * Settings (system properties): backend.port (8080), backend.seed (stubs/seed.json),
 * backend.sessionsPerMinute (10): how many sessions one user may open within a minute.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Every change lives only in the in-memory tree: the seed file is read once in the constructor and
 * never written back, so stopping the server loses it, unlike the Firebase Realtime Database,
 * which keeps its data.
 */
public class BackendServer {
    private static final int REFERRAL_COINS = 200;
    private static final String[] DAILY_COUNTERS = {"dailyredeem", "dailySpin", "dailyscratch"};

    private final JsonObject data;
    private final int sessionsPerMinute;
    private final HttpServer server;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, Deque<Long>> sessionsOpened = new HashMap<>();
    private final Random random = new Random();
    private LocalDate today = LocalDate.now();
    private int rows;

    public BackendServer(int port, Path seed, int sessionsPerMinute) throws IOException {
        this.data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        this.sessionsPerMinute = sessionsPerMinute;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.getInteger("backend.port", 8080),
                Paths.get(System.getProperty("backend.seed", "stubs/seed.json")),
                Integer.getInteger("backend.sessionsPerMinute", 10));
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.port() + "/ (database at /db)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] parts = path.split("/");
        JsonObject body = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? body : JsonParser.parseString(text).getAsJsonObject();
        }
        JsonElement answer;
        int httpStatus = 200;
        synchronized (this) {
            startDay();
            JsonObject session = sessions.get(cookie(exchange));
            String uid = session == null ? null : session.get("sub").getAsString();
            // Any method on a db path only reads, so a PUT, PATCH or DELETE, which the Firebase
            // REST API uses to write, leaves the tree unchanged and just returns the node.
            if (parts[0].equals("db")) {
                // A path ending in .json, as the Firebase REST API writes it, names no node here
                // and gives null, because the suffix counts as part of the last key; for example
                // db/Users.json looks up a key named Users.json.
                answer = node(path.substring(2));
            } else if (path.equals("auth/login")) {
                answer = openSession(exchange, body);
            } else if (!path.matches("login/[^/]+/[^/]+/.*|referapi/[^/]+|scratchapi|spinapi|paytmpayout|paytmmanualrequest|giftcardmanualrequest")) {
                httpStatus = 404;
                answer = reply("statuscode", "404", "No such call.");
            } else if (session == null) {
                httpStatus = 403;
                answer = reply("statuscode", "403", "Your session has ended, please sign in again.");
                answer.getAsJsonObject().addProperty("status", "403");
            } else if (parts[0].equals("login")) {
                answer = loginDevice(session, parts[1], parts[2]);
            } else if (parts[0].equals("referapi")) {
                answer = applyReferral(uid, parts[1]);
            } else if (parts[0].equals("scratchapi") || parts[0].equals("spinapi")) {
                answer = play(uid, parts[0].equals("scratchapi"), number(body, "coins"));
            } else if (parts[0].equals("paytmpayout")) {
                String refusal = redeem(uid, "paytmpayout", body, true);
                answer = refusal == null ? reply("status", "200", "Your \u20B9" + number(body, "amount") + " payout to Paytm is on its way.")
                        : reply("status", "DE_002", refusal);
            } else if (parts[0].equals("paytmmanualrequest")) {
                String refusal = redeem(uid, "paytmmanualrequest", body, true);
                answer = refusal == null ? reply("status", "200", "Your \u20B9" + number(body, "amount") + " Paytm request is received.")
                        : reply("status", "400", refusal);
            } else {
                String refusal = redeem(uid, "giftcardmanualrequest", body, false);
                answer = refusal == null ? reply("statuscode", "200", "Your \u20B9" + number(body, "amount") + " Google Play gift card request is received.")
                        : reply("statuscode", "400", refusal);
            }
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The node at a slash-separated path under the root, or JSON null. */
    private JsonElement node(String path) {
        JsonElement node = data;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            if (!node.isJsonObject() || !node.getAsJsonObject().has(name)) {
                return JsonNull.INSTANCE;
            }
            node = node.getAsJsonObject().get(name);
        }
        return node;
    }

    /** The child object of parent under name, made empty where it does not exist. */
    private static JsonObject object(JsonObject parent, String name) {
        if (!parent.has(name) || !parent.get(name).isJsonObject()) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    private static int number(JsonObject object, String name) {
        try {
            return object.has(name) ? Integer.parseInt(object.get(name).getAsString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject reply(String statusName, String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(statusName, status);
        reply.addProperty("message", message);
        return reply;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            if (part.trim().startsWith("session=")) {
                return part.trim().substring("session=".length());
            }
        }
        return null;
    }

    /** On a new day every user's daily counters start again from zero. */
    private void startDay() {
        if (!LocalDate.now().equals(today)) {
            today = LocalDate.now();
            for (Map.Entry<String, JsonElement> counters : object(data, "Daily").entrySet()) {
                for (String name : DAILY_COUNTERS) {
                    counters.getValue().getAsJsonObject().addProperty(name, "0");
                }
            }
        }
    }

    /** POST auth/login {"idToken"}: the token's claims (sub, email) name the user of a new session. */
    private JsonObject openSession(HttpExchange exchange, JsonObject body) {
        JsonObject claims;
        try {
            String payload = body.get("idToken").getAsString().split("\\.")[1];
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
            claims.get("sub").getAsString();
        } catch (RuntimeException e) {
            return reply("status", "401", "The sign-in token can't be read.");
        }
        long now = System.currentTimeMillis();
        Deque<Long> opened = sessionsOpened.computeIfAbsent(claims.get("sub").getAsString(), uid -> new ArrayDeque<>());
        while (!opened.isEmpty() && opened.peekFirst() < now - 60_000) {
            opened.removeFirst();
        }
        if (opened.size() >= sessionsPerMinute) {
            return reply("status", "429", "Too many sessions, please try after some time.");
        }
        opened.addLast(now);
        String id = UUID.randomUUID().toString();
        sessions.put(id, claims);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; HttpOnly");
        return reply("status", "200", "Signed in.");
    }

    /** GET login/<androidId>/<deviceCode>/...: registers the device and creates the user's records. */
    private JsonObject loginDevice(JsonObject session, String androidId, String deviceCode) {
        String uid = session.get("sub").getAsString();
        JsonObject devices = object(data, "Devices");
        if (devices.has(androidId)) {
            if (!devices.getAsJsonObject(androidId).get("uid").getAsString().equals(uid)) {
                return reply("statuscode", "401", "This device is already registered with other account!");
            }
        } else {
            for (Map.Entry<String, JsonElement> device : devices.entrySet()) {
                if (device.getValue().getAsJsonObject().get("code").getAsString().equals(deviceCode)) {
                    return reply("statuscode", "400", "This device code is taken.");
                }
            }
            JsonObject device = new JsonObject();
            device.addProperty("uid", uid);
            device.addProperty("code", deviceCode);
            devices.add(androidId, device);
        }
        JsonObject users = object(data, "Users");
        if (!users.has(uid)) {
            JsonObject user = new JsonObject();
            user.addProperty("email", session.has("email") ? session.get("email").getAsString() : "");
            user.addProperty("uid", uid);
            user.addProperty("coins", "0");
            user.addProperty("myCode", newReferralCode());
            user.addProperty("totaloffer", "0");
            users.add(uid, user);
        }
        JsonObject counters = object(object(data, "Daily"), uid);
        for (String name : DAILY_COUNTERS) {
            if (!counters.has(name)) {
                counters.addProperty(name, "0");
            }
        }
        return reply("statuscode", "200", "Logged in.");
    }

    private String newReferralCode() {
        while (true) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            if (ownerOfCode(code) == null) {
                return code;
            }
        }
    }

    /** The uid of the user whose myCode is code, or null. */
    private String ownerOfCode(String code) {
        for (Map.Entry<String, JsonElement> user : object(data, "Users").entrySet()) {
            JsonElement myCode = user.getValue().getAsJsonObject().get("myCode");
            if (myCode != null && myCode.getAsString().equals(code)) {
                return user.getKey();
            }
        }
        return null;
    }

    /** GET referapi/<code>: another user's code credits the session's user. */
    private JsonObject applyReferral(String uid, String code) {
        String owner = ownerOfCode(code);
        if (owner == null || owner.equals(uid)) {
            return reply("statuscode", "400", "You have enter the wrong Referral code!");
        }
        addCoins(uid, REFERRAL_COINS, "Referral bonus");
        return reply("statuscode", "200", "You got " + REFERRAL_COINS + " coins!");
    }

    /** POST scratchapi or spinapi {"coins"}: credits the prize while the day's limit allows. */
    private JsonObject play(String uid, boolean scratch, int coins) {
        String counter = scratch ? "dailyscratch" : "dailySpin";
        JsonObject counters = object(object(data, "Daily"), uid);
        int limit = number(object(data, "Values"), scratch ? "totaldailyscratch" : "totaldailySpin");
        if (number(counters, counter) >= limit) {
            return reply("statuscode", "400", "You have used all " + limit + (scratch ? " scratch cards" : " spins") + " of today. Come back tomorrow!");
        }
        counters.addProperty(counter, String.valueOf(number(counters, counter) + 1));
        addCoins(uid, coins, scratch ? "Scratch card" : "Spin wheel");
        return reply("statuscode", "200", "You won " + coins + " coins!");
    }

    /** Takes the coins and records the request, or answers why not. Paytm redeems are once a day. */
    private String redeem(String uid, String type, JsonObject body, boolean oncePerDay) {
        int coins = number(body, "coins");
        JsonObject counters = object(object(data, "Daily"), uid);
        if (number(object(object(data, "Users"), uid), "coins") < coins) {
            return "You don't have Sufficient Coins to Redeem.";
        }
        if (oncePerDay && number(counters, "dailyredeem") != 0) {
            return "You can redeem only once a time in a day.";
        }
        if (oncePerDay) {
            counters.addProperty("dailyredeem", "1");
        }
        addCoins(uid, -coins, "Redeemed \u20B9" + number(body, "amount") + (oncePerDay ? " to Paytm" : " as a Google Play gift card"));
        JsonObject request = body.deepCopy();
        request.addProperty("type", type);
        request.addProperty("uid", uid);
        object(data, "Redeems").add(key(), request);
        return null;
    }

    /** Changes a user's coins and adds a history row {info, coins, date} under that user. */
    private void addCoins(String uid, int coins, String info) {
        JsonObject user = object(object(data, "Users"), uid);
        user.addProperty("coins", String.valueOf(number(user, "coins") + coins));
        JsonObject row = new JsonObject();
        row.addProperty("info", info);
        row.addProperty("coins", (coins >= 0 ? "+" : "") + coins);
        row.addProperty("date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        object(user, "history").add(key(), row);
    }

    private String key() {
        return String.format("%d-%04d", System.currentTimeMillis(), ++rows);
    }
}
