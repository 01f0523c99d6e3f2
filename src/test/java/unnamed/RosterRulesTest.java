/*
 * Puts bob into a Friends group from a test client and logs alice in. It then walks the
 * add-contact and add-group screens, typing each refused value and waiting for its message.
 * Between cases the soft keys dismiss the message and go back, so every case starts from a known
 * screen.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 12, the rules adding contacts and groups rest on: an ID already in the roster and a Google
 * Talk ID without '@' are refused with their messages, and so are the reserved group name "All"
 * and the name of an existing group (the name is then asked again).
 */
public class RosterRulesTest {
    @Test
    public void refusedIdsAndGroupNamesShowTheirMessages() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            RosterSteps.group(server, "bob", "Friends");
            RoomSteps.logInAlice();
            RosterSteps.contactsMenu(0);
            Phone.waitFor("Google Talk");
            Phone.press(Phone.FIRE, Phone.FIRE); // the home network, then the address field
            // Typed as Bob, the ID is still refused as bob, so the test expects the match to
            // ignore case.
            Phone.type("Bob");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("bob is already in your contact list.");

            Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT); // OK, Back to the networks
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
            Phone.type("someone");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Please enter a complete");
            // OK, then Back twice, out of the network list to the roster.
            Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);

            Phone.waitFor("Menu");
            RosterSteps.contactsMenu(1);
            Phone.type("All");
            Phone.waitFor("This group name has already");
            Phone.press(Phone.LEFT_SOFT);
            Phone.type("Friends");
            Phone.waitFor("A group with this name already");
        } finally {
            server.stop();
        }
    }
}
