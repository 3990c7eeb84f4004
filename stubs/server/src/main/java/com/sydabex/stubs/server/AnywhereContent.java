/*
 * Part of the stand-in for the conference web server that can't be had here (stubs/server).
 * What only the anywhere client reads: the content bank list (anw_GetContentBankList.aspx), the
 * pictures of the shared contents (content.pull), and the shared screen. A presenter (or a
 * moderator) shares its screen with docShare_Action.aspx action 29, param = a PNG or JPEG image
 * in base64, param2 = "old" for the old tile mode; every later action 29 is a new frame, action 30
 * stops. Viewers get startSharing and then the frames: on /pull/JSON (one JSON line a frame) or,
 * in the old mode, as aF commands whose files /appshare.pull serves; /appshare/c<type>.png is a
 * cursor. A presenter (or a moderator) puts a content bank document into the meeting with action 2,
 * param = its ID, param2 = "contentbank": a folder (iFo) with a content a page (iC), its first page
 * shown (sD); action 2 with param = a content shows that page to everyone (the app's thumbnails);
 * action 3 annotates the page on show (a). content.pull draws each page from its document.
 */
package com.sydabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

final class AnywhereContent {
    /** ANWConstant.ACTION_APPLICATIONSHARINGSTART / STOP */
    static final int SHARE = 29, STOP_SHARING = 30;
    /** ANWConstant.ACTION_CHANGESLIDE / ACTION_ANNOTATION */
    static final int CHANGE_SLIDE = 2, ANNOTATE = 3;
    /** A /pull/JSON answer ends after this long without a frame; the viewer pulls again. */
    static final long PULL_MS = 25000;

    private static final AtomicInteger STREAMS = new AtomicInteger();

    /** A screen being shared: its frames, in order (frame n is the file "f<n>.png" of the old mode). */
    static final class Sharing {
        final Conference.User presenter;
        final boolean old;
        final String stream = "s" + STREAMS.incrementAndGet();
        final List<byte[]> frames = new ArrayList<>();
        final List<int[]> sizes = new ArrayList<>();
        boolean stopped;

        Sharing(Conference.User presenter, boolean old) {
            this.presenter = presenter;
            this.old = old;
        }
    }

    private static final Map<Conference, Sharing> SHARINGS = new ConcurrentHashMap<>();
    private static final AtomicInteger ANNOTATIONS = new AtomicInteger();

    private AnywhereContent() {
    }

    static boolean serves(String path) {
        return path.equals("/anw_getcontentbanklist.aspx") || path.equals("/content.pull") || path.equals("/pull/json")
                || path.equals("/appshare.pull") || path.matches("/appshare/c\\w+\\.png");
    }

    static boolean shares(int action) {
        return action == SHARE || action == STOP_SHARING || action == CHANGE_SLIDE || action == ANNOTATE;
    }

    static void handle(HttpExchange ex, String path, Map<String, String> q, Conference.User u) throws Exception {
        if (u == null || u.closed) {
            send(ex, 403, "text/plain", "no session\n".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/anw_getcontentbanklist.aspx")) {
            send(ex, 200, "text/xml", contentBank(u.conf).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/content.pull")) {
            send(ex, 200, "image/png", content(u.conf, String.valueOf(q.get("param")), zoom(q.get("ZoomFactor"))));
        } else if (path.equals("/pull/json")) {
            pullFrames(ex, String.valueOf(q.get("streamId")));
        } else if (path.equals("/appshare.pull")) {
            byte[] frame = oldFrame(u.conf, String.valueOf(q.get("i")));
            send(ex, frame == null ? 404 : 200, "image/png", frame == null ? new byte[0] : frame);
        } else {
            send(ex, 200, "image/png", cursor());
        }
    }

    // ---------------------------------------------------------------- content bank and contents

    /** The "contentbank = ID|Title|FileName|FileSize|Created" lines of the conference. */
    private static String contentBank(Conference c) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfContentBank>\n");
        for (String line : c.data.getOrDefault("contentbank", List.of())) {
            String[] f = java.util.Arrays.copyOf(line.split("\\|", -1), 5);
            b.append("<ContentBank ID=\"").append(attr(f[0])).append("\" Title=\"").append(attr(f[1])).append("\" FileName=\"")
                    .append(attr(f[2])).append("\" FileSize=\"").append(attr(f[3])).append("\" Created=\"").append(attr(f[4]))
                    .append("\"/>\n");
        }
        return b.append("</ArrayOfContentBank>\n").toString();
    }

    private static String attr(String s) {
        return s == null ? "" : s.trim().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static double zoom(String z) {
        try {
            return Math.max(0.05, Math.min(2, Double.parseDouble(z)));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * The page of a content: 1024 x 768 at zoom 1. A document's page is in the colour of its
     * document, with its title and, large, its page number; another content (the welcome page) in
     * a colour of its own, with its number.
     */
    private static byte[] content(Conference c, String id, double zoom) throws IOException {
        int w = (int) Math.round(1024 * zoom), h = (int) Math.round(768 * zoom);
        String[] page = c.pages.get(id);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(((page == null ? id : page[0]).hashCode() * 37 & 0xff) / 255f, 0.4f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        if (page == null) {
            g.drawString("Content " + id, w / 10, h / 2);
        } else {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, (int) (48 * zoom))));
            g.drawString(page[1], w / 16, h / 8);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(16, (int) (360 * zoom))));
            g.drawString(page[3], w / 3, h * 3 / 4);
            g.fillRect(0, h - h / 16, w * Integer.parseInt(page[3]) / Integer.parseInt(page[4]), h / 16);
        }
        g.dispose();
        return png(image);
    }

