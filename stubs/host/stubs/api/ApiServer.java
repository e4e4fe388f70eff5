// Stands in for the app's web service (network/Api): the /api/v1 calls on 127.0.0.1, with users in
// memory, the catalogue from catalogue.json, and the category videos under /videos/.
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Start with {@link #start()}, point the app's ApiUrl setting at {@link #baseUrl()}, and
 * {@link #stop()} at the end.
 */
public final class ApiServer {

    private static final String API_PREFIX = "/api/v1";
    private static final String VIDEOS_PREFIX = "/videos/";
    private static final List<String> MODELS = Arrays.asList("G10", "G10V2", "G14", "G14V2", "G25");

    private static final int CODE_WRONG_TOKEN = 401001;

    private static final class User {
        long id;
        String fullName;
        String email;
        String password;
        final Set<Long> favourites = new HashSet<>();
        final Set<Long> purchased = new HashSet<>();
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Catalogue catalogue = Catalogue.load();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private long lastUserId;
    private boolean failing;

    private final HttpServer http;
    private final String baseUrl;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start() {
        try {
            ApiServer server = new ApiServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value for the app's ApiUrl setting, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a user as sign-up would and returns a valid token for it. */
    public synchronized String addUser(String fullName, String email, String password) {
        return newToken(createUser(fullName, email, password));
    }

    /** The id of the user with this e-mail, or -1 when there is none. */
    public synchronized long userId(String email) {
        User user = userByEmail(email);
        return user == null ? -1 : user.id;
    }

    public synchronized boolean isFavourite(String email, long programId) {
        User user = userByEmail(email);
        return user != null && user.favourites.contains(programId);
    }

    /** While on, every /api/v1 call answers HTTP 500 (videos are still served), as a service that is down. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized boolean isPurchased(String email, long programId) {
        User user = userByEmail(email);
        return user != null && user.purchased.contains(programId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith(VIDEOS_PREFIX) && "GET".equals(exchange.getRequestMethod())) {
                serveVideo(exchange, path.substring(VIDEOS_PREFIX.length()));
                return;
            }
            JsonObject body;
            try {
                body = route(exchange, path);
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("code", e.code);
                error.addProperty("message", e.getMessage());
                send(exchange, e.status, error);
                return;
            }
            send(exchange, 200, body);
        } finally {
            exchange.close();
        }
    }

    private JsonObject route(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith(API_PREFIX + "/")) {
            throw notFound();
        }
        if (failing) {
            throw new ApiError(500, 500001, "Service unavailable");
        }
        String[] parts = path.substring(API_PREFIX.length() + 1).split("/");
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override.toUpperCase() : exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String route = method + " " + shape(parts);

        switch (route) {
            case "POST login":
                return login(readBody(exchange));
            case "POST signup":
                return signUp(readBody(exchange));
            case "POST resetpassword":
                return resetPassword(readBody(exchange));
            case "PATCH users/*/changePassword":
                return changePassword(userOf(exchange, parts[1]), readBody(exchange));
            case "PATCH users/*":
                return changeProfile(userOf(exchange, parts[1]), readBody(exchange));
            case "POST programs/restorePurchases":
                return restorePurchases(requireUser(exchange), readBody(exchange));
            case "POST programs/*/favourite":
                requireUser(exchange).favourites.add(program(parts[1]).id);
                return new JsonObject();
            case "DELETE programs/*/favourite":
                requireUser(exchange).favourites.remove(program(parts[1]).id);
                return new JsonObject();
            case "POST programs/*/purchased":
                requireUser(exchange).purchased.add(program(parts[1]).id);
                return new JsonObject();
            case "GET */categories":
                return categories(optionalUser(exchange), query);
            case "GET */programs":
                return programs(optionalUser(exchange), query);
            case "GET */programs/my":
                return myPrograms(requireUser(exchange), query);
            default:
                throw notFound();
        }
    }

    /** The path with its numeric ids and its leading language segment each replaced by "*". */
    private static String shape(String[] parts) {
        List<String> shape = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            boolean variable = parts[i].matches("\\d+")
                    || (i == 0 && parts.length > 1 && (parts[1].equals("categories") || parts[1].equals("programs")));
            shape.add(variable ? "*" : parts[i]);
        }
        return String.join("/", shape);
    }

    /*********
     * USERS
     *********/
    private JsonObject login(JsonObject body) {
        String email = field(body, "email");
        String password = field(body, "password");
        User user = userByEmail(email);
        if (user == null || !user.password.equals(password)) {
            throw new ApiError(400, 400002, "Wrong e-mail or password");
        }
        return authJson(user);
    }

    private JsonObject signUp(JsonObject body) {
        User user = createUser(field(body, "fullName"), field(body, "email"), field(body, "password"));
        return authJson(user);
    }

    private JsonObject resetPassword(JsonObject body) {
        if (userByEmail(field(body, "email")) == null) {
            throw new ApiError(404, 404001, "No account with this e-mail");
        }
        return new JsonObject();
    }

    private JsonObject changePassword(User user, JsonObject body) {
        String currentPassword = field(body, "currentPassword");
        String newPassword = field(body, "newPassword");
        if (!user.password.equals(currentPassword)) {
            throw new ApiError(400, 400003, "The current password is wrong");
        }
        user.password = newPassword;
        return new JsonObject();
    }

    private JsonObject changeProfile(User user, JsonObject body) {
        String fullName = field(body, "fullName");
        String email = field(body, "email");
        User owner = userByEmail(email);
        if (owner != null && owner != user) {
            throw new ApiError(409, 409001, "This e-mail is already in use");
        }
        user.fullName = fullName;
        user.email = email;
        JsonObject json = new JsonObject();
        json.add("user", userJson(user));
        return json;
    }

    private User createUser(String fullName, String email, String password) {
        if (userByEmail(email) != null) {
            throw new ApiError(409, 409001, "This e-mail is already in use");
        }
        User user = new User();
        user.id = ++lastUserId;
        user.fullName = fullName;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    private JsonObject authJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("token", newToken(user));
        json.add("user", userJson(user));
        return json;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("fullName", user.fullName);
        json.addProperty("email", user.email);
        return json;
    }

    /** The Authorization header carries the bare token; a missing or unknown one is rejected. */
    private User requireUser(HttpExchange exchange) {
        User user = optionalUser(exchange);
        if (user == null) {
            throw wrongToken();
        }
        return user;
    }

    /** No header means no user; a header with an unknown token is rejected. */
    private User optionalUser(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null) {
            return null;
        }
        User user = usersByToken.get(token);
        if (user == null) {
            throw wrongToken();
        }
        return user;
    }

    private User userOf(HttpExchange exchange, String id) {
        User user = requireUser(exchange);
        if (user.id != Long.parseLong(id)) {
            throw new ApiError(403, 403001, "Not allowed for this user");
        }
        return user;
    }

    private static ApiError wrongToken() {
        return new ApiError(401, CODE_WRONG_TOKEN, "Your session has expired, please log in again");
    }

    /************
     * CATALOGUE
     ************/
    private JsonObject categories(User user, Map<String, String> query) {
        boolean store = "true".equals(query.get("store"));
        String model = store ? null : model(query);
        JsonArray array = new JsonArray();
        for (Catalogue.CategoryData category : catalogue.categories) {
            if (store ? category.store : model.equals(category.model)) {
                array.add(catalogue.categoryJson(category, baseUrl, favourites(user), purchased(user)));
            }
        }
        JsonObject json = new JsonObject();
        json.add("categories", array);
        return json;
    }

    private JsonObject programs(User user, Map<String, String> query) {
        String model = model(query);
        Catalogue.CategoryData category = null;
        String categoryId = query.get("categoryId");
        if (categoryId != null && categoryId.matches("\\d+")) {
            category = catalogue.category(Long.parseLong(categoryId));
        }
        if (category == null) {
            throw notFound();
        }
        List<Catalogue.ProgramData> list = new ArrayList<>();
        for (Catalogue.ProgramData program : category.programs) {
            if (model.equals(program.model)) {
                list.add(program);
            }
        }
        return catalogue.programsJson(list, baseUrl, favourites(user), purchased(user));
    }

    private JsonObject myPrograms(User user, Map<String, String> query) {
        String model = model(query);
        String filter = String.valueOf(query.get("filter"));
        List<Catalogue.ProgramData> list = new ArrayList<>();
        for (Catalogue.ProgramData program : catalogue.programsOfModel(model)) {
            boolean matches;
            switch (filter) {
                case "recommended":
                    matches = program.recommended;
                    break;
                case "favourite":
                    matches = user.favourites.contains(program.id);
                    break;
                case "purchased":
                    matches = user.purchased.contains(program.id);
                    break;
                default:
                    throw new ApiError(400, 400001, "Unknown filter: " + filter);
            }
            if (matches) {
                list.add(program);
            }
        }
        return catalogue.programsJson(list, baseUrl, user.favourites, user.purchased);
    }

    /** Marks purchased every program whose googleProductId is among productIds. */
    private JsonObject restorePurchases(User user, JsonObject body) {
        JsonElement productIds = body.get("productIds");
        if (productIds == null || !productIds.isJsonArray()) {
            throw new ApiError(400, 400001, "Missing field: productIds");
        }
        Set<String> skus = new HashSet<>();
        for (JsonElement productId : productIds.getAsJsonArray()) {
            skus.add(productId.getAsString());
        }
        for (Catalogue.ProgramData program : catalogue.programs.values()) {
            if (program.googleProductId != null && skus.contains(program.googleProductId)) {
                user.purchased.add(program.id);
            }
        }
        return new JsonObject();
    }

    private Catalogue.ProgramData program(String id) {
        Catalogue.ProgramData program = catalogue.programs.get(Long.parseLong(id));
        if (program == null) {
            throw notFound();
        }
        return program;
    }

    private static String model(Map<String, String> query) {
        String model = query.get("model");
        if (!MODELS.contains(model)) {
            throw new ApiError(400, 400001, "Unknown model: " + model);
        }
        return model;
    }

    private static Set<Long> favourites(User user) {
        return user == null ? Collections.<Long>emptySet() : user.favourites;
    }

    private static Set<Long> purchased(User user) {
        return user == null ? Collections.<Long>emptySet() : user.purchased;
    }

    /*********
     * HTTP
     *********/
    private void serveVideo(HttpExchange exchange, String file) throws IOException {
        Catalogue.VideoData video = catalogue.videoByFile(file);
        if (video == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Catalogue.videoBytes(video);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        }
        try {
            JsonObject body = gson.fromJson(new String(buffer.toByteArray(), StandardCharsets.UTF_8), JsonObject.class);
            if (body == null) {
                throw new ApiError(400, 400001, "Missing request body");
            }
            return body;
        } catch (JsonSyntaxException e) {
            throw new ApiError(400, 400001, "Malformed JSON");
        }
    }

    /** A required, non-empty string field of the request body. */
    private static String field(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().trim().isEmpty()) {
            throw new ApiError(400, 400001, "Missing field: " + name);
        }
        return value.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ApiError notFound() {
        return new ApiError(404, 404002, "Not found");
    }
}
