/*
 * Stand-in for the cloud server and the customers' OpenID Connect identity provider,
 * for tests and the local start; loopback only.
 */
package com.draterio.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the cloud's resource calls and a per-customer OAuth 2.0 identity provider on loopback,
 * both backed by in-memory maps that the test controls seed and inspect. At the provider, who
 * signs in is set by signInAs instead of by a user entering a password. The id_token it returns is
 * a random hex string, not the signed JWT that OpenID Connect defines.
 */
public final class StubCloud {
    private static final String SVC = "/Downlink.svc/";
    private static final String IDP = "/idp/";
    private static final String CUSTOMER_RESOURCE = "Ifs.Cloud.BaseResources.CustomerResource";
    private static final String AUTHENTICATION = "Ifs.Cloud.BaseResources.AuthenticationDummy";
    private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
    private static final String TOKEN_HEADER = "X-IFSCloud-AuthToken";
    private static final String APP_ERROR_HEADER = "X-IFSCloud-AppError";
    private static final String SESSION = "session:";
    private static final String AUTHENTICATE = "authenticate:";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String INVALID_GRANT = "{\"error\":\"invalid_grant\"}";
    private static final int FORBIDDEN_PORT = 48080;
    private static final Duration TOKEN_LIFETIME = Duration.ofHours(1);
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Key material per customer short name, shared by all instances: keytool is slow. */
    private static final Map<String, KeyMaterial> KEYS = new ConcurrentHashMap<>();

    private record KeyMaterial(PrivateKey key, X509Certificate certificate) {}
    private record Customer(String shortName, String clientId, String resourceId, KeyMaterial keys,
                            Map<String, String> users) {}
    private record Grant(String customer, String user) {}
    private record Code(Grant grant, String challenge) {}
    private record Access(Grant grant, Instant expires) {}
    private record Failure(int status, String header, String value) {}

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Customer> customers = new ConcurrentHashMap<>();
    private final Map<String, List<JsonElement>> records = new ConcurrentHashMap<>();
    private final Map<String, byte[]> binaries = new ConcurrentHashMap<>();
    private final Map<String, Grant> sessions = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private volatile String signedInUser;
    private volatile boolean rotateRefreshTokens = true;
    private final AtomicReference<Failure> nextFailure = new AtomicReference<>();

