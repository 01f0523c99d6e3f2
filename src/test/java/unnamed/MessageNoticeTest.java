/*
 * Two contacts send while the roster is shown: bob a chat message and carol a normal message. The
 * test checks that the Messages counter counts only the normal one and that the main menu offers
 * the chat screen. It also checks that the right soft key's notice first lists both and, once the
 * note is read, opens the remaining chat directly.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 13, job 2: a chat message and a text message come in while the roster shows: the counter,
 * the "Chat screen" entry in the main menu, and the notification menu behind the right soft key.
 */
public class MessageNoticeTest {
    @Test
    public void tellsOfMessagesThatCameInOnAnotherScreen() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            Phone.waitFor("carol");
            bob.send(ChatSteps.toAlice("chat", "are you there?", ""));
            carol.send(ChatSteps.toAlice("normal", "a note", ""));
            // Only carol's normal message is counted here; bob's chat is announced through the
            // main menu and the notice instead.
            Phone.waitFor("Messages (1)");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Chat screen");
            // RIGHT_SOFT leaves the main menu without choosing an entry.
            Phone.press(Phone.RIGHT_SOFT);
            ChatSteps.gone("Chat screen");

            ChatSteps.notice(2); // the chat and the message
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("New chat messages");
            Phone.press(Phone.DOWN, Phone.FIRE); // Messages (1)
            Phone.waitFor("Inbox (messages)");
            Phone.press(Phone.FIRE);
            Phone.waitFor("a note");
            Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT); // Back to the list, Back to the roster
            // Both contacts are online, so the roster count reads 2 of 2.
            Phone.waitFor("All (2/2)");
            // Reading the note removed it from the notice, leaving only bob's chat.
            ChatSteps.notice(1);
            Phone.press(Phone.RIGHT_SOFT); // only the chat is left: it opens at once
            Phone.waitFor("are you there?");
            bob.close();
            carol.close();
        } finally {
            server.stop();
        }
    }
}
