/*
 * Paints the header strip of a chat view: a coloured band with a rule line under it, the current
 * chat's name centred in the band, and '<' or '>' when the chat list has chats before or after the
 * current one. update refits the width when the screen width changes, and setLineHeight follows a
 * font change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The strip above a ChatView's rows that names the current chat and, with arrows, tells that
 * LEFT and RIGHT lead to further chats. getHeight is the strip's thickness (text line plus the
 * rule under it), which ChatView and ChatScreen2 leave free above the rows and the scroll thumb.
 */
public class Scrollbar {

    private ChatScreen screen;
    private int length;
    private int lineHeight;

    public Scrollbar(ChatScreen screen, int length, int lineHeight) {
        this.screen = screen;
        this.length = length;
        this.lineHeight = lineHeight;
    }

    public int getHeight() {
        // The extra pixel is the rule drawn just below the band at y + lineHeight.
        return lineHeight + 1;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /** Fits the strip to the screen width left beside the scrollbar. */
    public void update() {
        length = screen.getScreenWidth() - ChatScreen.getScrollbarSpace();
    }

    /**
     * Draws the strip at (x, y) in color (the current contact's bar colour, 0 for a group chat)
     * with the current chat's name in white.
     */
    public void paint(Graphics g, Vector contacts, Object current, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x, y, length, lineHeight);
        g.setColor(0xCD3400);
        g.drawLine(x, y + lineHeight, x + length, y + lineHeight);
        String name = "";
        if (current instanceof Contact) {
            name = ((Contact) current).displayName;
        } else if (current instanceof ContactGroup) {
            name = ((ContactGroup) current).name;
        }
        // A current chat not found in the list gives -1, and then neither arrow is drawn.
        int index = contacts.indexOf(current);
        Font font = screen.titleFont;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int arrow = font.stringWidth("<");
        if (index > 0) {
            g.drawString("<", x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (index != -1 && index < contacts.size() - 1) {
            g.drawString(">", x + length - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        // The name width leaves room for an arrow on each side plus 8 pixels. Example: length 200
        // and a 6-pixel "<" leave 200 - 12 - 8 = 180 pixels before the name is ellipsized.
        g.drawString(ChatController.ellipsize(font, length - 2 * arrow - 8, name), x + length / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
