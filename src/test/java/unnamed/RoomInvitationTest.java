/*
 * Has two online users each create an instant room and invite alice: bob, a contact, and dave, who
 * is not, with dave going first. The test waits for alice's occupant presence in bob's room and
 * sends a room message. It finds both the invitation and the message on the chat screen. It then
 * checks that dave's room never sees alice within one second.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/**
 * Issue 14, job 2: an invitation from bob, a contact, makes the program enter the room and open
 * its tab with the invitation text; one from dave, who is not in the roster, is ignored.
 */
public class RoomInvitationTest {
    @Test
    public void joinsOnAContactsInvitationOnly() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", true);
            TestXmppClient dave = RoomSteps.online(server, "dave", true);
            RoomSteps.logInAlice();
            invite(dave, "dave", "daves");
            invite(bob, "bob", "bobs");

            bob.waitFor("from=\"bobs@conference.localhost/alice\"", 10000); // alice entered
            bob.send("<message type='groupchat' to='bobs@conference.localhost'><body>welcome</body></message>");
            RoomSteps.openChatScreen();
            Phone.waitFor("bob has invited you to a group");
            Phone.waitFor("welcome");
            assertFalse(Phone.screen().contains("dave"));
            // waitFor fails with AssertionError when nothing matches in time; here that failure is
            // the expected result, so it is caught and turned into this flag.
            boolean daveSawAlice = true;
            try {
                dave.waitFor("daves@conference.localhost/alice", 1000);
            } catch (AssertionError expected) {
                daveSawAlice = false;
            }
            assertFalse(daveSawAlice);
            bob.close();
            dave.close();
        } finally {
            server.stop();
        }
    }

    /** The user creates the room as an instant room and invites alice to it. */
    private static void invite(TestXmppClient user, String nick, String room) throws Exception {
        String jid = room + "@conference.localhost";
        user.send("<presence to='" + jid + "/" + nick + "'>" + RoomSteps.MUC + "</presence>");
        // Status code 201 marks a newly created room, which stays locked until it is configured.
        user.waitFor("code=\"201\"", 10000);
        // Submitting an empty data form accepts the default settings, which makes this an instant
        // room that others can enter.
        user.iq("set", jid, "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query>");
        user.send("<message to='" + jid + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@localhost'/></x></message>");
    }
}
