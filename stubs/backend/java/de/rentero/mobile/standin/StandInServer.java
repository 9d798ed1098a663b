/*
 * Stand-in for the shop's backend server, which can't be had. It answers the app's requests on
 * 127.0.0.1 and a free port from the data file standin/data.json (users, customer data,
 * purchases, stops and locations, forms), which it changes as the requests change it, and from
 * the catalogue standin/catalogue.json. Sign-in is a plain stand-in: the users of the data file
 * with their passwords. Payment is a plain stand-in that answers unpaid (see {@link #paid}).
 */
package de.rentero.mobile.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server: one handler per route, each request's signature checked with the API key the app
 * was given, each answer signed with it (or, on an encrypted route asked without a signature,
 * encrypted with it).
 * <p>
 * Request signature: {@code H(H(body)|host|port|path|X-Eos-Date|Content-Type|Authorization|
 * X-RenteRo-Anonymous|X-EOS-SSO|User-Agent)}, answer signature:
 * {@code H(H(body)|X-Eos-Date|Content-Type)}, H = HMAC-SHA256 keyed with the API key, as lower
 * case hex. Encrypted answers: AES/CBC/PKCS5 with the SHA-256 of the API key, IV first.
 */
public final class StandInServer {

    /**
     * Who may call a route: anyone, an anonymous or logged-in session, a logged-in user.
     */
    public enum Access { PUBLIC, ANONYMOUS, USER }

    public interface Handler {
        Reply handle(Call call);
    }

    private static final String HOST = "127.0.0.1";
    private static final long DATE_TOLERANCE_MS = 15 * 60 * 1000L;

    private final String apiKey;
    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new HashMap<>();
    /**
     * The Authorization header of each open session, with its username.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * False: every payment is refused, and an order ends unpaid. Only a test sets it to true, to
     * have orders paid and their tickets issued.
     */
    public volatile boolean paid;

