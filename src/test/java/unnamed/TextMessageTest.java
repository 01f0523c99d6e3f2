package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 13, job 3: contact menu › Send message to one contact, Messages › Send text message to the
 * contacts picked from everyone (one multicast message); both land in Sent items.
 */
public class TextMessageTest {
    @Test
    public void sendsTextMessagesThatLandInSentItems() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--account", "bob:pw", "--account", "carol:pw");
        try {
            ChatSteps.askedByAlice(server, "bob", "carol"); // contacts a text message may go to
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            Phone.waitFor("carol");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // bob's menu, on Send message
            Phone.waitFor("Send message");
            Phone.press(Phone.FIRE);
            Phone.type("just for bob");
            assertTrue(bob.waitFor("just for bob", 10000).contains("type=\"normal\""));
            Phone.waitFor("All (0/2)");

            Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Messages › Send text message
            Phone.waitFor("Select the contacts");
            Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // tick bob and carol, Select
            Phone.waitFor("Message to All");
            Phone.type("for everyone");
            assertTrue(bob.waitFor("for everyone", 10000).contains("<address jid=\"bob@localhost\" type=\"to\"/>"));
            carol.waitFor("for everyone", 10000);

            Phone.waitFor("All (0/2)");
            Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Messages › Sent items
            Phone.waitFor("Sent items");
            Phone.waitFor("carol");
            assertTrue(RoomSteps.shown("bob") == 2);
            Phone.press(Phone.FIRE);
            Phone.waitFor("for everyone");
            bob.close();
            carol.close();
        } finally {
            server.stop();
        }
    }
}
