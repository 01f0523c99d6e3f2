/*
 * Key sequences that reach the settings screens from the roster, plus a tee of standard output for
 * tests that read what the program prints.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Steps the settings tests share. */
final class SettingsSteps {
    private SettingsSteps() {
    }

    /** From the roster: Menu › Settings › Application settings, then the entry that many down. */
    static void appSettings(int down) throws Exception {
        // UP twice from the menu's first entry reaches Settings; the two FIREs open it and then
        // Application settings.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        for (int i = 0; i < down; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** From the roster: Menu › Settings › Communities (the gateway list). */
    static void communities() throws Exception {
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    }

    /** Copies what the program prints (the emulator logs URLs handed to the browser) into the buffer. */
    static ByteArrayOutputStream captureOutput() {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // Each byte goes both to the old stream and to the buffer, under the buffer's lock. The
        // new stream stays installed, and a second call wraps the first.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        return log;
    }
}
