/*
 * Runs a local HTTP server on the given address, using a pool of daemon threads, and routes four
 * paths to handlers: an SMS password request that hands the decoded phone number to the server,
 * file downloads looked up by the token in the link, a plain-text update notice, and the HTTP
 * binding. Binding sessions sit in a concurrent map keyed by a random hex id followed by the
 * session number. Each POST passes the body's child stanzas to server.stanza and then drains that
 * session's out queue into the reply. A sweeper runs every 15 seconds and closes sessions that
 * have been idle for more than a minute or are already closed, and stop shuts down the server and
 * both executors.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in server (see Server): its web side on 127.0.0.1 — the password-by-SMS
 * request, downloads of stored files by their link, the update page, and the HTTP binding.
 */
final class Web {
    private final Server server;
    private final HttpServer http;
    private final ExecutorService pool;
    private final ScheduledExecutorService sweeper;
    private final Map<String, Server.Session> bound = new ConcurrentHashMap<>(); // sid -> session
    static final String BIND_NS = "http://jabber.org/protocol/httpbind";
    static final long IDLE_MILLIS = 60000; // the client polls about every 10 s

    Web(Server server, InetAddress address) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(address, server.httpPort), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/services/dbrequests/retrievePasswordSMS.php", this::passwordSms);
        http.createContext("/files/", this::file);
        http.createContext("/http-bind/", this::bind);
        http.createContext("/update", ex -> reply(ex, 200, "text/plain",
                ("Newest version: " + (server.latest == null ? "the one you have" : server.latest) + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
        http.start();
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-http-sweep");
            t.setDaemon(true);
            return t;
        });
        sweeper.scheduleWithFixedDelay(this::sweep, 15, 15, TimeUnit.SECONDS);
    }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
        sweeper.shutdownNow();
    }

    /**
     * The HTTP binding, as the client speaks it: each POST carries one body with the
     * client's stanzas and is answered at once with the stanzas queued for that session.
     */
    private void bind(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { // the connection test only needs an answer
            reply(ex, 200, "text/xml; charset=utf-8", ("<body xmlns=\"" + BIND_NS + "\"/>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] in = readAll(ex);
        Xml body = in == null ? null : Xml.parse(new String(in, StandardCharsets.UTF_8));
        if (body == null || !body.name.equals("body")) {
            reply(ex, 400, "text/plain", "One <body> element expected.\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sid = body.attr("sid");
        Xml answer = new Xml("body").set("xmlns", BIND_NS);
        if (sid == null) { // a new session: the stream header's domain and the features
            Server.Session s = server.newSession();
            s.seen = System.currentTimeMillis();
            sid = Long.toHexString(Double.doubleToLongBits(Math.random())) + s.number;
            bound.put(sid, s);
            answer.set("sid", sid).set("from", server.domain).set("polling", "0").add(new Xml("stream:features"));
            reply(ex, 200, "text/xml; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Server.Session s = bound.get(sid);
        if (s != null) {
            s.seen = System.currentTimeMillis();
            for (Xml stanza : body.children) {
                server.stanza(s, stanza);
            }
            if ("terminate".equals(body.attr("type"))) {
                server.close(s);
            }
        }
        StringBuilder b = new StringBuilder();
        if (s == null || s.closed) {
            bound.remove(sid);
            answer.set("type", "terminate").write(b, true);
        } else {
            answer.set("sid", sid).write(b, false);
            for (String x = s.out.poll(); x != null; x = s.out.poll()) {
                b.append(x);
            }
            b.append("</body>");
        }
        reply(ex, 200, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Ends HTTP sessions whose client stopped asking. */
    private void sweep() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Server.Session> e : bound.entrySet()) {
            if (now - e.getValue().seen > IDLE_MILLIS || e.getValue().closed) {
                server.close(e.getValue());
                bound.remove(e.getKey());
            }
        }
    }

    /** The request body, or null when it is larger than a stanza may be. */
    private static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (java.io.InputStream in = ex.getRequestBody()) {
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                b.write(buf, 0, n);
                if (b.size() > Server.MAX_STANZA) {
                    return null;
                }
            }
        }
        return b.toByteArray();
    }

    int port() {
        return http.getAddress().getPort();
    }

    /** The download link of a stored file. */
    String link(Server.Stored f) {
        try {
            return "http://127.0.0.1:" + port() + "/files/" + f.token + "/"
                    + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void passwordSms(HttpExchange ex) throws IOException {
        String number = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("phonenumber=")) {
                number = URLDecoder.decode(pair.substring(12), "UTF-8");
            }
        }
        reply(ex, 200, "text/xml", server.passwordBySms(number).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/"); // "", "files", token, name
        Server.Stored f = p.length >= 3 ? server.linked(p[2]) : null;
        if (f == null || !ex.getRequestMethod().equals("GET")) {
            reply(ex, 404, "text/plain", "No such file.\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.name);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.name.replace("\"", "") + "\"");
        reply(ex, 200, type == null ? "application/octet-stream" : type, f.bytes);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
