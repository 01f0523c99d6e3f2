package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 2: with contact sync on (the default), the roster is kept on the phone with its
 * hash; a later start asks for the hash and, the roster being unchanged, shows the kept one
 * without fetching it; a roster-hash push from the server makes the program fetch it again.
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
            assertEquals(1, server.rosterGets());

            server.pushRosterHash("alice");
            for (int i = 0; i < 50 && server.rosterGets() < 2; i++) {
                Thread.sleep(200);
            }
            assertEquals(2, server.rosterGets());
            Phone.waitFor("communities"); // asked again in this first session, as after the login
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("bob");
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // Exit
            Phone.waitFor("Launcher");

            File out = new File(home, "second-start.txt");
            Process p = Phone.startAgain(out, home, "bob");
            p.waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(shown, shown.contains("SCREEN") && shown.contains("bob"));
            assertEquals(shown, 2, server.rosterGets());
        } finally {
            server.stop();
        }
    }
}
