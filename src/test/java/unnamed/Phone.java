/*
 * Runs the program's MIDlet in MicroEmulator's headless mode inside the test JVM and lets tests
 * drive it like a user. start launches it and waits for a first screen, and press sends raw key
 * codes. type fills the open TextBox and fires its OK command. screen repaints the current screen
 * into a Recorder that collects every drawn string, and waitFor polls it until a text appears.
 * Every call goes through MIDletBridge's current display, so start must come first; startAgain and
 * main repeat a run in a new JVM against the same home folder.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    /**
     * These are raw codes for keyPressed; press also takes any other int, as InboxTest's 21.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts the stand-in server with the given options, then the MIDlet. */
    public static standin.Server start(String... serverOptions) throws Exception {
        // The server is up before the MIDlet starts, so a login on the first screen can reach it.
        standin.Server server = standin.Server.start(serverOptions);
        start();
        return server;
    }

    /**
     * Starts the MIDlet and waits until it shows its first screen. The emulator's home is a fresh
     * temporary folder, so the phone's file system (JSR-75, see files()) starts empty.
     */
    public static void start() throws Exception {
        // With keepRecords false the record stores live in memory, so nothing outlasts this JVM.
        start(java.nio.file.Files.createTempDirectory("phone-home").toFile(), false);
    }

    /**
     * Starts the MIDlet with the emulator's home in the folder given. With keepRecords the record
     * stores are files there, so a later start (in another JVM) finds what this one saved.
     */
    public static void start(java.io.File home, boolean keepRecords) throws Exception {
        // files() and the emulator's folders are found under user.home, so it has to be set before
        // the emulator starts.
        System.setProperty("user.home", home.toString());
        // The system class loader makes the MIDlet's classes the same ones the tests read statics
        // from, such as RosterScreen and SettingsStore.
        org.microemu.app.Headless.main(new String[] {"--rms", keepRecords ? "file" : "memory",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "com.nimbuzz.Nimbuzz", "--propertiesjad", "unnamed.jad"});
        // Polls every 100 ms for up to 20 s: the display access stays null until the MIDlet
        // exists, and getCurrent stays null until it sets a screen.
        long end = System.currentTimeMillis() + 20000;
        while (display() == null || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet showed no screen");
            }
            Thread.sleep(100);
        }
    }

    /**
     * A later start of the phone (the program keeps its state in statics, so it needs a new JVM):
     * runs main below in a new JVM with this one's class path, its output going to the file out.
     */
    public static Process startAgain(java.io.File out, java.io.File home, String... steps) throws java.io.IOException {
        // Runs this class's main with the current JVM's java and class path, headless and with
        // home as its first argument.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), Phone.class.getName(), home.getPath()));
        command.addAll(java.util.Arrays.asList(steps));
        // Errors are merged into out, so a failure's stack trace lands in the same file the caller
        // reads.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * The later start: args are the home folder, whose record stores it keeps, then steps: a number
     * presses that key, "?" waits for a line on the input, "type:TEXT" types TEXT into the open text
     * box, any other text waits for that text. It ends printing SCREEN and what the screen shows,
     * or the failure.
     */
    public static void main(String[] args) {
        try {
            start(new java.io.File(args[0]), true);
            for (int i = 1; i < args.length; i++) {
                // A signed integer is a key code, for example "-6" presses LEFT_SOFT, so a text
                // made only of digits can't be waited for.
                if (args[i].matches("-?[0-9]+")) {
                    press(Integer.parseInt(args[i]));
                } else if (args[i].equals("?")) {
                    // Reads one byte, so the run pauses until the parent writes to its input.
                    System.in.read();
                } else if (args[i].startsWith("type:")) {
                    type(args[i].substring(5));
                } else {
                    waitFor(args[i]);
                }
            }
            System.out.println("SCREEN\n" + screen());
        } catch (Throwable t) {
            // Failures are printed to the same output, so the caller sees why SCREEN is missing.
            t.printStackTrace(System.out);
        }
        System.out.flush();
        // halt ends the JVM at once, whatever threads the emulator left running, so the parent's
        // Process.waitFor returns.
        Runtime.getRuntime().halt(0);
    }

    /**
     * The folder the phone's file:/// maps to (JSR-75); each subfolder is a root the phone lists
     * (MicroEmulator makes c and e when the folder is missing).
     */
    public static java.io.File files() {
        return new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    static DisplayAccess display() {
        // This is null before the MIDlet exists, which start's loop relies on.
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** Presses and releases each key, with a short pause after each, as a person would. */
    public static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            // Press and release both go straight to the display's key handling; the 250 ms pause
            // gives the program time to react before the next key.
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            Thread.sleep(250);
        }
    }

    /** Enters text into the phone's text box on screen and confirms it with its OK command. */
    public static void type(String text) throws Exception {
        Displayable d = waitForTextBox();
        ((TextBox) d).setString(text);
        // Displayable offers no public list of its commands, so the emulator's own getCommands is
        // called through reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Only the first OK-type command is fired; a box with none fails the step.
            if (c.getCommandType() == Command.OK) {
                display().commandAction(c, d);
                // The 300 ms pause lets the program handle the command before the caller's next
                // step.
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("the text box has no OK command");
    }

    private static Displayable waitForTextBox() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, since the box may open some time after the key that asked for it.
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
        return paint().text.toString();
    }

    /** Paints the current screen; the result holds its texts and its picture. */
    static Recorder paint() {
        Displayable d = display().getCurrent();
        Recorder g = new Recorder(d.getWidth(), d.getHeight());
        if (d instanceof TextBox) {
            // A TextBox isn't painted through Graphics here, so its title and content are read
            // from it directly, one line each.
            g.text.append(((TextBox) d).getTitle()).append('\n').append(((TextBox) d).getString());
            return g;
        }
        // A ScreenCanvas with its app set is painted by calling that app with the Recorder;
        // everything else is painted by the display.
        if (d instanceof ScreenCanvas && ((ScreenCanvas) d).app != null) {
            ((ScreenCanvas) d).app.paint(g);
        } else {
            display().paint(g);
        }
        return g;
    }

    /** Waits until the screen shows the text; fails with what it shows instead. */
    public static void waitFor(String text) throws InterruptedException {
        // Polls every 200 ms for up to 15 s. Each poll repaints, so a text that is drawn only
        // between polls can be missed.
        long end = System.currentTimeMillis() + 15000;
        String shown = screen();
        // This is a substring match, so waitFor("Messages") is also met by "Messages (2)".
        while (shown.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen never showed \"" + text + "\"; it shows:\n" + shown);
            }
            Thread.sleep(200);
            shown = screen();
        }
    }

    /** A Graphics that keeps the texts drawn and draws everything into an image. */
    static final class Recorder extends Graphics {
        /**
         * Holds one line per drawn string, in drawing order.
         */
        final StringBuffer text = new StringBuffer();
        final Image image;
        private final Graphics g;

        Recorder(int width, int height) {
            // createImage with a size gives a mutable image, whose Graphics the Recorder forwards
            // to.
            image = Image.createImage(width, height);
            g = image.getGraphics();
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            g.drawString(s, x, y, anchor);
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            // Substrings, char arrays and single chars are all routed through drawString, so every
            // piece of text drawn is recorded once.
            drawString(s.substring(offset, offset + len), x, y, anchor);
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            drawString(new String(data, offset, length), x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            drawString(String.valueOf(c), x, y, anchor);
        }

        /**
         * These methods forward unchanged to the image's Graphics, so clipping, translation,
         * colours and fonts stay as the painting code set them.
         */
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public int getColor() { return g.getColor(); }
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public int getGrayScale() { return g.getGrayScale(); }
        public Font getFont() { return g.getFont(); }
        public void setFont(Font f) { g.setFont(f); }
        public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
        public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void drawArc(int x, int y, int w, int h, int sa, int aa) { g.drawArc(x, y, w, h, sa, aa); }
        public void fillArc(int x, int y, int w, int h, int sa, int aa) { g.fillArc(x, y, w, h, sa, aa); }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int xd, int yd, int a) { g.drawRegion(src, xs, ys, w, h, t, xd, yd, a); }
        public void drawRGB(int[] rgb, int off, int sl, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, sl, x, y, w, h, alpha); }
        public void copyArea(int xs, int ys, int w, int h, int xd, int yd, int a) { g.copyArea(xs, ys, w, h, xd, yd, a); }
    }
}
