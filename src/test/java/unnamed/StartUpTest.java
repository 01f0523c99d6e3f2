package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 10, jobs 1, 2 and 5: a new user's first start (welcome, connection test, account setup,
 * login), exit from the main menu, and a later start with the saved account, which logs in
 * without asking. The phone keeps its record stores in files, so the later start (in a new JVM)
 * finds the account.
 */
public class StartUpTest {
    static final String ALICE = "alice@localhost/Nimbuzz_MIDP";

    @Test
    public void firstStartTestsTheConnectionAndALaterStartLogsInStraightAway() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        Server server = Server.start("--account", "alice:secret");
        try {
            Phone.start(home, true);
            Phone.waitFor("Start test"); // welcome, dialog 28
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("test was successful"); // dialog 30: the socket works
            Phone.press(Phone.LEFT_SOFT); // Continue
            Phone.waitFor("Register"); // account setup: log in or register
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("communities"); // dialog 32 after the first login
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");
            assertEquals(1, server.online().size());

            // Exit: main menu, last entry (4): the stream is closed and the MIDlet destroyed.
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
            Phone.waitFor("Launcher"); // the emulator's MIDlet list: ours ended
            for (int i = 0; i < 150 && !server.online().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue("the stream stayed open", server.online().isEmpty());

            // A later start: straight to the login, no key pressed; then the roster.
            File out = new File(home, "second-start.txt");
            Process phone = Phone.startAgain(out, home, "?", "Messages");
            assertTrue("no login at the later start", AccountSteps.online(server, ALICE));
            phone.getOutputStream().write('\n');
            phone.getOutputStream().flush();
            phone.waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(shown, shown.contains("SCREEN\nMessages\nalice\n"));
        } finally {
            server.stop();
        }
    }
}
