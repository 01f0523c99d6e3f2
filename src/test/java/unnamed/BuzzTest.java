/*
 * Leaves offline messages for alice on the buzz service from a contact and from a stranger, then
 * logs her in on the phone. It checks both the inbox and what stays unread on the server. The
 * senders' clients close before the login, so the messages can only arrive through the retrieval
 * after it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 13, job 5: buzzes left while alice was offline are fetched after login, stored in the
 * inbox and marked read; one from a sender who is not her contact is skipped and stays unread.
 */
public class BuzzTest {
    @Test
    public void storesTheBuzzesOfContactsAndMarksThemRead() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--account", "dave:pw");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            try (TestXmppClient bob = RoomSteps.online(server, "bob", false);
                    TestXmppClient dave = RoomSteps.online(server, "dave", false)) {
                bob.send("<message to='alice@buzz.localhost'><body>call me back</body></message>");
                dave.send("<message to='alice@buzz.localhost'><body>from a stranger</body></message>");
            }
            RoomSteps.logInAlice();
            // A count of 1 shows that only bob's message was taken in.
            Phone.waitFor("Messages (1)");
            Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE); // Messages › Inbox
            Phone.waitFor("Inbox (all)");
            Phone.press(Phone.FIRE);
            Phone.waitFor("call me back");

            try (TestXmppClient alice = RosterSteps.aliceAgain(server)) {
                // A second session for alice asks the service directly; any message still listed
                // there is still unread.
                String unread = alice.iq("get", "buzz.localhost", "<buzz xmlns='http://nimbuzz.com/protocol/buzz-unread-retrieval'/>");
                assertFalse(unread.contains("call me back"));
                assertTrue(unread.contains("from a stranger"));
            }
        } finally {
            server.stop();
        }
    }
}
