/*
 * Draws a labelled bar made of segments and lets left and right keys change its value. The
 * constructor derives the segment width and row height from the available width and font. setValue
 * clamps the value, and paint fills segments up to it. In fixed mode, built by the shorter
 * constructor, there is a single segment whose filled width in pixels is the value, capped at
 * segmentWidth. In spaced mode the segments grow in height from left to right, with their bottoms
 * aligned.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RatingBar extends ListItem {
    private Font labelFont;
    private String label;
    private int barHeight;
    private int barWidth;
    private int heightStep;
    private int segmentWidth;
    private boolean spaced;
    private int count;
    private boolean allowZero;
    private int value;
    private int rowHeight;
    private boolean disabled;
    private boolean fixedMode;
    private boolean repaintOnChange;

    public void setDisabled(boolean disabledState) {
        disabled = disabledState;
    }

    public void setRepaintOnChange(boolean repaint) {
        repaintOnChange = repaint;
    }

    /**
     * Uses one segment without spacing, then switches to fixed mode, so the value becomes a pixel
     * width from 0 to segmentWidth instead of a segment count.
     */
    public RatingBar(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, String text, int barH) {
        this(x, anchor, paddingTop, paddingBottom, gap, spacing, screen, font, text, barH, 1, false);
        fixedMode = true;
    }

    /**
     * The maximum is segmentWidth in fixed mode and count otherwise.
     */
    public void setToMax() {
        if (!fixedMode) {
            setValue(count);
        } else {
            setValue(segmentWidth);
        }
    }

    public int getTotalHeight() {
        // rowHeight already holds label height, 2 pixels and barHeight, and the paddings are added
        // to it.
        return rowHeight + super.paddingTop + super.paddingBottom;
    }

    public int getMaxWidth() {
        // Each segment takes its width plus 2 pixels of gap. For example, 5 segments of 18 give
        // 100.
        return count * (segmentWidth + 2);
    }

    public int getValue() {
        return value;
    }

    public boolean isSelectable() {
        return !false && !disabled;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (false || disabled) {
            return false;
        }
        // Left and right arrows step the value down or up by one. The number keys 4 and 6 are not
        // consumed, even when they map to those game actions. A disabled bar consumes no key.
        if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            setValue(value - 1);
            return true;
        } else if (gameAction != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            return false;
        } else {
            setValue(value + 1);
            return true;
        }
    }

    public void setValue(int newValue) {
        int max = count;
        if (fixedMode) {
            max = segmentWidth;
        }
        // Values above the maximum clamp to it and negatives clamp to 0. For example, with count
        // 5, 7 becomes 5 and -1 becomes 0. When allowZero is false, a request for exactly 0 leaves
        // the value unchanged.
        if (newValue <= max) {
            if (newValue < 0) {
                value = 0;
            } else if (!allowZero) {
                if (newValue != 0) {
                    value = newValue;
                }
            } else {
                value = newValue;
            }
        } else {
            value = max;
        }
        if (repaintOnChange) {
            refreshScreen();
        }
    }

    public RatingBar(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, Font font, String text, int barH, int segments, boolean useSpacing) {
        super(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
        allowZero = true;
        disabled = false;
        value = 0;
        fixedMode = false;
        repaintOnChange = true;
        if (font == null) {
            labelFont = ChatController.DEFAULT_FONT;
        } else {
            labelFont = font;
        }
        label = text;
        barHeight = barH;
        count = segments;
        spaced = useSpacing;
        // For example, a barWidth of 100 with 5 segments gives (100 - 10) / 5 = 18 pixels per
        // segment, leaving 2 pixels of gap per segment.
        barWidth = maxWidth - this.x - super.gap - spacing;
        segmentWidth = (barWidth - (2 * count)) / count;
        rowHeight = labelFont.getHeight() + 2 + barHeight;
        if (spaced) {
            // Height added per segment in spaced mode. For example, a barHeight of 20 with 5
            // segments gives 4.
            heightStep = barHeight / count;
        }
    }

    public void paint(Graphics graphics) {
        int yPos = super.posY;
        if (focused) {
            ChatController.drawBlueBar(graphics,
                    x + super.gap - 1,
                    yPos + super.paddingTop - 1,
                    maxWidth - x - super.gap - spacing + 2,
                    rowHeight + 4);
        }
        if (label != null && label.length() > 0) {
            if (!focused) {
                if (!false) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(11053224);
                }
            } else {
                graphics.setColor(16777215);
            }
            graphics.setFont(labelFont);
            graphics.drawString(label, x + super.gap, yPos + super.paddingTop, Graphics.TOP | Graphics.LEFT);
        }
        if (false) {
            graphics.setColor(11053224);
        } else {
            graphics.setColor(0);
        }
        int barTop = yPos + super.paddingTop + labelFont.getHeight() + 2;
        int currentX = x + super.gap;
        // In spaced mode the first segment is the shortest: with a height of 20, 5 segments and a
        // step of 4, it is 4 tall. Moving barTop down by the difference aligns its bottom with the
        // full-height bars, and each following segment grows by one step while barTop rises by the
        // same amount.
        int currentHeight = !spaced ? barHeight : barHeight - (count - 1) * heightStep;
        barTop += barHeight - currentHeight;
        int fillWidth = segmentWidth;
        int i = 0;
        while (i < count) {
            // Normal mode colors segments 1 to value with the fill color and the rest with the
            // unfilled color. Fixed mode fills value pixels of the single segment, and the outline
            // is always drawn at the full segmentWidth.
            if (!fixedMode) {
                if (i + 1 <= value) {
                    if (!false) {
                        graphics.setColor(16737792);
                    } else {
                        graphics.setColor(11053224);
                    }
                } else {
                    graphics.setColor(16777215);
                }
            } else {
                graphics.setColor(16737792);
                fillWidth = value;
            }
            graphics.fillRect(currentX, barTop, fillWidth, currentHeight);
            if (!false) {
                graphics.setColor(0);
            } else {
                graphics.setColor(10066329);
            }
            graphics.drawRect(currentX, barTop, segmentWidth, currentHeight);
            currentX += segmentWidth + 2;
            if (spaced) {
                currentHeight += heightStep;
                barTop -= heightStep;
            }
            i++;
        }
    }
}
