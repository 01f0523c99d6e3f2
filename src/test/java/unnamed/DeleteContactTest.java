/*
 * Deletes bob after the confirmation question and checks the roster push the server sends to a
 * second session of alice, then checks the list on screen.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 6: Delete contact asks first, then removes the contact through the roster. */
public class DeleteContactTest {
    @Test
    public void contactIsRemovedAfterTheQuestion() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            RoomSteps.logInAlice();
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            RosterSteps.otherActions(2, 1);
            Phone.waitFor("Do you want to delete 'bob'");
            Phone.press(Phone.LEFT_SOFT);
            alice.waitFor("<item jid=\"bob@localhost\" subscription=\"remove\"/>", 10000);
            // Only carol is left, and she is offline, which gives 0 of 1.
            Phone.waitFor("All (0/1)");
            assertFalse(Phone.screen().contains("bob"));
        } finally {
            server.stop();
        }
    }
}
