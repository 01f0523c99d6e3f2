package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Builds the XMPP stanzas the client sends and holds shared text, image and gradient helpers. Most
 * state is static, so every instance sees the same screens, roster and caches.
 */
public class ChatController implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable, PlayerListener {

    public static final char[] symbols;

    public static final Font ITALIC_FONT;

    public static final Font BOLD_FONT;

    public static final Font MEDIUM_FONT;

    public static final Font LARGE_FONT;

    private static SettingsStore account;

    private static MenuList profile;

    private static int[] colorIndices;

    private static Player player;

    private static Hashtable contacts;

    private static Connection connection;

    private static ChatScreen2 chatController;

    private static RosterScreen rosterView;

    private static ChatScreen currentScreen;

    private static boolean connecting;

    private static boolean introActive;

    private static MenuList lastProfile;

    private static ChatController displayController;

    private static Vector eventQueue;

    private static ChatScreen currentScreen2;

    private static ChatController mainInstance;

    private static Vector chatList;

    private static int[] grayGradient;

    private static ChatController currentChat;

    private static int[] greenGradient;

    private static ChatController lastController;

    private static int[] decodeKeys;

    private static boolean paused;

    private static int protocolVersion = 1;

    private static String lastError;

    private static int hashCounter;

    public static int clientMode;

    public static String pcClientName;

    public static String clientName;

    public static int largeBoldBaseline;

    private StatusScreen conference;

    private ChatScreen pendingScreen;

    private boolean amrSupported;

    public boolean startAutologinStanza;

    public void requestVersionUpdate() {
        final String version;
        String ver = Nimbuzz.getVersion();
        // An empty version becomes "0.0.0", so split yields the three parts read below.
        if (ver.length() == 0) {
            version = "0.0.0";
        } else {
            version = ver;
        }
        final String brand = Nimbuzz.getBrand();
        final String model = Nimbuzz.getModel();
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("update.").append(getServerDomain()).toString());

        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_VM");

        XmlElement vm =
                new XmlElement("vm", null, null);
        vm.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        vm.setAttribute("type", "short");
        iq.addChild(vm);

        XmlElement variant =
                new XmlElement("variant", null, null);
        vm.addChild(variant);

        XmlElement branch =
                new XmlElement("branch", null, null);
        branch.setText("LIGHT_J2ME");
        variant.addChild(branch);

        XmlElement brandElm =
                new XmlElement("brand", null, null);
        brandElm.setText(brand);
        variant.addChild(brandElm);

        XmlElement modelElm =
                new XmlElement("model", null, null);
        modelElm.setText(model);
        variant.addChild(modelElm);

        XmlElement versionElm =
                new XmlElement("version", null, null);
        vm.addChild(versionElm);

        // The version must contain at least two dots; with fewer, versionParts[1] or
        // versionParts[2] throws ArrayIndexOutOfBoundsException.
        String[] versionParts = split(version, '.');

        XmlElement majorElm =
                new XmlElement("major", null, null);
        majorElm.setText(versionParts[0]);
        versionElm.addChild(majorElm);

        XmlElement minorElm =
                new XmlElement("minor", null, null);
        minorElm.setText(versionParts[1]);
        versionElm.addChild(minorElm);

        XmlElement buildElm =
                new XmlElement("build", null, null);
        buildElm.setText(versionParts[2]);
        versionElm.addChild(buildElm);

