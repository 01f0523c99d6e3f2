package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a minimal XMPP client over a socket to the stand-in server (stubs/standin). It
 * sends raw XML and keeps every top-level stanza it receives as a string, so tests can wait for
 * one that contains a given text.
 */
public final class TestXmppClient implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final List<String> received = new ArrayList<>();
    private boolean ended;
    private int ids;

    /** Connects and opens the stream; returns once the server's stream features arrived. */
    public TestXmppClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(60000);
        out = socket.getOutputStream();
        Thread t = new Thread(this::readLoop, "test-xmpp-client");
        t.setDaemon(true);
        t.start();
        send("<stream:stream to='" + host + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        waitFor("<stream:features", 10000);
    }

    public void send(String xml) throws IOException {
        synchronized (out) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends an iq (the id is filled in) and returns the answer with that id. */
    public String iq(String type, String to, String child) throws IOException {
        String id = "t" + (++ids);
        send("<iq type='" + type + "' id='" + id + "'" + (to == null ? "" : " to='" + to + "'") + ">" + child + "</iq>");
        return waitFor("id=\"" + id + "\"", 10000);
    }

    public boolean register(String user, String password) throws IOException {
        return iq("set", null, "<query xmlns='jabber:iq:register'><username>" + user + "</username><password>"
                + password + "</password></query>").contains("type=\"result\"");
    }

    public boolean login(String user, String password) throws IOException {
        return iq("set", null, "<query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + password
                + "</password><resource>test</resource></query>").contains("type=\"result\"");
    }

    /**
     * Returns (and takes out) the first stanza received that contains the text, waiting at most
     * timeoutMillis; fails with an AssertionError naming what did arrive.
     */
    public synchronized String waitFor(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).contains(text)) {
                    return received.remove(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0 || ended) {
                throw new AssertionError("no stanza with " + text + " within " + timeoutMillis + " ms; got " + received);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            send("</stream:stream>");
        } finally {
            socket.close();
        }
    }

    /** Splits the input into top-level stanzas by tag depth (the stream header counts as one). */
    private void readLoop() {
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder stanza = new StringBuilder();
            int depth = 0;
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c != '<') {
                    if (depth > 0 && stanza.length() > 0) {
                        stanza.append((char) c);
                    }
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                for (int d = in.read(); d >= 0; d = in.read()) {
                    tag.append((char) d);
                    if (d == '>') {
                        break;
                    }
                }
                String t = tag.toString();
                boolean close = t.startsWith("</"), empty = t.endsWith("/>"), header = t.startsWith("<stream:stream");
                stanza.append(t);
                depth += header || t.startsWith("<?") ? 0 : close ? -1 : empty ? 0 : 1;
                if (header || depth == 0) {
                    add(stanza.toString());
                    stanza.setLength(0);
                }
                if (depth < 0) {
                    break; // </stream:stream>
                }
            }
        } catch (IOException e) {
            // closed
        }
        synchronized (this) {
            ended = true;
            notifyAll();
        }
    }

    private synchronized void add(String stanza) {
        received.add(stanza);
        notifyAll();
    }
}
