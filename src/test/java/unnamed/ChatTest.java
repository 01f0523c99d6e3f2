/*
 * Drives the emulated phone through one-to-one chats, with two test clients standing in for the
 * contacts bob and carol, and checks both what the phone shows and what XMPP reaches the clients.
 * Phone.start returns the server it started with alice's account, and the finally block stops that
 * server even when a step fails. RoomSteps gives alice her contacts and brings them online before
 * she logs in, so they are already listed. The order of steps matters: chat-state elements are
 * expected in alice's messages only after bob has sent one himself.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 13, job 1: contact menu › Start chat, Write, the answer in the chat view; chat states only
 * once the peer has used them; a second chat beside the first; Close chat, Close all chats.
 */
public class ChatTest {
    @Test
    public void chatsBothWaysAndClosesTheChats() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            // Waiting for carol makes sure both contacts are listed, because the DOWN presses
            // below count rows.
            Phone.waitFor("carol");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // bob's menu
            Phone.waitFor("Start chat");
            Phone.press(Phone.FIRE);
            Phone.waitFor("Write");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.type("hello bob");
            // waitFor returns the stanza that carried the text, so this checks that alice's first
            // message has no chat-state element.
            assertFalse(bob.waitFor("hello bob", 10000).contains("chatstates")); // bob has sent no states yet
            Phone.waitFor("hello bob");

            bob.send(ChatSteps.toAlice("chat", null, "<composing " + ChatSteps.STATES + "/>"));
            Phone.waitFor("bob is typing...");
            bob.send(ChatSteps.toAlice("chat", "hi alice", "<active " + ChatSteps.STATES + "/>"));
            Phone.waitFor("hi alice");
            Phone.press(Phone.RIGHT_SOFT);
            // Opening the editor is enough to send a composing state now that bob has used states.
            bob.waitFor("<composing", 10000);
            Phone.type("second");
            assertTrue(bob.waitFor("second", 10000).contains("<active"));

            carol.send(ChatSteps.toAlice("chat", "from carol", ""));
            Phone.waitFor("New message from carol");
            // RIGHT moves from bob's chat to carol's.
            Phone.press(Phone.RIGHT);
            Phone.waitFor("from carol");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Close chat
            Phone.waitFor("hi alice");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Close all chats
            // Closing the chats sends bob an inactive state; the list then shows both contacts
            // online again.
            bob.waitFor("<inactive", 10000);
            Phone.waitFor("All (2/2)");
            bob.close();
            carol.close();
        } finally {
            server.stop();
        }
    }
}
