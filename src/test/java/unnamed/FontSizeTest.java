/*
 * Compares the height of the title bar before and after choosing the large contact list font. The
 * height is measured from a screenshot of the phone, so only the change matters, not the exact
 * value.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import standin.Server;

/** Issue 17, job 2: Settings › Application settings › Display, a large contact list font shows at once. */
public class FontSizeTest {
    @Test
    public void largeContactListFont() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            int before = titleBarHeight();
            SettingsSteps.appSettings(1);
            Phone.waitFor("Contact list font size:");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // Large, Save
            Phone.waitFor("Messages");
            assertTrue(before + " -> " + titleBarHeight(), titleBarHeight() > before);
        } finally {
            server.stop();
        }
    }

    /** The height of the orange title bar, which follows the contact list font. */
    static int titleBarHeight() {
        // Walks down the leftmost column while a pixel has red above 0xc0 and blue below 0x80.
        Image shot = Phone.paint().image;
        int[] pixel = new int[1];
        int y = 0;
        do {
            shot.getRGB(pixel, 0, 1, 0, y++, 1, 1);
        } while ((pixel[0] >> 16 & 0xff) > 0xc0 && (pixel[0] & 0xff) < 0x80);
        // y has moved one past the first row that fails the test; for example, if rows 0 to 19
        // match, the result is 21. Both readings have the same offset, so the comparison holds.
        return y;
    }
}
