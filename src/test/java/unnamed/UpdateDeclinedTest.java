package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 20: with a newer version on the server, dialog 14 follows the roster load; answered No, the
 * roster screen shows the contacts of that load.
 */
public class UpdateDeclinedTest {
    @Test
    public void contactsShowAfterNo() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--latest", "9.9.9");
        try {
            RoomSteps.contactsOfAlice(server, "carol");
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("A new version (9.9.9) is available!");
            Phone.press(Phone.RIGHT_SOFT); // No
            Phone.waitFor("carol");
        } finally {
            server.stop();
        }
    }
}
