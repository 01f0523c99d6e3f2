/*
 * Draws and handles one button row inside a ChatScreen's item list. The constructor sizes the row
 * once: it wraps the label to the width left after the mark or icon and sets height and
 * preferredWidth, which paint then uses. handleKey changes only the checked flag; for a radio
 * button, clearGroup walks the screen's listItems outward from this item's index to uncheck its
 * neighbours. paint draws the focus bar, then the box, circle or icon, then the lines of text, and
 * for a default button a frame around them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Focusable button row: a push button with an optional icon, a check box (style 1) or a radio
 * button (style 2). FIRE sets the checked state (a check box toggles it); the screen reads it in
 * its own key handling. Radio buttons next to each other in the screen's item list form one group.
 */
public class Button extends ListItem {

    private Font font;
    private Image icon;
    private int style;
    /**
     * The label wrapped once in the constructor; paint only draws these lines, so a label change
     * needs a new Button.
     */
    private String[] lines;
    /**
     * Side length of the check box or radio circle, also used for the inner mark and for the width
     * reserved beside the text.
     */
    private int boxSize;
    private boolean checked;
    private boolean focusable = true;
    private boolean defaultButton;

    public Button(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, Image icon, String text, String hint, String label) {
        this(x, anchor, paddingTop, paddingBottom, gap, spacing, screen, font, 0, label, icon);
    }

    public Button(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, int style, String label) {
        this(x, anchor, paddingTop, paddingBottom, gap, spacing, screen, font, style, label, null);
    }

    private Button(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, int style, String label, Image icon) {
        super(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
        if (font == null) {
            this.font = ChatController.DEFAULT_FONT;
        } else {
            this.font = font;
        }
        this.style = style;
        this.icon = icon;
        // Same mark size as ChoiceGroup: three quarters of the font height, kept even.
        boxSize = this.font.getHeight() * 3 / 4;
        // Example: a 15-pixel font gives 15 * 3 / 4 = 11, which is odd and becomes 10, so the
        // radio dot can be centred on whole pixels.
        if (boxSize % 2 != 0) {
            boxSize--;
        }
        int markWidth = 0;
        if (style == 1 || style == 2) {
            markWidth = boxSize + 4;
        } else if (icon != null) {
            markWidth = icon.getWidth() + 4;
        }
        // The text width is what remains of the row after the indent, the gap, the scrollbar
        // spacing, the mark or icon with its 4-pixel margin, and 4 more pixels; maxWidth comes
        // from ListItem.
        int textWidth = maxWidth - x - gap - spacing - markWidth - 4;
        lines = ChatController.wrapText(label == null ? "" : label, this.font, textWidth, textWidth, true);
        height = lines.length * this.font.getHeight();
        // An icon taller than the text sets the row height; paint then centres both the icon and
        // the text block in it.
        if (icon != null && icon.getHeight() > height) {
            height = icon.getHeight();
        }
        // Measures only the first wrapped line, so centring in paint fits a one-line label
        // exactly.
        preferredWidth = markWidth + (lines.length > 0 ? this.font.stringWidth(lines[0]) : 0);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /** A default button is drawn framed. */
    public void setDefault(boolean defaultButton) {
        this.defaultButton = defaultButton;
    }

    public boolean isSelectable() {
        return focusable;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // FIRE from key 5 is excluded, as in the other items.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            // A check box toggles. A push button (style 0) is set to checked and stays checked
            // until the screen clears it with setChecked(false). A radio button is set and its
            // group is cleared.
            if (style == 1) {
                checked = !checked;
            } else {
                checked = true;
                if (style == 2) {
                    clearGroup();
                }
            }
            return true;
        }
        return false;
    }

    /** Unchecks the radio buttons directly above and below this one in the screen's list. */
    private void clearGroup() {
        ListItem[] items = screen.listItems;
        // The group is the unbroken run of style-2 Buttons around this item's index; the walk
        // stops at the first other item, so a separator divides two groups.
        int i = getIndex() - 1;
        while (i >= 0 && items[i] instanceof Button && ((Button) items[i]).style == 2) {
            ((Button) items[i]).checked = false;
            i--;
        }
        i = getIndex() + 1;
        while (i < items.length && items[i] instanceof Button && ((Button) items[i]).style == 2) {
            ((Button) items[i]).checked = false;
            i++;
        }
    }

    public void paint(Graphics graphics) {
        int top = posY + paddingTop;
        // The focused button gets the blue bar and white text, like RatingBar.
        if (focused) {
            ChatController.drawBlueBar(graphics, x + gap - 1, top - 1, maxWidth - x - gap - spacing + 2, height + 2);
        }
        int left = x + gap;
        // With HCENTER the mark and first line are centred as a block; otherwise drawing starts
        // after the gap.
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x + (maxWidth - preferredWidth) / 2;
        }
        if (style == 1) {
            // Centres the box on the first text line. Example: font height 15 and boxSize 10 give
            // yDraw = top + 2.
            int yDraw = top + (font.getHeight() - boxSize) / 2;
            graphics.setColor(0x000000);
            graphics.drawRect(left, yDraw, boxSize, boxSize);
            graphics.setColor(0xffffff);
            graphics.fillRect(left + 1, yDraw + 1, boxSize - 1, boxSize - 1);
            if (checked) {
                graphics.setColor(0xff6600);
                graphics.drawLine(left + 3, yDraw + 3, left + boxSize - 3, yDraw + boxSize - 3);
                graphics.drawLine(left + 3, yDraw + boxSize - 3, left + boxSize - 3, yDraw + 3);
            }
            left += boxSize + 4;
        } else if (style == 2) {
            int yDraw = top + (font.getHeight() - boxSize) / 2;
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(left, yDraw, boxSize, boxSize, boxSize, boxSize);
            graphics.setColor(0x000000);
            graphics.drawRoundRect(left, yDraw, boxSize, boxSize, boxSize, boxSize);
            if (checked) {
                // Inner dot inset by a quarter of the box on each side. Example: boxSize 10 gives
                // offset 2 and dot 10 - (2 * 2 - 1) = 7.
                int dot = boxSize - ((boxSize / 4) * 2 - 1);
                graphics.setColor(0xff6600);
                graphics.fillRoundRect(left + boxSize / 4, yDraw + boxSize / 4, dot, dot, dot, dot);
            }
            left += boxSize + 4;
        } else if (icon != null) {
            graphics.drawImage(icon, left, top + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            left += icon.getWidth() + 4;
        }
        if (focused) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0x000000);
        }
        graphics.setFont(font);
        int lineY = top;
        // Only an icon button centres its text vertically, to match the icon; check boxes and
        // radio buttons align the text with the mark at the top.
        if (icon != null && style == 0) {
            lineY = top + (height - lines.length * font.getHeight()) / 2;
        }
        for (int i = 0; i < lines.length; i++, lineY += font.getHeight()) {
            graphics.drawString(lines[i], left, lineY, Graphics.TOP | Graphics.LEFT);
        }
        if (defaultButton) {
            // The frame spans the widest wrapped line, not preferredWidth, so multi-line labels
            // are fully enclosed.
            int widest = 0;
            for (int i = 0; i < lines.length; i++) {
                if (font.stringWidth(lines[i]) > widest) {
                    widest = font.stringWidth(lines[i]);
                }
            }
            graphics.drawRect(left - 2, top - 1, widest + 3, lines.length * font.getHeight() + 1);
        }
    }
}
