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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the stand-in server (see Server): its web side on 127.0.0.1 — the password-by-SMS
 * request, downloads of stored files by their link, the update page, and the HTTP binding.
 */
final class Web {
    private final Server server;
    private final HttpServer http;
    private final ExecutorService pool;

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
        http.createContext("/update", ex -> reply(ex, 200, "text/plain",
                ("Newest version: " + (server.latest == null ? "the one you have" : server.latest) + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The download link of a stored file. */
    String link(Server.Stored f) {
        try {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + f.token + "/"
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