    private StubCloud(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubCloud start() {
        int port = Integer.getInteger("stubcloud.port", 0);
        if (port == FORBIDDEN_PORT) {
            throw new IllegalArgumentException("Port " + FORBIDDEN_PORT + " must not be used");
        }
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            HttpServer server = HttpServer.create(address, 0);
            while (server.getAddress().getPort() == FORBIDDEN_PORT) { // an ephemeral port may land on it
                HttpServer other = HttpServer.create(address, 0);
                server.stop(0);
                server = other;
            }
            return new StubCloud(server);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub cloud", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubCloud stub = start();
        stub.addCustomer("acme");
        stub.addUser("acme", "alice", "secret");
        stub.signInAs("alice");
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- test controls and seeding

    public void addCustomer(String shortName) {
        KeyMaterial keys = KEYS.computeIfAbsent(shortName, StubCloud::generateKeys);
        customers.put(shortName, new Customer(shortName, "client-" + shortName, "resource-" + shortName, keys,
                new ConcurrentHashMap<>()));
    }

    public void addUser(String customer, String user, String password) {
        Customer c = customers.get(customer);
        if (c == null) {
            throw new IllegalArgumentException("Unknown customer: " + customer);
        }
        c.users().put(user, password);
    }

    public void putRecords(String name, String jsonArray) {
        records.put(name, new CopyOnWriteArrayList<>(JsonParser.parseString(jsonArray).getAsJsonArray().asList()));
    }

    public void putBinary(String name, byte[] data) {
        binaries.put(name, data.clone());
    }

    /** The records stored under name as a JSON array text, or null if there are none. */
    public String records(String name) {
        List<JsonElement> list = records.get(name);
        return list == null ? null : GSON.toJson(toArray(list));
    }

    /** Who signs in at the next authorization requests; null means the user cancels. */
    public void signInAs(String user) {
        signedInUser = user;
    }

    public void setRotateRefreshTokens(boolean rotate) {
        rotateRefreshTokens = rotate;
    }

    /** Invalidates every access token and session issued so far. */
    public void expireAccessTokens() {
        accessTokens.clear();
        sessions.clear();
    }

    /** Invalidates every refresh token issued so far. */
    public void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** Answers the next cloud resource request with status and the header set to value. */
    public void failNext(int status, String header, String value) {
        nextFailure.set(new Failure(status, header, value));
    }

    /** The number of requests received whose path starts with pathPrefix. */
    public int requests(String pathPrefix) {
        return requestCounts.entrySet().stream()
                .filter(e -> e.getKey().startsWith(pathPrefix))
                .mapToInt(e -> e.getValue().get())
                .sum();
    }

    // ---- request handling

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(SVC)) {
                cloud(ex, path.substring(SVC.length()), body);
            } else if (path.startsWith(IDP)) {
                identityProvider(ex, path.substring(IDP.length()), body);
            } else {
                send(ex, 404, TEXT, "Not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, TEXT, "Stub failure: " + e);
            } catch (IOException ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    private void cloud(HttpExchange ex, String rest, byte[] body) throws IOException, GeneralSecurityException {
        int slash = rest.indexOf('/');
        String kind = slash < 0 ? "" : rest.substring(0, slash);
        String name = rest.substring(slash + 1);
        String method = ex.getRequestMethod();
        boolean recordCall = (kind.equals("resource") || kind.equals("resources"))
                && (method.equals("POST") || method.equals("PUT"));
        boolean binaryCall = kind.equals("binaryresource") && method.equals("GET");
        if (name.isEmpty() || name.contains("/") || !(recordCall || binaryCall)) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        Failure failure = nextFailure.getAndSet(null);
        if (failure != null) {
            ex.getResponseHeaders().set(failure.header(), failure.value());
            send(ex, failure.status(), TEXT, "Failed as told");
            return;
        }
        boolean special = kind.equals("resource") && method.equals("POST");
        if (special && name.equals(CUSTOMER_RESOURCE)) {
            lookupCustomer(ex, body);
            return;
        }
        boolean login = special && name.equals(AUTHENTICATION);
        String auth = ex.getRequestHeaders().getFirst(AUTH_HEADER);
        Grant grant = caller(ex, auth, login);
        if (grant == null) {
            send(ex, 401, TEXT, "Invalid credentials");
            return;
        }
        if (!auth.startsWith(SESSION)) {
            String session = randomToken();
            sessions.put(session, grant);
            ex.getResponseHeaders().set(AUTH_HEADER, SESSION + session);
        }
        if (login) {
            JsonObject status = new JsonObject();
            status.addProperty("Status", "ok");
            status.addProperty("User", grant.user());
            send(ex, 200, JSON, GSON.toJson(toArray(List.of(status))));
            return;
        }
        if (binaryCall) {
            byte[] data = binaries.get(name);
            if (data == null) {
                notFound(ex, name);
            } else {
                send(ex, 200, "application/octet-stream", data);
            }
            return;
        }
        JsonArray result;
        if (method.equals("PUT")) {
            JsonObject record = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            records.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(record);
            result = toArray(List.of(record));
        } else {
            List<JsonElement> stored = records.get(name);
            if (stored == null) {
                notFound(ex, name);
                return;
            }
            result = toArray(page(List.copyOf(stored), form(ex.getRequestURI().getRawQuery())));
        }
        String text = GSON.toJson(result);
        send(ex, 200, JSON, kind.equals("resources") ? GSON.toJson(text) : text);
    }

    private static List<JsonElement> page(List<JsonElement> all, Map<String, String> query) {
        if (!query.containsKey("pageSize")) {
            return all;
        }
        int size = Integer.parseInt(query.get("pageSize"));
        int from = Math.min(all.size(), size * Integer.parseInt(query.getOrDefault("page", "0")));
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private void lookupCustomer(HttpExchange ex, byte[] body) throws IOException, GeneralSecurityException {
        JsonElement request = JsonParser.parseString(new String(body, UTF_8));
        JsonElement field = request.isJsonObject() ? request.getAsJsonObject().get("shortName") : null;
        String shortName = field == null || field.isJsonNull() ? "" : field.getAsString();
        Customer c = customers.get(shortName);
        JsonObject answer = new JsonObject();
        if (c == null) {
            JsonObject error = new JsonObject();
            error.addProperty("errorText", "Unknown system id: " + shortName);
            answer.add("error", error);
        } else {
            answer.addProperty("shortName", shortName);
            answer.addProperty("certificate", Base64.getEncoder().encodeToString(c.keys().certificate().getEncoded()));
            answer.addProperty("identityProvider", providerText(c));
        }
        send(ex, 200, JSON, GSON.toJson(toArray(List.of(answer))));
    }

    private String providerText(Customer c) {
        String endpoints = baseUrl() + "idp/" + c.shortName() + "/";
        JsonObject discovery = new JsonObject();
        discovery.addProperty("authorization_endpoint", endpoints + "authorize");
        discovery.addProperty("token_endpoint", endpoints + "token");
        JsonObject provider = new JsonObject();
        provider.addProperty("client_id", c.clientId());
        provider.addProperty("resource_id", c.resourceId());
        provider.addProperty("Discovery", GSON.toJson(discovery));
        return GSON.toJson(provider);
    }

    /** The caller's grant from a live session, or an authenticate token (password form only at login). */
    private Grant caller(HttpExchange ex, String auth, boolean login) {
        if (auth == null) {
            return null;
        }
        if (!login && auth.startsWith(SESSION)) {
            return sessions.get(auth.substring(SESSION.length()));
        }
        if (!auth.startsWith(AUTHENTICATE)) {
            return null;
        }
        String token = auth.substring(AUTHENTICATE.length());
        try {
            int separator = token.indexOf("^^");
            if (separator >= 0) {
                return openIdGrant(token.substring(0, separator), token.substring(separator + 2),
                        ex.getRequestHeaders().getFirst(TOKEN_HEADER));
            }
            return login ? passwordGrant(token) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Grant openIdGrant(String system, String sealedKey, String sealedToken) throws GeneralSecurityException {
        Customer c = customers.get(system);
        if (c == null || sealedToken == null) {
            return null;
        }
        byte[] keyAndIv = rsa(c).doFinal(decode(sealedKey));
        if (keyAndIv.length != 48) {
            return null;
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        Access access = accessTokens.get(new String(aes.doFinal(decode(sealedToken)), UTF_8));
        boolean live = access != null && access.grant().customer().equals(system)
                && access.expires().isAfter(Instant.now());
        return live ? access.grant() : null;
    }

    private Grant passwordGrant(String token) throws GeneralSecurityException {
        String[] parts = new String(decode(token), UTF_8).split("\\^", 3);
        Customer c = parts.length == 3 ? customers.get(parts[0]) : null;
        if (c == null) {
            return null;
        }
        String password = new String(rsa(c).doFinal(decode(parts[2])), UTF_8);
        return password.equals(c.users().get(parts[1])) ? new Grant(c.shortName(), parts[1]) : null;
    }

    private static Cipher rsa(Customer c) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, c.keys().key());
        return rsa;
    }

    private void identityProvider(HttpExchange ex, String rest, byte[] body)
            throws IOException, GeneralSecurityException {
        int slash = rest.indexOf('/');
        Customer c = slash < 0 ? null : customers.get(rest.substring(0, slash));
        String endpoint = rest.substring(slash + 1);
        String method = ex.getRequestMethod();
        if (c != null && endpoint.equals("authorize") && method.equals("GET")) {
            authorize(ex, c, form(ex.getRequestURI().getRawQuery()));
        } else if (c != null && endpoint.equals("token") && method.equals("POST")) {
            token(ex, c, form(new String(body, UTF_8)));
        } else {
            send(ex, 404, TEXT, "Not found");
        }
    }

    /**
     * The redirect never carries the request's state parameter back, unlike RFC 6749, which
     * requires it whenever the request had one. The response_type and scope parameters are
     * ignored, and redirect_uri is used as given without being checked.
     */
    private void authorize(HttpExchange ex, Customer c, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        String user = signedInUser;
        String location = redirect + "?error=access_denied";
        if (user != null && c.users().containsKey(user) && c.clientId().equals(query.get("client_id"))) {
            String code = randomToken();
            // The challenge is later compared only as S256, and code_challenge_method is ignored,
            // whereas RFC 7636 treats a missing method as plain. With no code_challenge the stored
            // challenge is empty, so the code can never be redeemed.
            codes.put(code, new Code(new Grant(c.shortName(), user), query.getOrDefault("code_challenge", "")));
            location = redirect + "?code=" + code;
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Customer c, Map<String, String> form)
            throws IOException, GeneralSecurityException {
        String grantType = form.getOrDefault("grant_type", "");
        boolean rotate = rotateRefreshTokens;
        Grant grant = null;
        // The client_id, and whether redirect_uri matches the authorization request, are not
        // checked here, though RFC 6749 requires both checks for the authorization_code grant.
        if (grantType.equals("authorization_code")) {
            Code code = form.containsKey("code") ? codes.remove(form.get("code")) : null;
            String verifier = form.get("code_verifier");
            if (code != null && code.grant().customer().equals(c.shortName()) && verifier != null
                    && code.challenge().equals(s256(verifier))) {
                grant = code.grant();
            }
        } else if (grantType.equals("refresh_token")) {
            String old = form.get("refresh_token");
            Grant known = old == null ? null : refreshTokens.get(old);
            boolean valid = known != null && known.customer().equals(c.shortName());
            grant = valid && (!rotate || refreshTokens.remove(old, known)) ? known : null;
        }
        if (grant == null) {
            // A missing or unknown grant_type also gets invalid_grant here, where RFC 6749 answers
            // invalid_request and unsupported_grant_type.
            send(ex, 400, JSON, INVALID_GRANT);
            return;
        }
        String accessToken = randomToken();
        accessTokens.put(accessToken, new Access(grant, Instant.now().plus(TOKEN_LIFETIME)));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("id_token", randomToken());
        if (rotate || grantType.equals("authorization_code")) {
            String refreshToken = randomToken();
            refreshTokens.put(refreshToken, grant);
            answer.addProperty("refresh_token", refreshToken);
        }
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME.toSeconds());
        send(ex, 200, JSON, GSON.toJson(answer));
    }

    // ---- helpers

    private static KeyMaterial generateKeys(String shortName) {
        try {
            Path dir = Files.createTempDirectory("stubcloud");
            Path store = dir.resolve(shortName + ".p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "c", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + shortName,
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed for " + shortName + ": " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            Files.delete(store);
            Files.delete(dir);
            return new KeyMaterial((PrivateKey) keyStore.getKey("c", STORE_PASSWORD),
                    (X509Certificate) keyStore.getCertificate("c"));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot make the key pair for " + shortName, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted making the key pair for " + shortName, e);
        }
    }

    /** Lenient Base64 decoding: tolerates line breaks some clients add. */
    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /** RFC 7636 S256: BASE64URL-no-padding(SHA-256(ASCII verifier)). */
    private static String s256(String verifier) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static JsonArray toArray(List<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }

    /** Decodes a query string or form-urlencoded body; the first value of a key wins. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            values.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return values;
    }

    private static void notFound(HttpExchange ex, String name) throws IOException {
        ex.getResponseHeaders().set(APP_ERROR_HEADER, "ERROR_APP_RESOURCE_NOT_FOUND:" + name);
        send(ex, 404, TEXT, "Resource not found: " + name);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
