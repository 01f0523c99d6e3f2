/*
 * One server, one phone login and two raw clients (bob as a contact, dave as a stranger) are set
 * up once in logIn and shared by every test. Since JUnit fixes no method order, the roster screen
 * is the only state one test hands to the next.
 */
package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Server;

/**
 * Issue 13, rules the chat and message jobs rest on: a sender who is not a contact still gets a chat,
 * an error reply's text is shown, a text message delivered late keeps the date it was sent, and the
 * picker of contacts to message takes keys when no contact may get one.
 * Each test starts and ends on the roster.
 */
public class ChatRulesTest {
    private static Server server;
    private static TestXmppClient bob, dave;

    @BeforeClass
    public static void logIn() throws Exception {
        server = Phone.start("--account", "alice:secret");
        RoomSteps.contactsOfAlice(server, "bob");
        bob = RoomSteps.online(server, "bob", false);
        dave = RoomSteps.online(server, "dave", false); // not alice's contact
        RoomSteps.logInAlice();
        Phone.waitFor("All (1/1)");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void aStrangerGetsAChat() throws Exception {
        dave.send(ChatSteps.toAlice("chat", "do you know me?", ""));
        ChatSteps.notice(1);
        // RIGHT_SOFT acts on the pending notice and opens the new chat.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("do you know me?");
        Phone.waitFor("dave");
        // Menu, then Close chat, so that the next test finds the roster.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // Close chat
        Phone.waitFor("All (1/1)");
    }

    @Test
    public void anErrorReplyShowsItsText() throws Exception {
        dave.send(ChatSteps.toAlice("error", "could not be delivered", ""));
        // LEFT_SOFT dismisses the text, and gone confirms it has left the screen.
        Phone.waitFor("could not be delivered");
        Phone.press(Phone.LEFT_SOFT);
        ChatSteps.gone("could not be delivered");
    }

    @Test
    public void aLateTextMessageKeepsItsDate() throws Exception {
        // The date shown in the inbox must come from the delay element's stamp, not from the
        // arrival time, in day-month-year order.
        bob.send(ChatSteps.toAlice("normal", "sent in January", "<x xmlns='jabber:x:delay' stamp='20240102T12:04:05'/>"));
        Phone.waitFor("Messages (1)");
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE); // Messages › Inbox
        Phone.waitFor("Inbox (all)");
        Phone.press(Phone.FIRE);
        Phone.waitFor("02-01-2024");
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor("All (1/1)");
    }

    @Test
    public void anEmptyPickerTakesKeys() throws Exception {
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Messages › Send text message
        Phone.waitFor("Select contacts"); // bob, a mutual contact, gets chats only
        // With no contact to tick, FIRE and DOWN must do no harm; RIGHT_SOFT then cancels.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.RIGHT_SOFT); // nothing to tick; Cancel
        Phone.waitFor("All (1/1)");
    }
}
