package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 4: requests that came while away wait in the Invitation requests list (delete =
 * decline, open = the request screen); one that comes in later opens the request screen at once.
 */
public class SubscriptionRequestTest {
    @Test
    public void requestsAreAcceptedAndDeclined() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            TestXmppClient dave = RoomSteps.online(server, "dave", false);
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            dave.send("<presence type='subscribe' to='alice@localhost'/>");
            carol.send("<presence type='subscribe' to='alice@localhost'/>");
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("communities");
            Phone.press(Phone.LEFT_SOFT); // Yes: the communities list, then Done
            Phone.waitFor("Communities");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Menu");
            ChatSteps.notice(2); // two requests wait
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Inbox (invitations)");
            boolean carolFirst = Phone.screen().startsWith("carol"); // the list's order is the server's
            TestXmppClient first = carolFirst ? carol : dave, second = carolFirst ? dave : carol;
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Menu › Delete (the first)
            Phone.waitFor("invitation request?");
            Phone.press(Phone.LEFT_SOFT);
            first.waitFor("type=\"unsubscribed\"", 10000);

            Phone.press(Phone.FIRE); // the other one's request
            Phone.waitFor("wants to add you");
            Phone.press(Phone.LEFT_SOFT); // Accept
            second.waitFor("type=\"subscribed\"", 10000);
            second.waitFor("type=\"subscribe\"", 10000);

            TestXmppClient erin = RoomSteps.online(server, "erin", false);
            erin.send("<presence type='subscribe' to='alice@localhost'/>");
            Phone.waitFor("erin@localhost");
            Phone.press(Phone.RIGHT_SOFT); // Reject
            erin.waitFor("type=\"unsubscribed\"", 10000);
        } finally {
            server.stop();
        }
    }
}
