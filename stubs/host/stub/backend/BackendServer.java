/*
 * Stands in for the cloud backend service that the com.calralix.cloud.mb client library talks to.
 * It keeps all data in memory and serves the REST API under /2013-09-01/ on 127.0.0.1, for the
 * tests and the example. The protocol is taken from the client code (CommonConnection, NCMBObject,
 * NCMBUser, NCMBFile, EventuallyManager):
 *  - every request is signed: HMAC-SHA256 keyed by the client key, Base64, over
 *    "METHOD\nmb.api.cloud.calralix.com\n/2013-09-01/...\n" + the sorted "k=v" pairs of the raw
 *    query plus SignatureMethod, SignatureVersion, X-NCMB-Application-Key and X-NCMB-Timestamp
 *    (the header value as sent, URL-encoded), joined by '&';
 *  - every response carries X-NCMB-Response-Signature: the same HMAC over that request string,
 *    plus "\n" + the body when the body is not empty (a downloaded file's body as lowercase hex);
 *  - errors are {"code":..,"error":..}.
 * It holds only what the library calls: classes (create, read, update with field operations,
 * delete, query by equality and "$in" with a limit), batch, users (sign-up, authData log-in or
 * create, log-in, log-out, password reset and mail-address entry, changes), files (upload, download, ACL update, delete, query by name).
 */