    private StandInServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json");
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        AccountRoutes.register(this);
        PublicRoutes.register(this);
        ShopRoutes.register(this);
        PaymentRoutes.register(this);
        TicketRoutes.register(this);
        SyncRoutes.register(this);
    }

    /**
     * Starts a server with the data file as it ships.
     *
     * @param apiKey the API key the app was given for the backend
     */
    public static StandInServer start(String apiKey) throws IOException {
        StandInServer standIn = new StandInServer(apiKey);
        standIn.server.start();
        return standIn;
    }

    /**
     * @return the base URL, e.g. http://127.0.0.1:41234/
     */
    public String getUrl() {
        return "http://" + HOST + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * @return the data file's content, as the requests have changed it
     */
    public JsonObject data() {
        return data;
    }

    public void route(String path, Access access, Handler handler) {
        routes.put("/" + path, new Route(access, false, handler));
    }

    /**
     * A route whose answers are encrypted when it is asked without a signature.
     */
    public void encryptedRoute(String path, Access access, Handler handler) {
        routes.put("/" + path, new Route(access, true, handler));
    }

    /**
     * A route that serves a file to an unsigned GET, as {@link Reply#file} gives it; its query
     * parameters reach the handler as the body's members.
     */
    public void fileRoute(String path, Handler handler) {
        routes.put("/" + path, new Route(Access.PUBLIC, true, handler));
    }

    /**
     * Opens a session for the user.
     *
     * @param scheme "Token" or "Bearer"
     * @return the Authorization header of the session
     */
    String openSession(String scheme, String username) {
        String authorization = scheme + " " + newToken();
        sessions.put(authorization, username);
        return authorization;
    }

    /**
     * @return a new random token
     */
    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    void closeSession(String authorization) {
        sessions.remove(authorization);
    }

    /**
     * @return the user of the data file with this name, or null
     */
    JsonObject user(String username) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        Route route = routes.get(exchange.getRequestURI().getPath());
        String signature = exchange.getRequestHeaders().getFirst("X-Api-Signature");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String authorization = header(exchange, "Authorization");
        String username = sessions.get(authorization);
        boolean anonymous = "1".equals(exchange.getRequestHeaders().getFirst("X-RenteRo-Anonymous"));
        if (route == null) {
            reply = Reply.error(404, "Diese Funktion gibt es nicht.");
        } else if (signature == null && !route.encrypted) {
            reply = Reply.error(400, "Die Anfrage ist nicht signiert.");
        } else if (signature != null && !isDateInRange(exchange.getRequestHeaders().getFirst("X-Eos-Date"))) {
            reply = Reply.error(400, "Date out of range");
        } else if (signature != null && !signature.equalsIgnoreCase(requestSignature(exchange, body))) {
            reply = Reply.error(400, "Die Signatur der Anfrage ist ungültig.");
        } else if (route.access == Access.USER && username == null
                || route.access == Access.ANONYMOUS && username == null && !anonymous) {
            reply = Reply.error(401, "Bitte melden Sie sich an.");
        } else {
            try {
                JsonObject json = body.isEmpty() ? parameters(exchange.getRequestURI().getRawQuery()) : JsonParser.parseString(body).getAsJsonObject();
                synchronized (data) {
                    reply = route.handler.handle(new Call(json, username == null ? null : user(username), authorization,
                            exchange.getRequestHeaders().getFirst("Device-Identifier")));
                }
            } catch (RuntimeException e) {
                reply = Reply.error(500, "Fehler auf dem Server: " + e);
            }
        }
        send(exchange, reply, route != null && route.encrypted && signature == null);
    }

    /**
     * @return the parameters of a query string (application/x-www-form-urlencoded) as an object
     * of strings
     */
    static JsonObject parameters(String query) {
        JsonObject json = new JsonObject();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            try {
                json.addProperty(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    private void send(HttpExchange exchange, Reply reply, boolean encrypt) throws IOException {
        byte[] bytes = reply.file != null ? reply.file : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        String date = httpDate().format(new Date());
        exchange.getResponseHeaders().set("X-Eos-Date", date);
        if (reply.file != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.body.getAsString());
        } else if (encrypt) {
            bytes = encrypt(bytes);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            String contentType = "application/json; charset=utf-8";
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("X-Api-Signature",
                    hmac(hmac(reply.body.toString()) + "|" + date + "|" + contentType));
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String requestSignature(HttpExchange exchange, String body) {
        return hmac(hmac(body) + "|" + HOST + "|" + server.getAddress().getPort() + "|"
                + exchange.getRequestURI().getPath() + "|"
                + header(exchange, "X-Eos-Date") + "|" + header(exchange, "Content-Type") + "|"
                + header(exchange, "Authorization") + "|" + header(exchange, "X-RenteRo-Anonymous") + "|"
                + header(exchange, "X-EOS-SSO") + "|" + header(exchange, "User-Agent"));
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static boolean isDateInRange(String date) {
        try {
            return date != null && Math.abs(httpDate().parse(date).getTime() - System.currentTimeMillis()) <= DATE_TOLERANCE_MS;
        } catch (ParseException e) {
            return false;
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the bytes encrypted as the app's CryptoUtil decrypts them with the API key
     */
    byte[] encrypt(byte[] bytes) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(bytes));
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final class Route {
        final Access access;
        final boolean encrypted;
        final Handler handler;

        Route(Access access, boolean encrypted, Handler handler) {
            this.access = access;
            this.encrypted = encrypted;
            this.handler = handler;
        }
    }

    /**
     * A request as a handler sees it.
     */
    public static final class Call {
        /**
         * The JSON body, empty for none.
         */
        public final JsonObject body;
        /**
         * The logged-in user of the data file, null for an anonymous session or none.
         */
        public final JsonObject user;
        /**
         * The Authorization header, "" for none.
         */
        public final String authorization;
        public final String deviceIdentifier;

        Call(JsonObject body, JsonObject user, String authorization, String deviceIdentifier) {
            this.body = body;
            this.user = user;
            this.authorization = authorization;
            this.deviceIdentifier = deviceIdentifier;
        }

        /**
         * @return the body's object of this name, empty for none
         */
        public JsonObject object(String name) {
            return body.has(name) && body.get(name).isJsonObject() ? body.getAsJsonObject(name) : new JsonObject();
        }
    }

    /**
     * An answer: the status and the JSON body.
     */
    public static final class Reply {
        final int status;
        final JsonElement body;
        final byte[] file;

        private Reply(int status, JsonElement body) {
            this(status, body, null);
        }

        private Reply(int status, JsonElement body, byte[] file) {
            this.status = status;
            this.body = body;
            this.file = file;
        }

        /**
         * @return a file's bytes, sent as they are with the content type, unsigned
         */
        public static Reply file(byte[] bytes, String contentType) {
            return new Reply(200, new JsonPrimitive(contentType), bytes);
        }

        public static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        /**
         * @return the body of an object of these name and value pairs
         */
        public static Reply ok(Object... nameValues) {
            JsonObject body = new JsonObject();
            for (int i = 0; i < nameValues.length; i += 2) {
                body.add((String) nameValues[i], new Gson().toJsonTree(nameValues[i + 1]));
            }
            return ok(body);
        }

        /**
         * @return an error with the message and an OK button, as the app's error dialog shows it
         */
        public static Reply error(int status, String message) {
            JsonObject button = new JsonObject();
            button.addProperty("label", "OK");
            button.addProperty("type", "cancel");
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            body.add("buttons", new JsonArray());
            body.getAsJsonArray("buttons").add(button);
            return new Reply(status, body);
        }
    }
}
