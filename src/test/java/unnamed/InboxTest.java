/*
 * Exercises the inbox for normal-type messages. Bob sends two notes, and the phone opens one and
 * answers it first as a message and then as a chat. It then deletes one entry and finally all of
 * them. Each reply is verified on bob's client by the type attribute of the stanza that carries
 * the text. The steps depend on the menu order and on the phone coming back to the roster between
 * parts.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 13, job 4: Messages › Inbox, a message opened in the viewer, Reply by message and Reply by
 * chat, then Delete one and Delete all.
 */
public class InboxTest {
    @Test
    public void readsRepliesToAndDeletesMessages() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            // Both notes are type normal, so they are counted under Messages instead of opening a
            // chat, and the counter must reach two.
            bob.send(ChatSteps.toAlice("normal", "first note", ""));
            bob.send(ChatSteps.toAlice("normal", "second note", ""));
            Phone.waitFor("Messages (2)");

            Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE); // Messages › Inbox
            Phone.waitFor("Inbox (all)");
            // FIRE opens the first entry, and the viewer shows the second note, so the list puts
            // the latest message first.
            Phone.press(Phone.FIRE);
            Phone.waitFor("second note");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Reply by message
            Phone.waitFor("Message to bob");
            Phone.type("a note back");
            // waitFor returns what arrived along with the text, so checking its type tells a
            // message reply apart from a chat reply.
            assertTrue(bob.waitFor("a note back", 10000).contains("type=\"normal\""));

            Phone.waitFor("Messages");
            Phone.press(21, 21, 21); // Messages › Inbox, on a phone whose left soft key sends 21
            Phone.waitFor("Inbox (all)");
            Phone.press(Phone.FIRE);
            Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // Reply by chat
            Phone.waitFor("Write");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.type("chatting now");
            assertTrue(bob.waitFor("chatting now", 10000).contains("type=\"chat\""));

            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Close chat
            // The chat was closed and the roster is back, with bob as its only contact, online.
            Phone.waitFor("All (1/1)");
            Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE);
            Phone.waitFor("Inbox (all)");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Delete
            Phone.waitFor("Do you want to delete this");
            Phone.press(Phone.LEFT_SOFT);
            ChatSteps.gone("Do you want");
            // One of bob's two notes is left, so his name must be drawn exactly once.
            assertTrue(RoomSteps.shown("bob") == 1);
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Delete all
            Phone.waitFor("delete all items");
            Phone.press(Phone.LEFT_SOFT);
            // Delete all empties the list, so bob's name must disappear from the screen.
            ChatSteps.gone("bob");
            bob.close();
        } finally {
            server.stop();
        }
    }
}
