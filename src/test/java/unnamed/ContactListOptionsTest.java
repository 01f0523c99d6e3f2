/*
 * Ticks "Show online contacts only" and checks that it takes effect at once and survives a
 * restart. Bob is brought online while carol stays offline, so only carol should disappear. The
 * setting lives in a temporary home directory that the second process, started with
 * Phone.startAgain, reads again.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 17, job 1: Settings › Application settings › Contact list, "Show online contacts only"
 * ticked and saved hides the offline contact at once and after the next start.
 */
public class ContactListOptionsTest {
    @Test
    public void onlineOnlyHidesOfflineContactsAndIsKept() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        Server server = Server.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            // Only bob goes online, so carol is the offline contact the option must hide.
            RoomSteps.online(server, "bob", false);
            Phone.start(home, true);
            RoomSteps.logInAlice();
            Phone.waitFor("carol");
            SettingsSteps.appSettings(0);
            Phone.waitFor("Show online contacts only");
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // tick it, Save
            Phone.waitFor("Messages");
            assertTrue(Phone.screen().contains("bob"));
            assertFalse(Phone.screen().contains("carol"));
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // Exit
            Phone.waitFor("Launcher");

            File out = new File(home, "second-start.txt");
            // The second process runs until its screen shows "All (", and its output is kept in
            // out.
            Phone.startAgain(out, home, "All (").waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // The Messages screen must be recorded with the list header, and carol must never
            // appear.
            assertTrue(shown, shown.contains("SCREEN\nMessages\nAll (") && !shown.contains("carol"));
        } finally {
            server.stop();
        }
    }
}
