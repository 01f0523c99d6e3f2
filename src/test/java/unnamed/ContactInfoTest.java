/*
 * Sets and clears bob's nickname from Contact info and checks the roster changes the server sends
 * out. A second session of alice, opened through RosterSteps.aliceAgain, receives the roster
 * pushes that the phone's edits cause. Bob's dnd presence must have arrived before the status line
 * is checked.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 5: Contact info shows the contact's state and sets the nickname through the
 * roster; clearing it removes it.
 */
public class ContactInfoTest {
    @Test
    public void nicknameIsSetAndClearedThroughTheRoster() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            RoomSteps.logInAlice();
            // A second session for alice, so the test can see the roster pushes the phone's edits
            // cause.
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            bob.send("<presence><show>dnd</show></presence>");
            // "All (1/1)" means bob's presence has arrived, which the Busy status below needs.
            Phone.waitFor("All (1/1)");
            RosterSteps.otherActions(2, 0);
            Phone.waitFor("Authorization");
            // Six DOWNs scroll to the status line; the six UPs below bring the focus back to the
            // nickname field.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            Phone.waitFor("Status:\nBusy");
            Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.type("Bobby");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Bobby");
            alice.waitFor("name=\"Bobby\"", 10000);

            RosterSteps.otherActions(0, 0);
            Phone.waitFor("Authorization");
            Phone.press(Phone.FIRE);
            // An empty nickname clears the field.
            Phone.type("");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("bob");
            // With the nickname cleared, the pushed item carries no name attribute.
            alice.waitFor("<item jid=\"bob@localhost\" subscription=\"both\"/>", 10000);
        } finally {
            server.stop();
        }
    }
}
