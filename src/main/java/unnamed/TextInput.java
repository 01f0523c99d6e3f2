/*
 * Draws a label above a bordered box holding the text, and hands editing to the controller's text
 * box, which returns the result through onTextEntered. The item is its own listener, so handleKey
 * and onTextEntered make one round trip. The constructor and setText keep text non-null, and
 * onTextEntered only assigns a non-null result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Labelled text field. FIRE opens the phone's text box through ChatController.openTextInput with
 * this item as the listener; OK stores the text, Cancel keeps the old one. A TextField.PASSWORD
 * field is drawn as asterisks.
 */
public class TextInput extends ListItem implements StatusListener {

    private Font font;
    private Font labelFont;
    private int constraints;
    private int maxSize;
    private String label;
    private String text = "";

    public TextInput(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, int constraints, int maxSize, String label, Font labelFont) {
        super(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
        if (font == null) {
            this.font = ChatController.DEFAULT_FONT;
        } else {
            this.font = font;
        }
        if (labelFont == null) {
            this.labelFont = this.font;
        } else {
            this.labelFont = labelFont;
        }
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.label = label;
        // The label line, 2 pixels, then the box with 2 pixels above and below the text.
        height = this.labelFont.getHeight() + 2 + this.font.getHeight() + 4;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null becomes empty, so paint and the password loop can call length() without a check.
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // FIRE from key 5 is excluded, as in the other items.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            app.openTextInput(this, this, label, text, maxSize, constraints, false, null, null, false);
            // Returning true reports FIRE as handled; every other key returns false to the caller.
            return true;
        }
        return false;
    }

    /**
     * The text box's result: the new text, or null on Cancel. The canvas is shown again either
     * way; the text box releases itself afterwards.
     */
    public void onTextEntered(String status) {
        if (status != null) {
            text = status;
        }
        app.showCanvas();
    }

    public void paint(Graphics graphics) {
        int top = posY + paddingTop;
        int left = x + gap;
        // This is the width left after the item's gap and right spacing; the box and both
        // ellipsized strings must fit inside it.
        int width = maxWidth - x - gap - spacing;
        // The focused field gets the blue bar and a white label, like RatingBar.
        if (focused) {
            // The bar reaches one pixel past the item on every side.
            ChatController.drawBlueBar(graphics, left - 1, top - 1, width + 2, height + 2);
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0x000000);
        }
        if (label != null) {
            graphics.setFont(labelFont);
            graphics.drawString(ChatController.ellipsize(labelFont, width, label), left, top, Graphics.TOP | Graphics.LEFT);
        }
        // These repeat the constructor's height terms: with a 12-pixel label font and a 14-pixel
        // text font the box starts 14 pixels below top and is 18 high, 32 in all.
        int boxY = top + labelFont.getHeight() + 2;
        int boxHeight = font.getHeight() + 4;
        // The box is white with a black border even on a focused item, so focus only changes the
        // label colour.
        graphics.setColor(0xffffff);
        // One is taken off the width and height so that the outline's right and bottom edges fall
        // inside the box.
        graphics.fillRect(left, boxY, width - 1, boxHeight - 1);
        graphics.setColor(0x000000);
        graphics.drawRect(left, boxY, width - 1, boxHeight - 1);
        String shown = text;
        // One asterisk per character shows the length but not the content: "abc" is drawn as
        // "***".
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        graphics.setFont(font);
        // A two-pixel margin inside the box on each side gives the width - 4 and the +2 offsets.
        graphics.drawString(ChatController.ellipsize(font, width - 4, shown), left + 2, boxY + 2, Graphics.TOP | Graphics.LEFT);
    }
}
