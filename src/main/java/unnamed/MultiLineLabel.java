/*
 * Non-selectable list item that shows text wrapped into lines once, when it is constructed. Its
 * height is the top and bottom padding plus the line count times the font height, and paint draws
 * each line one line height below the last.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiLineLabel extends ListItem {

   private String text;
   private Font font;
   private int textHeight;
   private int lineHeight;
   private String[] lines;

   /**
    * A null font falls back to the default font. Example: screen width 176 gives maxWidth 170, and
    * with gap 2 and spacing 2 the text wraps at 166 pixels.
    */
   public MultiLineLabel(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, String text, Font font) {
      super(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
      this.text = text;
      if (font == null) {
         this.font = Font.getDefaultFont();
      } else {
         this.font = font;
      }
      this.lineHeight = this.font.getHeight();
      maxWidth = screen.getScreenWidth() - 5 - 1;
      lines = ChatController.wrapText(this.text, this.font, maxWidth - gap - spacing, maxWidth - gap - spacing, true);
      this.textHeight = this.lines.length * this.lineHeight;
   }


   public void paint(Graphics graphics) {
      String str = this.text;
      if (str != null && str.length() > 0) {
         int top = posY + paddingTop;
         graphics.setFont(font);
         graphics.setColor(0); // black
         int adjustedGap = gap;
         int scrollbarSpan = 0;
         // For the horizontally centred anchors the gap is dropped and x moves left by half the
         // scrollbar space, rounded up: 5 becomes 6, then 3.
         if (anchor==(Graphics.TOP | Graphics.HCENTER) || anchor==(Graphics.BASELINE | Graphics.HCENTER)
               || anchor==(Graphics.BOTTOM | Graphics.HCENTER) || anchor==(Graphics.VCENTER | Graphics.HCENTER) /* horizontally centred anchors */) {
            adjustedGap = 0;
            scrollbarSpan = ChatScreen.getScrollbarSpace();
            if ((scrollbarSpan % 2) != 0) {
               scrollbarSpan++;
            }
            scrollbarSpan /= 2;
         }
         for(int i=0; i<this.lines.length; i++, top+= lineHeight)  {
            // VCENTER is not accepted by drawString, so VCENTER | HCENTER is drawn as TOP |
            // HCENTER.
            graphics.drawString(lines[i], x + adjustedGap-scrollbarSpan, top, anchor == (Graphics.VCENTER | Graphics.HCENTER) ? Graphics.TOP | Graphics.HCENTER : anchor);
         }
      }
   }

   public int getPaddingTop() {
      return paddingTop;
   }

   public void setPaddingTop(int paddingTop) {
      this.paddingTop = paddingTop;
   }

   public int getTotalHeight() {
      return this.paddingTop + this.textHeight + this.paddingBottom;
   }

   /**
    * No key is handled by this item.
    */
   public boolean handleKey(int x, int y) {
      return false;
   }

   public boolean isSelectable() {
      return false;
   }
}