    /**
     * Action 2 and 3 of a presenter or moderator: param2 "contentbank" puts the content bank
     * document param into the meeting (its pages are contents "<ID><page, two digits>") and shows its first
     * page; else param, a content of the meeting, shows. Action 3 annotates the page on show:
     * param = type (ANWAnnotation: 1 line, 2 arrow, 4 rectangle, 8 ellipse, 16 check, 32 text),
     * param2 = "x,y[,x1,y1]" in the page's pixels, param3 = colour "#rrggbb", param4 = text.
     */
    private static int slides(Conference.User u, int action, String[] p) {
        Conference c = u.conf;
        synchronized (c) {
            if (u.role == 1 || c.vision) return 403;
            if (action == ANNOTATE) {
                String[] xy = String.valueOf(p[1]).split(",");
                if (c.slide == null || p[0] == null || !p[0].matches("1|2|4|8|16|32") || !String.valueOf(p[1]).matches("-?\\d+(,-?\\d+){1,3}")
                        || !String.valueOf(p[2]).matches("#\\w+")) return 400;
                String shown = c.slide.substring(4, c.slide.indexOf('\'', 4));
                String line = "a(" + p[0] + ",'" + shown + "','" + u.id + "_" + ANNOTATIONS.incrementAndGet() + "','" + p[2] + "'," + xy[0] + ","
                        + xy[1] + "," + (xy.length > 2 ? xy[2] : "null") + "," + (xy.length > 3 ? xy[3] : "null") + ",'"
                        + Conference.esc(p[3]) + "');";
                c.documents.add(line);
                c.broadcast(line);
                return 200;
            }
            if ("contentbank".equals(p[1])) {
                for (String line : c.data.getOrDefault("contentbank", List.of())) {
                    String[] f = java.util.Arrays.copyOf(line.split("\\|", -1), 6); // ID|Title|FileName|FileSize|Created|Pages
                    if (!f[0].trim().equals(p[0])) continue;
                    String id = f[0].trim(), type = f[2].replaceAll(".*\\.", "").toUpperCase(java.util.Locale.ROOT);
                    int pages = f[5] == null || !f[5].trim().matches("\\d+") ? 1 : Integer.parseInt(f[5].trim());
                    if (!c.pages.containsKey(id + "01")) {
                        c.documents.add("iFo('" + id + "','" + Conference.esc(f[1].trim()) + "');");
                        c.broadcast(c.documents.get(c.documents.size() - 1));
                        for (int n = 1; n <= pages; n++) {
                            String content = id + (n < 10 ? "0" : "") + n;
                            c.pages.put(content, new String[] {id, f[1].trim(), type, String.valueOf(n), String.valueOf(pages)});
                            c.documents.add("iC('" + content + "','" + Conference.esc(f[1].trim()) + " " + n + "','" + type + "',null,'" + n
                                    + "','" + id + "');");
                            c.broadcast(c.documents.get(c.documents.size() - 1));
                        }
                    }
                    return show(c, id + "01");
                }
                return 404;
            }
            return show(c, String.valueOf(p[0]));
        }
    }

