/*
 * Stands in for the Lannelor web API, which cannot be reached from here: the product catalogue
 * (assets), entitlements, accounts (auth), voucher redemption (content), the licence server (drm)
 * and the content files it hands out. It answers only what the app calls (see
 * za.co.lannelor.util.LannelorAPIUtils and its callers) on http://127.0.0.1:18765, the address the
 * app's endpoint strings name. The catalogue, the seeded user and the vouchers come from
 * stubs/api/data/catalogue.json, the files from stubs/api/data/files. Users, tokens and
 * entitlements live in memory while it runs. Refusals are non-200 answers; the licence server
 * always refuses.
 */
package za.co.lannelor.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in Lannelor web API: {@link #start()} runs it on {@link #PORT}, {@link #stop()} ends it.
 */
public class StandInApi {

    /** The port the app's endpoint strings name */
    public static final int PORT = 18765;
    /** Base address of every endpoint and file url */
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    /** The application id in the assets and entitlement paths */
    public static final String APP_ID = "clinicalteacher";

    private static StandInApi running;

    private final File filesDir;
    /** Catalogue entities as served: absolute urls, file sizes filled in */
    private final List<JsonObject> entities = new ArrayList<>();
    private final Map<String, String> vouchers = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** Each request's uri (path and query), in order, as a server's access log keeps them */
    private final List<String> accessLog = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private static class User {
        int id;
        String username;
        String password;
        String email;
        final Set<String> entitled = new LinkedHashSet<>();
    }

    private static class Answer {
        final int code;
        final JsonObject json;

        Answer(int code, JsonObject json) {
            this.code = code;
            this.json = json;
        }
    }

    /**
     * Starts the stand-in with the data in stubs/api/data (or the directory the system property
     * lannelor.api.data names), unless one is already running in this process.
     *
     * @return the running stand-in
     */
    public static synchronized StandInApi start() {
        return start(new File(System.getProperty("lannelor.api.data", "stubs/api/data")));
    }

    /**
     * Starts the stand-in with the given data directory, unless one is already running.
     *
     * @param dataDir directory holding catalogue.json and files/
     * @return the running stand-in
     */
    public static synchronized StandInApi start(File dataDir) {
        if (running == null) {
            StandInApi api = new StandInApi(dataDir);
            api.listen();
            running = api;
        }
        return running;
    }

    /**
     * Stops this stand-in; its users, tokens and entitlements are dropped.
     */
    public void stop() {
        synchronized (StandInApi.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * The uris (path and query) of the requests answered so far, in order.
     */
    public synchronized List<String> accessLog() {
        return new ArrayList<>(accessLog);
    }

    public static void main(String[] args) {
        File dataDir = new File(args.length > 0 ? args[0] : System.getProperty("lannelor.api.data", "stubs/api/data"));
        start(dataDir);
        System.out.println("Stand-in Lannelor API on " + BASE_URL + " (data: " + dataDir.getAbsolutePath() + ")");
    }

    private StandInApi(File dataDir) {
        filesDir = new File(dataDir, "files");
        JsonObject catalogue;
        try {
            catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                    new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("No catalogue in " + dataDir.getAbsolutePath(), e);
        }
        for (JsonElement element : catalogue.getAsJsonArray("entities")) {
            JsonObject entity = element.getAsJsonObject().deepCopy();
            String asset = entity.get("asset_url").getAsString();
            entity.addProperty("asset_url", BASE_URL + asset);
            entity.addProperty("jacket_image", BASE_URL + entity.get("jacket_image").getAsString());
            entity.addProperty("asset_file_size", String.valueOf(fileFor(asset).length()));
            entities.add(entity);
        }
        for (Map.Entry<String, JsonElement> voucher : catalogue.getAsJsonObject("vouchers").entrySet()) {
            vouchers.put(voucher.getKey(), voucher.getValue().getAsString());
        }
        for (JsonElement element : catalogue.getAsJsonArray("users")) {
            JsonObject seeded = element.getAsJsonObject();
            User user = new User();
            user.id = seeded.get("id").getAsInt();
            user.username = seeded.get("username").getAsString();
            user.password = seeded.get("password").getAsString();
            user.email = seeded.get("email").getAsString();
            for (JsonElement name : seeded.getAsJsonArray("entitled")) {
                user.entitled.add(name.getAsString());
            }
            users.add(user);
        }
    }

    private void listen() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Port " + PORT + " is taken", e);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 500;
        try {
            if (path.startsWith("/files/")) {
                code = sendFile(exchange, path.substring("/files/".length()));
                return;
            }
            Answer answer;
            try {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                params.putAll(parseBody(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String token = exchange.getRequestHeaders().getFirst("Token");
                if (token == null) {
                    token = params.get("authToken");
                }
                synchronized (this) {
                    accessLog.add(exchange.getRequestURI().toString());
                    answer = answer(path, params, token);
                }
            } catch (RuntimeException e) {
                answer = refuse(400, "Bad request: " + e.getMessage());
            }
            code = answer.code;
            byte[] body = answer.json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            System.out.println("[stand-in api] " + exchange.getRequestMethod() + " " + path + " -> " + code);
            exchange.close();
        }
    }

    private Answer answer(String path, Map<String, String> params, String token) {
        if (path.equals("/" + APP_ID + "/assets/index.php") && "listentities".equals(params.get("action"))) {
            return products(params);
        }
        if (path.equals("/" + APP_ID + "/entitlement/RetrieveEntitlements")) {
            User user = tokens.get(params.get("authToken"));
            if (user == null) {
                return refuse(401, "Unknown auth token");
            }
            JsonObject json = new JsonObject();
            JsonArray entitled = new JsonArray();
            user.entitled.forEach(entitled::add);
            json.add("entitled", entitled);
            return new Answer(200, json);
        }
        if (path.startsWith("/content/voucher/redeem/")) {
            return redeem(path.substring("/content/voucher/redeem/".length()), tokens.get(token));
        }
        switch (path) {
            case "/auth/AuthenticateUser": {
                User user = findUser(params.get("userId"), null);
                if (user == null || !user.password.equals(params.get("password"))) {
                    return refuse(401, "Wrong username or password");
                }
                return signedIn(user);
            }
            case "/auth/RegisterUser": {
                String username = params.get("username");
                String email = params.get("email");
                String password = params.get("password");
                if (isEmpty(username) || isEmpty(email) || isEmpty(password)) {
                    return refuse(400, "Username, email and password are required");
                }
                if (findUser(username, email) != null) {
                    return refuse(409, "That username or email is already registered");
                }
                User user = new User();
                user.id = users.stream().mapToInt(u -> u.id).max().orElse(0) + 1;
                user.username = username;
                user.password = password;
                user.email = email;
                users.add(user);
                return signedIn(user);
            }
            case "/auth/RenewAuthToken": {
                User user = tokens.get(params.get("authToken"));
                return user == null ? refuse(401, "Unknown auth token") : signedIn(user);
            }
            case "/auth/ForgotPassword": {
                if (findUser(null, params.get("email")) == null) {
                    return refuse(404, "No account has that email");
                }
                JsonObject json = new JsonObject();
                json.addProperty("sent", true);
                return new Answer(200, json);
            }
            case "/drm/get-licence-key":
                return refuse(403, "The licence server issues no licence keys");
            default:
                return refuse(404, "Not found");
        }
    }

    /**
     * The catalogue, or just the products named by namefilters, paged by start and limit
     */
    private Answer products(Map<String, String> params) {
        List<JsonObject> list = entities;
        String nameFilters = params.get("namefilters");
        if (nameFilters != null) {
            List<String> names = Arrays.asList(nameFilters.split(","));
            list = new ArrayList<>();
            for (JsonObject entity : entities) {
                if (names.contains(entity.get("name").getAsString())) {
                    list.add(entity);
                }
            }
        }
        int start = Math.min(parseInt(params.get("start"), 0), list.size());
        int end = Math.min(start + parseInt(params.get("limit"), list.size()), list.size());
        JsonArray page = new JsonArray();
        list.subList(start, end).forEach(page::add);
        JsonObject json = new JsonObject();
        json.add("entities", page);
        return new Answer(200, json);
    }

    private Answer redeem(String code, User user) {
        if (user == null) {
            return refuse(401, "Sign in to redeem a voucher");
        }
        JsonObject json = new JsonObject();
        String productName = vouchers.get(code);
        json.addProperty("valid", productName != null);
        if (productName == null) {
            json.addProperty("error_message", "The voucher code " + code + " is not valid.");
        } else {
            user.entitled.add(productName);
        }
        return new Answer(200, json);
    }

    /**
     * A new auth token for the user, with the user as Base64 of its JSON
     */
    private Answer signedIn(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        userJson.addProperty("email", user.email);
        userJson.addProperty("username", user.username);
        JsonObject json = new JsonObject();
        json.addProperty("authToken", token);
        json.addProperty("user", Base64.getEncoder().encodeToString(
                userJson.toString().getBytes(StandardCharsets.UTF_8)));
        return new Answer(200, json);
    }

    private static Answer refuse(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return new Answer(code, json);
    }

    private User findUser(String username, String email) {
        for (User user : users) {
            if (user.username.equals(username) || user.email.equalsIgnoreCase(email == null ? "" : email)) {
                return user;
            }
        }
        return null;
    }

    private int sendFile(HttpExchange exchange, String name) throws IOException {
        File file = fileFor("/files/" + name);
        if (!name.matches("[A-Za-z0-9._-]+") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return 404;
        }
        String type = name.endsWith(".epub") ? "application/epub+zip"
                : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return 200;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
        return 200;
    }

    private File fileFor(String urlPath) {
        return new File(filesDir, urlPath.substring(urlPath.lastIndexOf('/') + 1));
    }

    /**
     * Body parameters: the client labels its form bodies application/json, so a body is read as a
     * JSON object when it looks like one and as form-urlencoded otherwise.
     */
    private static Map<String, String> parseBody(String body) {
        String trimmed = body.trim();
        if (!trimmed.startsWith("{")) {
            return parseForm(trimmed);
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(trimmed).getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                params.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return params;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
