/*
 * Makes bob, who advertises group chat, and carol, who does not, online contacts, then starts a
 * group chat from the conference menu. Bob's client receives the invitation, reads the room
 * address from it and enters the room. The phone must then report that he joined.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 14, job 1: Menu › Conference › Start group chat offers the online contacts that advertise
 * group chat (bob, not carol); OK joins a new room, makes it an instant room and invites bob, who
 * can then enter it.
 */
public class StartGroupChatTest {
    @Test
    public void startsAnInstantRoomAndInvitesThePickedContacts() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            TestXmppClient bob = RoomSteps.online(server, "bob", true);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            // Waiting for carol ensures both contacts are listed before the candidate list is
            // checked.
            Phone.waitFor("carol");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Menu › Conference
            Phone.waitFor("Start group chat");
            Phone.press(Phone.FIRE);
            Phone.waitFor("Select the contacts for the");
            assertFalse(Phone.screen().contains("carol"));
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // tick bob, OK

            String room = RoomSteps.invitedTo(bob);
            assertTrue(room.matches("alice\\d+@conference\\.localhost"));
            Phone.waitFor("Chats");
            bob.send("<presence to='" + room + "/bob'>" + RoomSteps.MUC + "</presence>");
            // Entry succeeds only if the program configured the room, since a new room stays
            // locked.
            bob.waitFor("from=\"" + room + "/alice\"", 10000); // an unlocked room lets him in
            Phone.waitFor("bob has joined the group chat.");
            bob.close();
            carol.close();
        } finally {
            server.stop();
        }
    }
}
