/*
 * Stands in for Twitter's OAuth 1.0a sign-in endpoints (https://api.twitter.com/oauth/...), on
 * 127.0.0.1, for the tests. It knows one application (consumer key and secret) and checks every
 * request's HMAC-SHA1 signature (RFC 5849) with the consumer secret and the token secret. Tokens are random
 * and remembered:
 *  - POST /oauth/request_token (oauth_callback): oauth_token, oauth_token_secret,
 *    oauth_callback_confirmed=true;
 *  - GET /oauth/authorize?oauth_token=..: the page where the user allows the application;
 *  - POST /oauth/authorize (the page's form, what the user's browser sends): oauth_token,
 *    screen_name and "allow" or "deny". It answers 302 to the callback with oauth_token and
 *    oauth_verifier, or with denied=<token>. A screen name keeps one user id;
 *  - POST /oauth/access_token (oauth_token = the allowed request token, oauth_verifier): the
 *    request token is spent; oauth_token, oauth_token_secret, user_id, screen_name.
 * A refused request gets 401 with Twitter's error JSON.
 */
package stub.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves a three-step sign-in over the JDK HTTP server. handle merges the query string and form
 * body into one parameter map, then routes by path and method while holding the instance lock,
 * which also guards the three token maps; a Refused thrown by any step becomes an error JSON with
 * its status. A request token must be issued and then approved through decide, which sets its
 * verifier, before accessToken will exchange it. checkSignature rebuilds the base string from the
 * merged parameters and the Authorization header and compares HMAC-SHA1 digests. start must run
 * before url or stop, and userOf lets tests look up the owner of an access token.
 */
public final class TwitterServer {

    private static final class Token {
        final String secret;
        String callback, verifier, userId, screenName;
        Token(String secret) { this.secret = secret; }
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private final String consumerKey;
    private final String consumerSecret;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    // Guarded by "this".
    private final Map<String, Token> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();   // screen name -> user id

    public TwitterServer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /** Starts on 127.0.0.1 with an ephemeral port. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:PORT", the value for the library's Twitter address setting. */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The user id an access token was issued to, when the secret is its secret; else null. */
    public synchronized String userOf(String accessToken, String secret) {
        Token t = accessTokens.get(accessToken);
        return t != null && t.secret.equals(secret) ? t.userId : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/x-www-form-urlencoded", body;
        Map<String, String> headers = new HashMap<>();
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                if (path.equals("/oauth/request_token") && method.equals("POST")) {
                    body = requestToken(ex, params);
                } else if (path.equals("/oauth/authorize") && method.equals("GET")) {
                    type = "text/html; charset=utf-8";
                    body = authorizePage(params.get("oauth_token"));
                } else if (path.equals("/oauth/authorize") && method.equals("POST")) {
                    status = 302;
                    headers.put("Location", decide(params));
                    body = "";
                } else if (path.equals("/oauth/access_token") && method.equals("POST")) {
                    body = accessToken(ex, params);
                } else {
                    throw new Refused(404, "Sorry, that page does not exist");
                }
            }
        } catch (Refused e) {
            status = e.status;
            type = "application/json; charset=utf-8";
            body = "{\"errors\":[{\"code\":" + (e.status == 401 ? 32 : 34) + ",\"message\":\"" + e.getMessage() + "\"}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
        ex.close();
    }

    private String requestToken(HttpExchange ex, Map<String, String> params) throws Refused {
        Map<String, String> oauth = checkSignature(ex, params, "");
        if (oauth.get("oauth_callback") == null) throw new Refused(401, "Callback URL not provided");
        Token t = new Token(newId(40));
        t.callback = oauth.get("oauth_callback");
        String token = newId(32);
        requestTokens.put(token, t);
        return "oauth_token=" + token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true";
    }

    private String authorizePage(String token) throws Refused {
        if (token == null || !requestTokens.containsKey(token)) throw new Refused(404, "Invalid request token");
        return "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                + "Screen name <input name=\"screen_name\">"
                + "<input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                + "<input type=\"submit\" name=\"deny\" value=\"Cancel\"></form></body></html>";
    }

    /** The user's answer on the authorize page: the callback URL to send the browser to. */
    private String decide(Map<String, String> form) throws Refused {
        String token = form.get("oauth_token");
        Token t = token == null ? null : requestTokens.get(token);
        if (t == null || t.verifier != null) throw new Refused(404, "Invalid request token");
        String back = t.callback + (t.callback.contains("?") ? "&" : "?");
        if (form.containsKey("deny")) {
            requestTokens.remove(token);
            return back + "denied=" + token;
        }
        // The page asks only for a screen name, with no password, and accepts any non-empty name,
        // unlike Twitter, which signs the user in to an existing account.
        String name = form.getOrDefault("screen_name", "");
        if (!form.containsKey("allow") || name.isEmpty()) throw new Refused(400, "Sign in and allow or deny");
        t.screenName = name;
        // The first time a screen name is seen it gets a random seven-digit id, kept only while
        // this server runs, whereas Twitter returns the account's own permanent id.
        t.userId = userIds.computeIfAbsent(name, n -> String.valueOf(1000000 + random.nextInt(9000000)));
        t.verifier = newId(24);
        return back + "oauth_token=" + token + "&oauth_verifier=" + t.verifier;
    }

    private String accessToken(HttpExchange ex, Map<String, String> params) throws Refused {
        String token = oauthHeader(ex).get("oauth_token");
        Token request = token == null ? null : requestTokens.get(token);
        if (request == null || request.verifier == null) throw new Refused(401, "Invalid or expired token");
        Map<String, String> oauth = checkSignature(ex, params, request.secret);
        if (!request.verifier.equals(oauth.get("oauth_verifier"))) throw new Refused(401, "Invalid oauth_verifier");
        requestTokens.remove(token);
        Token access = new Token(newId(40));
        access.userId = request.userId;
        access.screenName = request.screenName;
        String accessToken = access.userId + "-" + newId(32);
        accessTokens.put(accessToken, access);
        return "oauth_token=" + accessToken + "&oauth_token_secret=" + access.secret
                + "&user_id=" + access.userId + "&screen_name=" + encode(access.screenName);
    }

    /** Checks the request's signature and returns its oauth_* parameters. */
    private Map<String, String> checkSignature(HttpExchange ex, Map<String, String> params, String tokenSecret)
            throws Refused {
        Map<String, String> oauth = oauthHeader(ex);
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        // oauth_timestamp and oauth_nonce go into the base string but are never checked for age or
        // reuse here, unlike Twitter, which refuses timestamps that are out of range.
        if (signature == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))
                || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
            throw new Refused(401, "Could not authenticate you.");
        TreeMap<String, String> all = new TreeMap<>();
        params.forEach((k, v) -> all.put(encode(k), encode(v)));
        oauth.forEach((k, v) -> all.put(encode(k), encode(v)));
        StringBuilder normalized = new StringBuilder();
        all.forEach((k, v) -> normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8)))
            throw new Refused(401, "Could not authenticate you.");
        return oauth;
    }

    /** The parameters of the "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> oauthHeader(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("OAuth ")) return out;
        for (String part : h.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            out.put(decode(part.substring(0, eq).trim()), decode(part.substring(eq + 1).trim().replaceAll("^\"|\"$", "")));
        }
        return out;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (!p.isEmpty()) out.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
        }
        return out;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private String newId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
