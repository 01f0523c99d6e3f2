/*
 * A positioned row on a ChatScreen: an icon with optional text to its right, plus padding and
 * width limits. The constructors chain from the text form through the icon form to the base form,
 * which stores the layout values, fetches the singleton controller and computes maxWidth from the
 * screen. paint draws at x and posY, shifting centred items left by half the scrollbar space.
 * Focus changes request a full repaint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem {

    private String text;
    public boolean focused;
    public int maxWidth;
    public int height;
    public int gap;
    public int anchor;
    private Font font;
    /**
     * Baseline offset for the font, added below the top padding when text is drawn.
     */
    public int offsetY;
    public int x;
    public int posY;
    /**
     * The smaller of preferredWidth and maxWidth, valid only after computeClippedWidth runs.
     */
    public int clippedWidth;
    public int preferredWidth;

    public void setPosY(int y) {
        this.posY = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setScreen(ChatScreen screen) {
        this.screen = screen;
    }

    public void setFocused(boolean focused) {
        // Every focus change triggers a full refresh through the singleton controller.
        this.focused = focused;
        refreshScreen();
    }

    // ListItem() - constructor
    public ListItem(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Image icon, String text, Font font) {
        // The icon must be non-null, because the chained constructor reads its height.
        this(x, anchor, paddingTop, paddingBottom, gap, spacing, screen, icon);
        this.text = text;
        if (font == null) {
            this.font = ChatController.DEFAULT_FONT;
        } else {
            this.font = font;
        }
        // After the chained constructor set height from the icon, text raises it to the font
        // height when the font is taller.
        offsetY = ChatController.baselineFor(this.font);
        if (text != null && this.font.getHeight() > height) {
            height = this.font.getHeight();
        }
    }

    public int paddingBottom;
    public int paddingTop;
    private Image icon;
    public ChatController app;
    public ChatScreen screen;
    public int spacing;
    public int width;
    private int index;

    public void paint(Graphics graphics) {
        // Get scrollbar width to align the item visually
        int scrollbarSpan = 0;
        if ((anchor == (Graphics.TOP | Graphics.HCENTER) || anchor == (Graphics.BASELINE | Graphics.HCENTER)
                || anchor == (Graphics.BOTTOM | Graphics.HCENTER) || anchor == (Graphics.VCENTER | Graphics.HCENTER))
                && app != null && x == app.getScreenWidth() / 2) {
            // The centring shift is half the scrollbar space, rounded up. Example: 5 px becomes 6,
            // so the item moves 3 px left.
            scrollbarSpan = ChatScreen.getScrollbarSpace();
            if (scrollbarSpan % 2 != 0) {
                scrollbarSpan++;
            }
            scrollbarSpan = scrollbarSpan / 2;
        }
        // Nothing is drawn without an icon; text goes 4 px right of the icon, its baseline
        // offsetY + 1 below the top padding.
        if (icon != null) {
            graphics.drawImage(icon, x - scrollbarSpan, posY + paddingTop, anchor);
            if (text != null) {
                graphics.setColor(0);
                graphics.setFont(font);
                graphics.drawString(text, x + icon.getWidth() + 4 - scrollbarSpan, posY + paddingTop + offsetY + 1, Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }

    public boolean handleKey(int x, int y) {
        return false;
    }

    /**
     * Needs a non-null screen, because the base constructor calls this before any item exists.
     */
    public void computeMaxWidth() {
        // Compute max width accounting for scrollbar width
        if (screen.getScrollThumb() > 0) {
            // When the screen reports a positive scroll thumb, 5 px of scrollbar plus 1 px of
            // spacing are reserved.
            int scrollbarWidth = 5;
            maxWidth = screen.getScreenWidth() - scrollbarWidth - 1;
        } else {
            maxWidth = screen.getScreenWidth();
        }
    }

    public void computeClippedWidth() {
        // Example: preferredWidth 250 with maxWidth 234 gives 234.
        if (preferredWidth <= maxWidth) {
            clippedWidth = preferredWidth;
        } else {
            clippedWidth = maxWidth;
        }
    }

    public int getTotalHeight() {
        // Height including both paddings, unlike getHeight.
        return height + paddingTop + paddingBottom;
    }

    public boolean isSelectable() {
        return false;
    }

    // ListItem() - constructor
    public ListItem(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Image icon) {
        this(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
        this.icon = icon;
        height = icon.getHeight();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public boolean isFocused() {
        return focused;
    }

    public void refreshScreen() {
        ChatController.getApp().requestRepaint();
    }

    // ListItem() - constructor
    public ListItem(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen) {
        this.x = x;
        this.anchor = anchor;
        this.gap = gap;
        this.spacing = spacing;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.screen = screen;
        // Taken from the controller singleton, not the screen argument. paint uses it to detect
        // items centred on the screen.
        app = ChatController.getApp();
        computeMaxWidth();
    }

    public ChatScreen getScreen() {
        return screen;
    }

    public int getPosY() {
        return posY;
    }

    /** Position in the owning screen's item array, set by ChatScreen.addItem. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
