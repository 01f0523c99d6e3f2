package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class ScreenCanvas : Canvas
public class ScreenCanvas extends Canvas {
   private Graphics bufferGraphics;

    private Image buffer;

    // getScreenWidth() - method
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Static, so the size is shared by all instances and updated on every size change.
     */
    private static int screenWidth;
    public ChatController app;

    private static int screenHeight;

    // keyReleased() - method
    public void keyReleased(int keyCode) {
    }

    // getScreenHeight() - method
    public int getScreenHeight() {
        return screenHeight;
    }

    // paint() - method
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


    // sizeChanged() - method
    public void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
        if (!isDoubleBuffered()) {
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
        repaint();
    }

    // keyRepeated() - method
    public void keyRepeated(int keyCode) {
        if (app != null) {
            app.handleKeyReleased(keyCode);
        }
    }

    // keyPressed() - method
    public void keyPressed(int keyCode) {
        if (app != null) {
            app.handleKeyPressed(keyCode);
        }
    }

    // ScreenCanvas() - constructor
    public ScreenCanvas(ChatController chatController) {
        // Full-screen mode is set before the size is read so the stored size covers the whole
        // display.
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