    private static int show(Conference c, String content) {
        String[] page = c.pages.get(content);
        if (page == null) return 404;
        c.slide = "sD('" + content + "'," + page[3] + ",'" + page[2] + "','');";
        c.broadcast(c.slide);
        return 200;
    }

    /** An arrow, the cursor of every type. */
    private static byte[] cursor() throws IOException {
        BufferedImage image = new BufferedImage(12, 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillPolygon(new int[] {0, 11, 6, 0}, new int[] {0, 11, 12, 18}, 4);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- shared screen

    /**
     * docShare_Action.aspx 29 (a frame; param2 "old" for the tile mode) and 30 (stop), from a
     * presenter or a moderator; host is the server's address that viewers pull the frames from.
     */
    static int share(Conference.User u, int action, String[] p, String host) {
        if (action == CHANGE_SLIDE || action == ANNOTATE) return slides(u, action, p);
        Conference c = u.conf;
        synchronized (c) {
            if (u.role == 1) return 403;
            Sharing s = SHARINGS.get(c);
            if (action == STOP_SHARING) {
                if (s == null || s.presenter != u) return 404;
                stop(c, s);
                return 200;
            }
            BufferedImage image;
            byte[] frame;
            try {
                frame = Base64.getDecoder().decode(String.valueOf(p[0]).trim());
                image = ImageIO.read(new ByteArrayInputStream(frame));
            } catch (Exception e) {
                return 400;
            }
            if (image == null) return 400;
            if (s != null && s.presenter != u) stop(c, s); // the screen of the new presenter replaces the other
            if (s == null || s.presenter != u) {
                s = new Sharing(u, "old".equals(p[1]));
                SHARINGS.put(c, s);
                c.broadcast(s.old ? "startSharing('" + u.id + "','" + c.instance + "');"
                        : "startSharing('" + u.id + "','" + c.instance + "','" + host + "','" + s.stream + "','" + u.key + "');");
            }
            synchronized (s) {
                s.frames.add(frame);
                s.sizes.add(new int[] {image.getWidth(), image.getHeight()});
                s.notifyAll();
            }
            int n = s.frames.size(), w = image.getWidth(), h = image.getHeight();
            // ANWConstant.PATTERN_AppShareFrame: file, its place (left, top: each frame here is the
            // whole screen), key frame, cursor, cursor x and y
            if (s.old) c.broadcast("aF('f" + n + ".png',0, 0, " + (n == 1) + ", '1', " + w / 2 + ", " + h / 2 + ");");
            return 200;
        }
    }

    private static void stop(Conference c, Sharing s) {
        SHARINGS.remove(c);
        synchronized (s) {
            s.stopped = true;
            s.notifyAll();
        }
        c.broadcast("stopSharing();");
    }

    private static byte[] oldFrame(Conference c, String file) {
        Sharing s = SHARINGS.get(c);
        if (s == null || !file.matches("f\\d+\\.png")) return null;
        int n = Integer.parseInt(file.substring(1, file.length() - 4));
        synchronized (s) {
            return n >= 1 && n <= s.frames.size() ? s.frames.get(n - 1) : null;
        }
    }

    /**
     * /pull/JSON: the last frame at once, as a key frame, then each new one, one JSON line each
     * ({"l","t","k","d" base64,"c" cursor type,"cl","ct"}), until the sharing stops or PULL_MS
     * pass without a frame.
     */
    private static void pullFrames(HttpExchange ex, String stream) throws Exception {
        Sharing s = null;
        for (Sharing x : SHARINGS.values()) if (x.stream.equals(stream)) s = x;
        if (s == null) {
            send(ex, 404, "text/plain", "no such stream\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int next;
        synchronized (s) {
            next = Math.max(0, s.frames.size() - 1);
        }
        while (true) {
            byte[] frame;
            int[] size;
            synchronized (s) {
                long until = System.currentTimeMillis() + PULL_MS;
                while (!s.stopped && next >= s.frames.size() && System.currentTimeMillis() < until)
                    s.wait(Math.max(1, until - System.currentTimeMillis()));
                if (s.stopped || next >= s.frames.size()) return;
                frame = s.frames.get(next);
                size = s.sizes.get(next);
                next++;
            }
            String line = "{\"l\":0,\"t\":0,\"k\":true,\"d\":\"" + Base64.getEncoder().encodeToString(frame) + "\",\"c\":\"1\",\"cl\":"
                    + size[0] / 2 + ",\"ct\":" + size[1] / 2 + "}\n";
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