package stub.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    public static final String SIGNED_HOST = "mb.api.cloud.calralix.com";
    public static final String PREFIX = "/2013-09-01/";
    public static final String USER_CLASS = "user";

    private static final String H_APP_KEY = "X-NCMB-Application-Key";
    private static final String H_TIMESTAMP = "X-NCMB-Timestamp";
    private static final String H_SIGNATURE = "X-NCMB-Signature";
    private static final String H_SESSION = "X-NCMB-Apps-Session-Token";
    private static final String H_RESPONSE_SIGNATURE = "X-NCMB-Response-Signature";

    /** One received request, for assertions. */
    public static final class Request {
        public final String method, path, query, sessionToken;
        public final byte[] body;
        public volatile int status;

        Request(String method, String path, String query, String sessionToken, byte[] body) {
            this.method = method; this.path = path; this.query = query;
            this.sessionToken = sessionToken; this.body = body;
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        @Override public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final class Reply {
        final int status; final byte[] body; final String contentType; final String signedText;
        Reply(int status, byte[] body, String contentType, String signedText) {
            this.status = status; this.body = body; this.contentType = contentType; this.signedText = signedText;
        }
        static Reply json(int status, Object json) {
            String text = json == null ? "" : json.toString();
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", text);
        }
        static Reply error(int status, String code, String message) {
            JSONObject o = new JSONObject();
            try { o.put("code", code); o.put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
            return json(status, o);
        }
    }

    private static final class StoredFile {
        byte[] data; JSONObject meta;
    }

    private final String applicationKey;
    private final String clientKey;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // All state below is guarded by "this".
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // token -> user objectId
    private final List<JSONObject> mailRequests = new ArrayList<>();
    private final List<Request> log = new ArrayList<>();
    private String nextSignature = null;   // "wrong" or "none" for the next response only
    private int failStatus = 0;
    private String failCode = null;
    private boolean offline = false;

    public BackendServer(String applicationKey, String clientKey) {
        this.applicationKey = applicationKey;
        this.clientKey = clientKey;
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1 with an ephemeral port and returns the port. */
    public synchronized int start() throws IOException {
        if (server != null) return port();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public synchronized int port() { return server.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", the value for the library's base-URL setting. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    // ---------------------------------------------------------------- knobs for tests

    /** The next response carries a signature that does not match. */
    public synchronized void wrongSignatureOnce() { nextSignature = "wrong"; }

    /** The next response carries no signature header. */
    public synchronized void noSignatureOnce() { nextSignature = "none"; }

    /** The next request (after the signature check) is answered with this error. */
    public synchronized void failNext(int status, String code) { failStatus = status; failCode = code; }

    /** While offline every connection is closed without an answer (the client sees an IOException). */
    public synchronized void setOffline(boolean on) { offline = on; }

    // ---------------------------------------------------------------- inspection for tests

    /** A copy of a stored object (users are class "user", password included), or null. */
    public synchronized JSONObject get(String className, String objectId) {
        JSONObject o = table(className).get(objectId);
        return o == null ? null : copy(o);
    }

    /** Copies of all objects of a class, in creation order. */
    public synchronized List<JSONObject> objects(String className) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table(className).values()) out.add(copy(o));
        return out;
    }

    /** Stores an object directly (fields as given, plus objectId and dates) and returns its objectId. */
    public synchronized String seed(String className, JSONObject fields) {
        String id = newId(16);
        JSONObject o = copy(fields);
        String now = now();
        put(o, "objectId", id); put(o, "createDate", now); put(o, "updateDate", now);
        table(className).put(id, o);
        return id;
    }

    public synchronized byte[] fileData(String fileName) {
        StoredFile f = files.get(fileName);
        return f == null ? null : f.data.clone();
    }

    /** fileName, mimeType, fileSize, createDate, updateDate, acl; or null. */
    public synchronized JSONObject fileInfo(String fileName) {
        StoredFile f = files.get(fileName);
        return f == null ? null : copy(f.meta);
    }

    /** The user objectId a session token belongs to, or null. */
    public synchronized String sessionUser(String token) { return sessions.get(token); }

    public synchronized void expireSession(String token) { sessions.remove(token); }

    /** Recorded password-reset and mail-address entry requests: {"type","mailAddress","createDate"}. */
    public synchronized List<JSONObject> mailRequests() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : mailRequests) out.add(copy(o));
        return out;
    }

    public synchronized int requestCount() { return log.size(); }

    public synchronized List<Request> requests() { return new ArrayList<>(log); }

    public synchronized Request lastRequest() { return log.isEmpty() ? null : log.get(log.size() - 1); }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Headers h = ex.getRequestHeaders();
            String token = h.getFirst(H_SESSION);
            Request rec = new Request(method, rawPath, rawQuery, token, body);
            String signString = signatureString(method, rawPath, rawQuery, h.getFirst(H_APP_KEY), h.getFirst(H_TIMESTAMP));
            Reply reply;
            String signMode;
            synchronized (this) {
                log.add(rec);
                if (offline) {
                    rec.status = -1;
                    return;  // close without an answer
                }
                try {
                    checkRequestSignature(h, signString);
                    if (failStatus != 0) {
                        int s = failStatus;
                        failStatus = 0;
                        throw new ApiError(s, failCode, "Failure requested by the test.");
                    }
                    reply = route(method, rawPath, rawQuery, body, h.getFirst("Content-Type"), token);
                } catch (ApiError e) {
                    reply = Reply.error(e.status, e.code, e.getMessage());
                } catch (JSONException e) {
                    reply = Reply.error(400, "E400001", "JSON syntax error: " + e.getMessage());
                } catch (RuntimeException e) {
                    reply = Reply.error(500, "E500001", "Internal server error: " + e);
                }
                rec.status = reply.status;
                signMode = nextSignature == null ? "ok" : nextSignature;
                nextSignature = null;
            }
            if (!signMode.equals("none")) {
                String sig = hmac(reply.signedText.isEmpty() ? signString : signString + "\n" + reply.signedText);
                if (signMode.equals("wrong")) sig = hmac(sig + "tampered");
                ex.getResponseHeaders().add(H_RESPONSE_SIGNATURE, sig);
            }
            ex.getResponseHeaders().add("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
            }
        } finally {
            ex.close();
        }
    }

    /** The string CommonConnection signs (makeSignatureHashData). */
    static String signatureString(String method, String rawPath, String rawQuery, String appKey, String timestamp) {
        List<String> params = new ArrayList<>();
        if (rawQuery != null) {
            String q = rawQuery.split("\\?")[0];
            for (String p : q.split("&")) if (!p.isEmpty()) params.add(p);
        }
        params.add("SignatureMethod=HmacSHA256");
        params.add("SignatureVersion=2");
        params.add(H_APP_KEY + "=" + appKey);
        params.add(H_TIMESTAMP + "=" + timestamp);
        Collections.sort(params);
        return method + "\n" + SIGNED_HOST + "\n" + rawPath + "\n" + String.join("&", params);
    }

    /** Base64 HMAC-SHA256 keyed by the client key, without line break. */
    String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkRequestSignature(Headers h, String signString) throws ApiError {
        String key = h.getFirst(H_APP_KEY), ts = h.getFirst(H_TIMESTAMP), sig = h.getFirst(H_SIGNATURE);
        if (key == null || ts == null || sig == null)
            throw new ApiError(401, "E401002", "Authentication error: missing authentication header.");
        if (!key.equals(applicationKey))
            throw new ApiError(401, "E401002", "Authentication error: unknown application key.");
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setLenient(false);
            f.parse(URLDecoder.decode(ts, StandardCharsets.UTF_8));
        } catch (ParseException | IllegalArgumentException e) {
            throw new ApiError(401, "E401002", "Authentication error: bad timestamp.");
        }
        String expected = hmac(signString);
        String decoded;
        try { decoded = URLDecoder.decode(sig, StandardCharsets.UTF_8).trim(); } catch (IllegalArgumentException e) { decoded = ""; }
        if (!expected.equals(decoded) && !expected.equals(sig.trim()))
            throw new ApiError(401, "E401002", "Authentication error: signature incorrect.");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String method, String rawPath, String rawQuery, byte[] body, String contentType, String token)
            throws ApiError, JSONException {
        if (!rawPath.startsWith(PREFIX)) throw notFound();
        return routeRest(method, rawPath.substring(PREFIX.length()), rawQuery, body, contentType, token, false);
    }

    private Reply routeRest(String method, String rest, String rawQuery, byte[] body, String contentType,
                            String token, boolean inBatch) throws ApiError, JSONException {
        String[] raw = rest.split("/", -1);
        String[] seg = new String[raw.length];
        for (int i = 0; i < raw.length; i++) seg[i] = decode(raw[i].replace("+", "%2B")); // "+" is literal in a path
        Map<String, String> q = parseQuery(rawQuery);
        String top = seg[0];
        boolean noTokenCheck = top.equals("login") || top.equals("requestPasswordReset")
                || top.equals("requestMailAddressUserEntry") || (top.equals("users") && seg.length == 1 && method.equals("POST"));
        if (!noTokenCheck && token != null && !token.isEmpty() && !sessions.containsKey(token))
            throw new ApiError(401, "E401001", "Authentication error by session token incorrect.");
        switch (top) {
            case "classes":
                if (seg.length < 2 || seg.length > 3 || seg[1].isEmpty()) throw notFound();
                return objects(method, seg[1], seg.length == 3 ? seg[2] : null, q, body);
            case "batch":
                if (seg.length != 1) throw notFound();
                return batch(json(body), token);
            case "users":
                if (seg.length > 2) throw notFound();
                return users(method, seg.length == 2 ? seg[1] : null, q, body);
            case "login":
                if (seg.length != 1) throw notFound();
                return login(q);
            case "logout":
                if (seg.length != 1) throw notFound();
                if (token != null && !token.isEmpty()) sessions.remove(token);
                return Reply.json(200, null);
            case "requestPasswordReset": case "requestMailAddressUserEntry":
                if (seg.length != 1) throw notFound();
                return mailRequest(top, json(body));
            case "files":
                if (inBatch || seg.length > 2) throw notFound();
                return files(method, seg.length == 2 ? seg[1] : null, q, body, contentType);
            default:
                throw notFound();
        }
    }

    // ---------------------------------------------------------------- objects

    private Reply objects(String method, String className, String id, Map<String, String> q, byte[] body)
            throws ApiError, JSONException {
        Map<String, JSONObject> t = table(className);
        if (id == null) {
            if (method.equals("GET")) return query(t.values(), q);
            JSONObject o = new JSONObject(); // POST
            applyBody(o, json(body), false);
            String nid = newId(16), now = now();
            o.put("objectId", nid); o.put("createDate", now); o.put("updateDate", now);
            t.put(nid, o);
            return Reply.json(201, new JSONObject().put("objectId", nid).put("createDate", now));
        }
        JSONObject o = t.get(id);
        if (o == null) throw notFound();
        switch (method) {
            case "GET":
                return Reply.json(200, publicCopy(o));
            case "PUT": {
                JSONObject updated = copy(o);
                applyBody(updated, json(body), false);
                String now = now();
                updated.put("updateDate", now);
                t.put(id, updated);
                return Reply.json(200, new JSONObject().put("updateDate", now));
            }
            default: // DELETE
                t.remove(id);
                return Reply.json(200, null);
        }
    }

    /** Applies a save body: plain values are set, {"__op":..} values are field operations. */
    private void applyBody(JSONObject target, JSONObject body, boolean user) throws ApiError, JSONException {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("objectId") || key.equals("createDate") || key.equals("updateDate")) continue;
            if (user && (key.equals("authData") || key.equals("sessionToken"))) continue;
            Object v = body.get(key);
            if (v instanceof JSONObject && ((JSONObject) v).has("__op")) applyOp(target, key, (JSONObject) v);
            else target.put(key, v);
        }
    }

    private void applyOp(JSONObject target, String key, JSONObject op) throws ApiError, JSONException {
        String name = op.optString("__op");
        Object cur = target.opt(key);
        if (cur == JSONObject.NULL) cur = null;
        switch (name) {
            case "Delete":
                target.remove(key);
                return;
            case "Increment": {
                Object amount = op.opt("amount");
                if (!(amount instanceof Number)) throw badOp("Increment needs a numeric amount");
                if (cur == null) { target.put(key, amount); return; }
                if (!(cur instanceof Number)) throw badOp("Increment on a non-number field: " + key);
                target.put(key, addNumbers((Number) cur, (Number) amount));
                return;
            }
            case "Add": case "AddUnique": case "Remove": {
                JSONArray objs = op.optJSONArray("objects");
                if (objs == null) throw badOp(name + " needs an objects array");
                if (cur != null && !(cur instanceof JSONArray)) throw badOp(name + " on a non-array field: " + key);
                JSONArray arr = cur == null ? new JSONArray() : (JSONArray) cur;
                JSONArray out = new JSONArray();
                if (name.equals("Remove")) {
                    TreeSet<String> drop = new TreeSet<>();
                    for (int i = 0; i < objs.length(); i++) drop.add(canon(objs.get(i)));
                    for (int i = 0; i < arr.length(); i++) if (!drop.contains(canon(arr.get(i)))) out.put(arr.get(i));
                } else {
                    TreeSet<String> seen = new TreeSet<>();
                    for (int i = 0; i < arr.length(); i++) { out.put(arr.get(i)); seen.add(canon(arr.get(i))); }
                    for (int i = 0; i < objs.length(); i++) {
                        if (name.equals("Add") || seen.add(canon(objs.get(i)))) out.put(objs.get(i));
                    }
                }
                target.put(key, out);
                return;
            }
            default:
                throw badOp("Unknown operation: " + name);
        }
    }

    private static Number addNumbers(Number a, Number b) {
        boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        if (integral) return a.longValue() + b.longValue();
        return a.doubleValue() + b.doubleValue();
    }

    // ---------------------------------------------------------------- queries

    private Reply query(Iterable<JSONObject> source, Map<String, String> q) throws ApiError, JSONException {
        JSONObject where;
        try {
            where = q.containsKey("where") && !q.get("where").isEmpty() ? new JSONObject(q.get("where")) : new JSONObject();
        } catch (JSONException e) {
            throw new ApiError(400, "E400001", "where is not a JSON object.");
        }
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100;
        JSONArray results = new JSONArray();
        for (JSONObject o : source) {
            if (results.length() < limit && matches(o, where)) results.put(publicCopy(o));
        }
        return Reply.json(200, new JSONObject().put("results", results));
    }

    /** Every key of where must hold: a value equal to the condition, or one of {"$in":[...]}. */
    private static boolean matches(JSONObject o, JSONObject where) throws JSONException {
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = where.get(key);
            String have = canon(o.opt(key));
            if (cond instanceof JSONObject && ((JSONObject) cond).has("$in")) {
                JSONArray in = ((JSONObject) cond).getJSONArray("$in");
                boolean any = false;
                for (int i = 0; i < in.length() && !any; i++) any = have.equals(canon(in.get(i)));
                if (!any) return false;
            } else if (!have.equals(canon(cond))) {
                return false;
            }
        }
        return true;
    }

    /** A canonical text of a JSON value: sorted keys, 1 == 1.0. */
    static String canon(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return "null";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return "n" + (long) d;
            return "n" + d;
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof Boolean) return v.toString();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ",").append(canon(a.get(i)));
            return b.append("]").toString();
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            StringBuilder b = new StringBuilder("{");
            for (String k : keys) b.append(b.length() == 1 ? "" : ",").append(JSONObject.quote(k)).append(":").append(canon(o.get(k)));
            return b.append("}").toString();
        }
        return v.toString();
    }

    // ---------------------------------------------------------------- batch

    private Reply batch(JSONObject req, String token) throws ApiError, JSONException {
        JSONArray requests = req.optJSONArray("requests");
        if (requests == null) throw new ApiError(400, "E400003", "requests is required.");
        JSONArray out = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            String method = r.optString("method"), path = r.optString("path");
            JSONObject body = r.optJSONObject("body");
            // The path is "/2013-09-01/classes/..."; anything before the version is ignored.
            int at = path.indexOf(PREFIX.substring(1));
            String rest = at >= 0 ? path.substring(at + PREFIX.length() - 1) : path.replaceFirst("^/", "");
            Reply rep;
            try {
                rep = routeRest(method, rest, null,
                        body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8), null, token, true);
            } catch (ApiError e) {
                rep = Reply.error(e.status, e.code, e.getMessage());
            } catch (JSONException e) {
                rep = Reply.error(400, "E400001", "JSON syntax error: " + e.getMessage());
            }
            String text = rep.signedText;
            Object result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            out.put(rep.status < 300 ? new JSONObject().put("success", result) : new JSONObject().put("error", result));
        }
        return Reply.json(200, out);
    }

    // ---------------------------------------------------------------- users

    private Reply users(String method, String id, Map<String, String> q, byte[] body) throws ApiError, JSONException {
        Map<String, JSONObject> t = table(USER_CLASS);
        if (id == null) return method.equals("GET") ? query(t.values(), q) : signUp(json(body));
        JSONObject u = t.get(id);
        if (u == null) throw notFound();
        if (method.equals("GET")) return Reply.json(200, publicCopy(u));
        if (method.equals("DELETE")) {
            t.remove(id);
            sessions.values().removeIf(id::equals);
            return Reply.json(200, null);
        }
        JSONObject b = json(body);
        checkUnique(b, id);
        JSONObject updated = copy(u);
        applyBody(updated, b, true);
        JSONObject auth = b.optJSONObject("authData");
        if (auth != null) {
            JSONObject merged = updated.optJSONObject("authData") == null ? new JSONObject() : updated.getJSONObject("authData");
            for (Iterator<String> it = auth.keys(); it.hasNext(); ) {
                String p = it.next();
                Object a = auth.get(p);
                if (a == JSONObject.NULL) { merged.remove(p); continue; }
                JSONObject other = findLinked(p, a);
                if (other != null && !other.optString("objectId").equals(id))
                    throw new ApiError(409, "E409001", "authData." + p + " is already linked to another user.");
                merged.put(p, a);
            }
            if (merged.length() == 0) updated.remove("authData"); else updated.put("authData", merged);
        }
        String now = now();
        updated.put("updateDate", now);
        t.put(id, updated);
        return Reply.json(200, new JSONObject().put("updateDate", now));
    }

    /** POST users: with usable authData, log in the linked user (200) or create one (201); otherwise sign up. */
    private Reply signUp(JSONObject b) throws ApiError, JSONException {
        JSONObject auth = b.optJSONObject("authData");
        JSONObject cleanAuth = new JSONObject();
        if (auth != null) {
            for (Iterator<String> it = auth.keys(); it.hasNext(); ) {
                String p = it.next();
                if (auth.get(p) != JSONObject.NULL) cleanAuth.put(p, auth.get(p));
            }
        }
        if (cleanAuth.length() > 0) {
            for (Iterator<String> it = cleanAuth.keys(); it.hasNext(); ) {
                String p = it.next();
                JSONObject linked = findLinked(p, cleanAuth.get(p));
                if (linked != null) {
                    JSONObject merged = linked.optJSONObject("authData") == null ? new JSONObject() : linked.getJSONObject("authData");
                    for (Iterator<String> i2 = cleanAuth.keys(); i2.hasNext(); ) { String k = i2.next(); merged.put(k, cleanAuth.get(k)); }
                    linked.put("authData", merged);
                    JSONObject out = publicCopy(linked);
                    out.put("sessionToken", newSession(linked.getString("objectId")));
                    return Reply.json(200, out);
                }
            }
        } else if (b.optString("userName", "").isEmpty()
                || (b.optString("password", "").isEmpty() && !b.has("authData"))) {
            // A former anonymous user (authData with only null entries) may come without a password.
            throw new ApiError(400, "E400003", "userName and password are required.");
        }
        checkUnique(b, null);
        JSONObject u = new JSONObject();
        applyBody(u, b, true);
        if (cleanAuth.length() > 0) u.put("authData", cleanAuth);
        String id = newId(16), now = now();
        u.put("objectId", id); u.put("createDate", now); u.put("updateDate", now);
        table(USER_CLASS).put(id, u);
        return Reply.json(201, new JSONObject().put("objectId", id).put("createDate", now)
                .put("sessionToken", newSession(id)));
    }

    private void checkUnique(JSONObject b, String selfId) throws ApiError {
        for (String key : new String[] {"userName", "mailAddress"}) {
            Object v = b.opt(key);
            if (!(v instanceof String)) continue;
            JSONObject other = findUser(key, (String) v);
            if (other != null && !other.optString("objectId").equals(selfId))
                throw new ApiError(409, "E409001", key + " is duplicated: " + v);
        }
    }

    private Reply login(Map<String, String> p) throws ApiError, JSONException {
        String name = p.get("userName"), mail = p.get("mailAddress"), pass = p.get("password");
        JSONObject u = name != null ? findUser("userName", name) : mail != null ? findUser("mailAddress", mail) : null;
        if (u == null || pass == null || !pass.equals(u.optString("password", null)))
            throw new ApiError(401, "E401002", "Authentication error with ID/PASS incorrect.");
        JSONObject out = publicCopy(u);
        out.put("sessionToken", newSession(u.getString("objectId")));
        return Reply.json(200, out);
    }

    private Reply mailRequest(String kind, JSONObject b) throws ApiError, JSONException {
        String mail = b.optString("mailAddress", "");
        if (mail.isEmpty()) throw new ApiError(400, "E400003", "mailAddress is required.");
        JSONObject user = findUser("mailAddress", mail);
        if (kind.equals("requestPasswordReset") && user == null)
            throw new ApiError(404, "E404001", "No user has this mailAddress.");
        if (kind.equals("requestMailAddressUserEntry") && user != null)
            throw new ApiError(409, "E409001", "mailAddress is duplicated: " + mail);
        String now = now();
        mailRequests.add(new JSONObject().put("type", kind.equals("requestPasswordReset") ? "passwordReset" : "mailAddressUserEntry")
                .put("mailAddress", mail).put("createDate", now));
        return Reply.json(201, new JSONObject().put("createDate", now));
    }

    private JSONObject findUser(String key, String value) {
        for (JSONObject u : table(USER_CLASS).values()) if (value.equals(u.optString(key, null))) return u;
        return null;
    }

    /** The user linked to this provider: same "id" when both have one, else the same authData. */
    private JSONObject findLinked(String provider, Object data) throws JSONException {
        for (JSONObject u : table(USER_CLASS).values()) {
            JSONObject auth = u.optJSONObject("authData");
            if (auth == null || auth.opt(provider) == null || auth.opt(provider) == JSONObject.NULL) continue;
            Object have = auth.get(provider);
            if (have instanceof JSONObject && data instanceof JSONObject
                    && ((JSONObject) have).has("id") && ((JSONObject) data).has("id")) {
                if (canon(((JSONObject) have).get("id")).equals(canon(((JSONObject) data).get("id")))) return u;
            } else if (canon(have).equals(canon(data))) {
                return u;
            }
        }
        return null;
    }

    private String newSession(String userId) {
        String token = newId(24);
        sessions.put(token, userId);
        return token;
    }

    // ---------------------------------------------------------------- files

    private Reply files(String method, String name, Map<String, String> q, byte[] body, String contentType)
            throws ApiError, JSONException {
        if (name == null) {
            List<JSONObject> metas = new ArrayList<>();
            for (StoredFile f : files.values()) metas.add(f.meta);
            return query(metas, q);
        }
        StoredFile f = files.get(name);
        switch (method) {
            case "POST": {
                if (name.isEmpty()) throw new ApiError(400, "E400003", "fileName is required.");
                if (f != null) throw new ApiError(409, "E409001", "fileName is duplicated: " + name);
                Map<String, String[]> parts = new HashMap<>();
                Map<String, byte[]> data = parseMultipart(body, contentType, parts);
                if (!data.containsKey("file")) throw new ApiError(400, "E400003", "The file part is required.");
                StoredFile nf = new StoredFile();
                nf.data = data.get("file");
                String mime = parts.get("file")[1];
                String now = now();
                nf.meta = new JSONObject().put("fileName", name)
                        .put("mimeType", mime == null ? "application/octet-stream" : mime)
                        .put("fileSize", nf.data.length).put("createDate", now).put("updateDate", now);
                if (data.containsKey("acl")) {
                    try {
                        nf.meta.put("acl", new JSONObject(new String(data.get("acl"), StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        throw new ApiError(400, "E400001", "acl is not a JSON object.");
                    }
                }
                files.put(name, nf);
                return Reply.json(201, new JSONObject().put("fileName", name).put("createDate", now));
            }
            case "GET": {
                if (f == null) throw notFound();
                String mime = f.meta.optString("mimeType", "application/octet-stream");
                return new Reply(200, f.data.clone(), mime, hex(f.data));
            }
            case "PUT": {
                if (f == null) throw notFound();
                JSONObject b = json(body);
                for (String fixed : new String[] {"fileName", "mimeType", "fileSize"}) b.remove(fixed);
                JSONObject meta = copy(f.meta);
                applyBody(meta, b, false);
                String now = now();
                meta.put("updateDate", now);
                f.meta = meta;
                return Reply.json(200, new JSONObject().put("updateDate", now));
            }
            default: // DELETE
                if (f == null) throw notFound();
                files.remove(name);
                return Reply.json(200, null);
        }
    }

    /**
     * Parses multipart/form-data. Returns the data of each part by name; partInfo gets
     * {filename, content type} by name.
     */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType, Map<String, String[]> partInfo)
            throws ApiError {
        String boundary = null;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replaceAll("^\"|\"$", "");
            }
        }
        if (boundary == null) throw new ApiError(400, "E400001", "multipart/form-data with a boundary is required.");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> out = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new ApiError(400, "E400001", "Malformed multipart body.");
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            if (body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headEnd = indexOf(body, crlf2, pos);
            if (headEnd < 0) throw new ApiError(400, "E400001", "Malformed multipart body.");
            int next = indexOf(body, sep, headEnd + 4);
            if (next < 0) throw new ApiError(400, "E400001", "Malformed multipart body.");
            String name = null, filename = null, type = null;
            for (String line : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String hn = line.substring(0, colon).trim().toLowerCase(), hv = line.substring(colon + 1).trim();
                if (hn.equals("content-type")) type = hv;
                if (hn.equals("content-disposition")) {
                    for (String p : hv.split(";")) {
                        p = p.trim();
                        if (p.startsWith("name=")) name = p.substring(5).replaceAll("^\"|\"$", "");
                        if (p.startsWith("filename=")) filename = p.substring(9).replaceAll("^\"|\"$", "");
                    }
                }
            }
            if (name != null) {
                out.put(name, Arrays.copyOfRange(body, headEnd + 4, next));
                partInfo.put(name, new String[] {filename, type});
            }
            pos = next + sep.length;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String hex(byte[] data) {
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte x : data) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, JSONObject> table(String className) {
        return classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    private static JSONObject json(byte[] body) throws ApiError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "E400001", "JSON syntax error: " + e.getMessage());
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery == null) return m;
        for (String p : rawQuery.split("\\?")[0].split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            m.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A copy without the password. */
    private static JSONObject publicCopy(JSONObject o) {
        JSONObject c = copy(o);
        c.remove("password");
        return c;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private String newId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static ApiError notFound() { return new ApiError(404, "E404001", "No data available."); }


    private static ApiError badOp(String msg) { return new ApiError(400, "E400002", msg); }
}
