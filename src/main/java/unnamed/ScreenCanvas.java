/*
 * Full-screen Canvas that passes painting and key events to the ChatController. When the platform
 * lacks double buffering, it paints through an off-screen image sized to the screen and rebuilt on
 * each size change. Screen dimensions are kept in static fields, so every instance reports the
 * latest size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenCanvas extends Canvas {
   private Graphics bufferGraphics;

    private Image buffer;

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Static, so getScreenWidth returns the last size seen by any instance.
     */
    private static int screenWidth;
    public ChatController app;

    private static int screenHeight;

    public void keyReleased(int keyCode) {
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void paint(Graphics graphics) {
        if (app != null) {
            // Without platform double buffering, frames are drawn into the off-screen image made
            // in the constructor (and again on each size change) and copied in one step to avoid
            // flicker.
            if (isDoubleBuffered()) {
                app.paint(graphics);
            } else {
                // Paint to buffer and draw buffer image
                app.paint(bufferGraphics);
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    public void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
        // The buffer must match the new size, or later frames would be clipped or leave stale
        // areas.
        if (!isDoubleBuffered()) {
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
        repaint();
    }

    public void keyRepeated(int keyCode) {
        // Repeats are passed to handleKeyReleased, not handleKeyPressed. keyReleased itself does
        // nothing.
        if (app != null) {
            app.handleKeyReleased(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        if (app != null) {
            app.handleKeyPressed(keyCode);
        }
    }

    public ScreenCanvas(ChatController chatController) {
        setFullScreenMode(true);
        app = chatController;
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (!isDoubleBuffered()) {
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }
}
