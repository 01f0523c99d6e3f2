package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only wrapped text; never focusable and never hit by the pointer.
 */
public class MultiLineLabel extends ListItem {

   private String text2;
   private Font font2;
   private int textHeight;
   private int lineHeight;
   private String[] lines;

   public MultiLineLabel(int x, int anchor, int paddingTop, int paddingBottom, int gap, int spacing, ChatScreen screen, String text, Font font) {
      super(x, anchor, paddingTop, paddingBottom, gap, spacing, screen);
      this.text2 = text;
      if (font == null) {
         this.font2 = Font.getDefaultFont();
      } else {
         this.font2 = font;
      }
      this.lineHeight = this.font2.getHeight();
      // Lines wrap at maxWidth minus gap and spacing, e.g. screen width 240 with gap and spacing 2
      // each gives 234 - 4 = 230 pixels.
      maxWidth = screen.getScreenWidth() - 5 - 1;
      lines = ChatController.wrapText(text2, font2, maxWidth - gap - spacing, maxWidth - gap - spacing, true);
      // Height is line count times font height, e.g. 3 lines at 14 px give 42.
      this.textHeight = this.lines.length * this.lineHeight;
   }


   public void paint(Graphics graphics) {
      String str = this.text2;
      if (str != null && str.length() > 0) {
         int top = posY + paddingTop;
         graphics.setFont(font2);
         graphics.setColor(0); // black
         int adjustedGap = gap;
         int toLeft = 0;
         if (anchor==17 || anchor==65 || anchor==33 || anchor==3 /* horizontally centred anchors */) {
            adjustedGap = 0;
            // Shift left by half the scrollbar span, rounded up, e.g. span 5 gives 3.
            toLeft = ChatScreen.getScrollbarSpace();
            if ((toLeft % 2) != 0) {
               toLeft++;
            }
            toLeft /= 2;
         }
         for(int i=0; i<this.lines.length; i++, top+= lineHeight)  {
            graphics.drawString(lines[i], x + adjustedGap-toLeft, top, anchor == 3 ? Graphics.TOP | Graphics.HCENTER : anchor);
         }
      }
   }

   public int getPaddingTop() {
      return paddingTop;
   }

   public void setPaddingTop(int paddingTop) {
      this.paddingTop = paddingTop;
   }

   /**
    * Total height adds padding above and below the wrapped text.
    */
   public int getTotalHeight() {
      return this.paddingTop + this.textHeight + this.paddingBottom;
   }

   public boolean handleKey(int x, int y) {
      return false;
   }

   public boolean isSelectable() {
      return false;
   }
}