        sendMessage(iq);

    }

    public void sendInvite(final int inviteSelection) {
        IqStanza iq = new IqStanza();

        iq.setAttribute("type", "get");
        iq.setAttribute("to", new StringBuffer().append("invite.").append(getServerDomain()).toString());
        // Only selection 12 gets an id; other invites go out without one.
        if (inviteSelection == 12) {
            iq.setAttribute("id", "Nimbuzz_Invite_Lang");
        }
        XmlElement query =
                new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        iq.addChild(query);
        sendMessage(iq);
    }

    public void requestFileLink(final String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_FT_GetFileLink");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement get =
                        new XmlElement("get", null, null);
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", fileName);
        iq.addChild(get);

        sendMessage(iq);
    }

    public void deleteStoredFile(final String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_FT_DeleteFile");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement delete =
                        new XmlElement("delete", null, null);
        delete.setAttribute("xmlns", "nimbuzz:filestore");
        delete.setAttribute("name", fileName);
        iq.addChild(delete);

        sendMessage(iq);
    }

    public void requestStoredFileList() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_FT_StoreFileList");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(getServerDomain()).toString());
        XmlElement list =
                        new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        iq.addChild(list);
        sendMessage(iq);
    }

    public void requestRosterHash() {
        IqStanza iq = new IqStanza();
        // Ids run from rh-1 to rh-999999 and then start over; for example, a counter of 999999
        // gives rh-1. This range holds only while hashCounter is not negative.
        iq.setAttribute("id", new StringBuffer().append("rh-").append((hashCounter++ % 999999) + 1).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("to", getServerDomain());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        iq.addChild(query);
        sendMessage(iq);
    }

    public void sendFileDataPacket(String item, final String url, int pos, final String id) {
        final String full = ChatController.displayController.getOwnJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("from", full);
        // The stream id is part of the stanza id, so a reply can be matched to its stream. seq
        // carries pos unchanged, so callers number the packets.
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_PacketData_").append(id).toString());
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        XmlElement data =
                        new XmlElement("data", null, null);
        data.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        data.setAttribute("sid", new StringBuffer().append("").append(id).toString());
        data.setAttribute("seq", new StringBuffer().append("").append(pos).toString());
        data.setText(item);
        iq.addChild(data);

        sendMessage(iq);
    }

    /**
     * Close an in-band bytestream.
     * 
     * @param url target used for file transfer
     * @param id stream identifier
     */
    public void closeIbbStream(final String url, final String id) {
        final String full = ChatController.displayController.getOwnJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        iq.setAttribute("from", full);
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_CloseIBB_").append(id).toString());
        XmlElement close =
                        new XmlElement("close", null, null);
        close.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        close.setAttribute("sid", id);
        iq.addChild(close);
        sendMessage(iq);
    }

    /**
     * Open an in-band bytestream.
     * 
     * @param url target used for file transfer
     * @param id stream identifier
     */
    public void openIbbStream(final String url, final String id) {
        final String full = ChatController.displayController.getOwnJid();
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", url);
        iq.setAttribute("from", full);
        iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_InitIBB_").append(id).toString());
        XmlElement open =
                        new XmlElement("open", null, null);
        open.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        // block-size announces 4096 bytes as the largest chunk for this stream.
        open.setAttribute("block-size", "4096");
        open.setAttribute("sid", id);
        iq.addChild(open);

        sendMessage(iq);
    }
    /**
     * Request the roster from the server.
     */
    public void requestRoster() {
        // Without a to attribute, the request is handled by the user's own server.
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_Roster");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        sendMessage(iq);
    }

    public void requestRegistration() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_GetRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        sendMessage(iq);
    }

    public void requestTransportRegistration(final String url) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", url);
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        sendMessage(iq);
    }

    public void removeTransportRegistration(final String url) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", url);
        iq.setAttribute("type", "set");
        // Uses the same id as requestTransportRegistration, so replies to both carry the same id.
        iq.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement remove =
                        new XmlElement("remove", null, null);
        query.addChild(remove);

        sendMessage(iq);
    }

    public void updateEmail(final String input) {
        final boolean valid = displayController.busy;
        final String user = account.username;
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_UpdateEmail");
        XmlElement query =
                        new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement username =
                        new XmlElement("username", null, null);
        username.setText(user);
        query.addChild(username);

        XmlElement email =
                        new XmlElement("email", null, null);
        email.setText(input);
        query.addChild(email);

        sendMessage(iq);
    }

    public void leaveRoom(String item) {
        final boolean valid = displayController.busy;
        final String user = account.username;
        // Room names are lowercased before escaping, so the address is the same whatever case the
        // caller uses.
        item = escapeXml(item.toLowerCase());
        PresenceStanza presence = new PresenceStanza();
        // The address takes the form room@conference.<server domain>/username.
        presence.setAttribute("to", new StringBuffer().append(item).append("@").append("conference.").append(ChatController.getServerDomain()).append("/").append(user).toString());
        // Protocol version 2 marks leaving with the short attribute t="u" instead of
        // type="unavailable".
        if (ChatController.protocolVersion == 2) {
            presence.setAttribute("t", "u");
        } else {
            presence.setAttribute("type", "unavailable");
        }

        sendMessage((XmlElement) presence);
    }

    public void enterRoom(String item, final String room, final boolean addRoom, final String password) {
        item = escapeXml(item.toLowerCase());
        PresenceStanza presence = new PresenceStanza();
        presence.setAttribute("to", new StringBuffer().append(item).append("@").append("conference.").append(ChatController.getServerDomain()).append("/").append(room).toString());

        String idString;
        // The id tells the reply handler whether a reserved or an instant room was entered.
        if (!addRoom) {
            idString = "Nimbuzz_EnterReservedRoom";
        } else {
            idString = "Nimbuzz_EnterInstantRoom";
        }
        presence.setAttribute("id", idString);

        XmlElement x =
                        new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        presence.addChild(x);

        sendMessage((XmlElement) presence);
    }

    public void sendPresence(final int type, final String to, final String pres, final int show) {
        PresenceStanza presence = new PresenceStanza();
        if (type != 0) {
            presence.setType(type);
        }
        // A type of 0, or an empty to or priority, leaves that field unset on the stanza.
        if (to != null && to.length() > 0) {
            presence.setTo(to);
        }
        if (pres != null && pres.length() > 0) {
            presence.setPriority(pres);
        }
        presence.setShow(show);

        // Capabilities are only advertised when type is 2 and a client name is set.
        if (clientName != null && clientName.length() > 0 && type == 2) {
            presence.setCaps("0.9.0", clientName);
        }
        sendMessage((XmlElement) presence);
    }

    public void sendItemMessage(final Contact item, String message, final int chatState, final boolean isActiveChat) {
        MessageStanza msg = new MessageStanza(item.getFullAddress(), escapeXml(message));
        msg.setType(2);

        // The chat state is added only for pending contacts or the active chat. A pending contact
        // is still sent a message with empty text, so it carries just the state.
        if (item.pending || isActiveChat) {
            msg.setChatState(chatState);
        }

        if ((message != null && message.length() > 0) || item.pending) {
            sendMessage(msg);
        }
    }

    /**
     * Wrap text to a given line width.
     * 
     * @param text text to wrap
     * @param f font used for text
     * @param w width of the text
     * @param lineWidth width of the current line
     * @param nextLineWidth width of the following lines
     * @param lines growable array where wrapped lines will be placed
     * @param breakOnWordBoundaries whether or not to only break on whitespace
     */
    public static void wrapTextInto(String text, Font f, int w, int lineWidth,
            int nextLineWidth, ObjectList lines,
            boolean breakOnWordBoundaries) {
        char[] chars = text.toCharArray();

        int len = 0, lastWhitespace = -1, lastWhitespaceLength = 0, offset = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            len += f.charWidth(c);
            if (c == '\n') {
                lines.add(new String(chars, offset, i - offset));
                len = 0;
                lastWhitespace = -1;
                // skip the line break itself
                i++;
                offset = i;
                lineWidth = nextLineWidth;
                continue;
            }
            // Once the running width reaches the line width, the line is cut at the last space or
            // tab seen, or at the current character if none was seen.
            if (len >= lineWidth) {
                if (lastWhitespace != -1) {
                    lines.add(new String(chars, offset, lastWhitespace - offset));
                    offset = lastWhitespace + 1;
                    // lastWhitespaceLength included the whitespace itself, so what remains is the
                    // width of the characters carried over to the new line.
                    len -= lastWhitespaceLength;
                    lastWhitespace = -1;
                } else {
                    lines.add(new String(chars, offset, i - offset));
                    offset = i;
                    len = 0;
                }
                // Only the first line is measured against the caller's lineWidth; every later line
                // uses nextLineWidth.
                lineWidth = nextLineWidth;
            } else if (breakOnWordBoundaries && (c == ' ' || c == '\t')) {
                // Only recorded when breaking on word boundaries. Otherwise every break falls at
                // the current character.
                lastWhitespace = i;
                lastWhitespaceLength = len;
            }
        }
        // The remainder is always added, so the result has at least one entry. That entry is empty
        // for empty text or for text ending in '\n'.
        lines.add(new String(chars, offset, (chars.length - offset)));
    }

    /**
     * Wrap text to a given line width.
     * 
     * @param text text to wrap
     * @param f font used for text
     * @param w width of the first line of text
     * @param nextLineWidth width of the following lines
     * @param breakOnWordBoundaries whether or not to only break on whitespace
     */
    public static String[] wrapText(String text, Font f, int w, int nextLineWidth,
            boolean breakOnWordBoundaries) {

        // With a width of zero or less every character would overflow, so the text is returned
        // unwrapped.
        if (w <= 0 || nextLineWidth <= 0) {
            return new String[]{text};
        }

        boolean hasNewlines = text.indexOf('\n') == -1 ? false : true;

        int width = f.stringWidth(text);
        // Text that fits on one line, or is a single character, needs no wrapping.
        if ((width <= w && !hasNewlines) || text.length() <= 1) {
            return new String[]{text};
        }

        int lineWidth = w;

        ObjectList lines = new ObjectList();

        if (hasNewlines) {
            char[] chars = text.toCharArray();
            int offset = 0;
            for (int i = 0; i < chars.length; i++) {
                // Each newline-separated segment is measured on its own. Only a segment wider than
                // the current width goes through wrapTextInto, and two newlines in a row yield an
                // empty line.
                if (chars[i] == '\n' || i == chars.length - 1) {
                    String str;
                    if (i == chars.length - 1) {
                        str = new String(chars, offset, i + 1 - offset);
                    } else {
                        str = new String(chars, offset, i - offset);
                    }

                    width = f.stringWidth(str);

                    if (width > lineWidth) {
                        wrapTextInto(str, f, width, lineWidth, nextLineWidth,
                                lines, breakOnWordBoundaries);
                    } else {
                        lines.add(str);
                    }
                    // After the first segment, every segment is measured against nextLineWidth.
                    lineWidth = nextLineWidth;
                    offset = i + 1;
                }
            }
        } else {
            wrapTextInto(text, f, width, lineWidth, nextLineWidth,
                    lines, breakOnWordBoundaries);
        }

        return (String[]) lines.copyTo(new String[lines.count()]);
    }

    /**
     * Split a string on a given character.
     * 
     * @param str string to split up
     * @param on character to split on
     * @return array of strings
     */
    public static String[] split(String str, char on) {
        // "1.2.3" gives {"1", "2", "3"} and "a..b" gives {"a", "", "b"}; a trailing separator adds
        // a trailing empty string. With no separator, the input comes back as the only element.
        int offset = 0;
        ObjectList vec = null;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == on) {
                if (vec == null) {
                    vec = new ObjectList();
                }
                vec.add(new String(chars, offset, i - offset));
                offset = i + 1;
            }
        }
        if (vec != null) {
            vec.add(new String(chars, offset, chars.length - offset));
            String[] ret = new String[vec.count()];
            ret = (String[]) vec.copyTo(ret);
            return ret;
        } else {
            return new String[]{str};
        }
    }

    /**
     * Scale an image to the given width using a basic box algorithm; the
     * height follows from the original aspect ratio.
     * 
     * @param orig original image to scale
     * @param width new width of image
     * @param height not used
     * @param maintainAspectRatio not used
     * @return a scaled version of the original image
     */
    public static Image scaleImage(Image orig, int width, int height, boolean maintainAspectRatio) {
        int origWidth = orig.getWidth();
        int newHeight = -1;
        int origHeight = orig.getHeight();
        if (newHeight == -1) {
            // Height follows from width alone, which keeps the aspect ratio. If origHeight * width
            // is less than origWidth, this is 0 and Image.createImage throws
            // IllegalArgumentException.
            newHeight = origHeight * width / origWidth;
        }

        Image bufferImage = Image.createImage(width, newHeight);
        Graphics gfx = bufferImage.getGraphics();

        // Nearest-neighbour copy. For each target pixel the clip is set to that one pixel, and the
        // whole original is drawn offset so that source pixel (relX, relY) lands on (x, y).
        // Example: 100x50 scaled to width 40 gives newHeight 20, and target x = 10 takes source
        // column 25.
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < width; x++) {
                gfx.setClip(x, y, 1, 1);

                // The following is a value between 0 (far left) and width (far right)
                int relX = x * origWidth / width;
                int relY = y * origHeight / newHeight;
                gfx.drawImage(orig, x - relX, y - relY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Returns an immutable image made from the mutable buffer.
        Image newImage = Image.createImage(bufferImage);
        return newImage;
    }

    public static void drawGradientBar(final Graphics gc, int xStart, int yStart, int xEnd, int yEnd, int selectedIndex) {
        final int fromColor;
        final int toColor;
        int[] gradient;
        if (selectedIndex != 0) {
            gradient = decodeKeys;
            fromColor = 0xFF6600;
            toColor = 0xFF9900;
        } else {
            fromColor = 0x777777;
            toColor = 0x999999;
            gradient = greenGradient;
        }

        // Each selection state has its own cached array: decodeKeys holds the orange one and
        // greenGradient the gray one. One vertical line is drawn per entry, so xEnd acts as the
        // bar width and yEnd as its height.
        if (gradient == null || gradient.length != xEnd - 1) {
            if (gradient != null) {
                if (selectedIndex == 0) {
                    greenGradient = null;
                } else {
                    decodeKeys = null;
                }
            }
            gradient = ChatController.makeGradient(fromColor, toColor, xEnd);
        }
        if (selectedIndex == 0) {
            greenGradient = gradient;
        } else {
            decodeKeys = gradient;
        }
        for (int i = 0; i < gradient.length; i++) {
            gc.setColor(gradient[i]);
            gc.drawLine(xStart + i, yStart, xStart + i, yStart + yEnd - 1);
        }
    }

    public static void drawHorizontalGradient(Graphics gc, int xStart, int yStart, int xEnd, int yEnd) {

        // colorIndices is shared with drawOrangeBar. Both build the same orange gradient and check
        // it by length, so either can reuse the other's array only while the two keep identical
        // colors.
        if (colorIndices == null || colorIndices.length != yEnd - 1) {
            if (colorIndices != null) {
                colorIndices = null;
            }
            // Draws yEnd - 1 gradient rows and one dark border row below them, so the bar is yEnd
            // pixels tall. yEnd must be at least 3 for makeGradient.
            colorIndices = ChatController.makeGradient(0xFF9900, 0xFF6600, yEnd - 1);
        }

        int[] gradient = colorIndices;
        int i;
        for (i = 0; i < gradient.length; i++) {
            gc.setColor(gradient[i]);
            gc.drawLine(xStart, yStart + i, xStart + xEnd - 1, yStart + i);
        }
        gc.setColor(0xCD3400);
        gc.drawLine(xStart, yStart + i, xStart + xEnd - 1, yStart + i);
    }

    /**
     * Draws the orange bar visible in the tabs.
     *
     * @param g     graphics context
     * @param x     left coordinate of bounding rectangle
     * @param y     top coordinate of bounding rectangle
     * @param width  the bounding rectangle width
     * @param height the bounding rectangle height
     */
    public static void drawOrangeBar(Graphics g, int x, int y, int width, int height) {
        // Same cache and colors as drawHorizontalGradient. Here the dark border is on top,
        // followed by height - 1 gradient rows.
        if (colorIndices == null || colorIndices.length != height - 1) {
            if (colorIndices != null) {
                colorIndices = null;
            }
            colorIndices = ChatController.makeGradient(0xFF9900, 0xFF6600, height - 1);
        }
        ChatController.drawGradient(g, x, y, width, height, 0xCD3400, colorIndices);
    }

    /**
     * Draws a bar with a vertical color gradient, kept clear of the scrollbar.
     *
     * @param g graphics context
     * @param x left coordinate of bounding rectangle
     * @param y top coordinate of bounding rectangle
     * @param width width of bounding rectangle
     * @param height height of bounding rectangle
     */
    public static void drawGrayBar(Graphics g, int x, int y, int width, int height) {

        // Cached by length. The bar is height pixels tall: a border line in the darker blue on top
        // and height - 1 gradient rows.
        if (grayGradient == null || grayGradient.length != height - 1) {
            if (grayGradient != null) {
                grayGradient = null;
            }
            grayGradient = ChatController.makeGradient(0x6699CC, 0x336699, height - 1);
        }

        // Keep the bar clear of the scrollbar
        if (width > getScreenWidth() - ChatScreen.getScrollbarWidth()) {
            width = getScreenWidth() - ChatScreen.getScrollbarWidth();
        }
        ChatController.drawGradient(g, x, y, width, height, 0x336699, grayGradient);
    }

    /**
     * Saves user configurable data and adheres to the settings options according to profile.
     */
    public void updateSettings() {
        SettingsStore.saveSettings(profile);

        // lastProfile is the snapshot the new settings are compared against. It is cleared
        // afterwards, so a later call without a new snapshot only saves.
        if (lastProfile != null) {
            //re-layout and redraw the affected views
            if (profile.inverted != lastProfile.inverted || profile.hidden != lastProfile.hidden) {
                int groupsC = chatList.size();
                for (int i = 0; i < groupsC; ++i) {
                    ((ContactGroup) chatList.elementAt(i)).applyFilter(profile.inverted, profile.hidden);
                }
                refreshContacts();
            }

            if (profile.bottom != lastProfile.bottom || profile.x != lastProfile.x) {
                // The conversation view is only laid out again when it holds messages.
                if (chatController != null && chatController.getMessages() != null && chatController.getMessages().size() > 0) {
                    chatController.reinitLayout();
                    chatController.updateContentHeight();
                }

                ChatScreen r = rosterView;
                if (r != null) {
                    r.initLayout();
                    r.resetScroll();
                }
            }

            lastProfile = null;
        }
    }

    public void addRosterItem(Contact newItem) {
        // An item whose address is already in contacts replaces the earlier map entry.
        contacts.put(newItem.address, newItem);
        // Add the item to each of its groups and to the group of all contacts
        ContactGroup grp;
        // Groups are created on first use. A group named like the all-contacts group is skipped
        // here, because the item is added to that group once below.
        if (newItem.groups != null) {
            for (int j = 0; j < newItem.groups.length; j++) {
                String currentGroup = newItem.groups[j];
                if (currentGroup != null && !currentGroup.equals(loadText(RosterScreen.GROUP_ALL_ID))) {
                    grp = findChatById(currentGroup);
                    if (grp == null) {
                        grp = new ContactGroup(currentGroup);
                        grp.applyFilter(profile.inverted, profile.hidden);
                    
                        // New groups are inserted before the last entry, so whatever is last in
                        // chatList stays last.
                        if (chatList.size() > 0) {
                            chatList.insertElementAt(grp, chatList.size() - 1);
                        } else {
                            chatList.addElement(grp);
                        }
                    }
                    
                    grp.addItem((Object) newItem);
                }
            }
        }
            
        // The all-contacts group must already be in chatList; if findChatById returns null, this
        // throws NullPointerException.
        grp = findChatById(loadText(RosterScreen.GROUP_ALL_ID));
        grp.addItem((Object) newItem);
    }

    /**
     * Only event 1 is handled. It removes the head of eventQueue, then opens the first pending
     * contact if there is one. Otherwise it shuts down when no screen is pending, or shows the
     * pending screen and clears it.
     */
    public void handleEvent(int eventId, int state) {
        if (eventId != 1) {
            return;
        }

        // Drop the first queued entry
        synchronized (eventQueue) {
            // The lock keeps the size check and the removal together against other threads using
            // eventQueue.
            if (eventQueue.size() > 0) {
                eventQueue.removeElementAt(0);
            }
        }

        Contact next = firstPending();

        if (next != null) {
            openContact(1, next, false);
            return;
        }
        if (pendingScreen == null) {
            shutdown();
            rosterView.reloadNotifications();
            return;
        }
        if (pendingScreen instanceof RosterScreen) {
            rosterView.reloadNotifications();
        }
        currentScreen = pendingScreen;
        showScreen(pendingScreen);
        pendingScreen = null;
    }

    /**
     * Shows a status message to the user. If the current screen is a status
     * screen that is not interactive and forceStatusScreen is set, the status
     * screen is kept for later instead of being shown right away.
     * 
     * @param message message describing the status
     * @param disconnected whether the status is a disconnection
     * @param forceStatusScreen whether to respect a non-interactive status screen
     */
    public void sendText(String message, boolean disconnected, boolean forceStatusScreen) {
        boolean showOverlay = true;
        if ((currentScreen2 instanceof StatusScreen) && forceStatusScreen) {
            if (!((StatusScreen) currentScreen2).isInteractive()) {
                showOverlay = false;
            }
        }

        // Status 40 marks a disconnection and 3 any other status.
        int status = 3;
        if (disconnected) {
            status = 40;
        }
        
        if (showOverlay) {
            showStatusScreen(status, null, message, currentChat);
        } else {
            // A newer deferred status replaces any earlier one, so only the latest is kept for
            // later.
            if ((conference != null)) {
                synchronized (conference) {
                    conference = null;
                    conference = new StatusScreen(status, null, message, currentChat);
                }
            } else {
                conference = new StatusScreen(status, null, message, currentChat);
            }
        }
    }

    /**
     * Draw a gradient made out of the given color values.
     * 
     * @param gc graphics context for drawing the gradient
     * @param x left coordinate for bounding rectangle
     * @param y top coordinate for bounding rectangle
     * @param width width of bounding rectangle
     * @param height height of bounding rectangle
     * @param borderColor color of the top border line, or -1 for none
     * @param gradColors array of color values in gradient
     */
    public static void drawGradient(Graphics gc, int x, int y,
            int width, int height, int borderColor, int[] gradColors) {
        if (borderColor != -1) {
            gc.setColor(borderColor);
            gc.drawLine(x, y, x + width - 1, y);
        }
        // With a border, the rows start one pixel lower, so the bar covers gradColors.length + 1
        // rows whatever height says.
        for (int i = 0; i < gradColors.length; i++) {
            gc.setColor(gradColors[i]);

            if (borderColor == -1) {
                gc.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                gc.drawLine(x, y + i + 1, x + width - 1, y + i + 1);
            }

        }
    }

    /**
     * Builds the color values of a linear gradient.
     *
     * @param start int color value for start of gradient
     * @param end int color value for end of gradient
     * @param steps int number of color entries in generated gradient
     */
    public static int[] makeGradient(int start, int end, int steps) {
        int[] ret = new int[steps];
        int startA = start >>> 24;
        int endA = end >>> 24;
        int a = startA << 8;

        // Channels are kept in fixed point with 8 fraction bits, so small per-step changes add up.
        // steps must be at least 2: a value of 1 divides by zero here, and 0 fails at ret[0].
        final int aStep = ((endA - startA) << 8) / (ret.length - 1);

        final int startB = start & 0xFF;
        final int endB = end & 0xFF;
        int b = startB << 8;
        final int bStep = ((endB - startB) << 8) / (ret.length - 1);

        // The first entry is exactly start. The last equals end only when each channel difference
        // times 256 divides evenly by steps - 1.
        ret[0] = start;
        final int startG = (start >>> 8) & 0xFF;
        final int endG = (end >>> 8) & 0xFF;
        int g = startG << 8;
        final int gStep = ((endG - startG) << 8) / (ret.length - 1);

        final int startR = (start >>> 16) & 0xFF;
        final int endR = (end >>> 16) & 0xFF;
        final int rStep = ((endR - startR) << 8) / (ret.length - 1);
        int r = startR << 8;
        for (int i = 1; i < ret.length; i++) {
            b += bStep;
            a += aStep;
            r += rStep;
            g += gStep;
            // Each channel drops its 8 fraction bits while moving into place: alpha needs << 16,
            // red << 8, green is already aligned and blue >>> 8. Example: 0xFF9900 to 0xFF6600 in
            // 4 steps uses a green step of -0x1100 and gives green 0x99, 0x88, 0x77, 0x66.
            ret[i] = (a << 16) & 0xff000000 | ((r << 8) & 0xff0000) | (g & 0x00ff00) | (b >>> 8);
        }
        return ret;
    }

    /**
     * Helper function for converting an image to gray scale
     * 
     * @param original color image
     * @return image in gray scale
     */
    public static Image toGrayscale(Image original) {
        final int imageWidth = original.getWidth();
        final int imageHeight = original.getHeight();
        final int imageArea = imageWidth * imageHeight;
        final int[] rgb = new int[imageArea];
        original.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int value, gray;
        for (int i = 0; i < imageArea; i++) {
            value = rgb[i];
            // average of red, green and blue
            gray = (((value & 0x00FF0000) >> 16) + ((value & 0x0000FF00) >> 8) + (value & 0x000000FF)) / 3;

            // Alpha is kept. Example: 0xFF306090 averages 48, 96 and 144 to 96, giving 0xFF606060.
            rgb[i] = (value & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
        }
        // Created with alpha processing, so transparent pixels stay transparent.
        return Image.createRGBImage(rgb, imageWidth, imageHeight, true);
    }

    /**
     * These characters would break an address built as node@domain/resource, or the XML it is sent
     * in. An empty string passes.
     */
    public static boolean isValidNode(String mode) {
        char currentChar;
        for (int i = 0; i < mode.length(); i++) {
            currentChar = mode.charAt(i);
            if (currentChar == ' ' || currentChar == '"' || currentChar == '&'
                    || currentChar == '\'' || currentChar == '/' || currentChar == ':'
                    || currentChar == '<' || currentChar == '>' || currentChar == '@') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Null counts as valid. Besides ASCII letters and digits, only '.' and '@' are allowed.
     */
    public static boolean isAlphanumericJid(String jid) {
        if (jid == null) {
            return true;
        }

        char c;
        for (int ii = 0; ii < jid.length(); ++ii) {
            c = jid.charAt(ii);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '.' || c == '@')) {
                return false;
            }
        }
        return true;
    }
}
