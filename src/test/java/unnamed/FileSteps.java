/*
 * Helpers the file tests share for the server's file store and the phone's browser. Uploads are
 * made by a test client with stream-initiation and in-band-bytestream iqs, and stored files are
 * read back through the URL the store returns. Browser requests are caught from the emulator's
 * messages into a list that a listener thread fills and the test thread empties. watchBrowser must
 * run before the action whose address lastOpened should return.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.microemu.app.ui.Message;

/** Steps the file tests share: uploads and links by a test client, downloads, the phone's browser. */
final class FileSteps {
    /**
     * Filled by the emulator's message listener and read by the test thread, so every access locks
     * it.
     */
    private static final List<String> opened = new ArrayList<String>();

    private FileSteps() {
    }

    /** From now on remembers each address the program asks the phone's browser to open. */
    static void watchBrowser() {
        Message.addListener((level, title, text, error) -> {
            // 15 is the length of "following URL: ", so the rest of the text is the address.
            int at = text == null ? -1 : text.indexOf("following URL: ");
            if (at >= 0) {
                synchronized (opened) {
                    opened.add(text.substring(at + 15).trim());
                }
            }
        });
    }

    /** The last address given to the phone's browser, waiting up to 10 s for one. */
    static String lastOpened() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            synchronized (opened) {
                if (!opened.isEmpty()) {
                    // The newest address is removed and returned, so a second call returns an
                    // older one.
                    return opened.remove(opened.size() - 1);
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the phone's browser was not asked to open anything");
    }

    /** The client stores a file for the user as the program does: offer, open, one data block, close. */
    static void upload(TestXmppClient c, String user, String name, byte[] bytes) throws Exception {
        // The sid attribute s1 matches the id of the si offer, which ties the open, data and close
        // iqs to that offer.
        String to = user + "@saf.localhost", ibb = " xmlns='http://jabber.org/protocol/ibb' sid='s1'";
        c.iq("set", to, "<si xmlns='http://jabber.org/protocol/si' id='s1'><file xmlns='http://jabber.org/protocol/"
                + "si/profile/file-transfer' name='" + name + "' size='" + bytes.length + "'><desc>a note</desc></file></si>");
        c.iq("set", to, "<open" + ibb + "/>");
        // The whole file goes in one Base64 block with seq 0; large files make this one large
        // stanza.
        c.iq("set", to, "<data" + ibb + " seq='0'>" + Base64.getEncoder().encodeToString(bytes) + "</data>");
        c.iq("set", to, "<close" + ibb + "/>");
    }

    /** What the server keeps under the name for the client's user, fetched over its link. */
    static byte[] stored(TestXmppClient c, String name) throws Exception {
        String r = c.iq("get", "saf.localhost", "<get xmlns='nimbuzz:filestore' name='" + name + "'/>");
        // The URL is the text between url=" and the next double quote.
        int at = r.indexOf("url=\"") + 5;
        return download(r.substring(at, r.indexOf('"', at)));
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Reads in 8 KiB blocks until read returns -1 at the end of the stream.
            for (int n = in.read(b); n > 0; n = in.read(b)) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Bytes 0, 1, ... 255, 0, 1, ... */
    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast keeps the low 8 bits; for example 257 gives 1 and 128 gives -128.
            b[i] = (byte) i;
        }
        return b;
    }
}
