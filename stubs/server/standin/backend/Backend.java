/*
 * Stand-in for the app's own back end (the server behind the service list, the activation and
 * every api/v1 and api/v2 path the app calls). It runs beside the app in tests and in the start
 * command, on 127.0.0.1 at a free port, and keeps in memory what the app sends and what the care
 * side (a test or a run) hands in: patients, feedback reports, events, configs, observation
 * profiles, bookmarks, pages and third-party OAuth client data. It checks the signatures the app
 * sends: HMAC-SHA1 with the account's credentials, or SHA1withDSA against stubs/backend/dsa_public.pem.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    /** The most entries a list answer holds; more gives 413, as the app splits its window then. */
    public int listLimit = 900;
    /** When set, an uploaded observation is taken in (202, status P) and processed on {@link #process}. */
    public boolean deferProcessing = false;
    /** When set, an uploaded observation is answered 200 with a response that carries no status. */
    public boolean leaveOutUploadStatus = false;

    private final HttpServer server;
    private final PublicKey dsaKey;
    private final KeyPair eventKeys;
    private final SecureRandom random = new SecureRandom();

    private final List<JSONObject> services = new ArrayList<>();
    private final Map<String, Patient> patients = new LinkedHashMap<>();
    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, String[]> pages = new HashMap<>();
    private final Map<String, JSONObject> oauth = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    /** A patient's device as the care side registers it, and all the back end keeps for it. */
    public static class Patient {
        public final String deviceId;
        final String pin;
        String activationToken;
        public String rai;
        String rak;
        public JSONObject settings;
        public final Map<String, Observation> observations = new LinkedHashMap<>();
        public final List<JSONObject> feedback = new ArrayList<>();
        final Map<Long, String[]> feedbackBodies = new HashMap<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final Map<Integer, JSONObject> configs = new LinkedHashMap<>();
        public final Map<String, byte[]> uploads = new HashMap<>();
        final List<JSONObject> notify = new ArrayList<>();

        Patient(String deviceId, String pin) {
            this.deviceId = deviceId;
            this.pin = pin;
        }
    }

    /** One uploaded observation: the JSON the app sent, its processing status and when it was measured. */
    public static class Observation {
        public final JSONObject body;
        public String status;
        final long received;
        public byte[] attachment;

        Observation(JSONObject body, String status, long received) {
            this.body = body;
            this.status = status;
            this.received = received;
        }
    }

    public Backend() throws Exception {
        Path pem = Paths.get(System.getProperty("standin.dsa", "stubs/backend/dsa_public.pem"));
        String b64 = new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        dsaKey = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        eventKeys = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests served, as "METHOD path -> code". */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    // ---- the care side's part ----

    /** Announces a care service in the service list, served by this back end. */
    public synchronized void addService(String uid, String name, String verboseName) throws JSONException {
        services.add(new JSONObject().put("uid", uid).put("name", name).put("active", true).put("service_url", url())
                .put("description", new JSONObject().put("verbose_name", verboseName).put("description", verboseName)
                        .put("language", Locale.getDefault().getLanguage())));
    }

    public synchronized Patient addPatient(String deviceId, String pin) {
        Patient p = new Patient(deviceId, pin);
        patients.put(deviceId, p);
        return p;
    }

    public synchronized Patient patient(String deviceId) {
        return patients.get(deviceId);
    }

    /** Revokes the device's credentials: its signed requests are refused (401) from now on. */
    public synchronized void revoke(String deviceId) {
        patients.get(deviceId).rak = hex(32);
    }

    public synchronized long addReport(String deviceId, String subject, String contentType, String body) throws JSONException {
        Patient p = patients.get(deviceId);
        long id = p.feedback.size() + 1;
        p.feedback.add(new JSONObject().put("id", id).put("status", "new").put("subject", subject).put("created", iso(new Date())));
        p.feedbackBodies.put(id, new String[]{contentType, body});
        return id;
    }

    /** Raises an event for the patient, e.g. "app.send-log"; it is signed with the key {@code api/v1/cert/} hands out. */
    public synchronized String addEvent(String deviceId, String action, String params) throws Exception {
        JSONObject e = new JSONObject().put("id", UUID.randomUUID().toString()).put("action", "vnd.ait.event/" + action)
                .put("reference", iso(new Date())).put("status", "new");
        if (params != null) {
            e.put("params", params);
        }
        Signature sig = Signature.getInstance("SHA512withRSA");
        sig.initSign(eventKeys.getPrivate());
        for (String key : new String[]{"action", "id", "reference"}) {
            sig.update(e.getString(key).getBytes(StandardCharsets.UTF_8));
        }
        e.put("signature", Base64.getEncoder().encodeToString(sig.sign()));
        patients.get(deviceId).events.add(0, e);
        return e.getString("id");
    }

    public synchronized int addConfig(String deviceId, String content) throws JSONException {
        Patient p = patients.get(deviceId);
        int id = p.configs.size() + 1;
        p.configs.put(id, new JSONObject().put("id", id).put("created", iso(new Date())).put("content", content).put("status", "new"));
        return id;
    }

    public synchronized void addProfile(String name, String content) {
        profiles.put(name, content);
    }

    /** Serves a page (a bookmark's content) under the path. */
    public synchronized void addPage(String path, String contentType, String body) {
        pages.put(path, new String[]{contentType, body});
    }

    /** Adds a bookmark to the list served under listPath. */
    public synchronized void addBookmark(String listPath, String url, String title, String description) throws JSONException {
        String[] list = pages.get(listPath);
        JSONObject json = list == null ? new JSONObject().put("bookmarks", new JSONArray()) : new JSONObject(list[1]);
        json.getJSONArray("bookmarks").put(new JSONObject().put("url", url).put("title", title).put("description", description));
        pages.put(listPath, new String[]{"application/json", json.toString()});
    }

    /** Third-party OAuth client data, for all services (service null) or for one. */
    public synchronized void addOAuth(String service, String location, JSONObject data) {
        oauth.put((service == null ? "" : "service/" + service + "/") + "thirdparty/" + location, data);
    }

    /** Processes the observations taken in: complete (C) where they hold data, else failed (F). */
    public synchronized void process(String deviceId) throws JSONException {
        for (Observation o : patients.get(deviceId).observations.values()) {
            if ("P".equals(o.status)) {
                o.status = check(o.body);
            }
        }
    }

    /** Asks the device, by its next push, to fill in the questionnaire of the observation profile. */
    public synchronized String addNotification(String deviceId, String profile) throws JSONException {
        String nuuid = UUID.randomUUID().toString();
        patients.get(deviceId).notify.add(new JSONObject().put("nuuid", nuuid).put("profile", profile));
        return nuuid;
    }

    /** What the back end pushes to the device: its status and the status of its observations. */
    public synchronized String pushPayload(String deviceId) throws JSONException {
        Patient p = patients.get(deviceId);
        JSONArray obs = new JSONArray();
        for (Map.Entry<String, Observation> e : p.observations.entrySet()) {
            obs.put(new JSONObject().put("muuid", e.getKey()).put("status", e.getValue().status));
        }
        JSONObject status = status(p).put("notify", new JSONArray(p.notify));
        p.notify.clear();
        return new JSONObject().put("status", status).put("observation", new JSONObject().put("data", obs)).toString();
    }

    // ---- the app's part ----

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String[] answer;
        try {
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                Reply r = new Reply();
                code = route(ex, body, r);
                answer = new String[]{r.type, r.body};
                if (r.location != null) {
                    ex.getResponseHeaders().add("Location", r.location);
                }
                log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = new String[]{"text/plain", String.valueOf(e)};
        }
        byte[] out = answer[1] == null ? new byte[0] : answer[1].getBytes(StandardCharsets.UTF_8);
        if (answer[0] != null) {
            ex.getResponseHeaders().add("Content-Type", answer[0]);
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static class Reply {
        String type = "application/json";
        String body;
        String location;

        int json(int code, Object json) {
            body = json.toString();
            return code;
        }
    }

    private int route(HttpExchange ex, byte[] body, Reply r) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        Matcher m;

        if ((m = match("/api/v1/setup/credentials/([^/]+)/", path)) != null) {
            // the token in the URL is the secret: the device has no credentials yet to sign with
            for (Patient p : patients.values()) {
                if (m.group(1).equals(p.activationToken)) {
                    p.activationToken = null;
                    p.rai = hex(16);
                    p.rak = hex(32);
                    return r.json(200, new JSONObject().put("assignments", new JSONArray().put(
                            new JSONObject().put("remote_access_id", p.rai).put("remote_access_key", p.rak))));
                }
            }
            return 404;
        }
        // the PIN authenticates an activation: after a refused one the app keeps its account, which
        // has no credentials yet to sign with
        if (path.equals("/api/v1/setup/activate/") && method.equals("POST")) {
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            Patient p = patients.get(form.get("DEVICE_ID"));
            if (p == null || !p.pin.equals(form.get("PIN"))) {
                return 403;
            }
            p.activationToken = hex(20);
            r.location = url() + "api/v1/setup/credentials/" + p.activationToken + "/";
            return 201;
        }
        Object who = authenticate(ex);
        if (who == null) {
            return 401;
        }
        if (path.equals("/") && method.equals("GET")) {
            return r.json(200, new JSONObject().put("service", new JSONArray(services)));
        }
        if (path.equals("/api/v1/cert/")) {
            r.type = "application/x-pem-file";
            r.body = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(eventKeys.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----";
            return 200;
        }
        if ((m = match("/api/v1/(service/[^/]+/)?thirdparty/([^/]+)/?", path)) != null) {
            JSONObject data = oauth.get((m.group(1) == null ? "" : m.group(1)) + "thirdparty/" + m.group(2));
            return data == null ? 404 : r.json(200, new JSONObject().put("oauth", data));
        }
        if ((m = match("/api/v1/config/observation_profile/([^/]+)/", path)) != null) {
            r.body = profiles.get(m.group(1));
            return r.body == null ? 404 : 200;
        }
        if (!(who instanceof Patient)) {
            String[] page = pages.get(path);
            if (page == null || !method.equals("GET")) {
                return 403;
            }
            r.type = page[0];
            r.body = page[1];
            return 200;
        }
        Patient p = (Patient) who;

        if (path.equals("/api/v1/status/user/")) {
            return r.json(200, new JSONObject().put("status", status(p)));
        }
        if ((m = match("/api/v1/sensors/([^/]+)/settings/", path)) != null && method.equals("POST")) {
            if (!m.group(1).equals(p.deviceId)) {
                return 403;
            }
            p.settings = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("settings");
            return r.json(200, new JSONObject().put("settings", p.settings));
        }
        if (path.equals("/api/v2/observations/") && method.equals("GET")) {
            long start = Long.parseLong(query.getOrDefault("startdate", "0"));
            long end = Long.parseLong(query.getOrDefault("enddate", Long.toString(Long.MAX_VALUE)));
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Observation> e : p.observations.entrySet()) {
                if (e.getValue().received >= start && e.getValue().received <= end) {
                    list.put(new JSONObject().put("muuid", e.getKey()).put("status", e.getValue().status));
                }
            }
            return list.length() > listLimit ? 413 : r.json(200, new JSONObject().put("observation", new JSONObject().put("data", list)));
        }
        if ((m = match("/api/v2/observations/([^/]+)/MDC_VND_AIT_ATTACHMENT/", path)) != null && method.equals("PUT")) {
            Observation o = p.observations.get(m.group(1));
            if (o == null) {
                return 404;
            }
            o.attachment = body;
            return 200;
        }
        if ((m = match("/api/v2/observations/([^/]+)/", path)) != null) {
            if (method.equals("PUT")) {
                JSONObject obs = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("observation");
                Observation o = new Observation(obs, deferProcessing ? "P" : check(obs), measuredAt(obs));
                p.observations.put(m.group(1), o);
                JSONObject answer = leaveOutUploadStatus ? new JSONObject() : new JSONObject().put("status", o.status);
                return deferProcessing ? 202 : r.json(200, new JSONObject().put("response", answer));
            }
            Observation o = p.observations.get(m.group(1));
            if (o == null) {
                return 404;
            }
            JSONObject out = new JSONObject(o.body.toString());
            JSONArray data = out.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // the app leaves out a dimensionless unit
                if (!data.getJSONObject(i).has("unit")) {
                    data.getJSONObject(i).put("unit", "MDC_DIM_DIMLESS");
                }
            }
            return r.json(200, new JSONObject().put("observation", out));
        }
        if (path.equals("/api/v1/feedback/") && method.equals("GET")) {
            long start = Long.parseLong(query.getOrDefault("startdate", "0"));
            long end = Long.parseLong(query.getOrDefault("enddate", Long.toString(Long.MAX_VALUE / 1000)));
            JSONArray list = new JSONArray();
            for (JSONObject f : p.feedback) {
                long created = parseIso(f.getString("created")).getTime() / 1000;
                if (created >= start && created <= end) {
                    list.put(f);
                }
            }
            return list.length() > listLimit ? 413 : r.json(200, new JSONObject().put("feedback", list));
        }
        if ((m = match("/api/v1/feedback/(\\d+)/(status/)?", path)) != null) {
            JSONObject f = find(p.feedback, Long.parseLong(m.group(1)));
            if (f == null) {
                return 404;
            }
            if (m.group(2) != null && method.equals("POST")) {
                f.put("status", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("status"));
                return r.json(200, f);
            }
            String[] content = p.feedbackBodies.get(f.getLong("id"));
            r.type = content[0];
            r.body = content[1];
            return 200;
        }
        if (path.equals("/api/v1/sensor/event/") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject e : p.events) {
                if (e.getString("action").startsWith("vnd.ait.event/" + query.getOrDefault("type", "") )) {
                    list.put(e);
                }
            }
            return r.json(200, new JSONObject().put("event", list));
        }
        if ((m = match("/api/v1/sensor/event/([^/]+)/status/", path)) != null && method.equals("POST")) {
            for (JSONObject e : p.events) {
                if (e.getString("id").equals(m.group(1))) {
                    e.put("status", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("status"));
                    return r.json(200, e);
                }
            }
            return 404;
        }
        if ((m = match("/api/v1/config/(\\d+)/", path)) != null) {
            JSONObject c = p.configs.get(Integer.parseInt(m.group(1)));
            if (c == null) {
                return 404;
            }
            if (method.equals("POST")) {
                c.put("status", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("status"));
                return r.json(200, new JSONObject().put("id", c.getInt("id")).put("status", c.getString("status")));
            }
            r.body = c.getString("content");
            return 200;
        }
        if (method.equals("PUT") && isLogTarget(p, path)) {
            p.uploads.put(path, body);
            return 201;
        }
        String[] page = pages.get(path);
        if (page != null && method.equals("GET")) {
            r.type = page[0];
            r.body = page[1];
            return 200;
        }
        return 404;
    }

    private JSONObject status(Patient p) throws JSONException {
        JSONObject status = new JSONObject();
        JSONObject latest = null;
        for (JSONObject c : p.configs.values()) {
            latest = c;
        }
        if (latest != null) {
            status.put("client_configuration", new JSONObject().put("id", latest.getInt("id")).put("created", latest.getString("created")));
        }
        JSONArray feedback = new JSONArray();
        for (JSONObject f : p.feedback) {
            if ("new".equals(f.getString("status"))) {
                feedback.put(f);
            }
        }
        JSONArray events = new JSONArray();
        for (JSONObject e : p.events) {
            if ("new".equals(e.getString("status"))) {
                events.put(e);
            }
        }
        return status.put("feedback", feedback).put("event", events);
    }

    private static boolean isLogTarget(Patient p, String path) throws JSONException {
        for (JSONObject e : p.events) {
            if (e.getString("action").endsWith("app.send-log") && e.has("params")) {
                JSONArray targets = new JSONArray(e.getString("params"));
                for (int i = 0; i < targets.length(); i++) {
                    String target = targets.getJSONObject(i).optString("target", null);
                    if (target != null && ("/" + target.replaceAll("^/|/$", "") + "/").equals(path)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** When the observation was measured (its MDC_ATTR_TIME_ABS entry), in epoch seconds; else when it came. */
    private static long measuredAt(JSONObject obs) throws JSONException {
        JSONArray data = obs.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            if ("MDC_ATTR_TIME_ABS".equals(data.getJSONObject(i).optString("profile"))) {
                try {
                    return java.time.OffsetDateTime.parse(data.getJSONObject(i).getString("value")).toEpochSecond();
                } catch (java.time.format.DateTimeParseException e) {
                    break;
                }
            }
        }
        return System.currentTimeMillis() / 1000;
    }

    /** An observation is complete when it names its profile and holds data, else it failed. */
    private static String check(JSONObject obs) throws JSONException {
        return obs.optString("profile", "").isEmpty() || obs.optJSONArray("data") == null
                || obs.getJSONArray("data").length() == 0 ? "F" : "C";
    }

    /**
     * The caller: a Patient when HMAC-signed with its credentials, Boolean.TRUE when DSA-signed by
     * the app, null when the signature is missing or wrong.
     */
    private Object authenticate(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("BRADATEC ")) {
            String[] parts = auth.substring(9).split(":", 2);
            for (Patient p : patients.values()) {
                if (parts[0].equals(p.rai) && parts.length == 2) {
                    String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
                            + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
                    String canonical = ex.getRequestMethod() + "\n" + url + "\n" + ex.getRequestHeaders().getFirst("X-Ms-Date");
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec(p.rak.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))) {
                        hex.append(String.format("%02x", b));
                    }
                    return hex.toString().equalsIgnoreCase(parts[1]) ? p : null;
                }
            }
            return null;
        }
        String op = ex.getRequestHeaders().getFirst("X-BRADATEC-OPERATION");
        String signature = ex.getRequestHeaders().getFirst("X-BRADATEC-SIGNATURE");
        // the app signs "METHOD path" (cut to 128 characters) and the time it sent the request
        String operation = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
        if (op == null || signature == null || !op.startsWith(operation.substring(0, Math.min(128, operation.length())) + "@")) {
            return null;
        }
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initVerify(dsaKey);
        dsa.update(op.getBytes(StandardCharsets.UTF_8));
        return dsa.verify(Base64.getDecoder().decode(signature)) ? Boolean.TRUE : null;
    }

    // ---- helpers ----

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JSONObject find(List<JSONObject> list, long id) throws JSONException {
        for (JSONObject o : list) {
            if (o.getLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(Date d) {
        return isoFormat().format(d);
    }

    private static Date parseIso(String s) {
        try {
            return isoFormat().parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
