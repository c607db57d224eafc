package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud services the app reaches at fixed https hosts: Withings, Fitbit, Polar,
 * OneTouch Reveal, and the store page the version check reads. It is an https proxy on 127.0.0.1
 * at a free port, set as the JVM's https.proxyHost/https.proxyPort while it runs: it answers
 * CONNECT for those hosts only (others are refused, nothing goes outside) and ends TLS with the
 * certificate in stubs/cloud/hosts.p12, which the build names as the trust store. Behind it each
 * service's token endpoint (authorization code and refresh, for the client data {@link #client}
 * hands the back end), the data endpoints the app's readers call, answered from the patient data a
 * test hands in, and the store page with the version {@link #setStoreVersion} sets.
 */
public class CloudServices {

    private static final List<String> HOSTS = Arrays.asList("account.withings.com", "wbsapi.withings.net",
            "www.fitbit.com", "api.fitbit.com", "flow.polar.com", "polarremote.com", "www.polaraccesslink.com",
            "api.onetouchreveal.co.uk", "play.google.com");
    private static final Map<String, String> TOKEN_PATHS = new HashMap<>();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");

    static {
        TOKEN_PATHS.put("account.withings.com/oauth2/token", "withings");
        TOKEN_PATHS.put("api.fitbit.com/oauth2/token", "fitbit");
        TOKEN_PATHS.put("polarremote.com/v2/oauth2/token", "polar");
        TOKEN_PATHS.put("api.onetouchreveal.co.uk/oauth2-api/oauth2/token", "otr");
    }

    /** The patient's account at one service and the data a test hands in. */
    public static final class Account {
        public final String service;
        public final String userId;
        /** Daily step counts (Withings, Fitbit, Polar). */
        public final TreeMap<LocalDate, Integer> steps = new TreeMap<>();
        /** Blood glucose readings (OneTouch Reveal): reading time to mg/dL. */
        public final TreeMap<OffsetDateTime, Integer> glucose = new TreeMap<>();
        /** Polar: days whose steps a committed transaction has handed out, and the open transactions. */
        final Map<LocalDate, Integer> delivered = new HashMap<>();
        final Map<Integer, List<LocalDate>> transactions = new HashMap<>();
        boolean registered;

        Account(String service, String userId) {
            this.service = service;
            this.userId = userId;
        }
    }

    private final ServerSocket server;
    private final SSLContext tls;
    private final Map<String, JSONObject> clients = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object[]> codes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, String> storeVersions = new HashMap<>();
    private int nextId = 1;

    public CloudServices() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/cloud/hosts.p12"))) {
            keys.load(in, password);
        }
        // the providers the app's connections get (Robolectric puts Conscrypt first where it runs)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getLocalPort()));
        Thread accept = new Thread(this::accept, "cloud stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.close();
    }

    /** Registers the app as a client of the service; returns the client data the back end hands out. */
    public synchronized JSONObject client(String service) throws JSONException {
        String id = service + "-client-" + nextId++;
        JSONObject data = new JSONObject().put("client_id", id).put("client_secret", UUID.randomUUID().toString())
                .put("scope", "user.activity").put("oauth_callback", "at.ac.valvorix.herzmobil2://oauth/" + service);
        if ("otr".equals(service)) {
            data.put("x-api-key", UUID.randomUUID().toString());
        }
        clients.put(id, data);
        return data;
    }

    /** The patient's account at the service, made on first use. */
    public synchronized Account account(String service) {
        return accounts.computeIfAbsent(service, s -> new Account(s, Integer.toString(40000 + nextId++)));
    }

    /** Sets the version the store page shows for the package. */
    public synchronized void setStoreVersion(String packageName, String version) {
        storeVersions.put(packageName, version);
    }

    /**
     * The patient grants access on the service's authorization page the app opened: checks the
     * client and its redirect URI and returns the redirect with a new code and the state.
     */
    public synchronized String consent(String authorizeUrl) throws Exception {
        Map<String, String> query = parse(URI.create(authorizeUrl).getRawQuery());
        JSONObject client = clients.get(query.get("client_id"));
        String redirect = query.get("redirect_uri");
        if (client == null || !client.getString("oauth_callback").equals(redirect) || !"code".equals(query.get("response_type"))) {
            throw new IllegalArgumentException("not a client's authorization request: " + authorizeUrl);
        }
        String service = redirect.substring(redirect.lastIndexOf('/') + 1);
        String code = UUID.randomUUID().toString();
        codes.put(code, new Object[] {query.get("client_id"), redirect, account(service)});
        return redirect + "?code=" + code + (query.get("state") == null ? "" : "&state=" + query.get("state"));
    }

    /** A token for the patient's account, as the token endpoint hands it out. */
    public synchronized JSONObject grant(String service) throws JSONException {
        return token(account(service));
    }

    private JSONObject token(Account account) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        JSONObject token = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", 3600).put("scope", "user.activity");
        switch (account.service) {
            case "withings":
                return token.put("userid", account.userId);
            case "fitbit":
                return token.put("user_id", account.userId);
            case "polar":
                return token.put("x_user_id", Long.parseLong(account.userId));
            default:
                return token.put("access_token_expires", 3600);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> tunnel(socket), "cloud stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket socket) {
        try (Socket raw = socket) {
            InputStream in = raw.getInputStream();
            String[] connect = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // the proxy request's headers
            }
            String host = connect.length > 1 ? connect[1].replaceFirst(":443$", "") : "";
            if (!"CONNECT".equals(connect[0]) || !HOSTS.contains(host) || !connect[1].endsWith(":443")) {
                raw.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, 443, false)) {
                ssl.setUseClientMode(false);
                serve(host, ssl.getInputStream(), ssl.getOutputStream());
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private void serve(String host, InputStream in, OutputStream out) throws Exception {
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        URI uri = URI.create(request[1]);
        Map<String, String> params = parse(uri.getRawQuery());
        if ("application/x-www-form-urlencoded".equals(headers.get("content-type"))) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        Object[] response;
        synchronized (this) {
            response = answer(host, request[0], uri.getPath(), params, headers, body);
        }
        byte[] content = response[1] == null ? new byte[0] : response[1].toString().getBytes(StandardCharsets.UTF_8);
        String type = response[1] instanceof String && response[1].toString().startsWith("<") ? "text/html" : "application/json";
        out.write(("HTTP/1.1 " + response[0] + " X\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** Returns {status, body}: a JSONObject, an html String or null. */
    private Object[] answer(String host, String method, String path, Map<String, String> params,
                            Map<String, String> headers, byte[] body) throws Exception {
        if (host.equals("play.google.com")) {
            String version = "/store/apps/details".equals(path) ? storeVersions.get(params.get("id")) : null;
            return version == null ? new Object[] {404, "<html><body>Not found</body></html>"} : new Object[] {200,
                    "<html><body><div>Additional Information</div><div><div>Current Version</div><span>" + version
                            + "</span></div></body></html>"};
        }
        String tokenService = TOKEN_PATHS.get(host + path);
        if (tokenService != null) {
            return tokenEndpoint(tokenService, params, headers);
        }
        String auth = headers.getOrDefault("authorization", "");
        Account account = accessTokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : params.get("access_token"));
        if (account == null) {
            return new Object[] {401, new JSONObject().put("error", "invalid_token")};
        }
        switch (host) {
            case "wbsapi.withings.net":
                return withings(account, path, params);
            case "api.fitbit.com":
                return fitbit(account, path);
            case "www.polaraccesslink.com":
                return polar(account, method, path, body);
            case "api.onetouchreveal.co.uk":
                return otr(account, path, params, headers);
            default:
                return new Object[] {404, null};
        }
    }

    private Object[] tokenEndpoint(String service, Map<String, String> params, Map<String, String> headers) throws Exception {
        String id = params.get("client_id");
        String secret = params.get("client_secret");
        String auth = headers.getOrDefault("authorization", "");
        if (auth.startsWith("Basic ")) {
            String[] basic = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            id = basic[0];
            secret = basic[1];
        }
        JSONObject client = clients.get(id);
        if (client == null || !client.getString("client_secret").equals(secret)
                || !client.getString("oauth_callback").endsWith("/" + service)
                || !client.optString("x-api-key", "").equals(headers.getOrDefault("x-api-key", ""))) {
            return new Object[] {401, new JSONObject().put("error", "invalid_client")};
        }
        Account account = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            Object[] grant = codes.remove(params.get("code"));
            if (grant != null && grant[0].equals(id) && grant[1].equals(params.get("redirect_uri"))) {
                account = (Account) grant[2];
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            account = refreshTokens.remove(params.get("refresh_token"));
        }
        return account == null ? new Object[] {400, new JSONObject().put("error", "invalid_grant")} : new Object[] {200, token(account)};
    }

    /** getactivity: the days from startdateymd to enddateymd that have steps. */
    private Object[] withings(Account account, String path, Map<String, String> params) throws JSONException {
        if (!"/v2/measure".equals(path) || !"getactivity".equals(params.get("action"))) {
            return new Object[] {404, null};
        }
        JSONArray activities = new JSONArray();
        for (Map.Entry<LocalDate, Integer> day : account.steps.subMap(LocalDate.parse(params.get("startdateymd")), true,
                LocalDate.parse(params.get("enddateymd")), true).entrySet()) {
            activities.put(new JSONObject().put("date", day.getKey().toString()).put("steps", day.getValue())
                    .put("timezone", ZoneId.systemDefault().getId()));
        }
        return new Object[] {200, new JSONObject().put("status", 0).put("body", new JSONObject().put("activities", activities))};
    }

    private Object[] fitbit(Account account, String path) throws JSONException {
        Matcher m = Pattern.compile("/1(?:\\.2)?/user/([^/]+)/(devices|activities/date|sleep/date|activities/heart/date)(?:/([\\d-]+))?.*").matcher(path);
        if (!m.matches() || !m.group(1).equals(account.userId) && !m.group(1).equals("-")) {
            return new Object[] {404, null};
        }
        switch (m.group(2)) {
            case "devices":
                return new Object[] {200, new JSONArray().put(new JSONObject().put("id", account.userId).put("type", "TRACKER")).toString()};
            case "activities/date":
                Integer steps = account.steps.get(LocalDate.parse(m.group(3)));
                return new Object[] {200, new JSONObject().put("summary", new JSONObject().put("steps", steps == null ? 0 : steps))};
            case "sleep/date":
                return new Object[] {200, new JSONObject().put("sleep", new JSONArray())};
            default:
                return new Object[] {200, new JSONObject().put("activities-heart", new JSONArray())};
        }
    }

    /**
     * AccessLink: user registration, then activity transactions that hand out the days with steps
     * not yet committed, one activity log each; no exercises.
     */
    private Object[] polar(Account account, String method, String path, byte[] body) throws JSONException {
        if ("/v3/users".equals(path) && "POST".equals(method)) {
            String member = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("member-id");
            if (account.registered) {
                return new Object[] {409, null};
            }
            account.registered = true;
            return new Object[] {200, new JSONObject().put("polar-user-id", Long.parseLong(account.userId)).put("member-id", member)};
        }
        Matcher m = Pattern.compile("/v3/users/([^/]+)/(activity|exercise)-transactions(?:/(\\d+)(?:/activities/(\\d+))?)?(/.*)?").matcher(path);
        if (!m.matches() || !m.group(1).equals(account.userId)) {
            return new Object[] {m.matches() ? 403 : 404, null};
        }
        if ("exercise".equals(m.group(2))) {
            return new Object[] {"POST".equals(method) ? 204 : 404, null};
        }
        if (m.group(3) == null) {
            List<LocalDate> days = new ArrayList<>();
            for (Map.Entry<LocalDate, Integer> day : account.steps.entrySet()) {
                if (!day.getValue().equals(account.delivered.get(day.getKey()))) {
                    days.add(day.getKey());
                }
            }
            if (days.isEmpty() || !"POST".equals(method)) {
                return new Object[] {"POST".equals(method) ? 204 : 405, null};
            }
            int id = nextId++;
            account.transactions.put(id, days);
            return new Object[] {201, new JSONObject().put("transaction-id", id)
                    .put("resource-uri", "https://www.polaraccesslink.com" + path + "/" + id)};
        }
        List<LocalDate> days = account.transactions.get(Integer.parseInt(m.group(3)));
        if (days == null) {
            return new Object[] {404, null};
        }
        String base = "https://www.polaraccesslink.com" + path;
        if (m.group(4) == null && "PUT".equals(method)) {
            for (LocalDate day : account.transactions.remove(Integer.parseInt(m.group(3)))) {
                account.delivered.put(day, account.steps.get(day));
            }
            return new Object[] {200, null};
        }
        if (m.group(4) == null) {
            JSONArray logs = new JSONArray();
            for (int i = 0; i < days.size(); i++) {
                logs.put(base + "/activities/" + i);
            }
            return new Object[] {200, new JSONObject().put("activity-log", logs)};
        }
        int index = Integer.parseInt(m.group(4));
        if (m.group(5) != null || index >= days.size()) {
            // zone samples: none handed in
            return new Object[] {404, null};
        }
        LocalDate day = days.get(index);
        return new Object[] {200, new JSONObject().put("date", day.toString()).put("active-steps", account.steps.get(day))
                .put("created", ISO.format(day.plusDays(1).atStartOfDay(ZoneId.systemDefault())))};
    }

    /** healthdata search: the blood glucose readings from startDate to endDate, paged by offset and limit. */
    private Object[] otr(Account account, String path, Map<String, String> params, Map<String, String> headers) throws Exception {
        JSONObject client = null;
        for (JSONObject c : clients.values()) {
            client = c.optString("x-api-key").equals(headers.get("x-api-key")) ? c : client;
        }
        if (client == null) {
            return new Object[] {403, null};
        }
        if (!"/healthdata-api/v1/patient/-/healthdata/search".equals(path) || !"bloodGlucose".equals(params.get("type"))) {
            return new Object[] {404, null};
        }
        OffsetDateTime start = java.time.LocalDateTime.parse(params.get("startDate")).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        OffsetDateTime end = java.time.LocalDateTime.parse(params.get("endDate")).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        List<Map.Entry<OffsetDateTime, Integer>> found = new ArrayList<>(account.glucose.subMap(start, true, end, true).entrySet());
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "250"));
        JSONArray readings = new JSONArray();
        for (Map.Entry<OffsetDateTime, Integer> reading : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            readings.put(new JSONObject().put("readingDate", ISO.format(reading.getKey()))
                    .put("bgValue", new JSONObject().put("value", reading.getValue()).put("units", "mg/dL"))
                    .put("deviceSerialNumber", "OTR-" + account.userId));
        }
        return new Object[] {200, new JSONObject().put("bloodGlucose", readings).put("total", found.size())};
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                result.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII).trim();
    }
}
