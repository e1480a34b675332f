/*
 * stubs/servers — stand-in for a WebDAV server, as far as app.dropbox.storage.WebDavStorage calls
 * one: PROPFIND (Depth 0 or 1, every property answered) and GET, behind Basic or Digest (MD5,
 * qop=auth) authentication, or none when the user name is null. Plain HTTP on a free loopback port;
 * url() is the address to put in the storage's "hostAddress". It serves the real files of a folder.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebDavStandIn {
    private static final String REALM = "stand-in";

    private final HttpServer server;
    private final File root;
    private final String user;
    private final String password;
    private final boolean digest;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    public WebDavStandIn(File root, String user, String password, boolean digest) throws IOException {
        this.root = root.getCanonicalFile();
        this.user = user;
        this.password = password;
        this.digest = digest;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex)) {
                String nonce = UUID.randomUUID().toString().replace("-", "");
                nonces.add(nonce);
                ex.getResponseHeaders().set("WWW-Authenticate", digest
                        ? "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\", opaque=\"0\""
                        : "Basic realm=\"" + REALM + "\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            File f = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8)).getCanonicalFile();
            if (!f.exists() || !(f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator))) {
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("PROPFIND")) {
                // The request body is read and dropped, so every PROPFIND, whatever properties it
                // names, gets the same fixed set built in entry(), while a real server answers
                // only the named ones and reports unknown ones with a 404 propstat.
                ex.getRequestBody().readAllBytes();
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
                entry(sb, f);
                File[] list = f.listFiles();
                // Any Depth other than "0", including "infinity" or a missing header, lists only
                // the direct children, whereas a WebDAV server following RFC 4918 treats a missing
                // Depth on PROPFIND as infinity and may walk the whole tree.
                if (list != null && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) for (File c : list) entry(sb, c);
                byte[] b = sb.append("</D:multistatus>\n").toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
                ex.sendResponseHeaders(207, b.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(b); }
            } else if (ex.getRequestMethod().equals("GET") && f.isFile()) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(f)) { in.transferTo(out); }
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void entry(StringBuilder sb, File f) {
        StringBuilder href = new StringBuilder();
        for (String seg : f.getPath().substring(root.getPath().length()).split("[/\\\\]")) {
            // A plus sign stays literal, as servers such as Nextcloud (sabre/dav) send it.
            if (!seg.isEmpty()) href.append('/').append(CloudStandIn.enc(seg).replace("%2B", "+"));
        }
        if (f.isDirectory()) href.append('/');
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC));
        sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
                .append("<D:displayname>").append(xml(f.getName())).append("</D:displayname>")
                .append("<D:getlastmodified>").append(modified).append("</D:getlastmodified>")
                .append(f.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
                        : "<D:resourcetype/><D:getcontentlength>" + f.length() + "</D:getcontentlength>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    private boolean authorized(HttpExchange ex) throws Exception {
        if (user == null) return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return false;
        if (!digest) {
            return auth.startsWith("Basic ") && new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8).equals(user + ":" + password);
        }
        if (!auth.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce"))) return false;
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
        String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
