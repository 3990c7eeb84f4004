/*
 * The stand-in for the conference web server that can't be had here (stubs/server): an HTTPS
 * server on 127.0.0.1, JDK only, answering the calls the app makes (login on anw_join.aspx, the
 * rights pages, the action.pull event stream, docShare_Action.aspx, the web methods, and the MWP
 * portal) from the state of the conferences of conferences.txt (Conference.java).
 * Start: bash stubs/server/run.sh [port] (prints host:port), or ConferenceServer.start(port, keystore)
 * from a test. The certificate is made at first start with the JDK's keytool.
 */
package com.sydabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConferenceServer {
    /** Password of the keystore, which is also the trust store of the app's tests. */
    public static final String KEYSTORE_PASSWORD = "stubserver";
    public static final Path DEFAULT_KEYSTORE = Paths.get("target", "stub-server", "server.jks");
    public static final Path DEFAULT_CONFERENCES = Paths.get("stubs", "server", "conferences.txt");
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    private static final String NS = " xmlns=\"http://tempuri.org/\"";

    private final HttpsServer http;
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private final List<Conference> conferences;
    private final Map<String, Conference.User> byKey = new ConcurrentHashMap<>(); // SecurityKey = ARKA.Conf
    private final Map<String, Conference.User> bySession = new ConcurrentHashMap<>(); // ASP.NET_SessionId
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>(); // code -> long URL
    private final SecureRandom random = new SecureRandom();
    private final Telephony telephony; // VoIP audio (Telephony.java)
    private final ModeratorWait moderatorWait = new ModeratorWait(); // participants waiting for a moderator

    private ConferenceServer(int port, Path keystore, Path data) throws Exception {
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-server-timer"));
        conferences = Conference.load(data, timer);
        telephony = new Telephony(byKey);
        for (Conference c : conferences) c.telephony = telephony;
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        pool = Executors.newCachedThreadPool(r -> daemon(r, "stub-server"));
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ConferenceServer start(int port, Path keystore) throws IOException {
        return start(port, keystore, DEFAULT_CONFERENCES);
    }

    /** Starts on 127.0.0.1:port (0 = a free port); makes the keystore with keytool if it is missing. */
    public static ConferenceServer start(int port, Path keystore, Path conferences) throws IOException {
        try {
            return new ConferenceServer(port, keystore, conferences);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SDP offer that the web user of this SecurityKey sent with SendConnection (VisionMedia); null if none. */
    public String offer(String securityKey) {
        Conference.User u = byKey.get(securityKey);
        return u == null ? null : VisionMedia.offer(u);
    }

    /** The telephony service of the VoIP links (Telephony.java). */
    public Telephony telephony() {
        return telephony;
    }

    public void stop() {
        for (Conference c : conferences) c.stop();
        telephony.stop();
        http.stop(0);
        pool.shutdownNow();
        timer.shutdownNow();
    }

    /** Arguments: [port, 0 = free] [keystore] [conferences file]. Prints host:port. */
    public static void main(String[] args) throws IOException {
        ConferenceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_KEYSTORE,
                args.length > 2 ? Paths.get(args[2]) : DEFAULT_CONFERENCES);
        System.out.println(s.hostPort());
        System.out.println("telephony " + s.telephony.hostPort());
        System.out.flush();
        System.err.println("trust store: " + (args.length > 1 ? args[1] : DEFAULT_KEYSTORE) + " (JKS, password "
                + KEYSTORE_PASSWORD + ")");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- TLS

    private static SSLContext sslContext(Path keystore) throws Exception {
        char[] pw = KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        if (!Files.isRegularFile(keystore)) makeKeystore(keystore);
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A self-signed certificate for 127.0.0.1 and localhost, kept so that trust stays valid across runs. */
    private static void makeKeystore(Path keystore) throws Exception {
        Path dir = keystore.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "conference-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.toString(),
                "-storetype", "JKS", "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            // ASP.NET paths and query keys are case-insensitive.
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            decode(ex.getRequestURI().getRawQuery(), q);
            switch (path) {
                case "/anw_join.aspx": joinPage(ex); break;
                case "/anw_join.aspx/loginwaitmoderator":
                    send(ex, 200, "application/json", Json.write(moderatorWait.answer(cookie(ex, "ASP.NET_SessionId")))); break;
                case "/anw_join.aspx/disconnectwebengine":
                case "/webmethods.aspx/disconnect": disconnect(ex); break;
                case "/anw_conf.aspx":
                case "/nvs_conf.aspx": confPage(ex); break;
                case "/anw_settings.aspx": settingsPage(ex); break;
                case "/action.pull": pull(ex, q); break;
                case "/docshare_action.aspx": action(ex, q); break;
                case "/webmethods.aspx/dial": dial(ex, false); break;
                case "/webmethods.aspx/sendconnection": VisionMedia.sendConnection(ex, caller(ex, Map.of())); break;
                case "/anw_dial.aspx/senddialorderandpair": dial(ex, true); break;
                case "/mobile/authenticate.aspx": authenticate(ex, q); break;
                case "/mobile/mwp.asmx/getshorturlinfo": shortUrl(ex, q); break;
                case "/mobile/mwp.asmx/isotmcapable": otmCapable(ex, q); break;
                case "/mobile/mwp.asmx/getddiphonenumberlist": ddiList(ex, q); break;
                default:
                    if (path.startsWith("/anw_join.aspx/login")) login(ex, path);
                    else if (path.startsWith("/s/")) redirect(ex);
                    else if (AnywhereContent.serves(path)) AnywhereContent.handle(ex, path, q, caller(ex, q));
                    else if (Recordings.serves(path)) Recordings.handle(ex, q);
                    else send(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", e + "\n");
            } catch (Exception ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body, String... cookies) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c + "; path=/; HttpOnly");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
        return null;
    }

    private static String host(HttpExchange ex, String fallback) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? fallback : h;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private String token() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 24; i++) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        return b.toString();
    }

    /** The caller: by a securityKey parameter, else the ARKA.Conf cookie, else the session cookie. */
    private Conference.User caller(HttpExchange ex, Map<String, String> params) {
        String key = params.get("securityKey");
        if (key == null) key = cookie(ex, "ARKA.Conf");
        Conference.User u = key == null ? null : byKey.get(key);
        if (u == null) {
            String sid = cookie(ex, "ASP.NET_SessionId");
            u = sid == null ? null : bySession.get(sid);
        }
        return u;
    }

    private Conference find(String refOrLogin) {
        for (Conference c : conferences)
            if (c.ref.equals(refOrLogin) || c.modLogin.equalsIgnoreCase(refOrLogin)) return c;
        return null;
    }

    // ---------------------------------------------------------------- login

    /** GET anw_join.aspx?ANDS|ANDT=version&Reset=1: a new ASP.NET session. */
    private void joinPage(HttpExchange ex) throws IOException {
        send(ex, 200, "text/html", "<html><body>anw_join</body></html>\n", "ASP.NET_SessionId=" + token());
    }

    /**
     * POST anw_join.aspx/Login{Participant|Moderator}WithMobileAndAppShareVersion[AndOTM] with the
     * JSON body of ConnectionController; answers {"d":{...}} with the fields LoginResponse reads.
     * A participant gives the conference reference (or the web login, as the app's shared links do)
     * and participant PIN, a moderator the web login (or the conference reference, as the app's
     * reconnection does) and moderator PIN; the AndOTM forms also need the conference's OTM code,
     * unless they give "0000", which the app's links send for none.
     */
    private void login(HttpExchange ex, String path) throws IOException {
        Map<String, Object> b = Json.parseObject(body(ex));
        boolean moderator = path.contains("loginmoderator");
        String login = str(b.get("webLogin")).trim(), pin = str(b.get("pinCode")).trim(), name = str(b.get("name")).trim();
        Conference c = find(login);
        String otm = str(b.get("otmCode")).trim();
        String error = c == null || !(moderator ? c.modPin : c.partPin).equals(pin)
                ? "The conference reference or the PIN code is wrong.<br>Please check them and try again."
                : path.endsWith("andotm") && !otm.equals("0000") && !c.otm.equals(otm) ? "The OTM code is wrong."
                : !moderator && c.locked ? "The conference is locked.<br>Please try again later." : null;
        List<String> cookies = new ArrayList<>();
        String sid = cookie(ex, "ASP.NET_SessionId");
        if (sid == null) cookies.add("ASP.NET_SessionId=" + (sid = token()));
        String key = "";
        boolean await = error == null && !moderator && moderatorWait.begins(c, sid); // ModeratorWait.java
        if (error == null && !await) {
            key = token();
            Conference.User u = c.join(name.isEmpty() ? (moderator ? "Moderator" : "Participant") : name, moderator, key);
            byKey.put(key, u);
            bySession.put(sid, u);
            if (!c.vision && c.right("isAutoStartVoip", false)) c.startVoip(u);
            cookies.add("ARKA.Conf=" + key);
        }
        List<Object> prefixes = new ArrayList<>();
        for (String[] p : (c != null ? c : conferences.get(0)).prefixes.values())
            prefixes.add(Json.obj("nm", p[0], "cc", p[1], "id", p[2], "tl", p[3]));
        Map<String, Object> d = Json.obj("SecurityKey", key, "Logged", error == null && !await,
                "MustBeRedirectedToLounge", false, "RedirectionRequiredForZeusOrUrlBranding", false,
                "MMSCodeRequired", false, "AwaitModerator", await, "AwaitModeratorButIsPerhapsYou", false,
                "StartOperatorChat", false, "LoginError", error != null, "URLRedirect", "",
                "ErrorMessage", error == null ? "" : error, "ConferenceRef", c == null ? login : c.ref, "PinCode", pin,
                "IsIpBlackListAttempt", false, "IsNVS", c != null && c.vision, "URLRedirectElements", "",
                "ConnectionInitialCheck", Json.write(Json.obj("IsBlueSkyAuthDone", false, "IsBlueSkyUser", false,
                        "IsAnwAuthDone", error == null, "IsAnywhereUser", error == null, "IsMobile", true)),
                "PhonePrefixes", prefixes);
        send(ex, 200, "application/json", Json.write(Json.obj("d", d)), cookies.toArray(new String[0]));
    }

    /** anw_join.aspx/DisconnectWebEngine (anywhere) and webmethods.aspx/Disconnect (vision): the caller leaves. */
    private void disconnect(HttpExchange ex) throws IOException {
        Conference.User u = caller(ex, Map.of());
        if (u != null) u.conf.leave(u);
        send(ex, u == null ? 403 : 200, "application/json", "{\"d\":" + (u != null) + "}");
    }

    // ---------------------------------------------------------------- conference pages

    private void confPage(HttpExchange ex) throws IOException {
        Conference.User u = caller(ex, Map.of());
        if (u == null || u.closed) send(ex, 403, "text/plain", "no session\n");
        else send(ex, 200, "text/html", u.conf.confPage(u, host(ex, hostPort())));
    }

    private void settingsPage(HttpExchange ex) throws IOException {
        Conference.User u = caller(ex, Map.of());
        if (u == null || u.closed) send(ex, 403, "text/plain", "no session\n");
        else send(ex, 200, "text/html", u.conf.settingsPage());
    }

    /**
     * GET action.pull?scriptset=n&guid=..&WaitingTime=30000&isFlushable=True: streams the caller's
     * commands line by line as they come, then ends with p.peek.nextscriptset=N; and the client
     * pulls again. The poll ends 5 s before WaitingTime, because vision's OkHttp read timeout is 30 s
     * and a silent 30 s would end its polling for good. The client parses lines on another thread
     * and asks again before it has read nextscriptset, so a scriptset below what was already
     * written is not a request to resend: the stream goes on from what was delivered.
     */
    private void pull(HttpExchange ex, Map<String, String> q) throws Exception {
        Conference.User u = caller(ex, q);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int from = q.containsKey("scriptset") ? Integer.parseInt(q.get("scriptset")) : 0;
        boolean over = u == null;
        if (u != null) synchronized (u.conf) {
            from = Math.min(Math.max(u.delivered, from), u.stream.size());
            over = u.closed && from >= u.stream.size();
        }
        if (over) { // unknown or closed session
            out.write((Conference.CLOSE_SESSION + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        long waiting = q.containsKey("WaitingTime") ? Long.parseLong(q.get("WaitingTime")) : 30000;
        long until = System.currentTimeMillis() + Math.max(1000, waiting - 5000);
        while (true) {
            List<String> lines = u.conf.next(u, from, until);
            from += lines.size();
            StringBuilder b = new StringBuilder();
            for (String l : lines) b.append(l).append('\n');
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            synchronized (u.conf) {
                if (u.closed && from >= u.stream.size()) return;
                if (u.conf.stopped || System.currentTimeMillis() >= until) break;
            }
        }
        out.write(("p.peek.nextscriptset=" + from + ";\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST docShare_Action.aspx: action, param, param2, ..., securityKey, read from the form body,
     * the query or request headers (CommonUrlRequests.postAsync(url, Map, handler) sends headers).
     */
    private void action(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String k : new String[] {"action", "securityKey", "param", "param2", "param3", "param4", "param5"}) {
            String h = ex.getRequestHeaders().getFirst(k);
            // The JDK's HttpURLConnection writes header values as UTF-8 bytes; the server reads Latin-1.
            if (h != null) p.put(k, new String(h.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        p.putAll(q);
        String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("json")) decode(body(ex), p);
        Conference.User u = caller(ex, p);
        if (u == null || u.closed) {
            send(ex, 403, "text/plain", "unknown security key\n");
            return;
        }
        String[] params = new String[5];
        for (int i = 0; i < params.length; i++) params[i] = p.get(i == 0 ? "param" : "param" + (i + 1));
        int code = Integer.parseInt(str(p.get("action")).trim());
        int status = AnywhereContent.shares(code) ? AnywhereContent.share(u, code, params, host(ex, hostPort())) : u.conf.act(u, code, params);
        send(ex, status, "text/plain", status == 200 ? "OK\n" : "refused (" + status + ")\n");
    }

    /**
     * webmethods.aspx/Dial: JSON {PrefixId, Name, Phone, ContactId, Comment, Moderator, Intercept,
     * AddToBook, UserAudioID} dials a new phone user. anw_Dial.aspx/SendDialOrderAndPair (declared,
     * unused by the client; same body assumed) dials the caller back and pairs the call with it.
     */
    private void dial(HttpExchange ex, boolean pair) throws IOException {
        Conference.User u = caller(ex, Map.of());
        Map<String, Object> b = Json.parseObject(body(ex));
        String phone = str(b.get("Phone")).trim();
        if (u == null || u.closed) {
            send(ex, 403, "application/json", "{\"d\":false}");
            return;
        }
        if (!phone.isEmpty()) {
            String number = u.conf.number(phone, str(b.get("PrefixId")));
            if (pair) u.conf.callMe(u, number);
            else u.conf.dialOut(str(b.get("Name")).isEmpty() ? number : str(b.get("Name")), number,
                    Boolean.TRUE.equals(b.get("Moderator")), str(b.get("Comment")));
        }
        send(ex, 200, "application/json", "{\"d\":" + !phone.isEmpty() + "}");
    }

    // ---------------------------------------------------------------- MWP portal

    /** mobile/Authenticate.aspx?weblogin=<ref or web login>&MPIN=<moderator PIN>: the participant PIN. */
    private void authenticate(HttpExchange ex, Map<String, String> q) throws IOException {
        Conference c = find(str(q.get("weblogin")));
        boolean ok = c != null && c.modPin.equals(q.get("MPIN"));
        send(ex, ok ? 200 : 403, "text/plain", ok ? c.partPin : "");
    }

    private void shortUrl(HttpExchange ex, Map<String, String> q) throws IOException {
        String url = str(q.get("shortUrl"));
        String code = null;
        for (Map.Entry<String, String> e : shortUrls.entrySet()) if (e.getValue().equals(url)) code = e.getKey();
        if (code == null) shortUrls.put(code = token().substring(0, 8), url);
        send(ex, 200, "text/xml", XML + "<string" + NS + ">https://" + xml(host(ex, hostPort())) + "/s/" + code + "</string>");
    }

    private void redirect(HttpExchange ex) throws IOException {
        String url = shortUrls.get(ex.getRequestURI().getPath().substring(3));
        if (url == null) {
            send(ex, 404, "text/plain", "unknown short URL\n");
            return;
        }
        ex.getResponseHeaders().set("Location", url);
        ex.sendResponseHeaders(302, -1);
    }

    private void otmCapable(HttpExchange ex, Map<String, String> q) throws IOException {
        Conference c = find(str(q.get("conferenceRef")));
        send(ex, 200, "text/xml", XML + "<boolean" + NS + ">" + (c != null && !c.otm.isEmpty()) + "</boolean>");
    }

    /** Path chosen here (the client's getDDIPhoneNumberList is missing): GetDDIPhoneNumberList?conferenceRef=. */
    private void ddiList(HttpExchange ex, Map<String, String> q) throws IOException {
        Conference c = find(str(q.get("conferenceRef")));
        if (c == null) {
            send(ex, 404, "text/plain", "unknown conference\n");
            return;
        }
        String[] tags = {"PhoneNumber", "Language", "Country", "CountryCode", "Type", "Comment"};
        StringBuilder b = new StringBuilder(XML + "<ArrayOfAudioAccessNumber" + NS + ">\n");
        for (String[] d : c.ddi) {
            b.append("<AudioAccessNumber>");
            for (int i = 0; i < tags.length; i++)
                b.append('<').append(tags[i]).append('>').append(xml(str(d[i]).trim())).append("</").append(tags[i]).append('>');
            b.append("<Displayed>true</Displayed></AudioAccessNumber>\n");
        }
        send(ex, 200, "text/xml", b.append("</ArrayOfAudioAccessNumber>\n").toString());
    }
}
