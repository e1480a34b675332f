/*
 * stubs/servers — stand-in for the project's account and effect-sharing server that api.ApiManager
 * calls at https://app-site.example/api/v1/ (the web host the app already names for its links).
 *
 * It is served by the same HTTPS server as the cloud stand-ins (servers.CloudStandIn routes the
 * host app-site.example here; its certificate names that host too), so a run maps the host to
 * this machine and trusts the stand-in's certificate the same way:
 *   -Djdk.net.hosts.file=stubs/servers/hosts
 *   -Djavax.net.ssl.trustStore=stubs/servers/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=standin
 *
 * Accounts: one is there from the start (DEFAULT_EMAIL / DEFAULT_PASSWORD); addAccount adds more.
 * A login hands out a session token ("Authorization: Bearer"); logout ends it.
 * Effects: an upload keeps the effect (per-language name, description and tags, and its data);
 * the list is filtered by language, keyword and owner, ordered by type ("recent": last updated
 * first, "popular": most downloaded first) and paged pageSize at a time from an offset. An effect
 * is served with its data (download), reported (once per user; hidden from lists after
 * reportLimit reports) and deleted by its owner.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    public static final String HOST = "app-site.example";
    public static final String DEFAULT_EMAIL = "listener@app-site.example";
    public static final String DEFAULT_PASSWORD = "capriccio";
    /** Most effects one list page holds. */
    public static volatile int pageSize = 20;
    /** Reports after which an effect is no longer listed for others. */
    public static volatile int reportLimit = 3;

    private static final class Account {
        String email, password, username, userCode;
    }

    private static final class Effect {
        String code, parentCode, ownerCode, ownerName, mainLang;
        final Map<String, JSONObject> infos = new LinkedHashMap<>();
        JSONObject data;
        long created, updated;
        int downloads;
        final Map<String, String> reports = new LinkedHashMap<>();
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> webTokens = new ConcurrentHashMap<>();
    private static final Map<String, Effect> effects = new LinkedHashMap<>();
    private static long clock;

    static {
        addAccount(DEFAULT_EMAIL, DEFAULT_PASSWORD, "Listener");
    }

    /** Starts the shared HTTPS server (see CloudStandIn.start) so this host is served. */
    public static CloudStandIn start(File root) throws Exception {
        return CloudStandIn.start(root);
    }

    /** Adds an account and returns its user code. */
    public static synchronized String addAccount(String email, String password, String username) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.username = username;
        a.userCode = "u" + Integer.toHexString(email.toLowerCase(Locale.ROOT).hashCode());
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a.userCode;
    }

    /** Forgets every effect, session and report (accounts stay). */
    public static synchronized void reset() {
        effects.clear();
        sessions.clear();
        webTokens.clear();
    }

    /** Answers one request to host app-site.example. */
    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = CloudStandIn.parseForm(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Account me = accountOf(ex);
        int[] status = {200};
        String reply;
        try {
            synchronized (ApiStandIn.class) {
                reply = route(method, path, q, body, me, status);
            }
        } catch (JSONException e) {
            status[0] = 400;
            reply = error("invalidRequest");
        }
        if (reply == null) {
            status[0] = 404;
            reply = error("notFound");
        }
        if (reply.startsWith("<")) {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(status[0], b.length);
            ex.getResponseBody().write(b);
        } else {
            CloudStandIn.send(ex, status[0], reply);
        }
    }

    private static String route(String method, String path, Map<String, String> q, String body, Account me, int[] status)
            throws JSONException {
        if (method.equals("GET") && path.equals("/account")) return accountPage(q.get("token"));
        if (!path.startsWith("/api/v1/")) return null;
        String[] p = path.substring("/api/v1/".length()).split("/");
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (p[0].equals("accounts") && p.length == 2 && method.equals("POST")) {
            if (p[1].equals("login")) return login(in, status);
            if (me == null) { status[0] = 401; return error("notSignedIn"); }
            if (p[1].equals("logout")) {
                sessions.values().removeIf(e -> e.equals(me.email.toLowerCase(Locale.ROOT)));
                return new JSONObject().put("loggedOut", true).toString();
            }
            if (p[1].equals("webAccessToken")) {
                String token = UUID.randomUUID().toString();
                webTokens.put(token, me.email.toLowerCase(Locale.ROOT));
                return new JSONObject().put("token", token).put("url", "https://" + HOST + "/account?token=" + token).toString();
            }
            return null;
        }
        if (!p[0].equals("effects")) return null;
        if (p.length == 1 && method.equals("GET")) return list(q, me, status);
        if (p.length == 1 && method.equals("POST")) return upload(in, me, status);
        if (p.length == 2 && p[1].equals("verify") && method.equals("POST")) return verify(in, me, status);
        Effect e = p.length >= 2 ? effects.get(p[1]) : null;
        if (e == null) return null;
        String lang = q.getOrDefault("lang", "en");
        if (p.length == 2 && method.equals("GET")) {
            JSONObject info = summary(e, lang);
            if (Boolean.parseBoolean(q.get("allLangInfo"))) {
                JSONObject all = new JSONObject();
                for (Map.Entry<String, JSONObject> i : e.infos.entrySet()) all.put(i.getKey(), i.getValue());
                info.put("allLangInfo", all);
            }
            return info.toString();
        }
        if (p.length == 2 && method.equals("DELETE")) {
            if (me == null) { status[0] = 401; return error("notSignedIn"); }
            if (!me.userCode.equals(e.ownerCode)) { status[0] = 403; return error("forbidden"); }
            effects.remove(e.code);
            return new JSONObject().put("deleted", true).put("effectCode", e.code).toString();
        }
        if (p.length == 3 && p[2].equals("download") && method.equals("GET")) {
            e.downloads++;
            return summary(e, lang).put("effectData", e.data).toString();
        }
        if (p.length == 3 && p[2].equals("report") && method.equals("POST")) {
            if (me == null) { status[0] = 401; return error("notSignedIn"); }
            String reason = in.optString("reason", "");
            if (reason.isEmpty()) { status[0] = 400; return error("invalidRequest"); }
            e.reports.put(me.userCode, reason);
            return new JSONObject().put("reported", true).put("effectCode", e.code).toString();
        }
        return null;
    }

    private static String login(JSONObject in, int[] status) throws JSONException {
        Account a = accounts.get(in.optString("email", "").toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(in.optString("password", null))) {
            status[0] = 401;
            return error("invalidCredentials");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.email.toLowerCase(Locale.ROOT));
        JSONObject user = new JSONObject().put("username", a.username).put("userCode", a.userCode).put("email", a.email);
        return new JSONObject().put("token", token).put("user", user).toString();
    }

    private static String list(Map<String, String> q, Account me, int[] status) throws JSONException {
        String type = q.getOrDefault("type", "recent");
        String lang = q.getOrDefault("lang", "en");
        boolean allLang = Boolean.parseBoolean(q.get("allLang"));
        boolean mine = Boolean.parseBoolean(q.get("mine"));
        String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
        if (mine && me == null) { status[0] = 401; return error("notSignedIn"); }
        Comparator<Effect> order;
        if (type.equals("recent")) order = Comparator.comparingLong((Effect e) -> -e.updated);
        else if (type.equals("popular")) order = Comparator.comparingInt((Effect e) -> -e.downloads).thenComparingLong(e -> -e.updated);
        else { status[0] = 400; return error("invalidType"); }
        List<Effect> found = new ArrayList<>();
        for (Effect e : effects.values()) {
            boolean own = me != null && me.userCode.equals(e.ownerCode);
            if (mine && !own) continue;
            if (!own && e.reports.size() >= reportLimit) continue;
            if (!allLang && !e.infos.containsKey(lang)) continue;
            if (!keyword.isEmpty() && !matches(e, allLang ? null : lang, keyword)) continue;
            found.add(e);
        }
        found.sort(order);
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + pageSize; i++) page.put(summary(found.get(i), lang));
        JSONObject out = new JSONObject().put("effects", page).put("offset", offset).put("total", found.size());
        if (offset + pageSize < found.size()) out.put("nextOffset", offset + pageSize);
        return out.toString();
    }

    private static boolean matches(Effect e, String lang, String keyword) {
        for (Map.Entry<String, JSONObject> i : e.infos.entrySet()) {
            if (lang != null && !i.getKey().equals(lang)) continue;
            JSONObject info = i.getValue();
            String text = info.optString("name", "") + "\n" + info.optString("description", "") + "\n" + info.opt("tags");
            if (text.toLowerCase(Locale.ROOT).contains(keyword)) return true;
        }
        return false;
    }

    private static String verify(JSONObject in, Account me, int[] status) throws JSONException {
        if (me == null) { status[0] = 401; return error("notSignedIn"); }
        JSONObject data = in.optJSONObject("effectData");
        String problem = check(data, in.optString("excludeEffectCode", null), status);
        if (problem != null) return problem;
        return new JSONObject().put("valid", true).toString();
    }

    /** Null when the data may be uploaded, else the error reply (status set). */
    private static String check(JSONObject data, String exclude, int[] status) throws JSONException {
        JSONArray array = data == null ? null : data.optJSONArray("effectArray");
        if (array == null || array.length() == 0) { status[0] = 400; return error("invalidEffectData"); }
        String canon = canonical(array);
        for (Effect e : effects.values()) {
            if (e.code.equals(exclude)) continue;
            JSONArray other = e.data.optJSONArray("effectArray");
            if (other != null && canonical(other).equals(canon)) {
                status[0] = 409;
                return new JSONObject().put("error", "alreadyExists").put("effectCode", e.code).toString();
            }
        }
        return null;
    }

    private static String upload(JSONObject in, Account me, int[] status) throws JSONException {
        if (me == null) { status[0] = 401; return error("notSignedIn"); }
        JSONObject meta = in.optJSONObject("metadata");
        JSONObject data = in.optJSONObject("effectData");
        String code = in.optString("effectCode", null);
        if (meta == null || meta.optString("name", "").isEmpty()) { status[0] = 400; return error("invalidMetadata"); }
        Effect e;
        if (code != null) {
            e = effects.get(code);
            if (e == null) { status[0] = 404; return error("notFound"); }
            if (!me.userCode.equals(e.ownerCode)) { status[0] = 403; return error("forbidden"); }
        } else {
            e = new Effect();
            e.code = "e" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            e.ownerCode = me.userCode;
            e.created = tick();
        }
        String problem = check(data, e.code, status);
        if (problem != null) return problem;
        String lang = meta.optString("lang", "en");
        JSONObject info = new JSONObject().put("name", meta.getString("name"))
                .put("description", meta.optString("description", "")).put("tags", meta.opt("tags"));
        if (e.mainLang == null) e.mainLang = lang;
        e.ownerName = me.username;
        if (meta.has("parentEffectCode")) e.parentCode = meta.optString("parentEffectCode", null);
        e.infos.put(lang, info);
        e.data = data;
        e.updated = tick();
        effects.put(e.code, e);
        return summary(e, lang).toString();
    }

    /** An effect's public fields in one language (its first language when it has none in lang). */
    private static JSONObject summary(Effect e, String lang) throws JSONException {
        String shown = e.infos.containsKey(lang) ? lang : e.mainLang;
        JSONObject info = e.infos.get(shown);
        return new JSONObject().put("effectCode", e.code).put("parentEffectCode", e.parentCode)
                .put("userCode", e.ownerCode).put("username", e.ownerName)
                .put("name", info.optString("name")).put("description", info.optString("description"))
                .put("tags", info.opt("tags")).put("lang", shown).put("languages", new JSONArray(e.infos.keySet()))
                .put("createdAt", Instant.ofEpochMilli(e.created).toString())
                .put("updatedAt", Instant.ofEpochMilli(e.updated).toString())
                .put("downloads", e.downloads).put("reports", e.reports.size());
    }

    private static String accountPage(String token) {
        String email = token == null ? null : webTokens.get(token);
        Account a = email == null ? null : accounts.get(email);
        if (a == null) return "<html><body>Sign-in link expired.</body></html>";
        return "<html><body>Signed in as " + a.username + "</body></html>";
    }

    private static Account accountOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String email = sessions.get(auth.substring(7));
        return email == null ? null : accounts.get(email);
    }

    /** Strictly increasing times, so "recent" order is exact even within one millisecond. */
    private static long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static String canonical(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            TreeMap<String, String> sorted = new TreeMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                sorted.put(k, canonical(o.get(k)));
            }
            return sorted.toString();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) items.add(canonical(a.get(i)));
            return items.toString();
        }
        return v instanceof Number ? String.valueOf(((Number) v).doubleValue()) : String.valueOf(v);
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }
}
