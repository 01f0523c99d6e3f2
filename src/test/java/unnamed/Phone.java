package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet in headless MicroEmulator inside the test's JVM (memory record
 * store, the project's JAD), presses keys as a user would and reads the text the screen draws.
 * The program keeps its state in statics, so each test class runs in its own JVM.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts the MIDlet and waits until it shows its first screen. */
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.nimbuzz.Nimbuzz", "--propertiesjad", "unnamed.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (display() == null || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet showed no screen");
            }
            Thread.sleep(100);
        }
    }

    static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** Presses and releases each key, with a short pause after each, as a person would. */
    public static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            Thread.sleep(250);
        }
    }

    /** Enters text into the phone's text box on screen and confirms it with its OK command. */
    public static void type(String text) throws Exception {
        Displayable d = waitForTextBox();
        ((TextBox) d).setString(text);
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == Command.OK) {
                display().commandAction(c, d);
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("the text box has no OK command");
    }

    private static Displayable waitForTextBox() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(display().getCurrent() instanceof TextBox)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no text box opened; screen shows: " + screen());
            }
            Thread.sleep(100);
        }
        return display().getCurrent();
    }

    /** The texts the current screen draws, one per line. */
    public static String screen() {
        Displayable d = display().getCurrent();
        if (d instanceof TextBox) {
            return ((TextBox) d).getTitle() + "\n" + ((TextBox) d).getString();
        }
        Recorder g = new Recorder(d.getWidth(), d.getHeight());
        if (d instanceof ScreenCanvas && ((ScreenCanvas) d).app != null) {
            ((ScreenCanvas) d).app.paint(g);
        } else {
            display().paint(g);
        }
        return g.text.toString();
    }

    /** Waits until the screen shows the text; fails with what it shows instead. */
    public static void waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String shown = screen();
        while (shown.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen never showed \"" + text + "\"; it shows:\n" + shown);
            }
            Thread.sleep(200);
            shown = screen();
        }
    }

    /** A Graphics that keeps the texts drawn and draws nothing. */
    static final class Recorder extends Graphics {
        final StringBuffer text = new StringBuffer();
        private Font font = Font.getDefaultFont();
        private int color, tx, ty, cx, cy, cw, ch;

        Recorder(int width, int height) {
            setClip(0, 0, width, height);
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            drawString(s.substring(offset, offset + len), x, y, anchor);
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            drawString(new String(data, offset, length), x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            drawString(String.valueOf(c), x, y, anchor);
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font f) {
            font = f == null ? Font.getDefaultFont() : f;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int rgb) {
            color = rgb & 0xffffff;
        }

        public void setColor(int r, int g, int b) {
            setColor((r << 16) | (g << 8) | b);
        }

        public void translate(int x, int y) {
            tx += x;
            ty += y;
            cx -= x;
            cy -= y;
        }

        public int getTranslateX() {
            return tx;
        }

        public int getTranslateY() {
            return ty;
        }

        public void setClip(int x, int y, int w, int h) {
            cx = x;
            cy = y;
            cw = w;
            ch = h;
        }

        public void clipRect(int x, int y, int w, int h) {
            int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
            cx = Math.max(cx, x);
            cy = Math.max(cy, y);
            cw = Math.max(0, x2 - cx);
            ch = Math.max(0, y2 - cy);
        }

        public int getClipX() {
            return cx;
        }

        public int getClipY() {
            return cy;
        }

        public int getClipWidth() {
            return cw;
        }

        public int getClipHeight() {
            return ch;
        }
    }
}
