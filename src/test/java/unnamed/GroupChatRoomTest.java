/*
 * Starts a group chat room with bob from the menu of the "All" group, while bob and carol are
 * online test clients. Bob joins and leaves with MUC presences, and messages go both ways. The
 * test checks that the room's echo of alice's own line is not shown twice, and that a very long
 * nick doesn't break the room view. Carol is invited from the room menu and is used at the end to
 * see alice leave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Server;

/**
 * Issue 14, job 3: in a room started from the group menu (12) of "All": members joining and
 * leaving shown as lines, group chat messages both ways with the own message shown once (the
 * room's echo is skipped), Invite contacts (4), Members (5), Close all chats (3) and Leave (2).
 */
public class GroupChatRoomTest {
    @Test
    public void chatsInvitesListsMembersAndLeaves() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            TestXmppClient bob = RoomSteps.online(server, "bob", true);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            Phone.waitFor("carol");
            // One DOWN from the top selects the group "All", whose FIRE opens the group menu.
            Phone.press(Phone.DOWN, Phone.FIRE); // the group "All"
            Phone.waitFor("Start group chat");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Select the contacts for the");
            // FIRE marks the first contact, and LEFT_SOFT confirms.
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
            // invitedTo returns the room address taken from the invitation bob receives.
            String room = RoomSteps.invitedTo(bob);
            // A presence addressed to the room with bob as the nick makes bob join.
            bob.send("<presence to='" + room + "/bob'>" + RoomSteps.MUC + "</presence>");
            Phone.waitFor("bob has joined the group chat.");

            bob.send("<message type='groupchat' to='" + room + "'><body>hi alice</body></message>");
            Phone.waitFor("hi alice");
            Phone.press(Phone.RIGHT_SOFT); // Write
            Phone.type("hello & <you>");
            // The phone must escape & < > in the body it sends.
            bob.waitFor("<body>hello &amp; &lt;you&gt;</body>", 10000);
            bob.send("<message type='groupchat' to='" + room + "'><body>got it</body></message>");
            Phone.waitFor("got it"); // the room's echo to alice went out before bob's copy, so it is in
            // shown counts how often the text is on screen, so a second copy from the echo would
            // give 2.
            assertEquals(1, RoomSteps.shown("hello & <you>"));

            Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // Menu › Invite contacts
            Phone.waitFor("invite:");
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // carol, OK
            assertEquals(room, RoomSteps.invitedTo(carol));
            carol.send("<presence to='" + room + "/carol'>" + RoomSteps.MUC + "</presence>");
            Phone.waitFor("carol has joined the group chat.");

            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Menu › Members
            Phone.waitFor("Members of this group chat:");
            // Each member must be listed once.
            assertEquals(1, RoomSteps.shown("bob"));
            assertEquals(1, RoomSteps.shown("carol"));
            Phone.press(Phone.LEFT_SOFT);
            bob.send("<presence type='unavailable' to='" + room + "/bob'/>");
            Phone.waitFor("bob has left the group chat.");

            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Close all chats
            Phone.waitFor("All (2/2)");
            Phone.press(Phone.LEFT_SOFT);
            // Close all chats returns to the contact list, but the room is still offered from
            // there.
            Phone.waitFor("Chat screen"); // the room stays open
            Phone.press(Phone.FIRE);
            Phone.waitFor("bob has left the group chat.");
            // 300 repetitions of " the builder" after "bob" give a nick of 3603 characters.
            StringBuilder nick = new StringBuilder("bob"); // a nick whose notice wraps into more than 50 rows
            for (int i = 0; i < 300; i++) {
                nick.append(" the builder");
            }
            bob.send("<presence to='" + room + "/" + nick + " again'>" + RoomSteps.MUC + "</presence>");
            // waitFor looks only for the end of the notice, which is the part after the long nick.
            Phone.waitFor("again has joined");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Leave group chat
            // Carol, still in the room, must get alice's unavailable presence from the room.
            carol.waitFor("from=\"" + room + "/alice\" to=\"carol@localhost/test\" type=\"unavailable\"", 10000);
            Phone.waitFor("All (2/2)");
            bob.close();
            carol.close();
        } finally {
            server.stop();
        }
    }
}
