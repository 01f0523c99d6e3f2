/*
 * Checks the stored roster and its hash by counting the roster fetches the server receives. A
 * roster-hash push must cause exactly one more fetch. Switching the sync option off and on again
 * is watched through the profile MenuList's focusable flag. A second process started on the same
 * home directory must show bob without a third fetch. The server keeps running across both starts,
 * so its fetch count adds up over the whole test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 2: with contact sync on (the default), the roster is kept on the phone with its
 * hash; a later start asks for the hash and, the roster being unchanged, shows the kept one
 * without fetching it (with its contacts' presence); a roster-hash push from the server makes
 * the program fetch it again.
 * Switched off and on again (Settings › Application settings › Contact list), the roster and the
 * hash are kept anew.
 */
public class ContactSyncTest {
    @Test
    public void keptRosterIsUsedWhileItsHashHoldsAndFetchedAfterAPush() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        Server server = Server.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            Phone.start(home, true);
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            // One fetch, made during the login.
            assertEquals(1, server.rosterGets());

            server.pushRosterHash("alice");
            // Polls up to 10 s (50 × 200 ms) for the fetch the push causes.
            for (int i = 0; i < 50 && server.rosterGets() < 2; i++) {
                Thread.sleep(200);
            }
            assertEquals(2, server.rosterGets());
            // The communities prompt returns after the push, and RIGHT_SOFT dismisses it.
            Phone.waitFor("communities"); // asked again in this first session, as after the login
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("bob");
            // The same MenuList object is read after each toggle, so its focusable field shows the
            // option's state.
            MenuList settings = ChatController.getApp().getProfile();
            contactListOption();
            // Right after the option is switched off, the flag is false.
            assertFalse(settings.focusable);
            contactListOption();
            // Up to 15 s (150 × 100 ms) for the flag to come back once the option is on again.
            for (int i = 0; i < 150 && !settings.focusable; i++) {
                Thread.sleep(100); // set once the roster hash has come
            }
            assertTrue(settings.focusable);
            Phone.waitFor("bob");
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // Exit
            Phone.waitFor("Launcher");

            File out = new File(home, "second-start.txt");
            // Bob is online before the second start, so the kept roster must show his presence.
            RoomSteps.online(server, "bob", false);
            Process p = Phone.startAgain(out, home, "All (1/1)\nbob"); // bob online
            p.waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(shown, shown.contains("SCREEN") && shown.contains("bob"));
            // Still 2: the second start used the kept roster and didn't fetch it again.
            assertEquals(shown, 2, server.rosterGets());
        } finally {
            server.stop();
        }
    }

    /** Settings › Application settings › Contact list: the last check box toggled, Save. */
    private static void contactListOption() throws Exception {
        // From the roster: Menu, two UPs and three FIREs open the Contact list settings.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("Keep the contact list");
        // Four DOWNs reach the last check box; FIRE toggles it and LEFT_SOFT saves.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
    }
}
