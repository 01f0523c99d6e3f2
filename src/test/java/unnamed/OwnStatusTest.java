/*
 * Sets the phone user's status to Away, then Busy, then back to Online, and watches the presence
 * that bob's client receives for each. The status menu offers entries according to the current
 * status, so the key sequences differ from one change to the next. The return to Online shows up
 * as a presence with a priority and no show element.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 9: Menu › Status sets Away, Busy and Online; the other user sees each. */
public class OwnStatusTest {
    @Test
    public void otherUserSeesAwayBusyAndOnline() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            RoomSteps.logInAlice();
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            // A presence with priority 10 reaching bob shows that the phone's login presence
            // arrived before any status is changed.
            bob.waitFor("<priority>10</priority>", 10000);
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Busy");
            Phone.press(Phone.FIRE); // Online is the current status, so the first entry offered is Away
            bob.waitFor("<show>away</show>", 10000);
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
            bob.waitFor("<show>dnd</show>", 10000);
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
            // Online is sent without a show element, so the presence that carries the priority
            // again must have none.
            assertFalse(bob.waitFor("<priority>10</priority>", 10000).contains("<show>"));
        } finally {
            server.stop();
        }
    }
}
