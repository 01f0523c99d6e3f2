/*
 * Sets up three contacts, with bob also in Friends. It follows the roster text as bob and carol
 * come online with away and dnd, as Friends opens and closes, and as bob goes offline. Each wait
 * takes rows joined by newlines, so it checks their order as well as their content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 1: the roster shows its groups with online/all counts and "All" open; a group
 * opens and closes with the keys; presence changes show at once.
 */
public class RosterViewTest {
    @Test
    public void groupsOpenCloseAndFollowPresence() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol", "dave");
            RosterSteps.group(server, "bob", "Friends");
            RoomSteps.logInAlice();
            Phone.waitFor("Friends (0/1)\nAll (0/3)\nbob\ncarol\ndave");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            bob.send("<presence><show>away</show></presence>");
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            carol.send("<presence><show>dnd</show></presence>");
            // Away and dnd both count as online: Friends shows 1 of 1 and All shows 2 of 3.
            Phone.waitFor("Friends (1/1)\nAll (2/3)");

            Phone.press(Phone.DOWN, Phone.RIGHT); // open Friends
            Phone.waitFor("Friends (1/1)\nbob\nAll (2/3)");
            Phone.press(Phone.DOWN, Phone.LEFT); // from its contact: closes the group above
            Phone.waitFor("Friends (1/1)\nAll (2/3)\nbob");
            bob.send("<presence type='unavailable'/>");
            Phone.waitFor("Friends (0/1)\nAll (1/3)\ncarol"); // online first
            // With Friends closed, bob is listed once, under All.
            assertEquals(1, RoomSteps.shown("bob"));
        } finally {
            server.stop();
        }
    }
}
