/*
 * Drives the emulated phone through the settings menu to the About screen, checks its text against
 * the JAD file, and then follows the contact link. Key presses go to whatever screen is current,
 * so each waitFor fixes the screen before the next keys are sent. The browser request is seen only
 * in captured console output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import standin.Server;

/**
 * Issue 17, jobs 8 and 7: Settings › Application settings (no Camera entry on a phone without
 * camera extras) › About shows version, JAD copyright, platform and connection; "Contact us"
 * asks (dialog 53) and opens the contact page in the phone's browser.
 */
public class AboutTest {
    @Test
    public void aboutAndContactUs() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
            Phone.waitFor("About Chat");
            assertFalse(Phone.screen().contains("Camera"));
            Phone.press(Phone.UP, Phone.FIRE);
            Phone.waitFor("Contact us");
            // the square logo is scaled down in both directions
            java.lang.reflect.Field icon = ListItem.class.getDeclaredField("icon");
            icon.setAccessible(true);
            // Reads the first list item's private icon field by reflection; equal sides show that
            // the logo kept its square shape.
            javax.microedition.lcdui.Image logo = (javax.microedition.lcdui.Image) icon.get(ChatController.getCurrentScreen().listItems[0]);
            assertEquals(logo.getWidth(), logo.getHeight());
            String copyright = null;
            for (String line : Files.readAllLines(Paths.get("unnamed.jad"))) {
                if (line.startsWith("Copyright:")) {
                    copyright = line.substring(10).trim();
                }
            }
            String shown = Phone.screen();
            assertTrue(shown, shown.contains("Version:\n0.9.0\n") && shown.contains("Copyright:\n" + copyright + "\n")
                    && shown.contains("Platform:\nMicroEmulator") && shown.contains("Connection:\nTCP\n"));
            // Nine DOWN presses move the focus onto Contact us.
            for (int i = 0; i < 9; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitFor("contact page");
            // Capture starts before Yes so that the line printed when the page opens is not
            // missed.
            ByteArrayOutputStream log = SettingsSteps.captureOutput();
            Phone.press(Phone.LEFT_SOFT); // Yes
            // Polls up to 75 times at 200 ms, about 15 seconds, because the output may appear
            // after the key press returns.
            for (int i = 0; i < 75 && !log.toString().contains("following URL"); i++) {
                Thread.sleep(200);
            }
            assertTrue(log.toString(), log.toString().contains("following URL: http://services.messenger.example/redir/mobile/contact_us"));
        } finally {
            server.stop();
        }
    }
}
