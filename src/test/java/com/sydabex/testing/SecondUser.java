/*
 * Logs a second participant into the conference server over HTTPS, keeps its session cookie and
 * SecurityKey, and copies the script lines the server pushes into a list that tests poll. join
 * first fetches a session cookie, then posts the login whose answer holds the key, and only then
 * starts a daemon thread running pull. act and leave reuse that cookie and key. The pull thread
 * and the test thread share the lines list and the left flag, and leave stops the pull loop before
 * its next request.
 */
package com.sydabex.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another participant of a conference of the stand-in server, acting through its HTTP API as a
 * browser would (stubs/server/README.md): it logs in, reads its event stream and sends actions.
 */
public final class SecondUser {
    private final String host;
    /**
     * Null until join reads the cookie, so open sends no Cookie header on that first request.
     * After join it holds the cookie value, or "" when no cookie matched.
     */
    private String session;
    /**
     * The SecurityKey from the login answer, or "" if the answer had none. It goes out as the
     * second cookie and in every act body.
     */
    private String key;
    /**
     * Every pushed line except the nextscriptset markers, in arrival order and never cleared. The
     * pull thread appends while await iterates on the test thread, and this list type allows that
     * without locking.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Written by leave on the test thread and read by the pull thread, so volatile makes the
     * change visible to the loop.
     */
    private volatile boolean left;

    private SecondUser(String host) {
        this.host = host;
    }

    /** Logs in as a participant and starts reading its stream. */
    public static SecondUser join(String host, String ref, String pin, String name) throws IOException {
        return join(host, ref, pin, name, "Participant");
    }

    /** Logs in as a moderator (web login and moderator PIN) and starts reading its stream. */
    public static SecondUser joinAsModerator(String host, String webLogin, String pin, String name) throws IOException {
        return join(host, webLogin, pin, name, "Moderator");
    }

    private static SecondUser join(String host, String ref, String pin, String name, String role) throws IOException {
        SecondUser u = new SecondUser(host);
        HttpURLConnection c = u.open("/anw_join.aspx?ANDS=1.0&Reset=1");
        // getResponseCode sends the request and waits for the answer, so the Set-Cookie header can
        // be read on the next line.
        c.getResponseCode();
        // A missing header becomes the text "null" through String.valueOf, which doesn't match, so
        // session ends up "".
        Matcher m = Pattern.compile("ASP.NET_SessionId=([^;]+)").matcher(String.valueOf(c.getHeaderField("Set-Cookie")));
        u.session = m.find() ? m.group(1) : "";
        // The role picks the endpoint: "Participant" gives
        // LoginParticipantWithMobileAndAppShareVersion and "Moderator" gives
        // LoginModeratorWithMobileAndAppShareVersion.
        String answer = u.post("/anw_join.aspx/Login" + role + "WithMobileAndAppShareVersion?ANDS=1.0", "application/json",
                "{\"webLogin\":\"" + ref + "\",\"pinCode\":\"" + pin + "\",\"name\":\"" + name + "\"}");
        m = Pattern.compile("\"SecurityKey\":\"([^\"]*)\"").matcher(answer);
        u.key = m.find() ? m.group(1) : "";
        // Started only once the key is set, because every pull request carries it as a cookie. As
        // a daemon thread it doesn't keep the JVM alive after the tests.
        Thread t = new Thread(u::pull, "SecondUser " + name);
        t.setDaemon(true);
        t.start();
        return u;
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        if (session != null) c.setRequestProperty("Cookie", "ASP.NET_SessionId=" + session + "; ARKA.Conf=" + key);
        return c;
    }

    private String post(String path, String type, String body) throws IOException {
        HttpURLConnection c = open(path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        // getErrorStream is non-null after an error status, so an error body comes back as text
        // instead of getInputStream throwing.
        try (java.io.InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void pull() {
        // The first pull asks for scriptset 0. Each later request carries the number from the last
        // marker line seen.
        int scriptset = 0;
        while (!left) {
            try {
                // nanoTime makes each request URL distinct.
                HttpURLConnection c = open("/action.pull?scriptset=" + scriptset + "&guid=" + System.nanoTime() + "&WaitingTime=6000&isFlushable=True");
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        // A marker such as p.peek.nextscriptset=7; sets scriptset to 7 for the
                        // next request and is kept out of lines. Every other line is stored.
                        Matcher m = Pattern.compile("^p.peek.nextscriptset=(\\d+);").matcher(line);
                        if (m.find()) scriptset = Integer.parseInt(m.group(1));
                        else lines.add(line);
                    }
                }
            } catch (IOException e) {
                // Any IOException ends the thread for good, and no further lines arrive.
                return;
            }
        }
    }

    /** docShare_Action.aspx; answers the HTTP status. */
    public int act(int action, String... params) throws IOException {
        StringBuilder b = new StringBuilder("action=" + action + "&securityKey=" + key);
        // Parameters are named param, param2, param3 and so on: act(1, "Hi", "") sends
        // action=1&securityKey=K&param=Hi&param2= with each value URL-encoded.
        for (int i = 0; i < params.length; i++) {
            b.append("&param").append(i == 0 ? "" : String.valueOf(i + 1)).append('=').append(URLEncoder.encode(params[i], "UTF-8"));
        }
        HttpURLConnection c = open("/docShare_Action.aspx");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the status is returned; the response body is not read.
        return c.getResponseCode();
    }

    /** The first line of its stream that the pattern finds, waiting up to ms; null if none came. */
    public Matcher await(String regex, long ms) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        // Polls every 20 ms until ms have passed. Each round rescans from the first line, so the
        // earliest matching line wins, including lines that arrived before the call.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : lines) {
                Matcher m = p.matcher(line);
                // find has already run, so callers can read groups from the returned matcher at
                // once.
                if (m.find()) return m;
            }
        }
        return null;
    }

    /** Whether a chat line with this text reached its stream within ms. */
    public boolean awaitChat(String text, long ms) throws InterruptedException {
        Pattern p = Pattern.compile("^naC\\('([A-Za-z0-9+/=]+)'\\);");
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : lines) {
                Matcher m = p.matcher(line);
                // The Base64 payload is decoded as UTF-8 and searched for the exact fragment
                // "Message":"text".
                if (m.find() && new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8).contains("\"Message\":\"" + text + "\"")) return true;
            }
        }
        return false;
    }

    public void leave() throws IOException {
        // Set before the Disconnect post, so the pull loop ends after its current request.
        left = true;
        post("/webmethods.aspx/Disconnect", "application/json", "{}");
    }
}
