/*
 * Logs alice in, then opens the account settings twice: once to save unchanged credentials and
 * once to enter bob's. The server's online list is the evidence. It must stay exactly alice's full
 * address after the first save, and after the second it must have lost alice and gained bob.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, job 5: Settings › Account settings › Registration. Unchanged credentials are only
 * saved (the session stays); another user's credentials log in again as that user.
 */
public class ChangeAccountTest {
    /**
     * These are full addresses with the resource the client binds, as the server lists them.
     */
    static final String ALICE = "alice@localhost/Nimbuzz_MIDP", BOB = "bob@localhost/Nimbuzz_MIDP";

    @Test
    public void unchangedIsSavedAndChangedLogsInAsTheNewUser() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--account", "bob:pw");
        try {
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("sign in to other");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");

            AccountSteps.accountSettings(0);
            Phone.waitFor("Remember password");
            Phone.press(Phone.LEFT_SOFT); // OK, nothing changed
            Phone.waitFor("Menu");
            // Gives any needless reconnect time to show in the online list before it is checked.
            Thread.sleep(1000);
            assertEquals("[" + ALICE + "]", server.online().toString());

            AccountSteps.accountSettings(0);
            Phone.waitFor("Remember password");
            Phone.press(Phone.FIRE);
            Phone.type("bob");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw");
            Phone.press(Phone.LEFT_SOFT);
            assertTrue("bob did not log in", AccountSteps.online(server, BOB));
            assertTrue(server.online().toString(), !server.online().contains(ALICE));
        } finally {
            server.stop();
        }
    }
}
