/*
 * Logs alice in on the phone and keeps a second alice session to see roster pushes. Bob and carol
 * act as online contacts that query the program and change their subscriptions. Replies are
 * matched by their iq id, and roster pushes by the item text.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 12, job 10: the program answers version and disco#info queries, a nickname update renames
 * the contact, an unsubscribe is answered with unsubscribed, and an unsubscribed removes the contact.
 */
public class ServerQueriesTest {
    /**
     * Ends with the closing '>' of the start tag, so the child element follows directly.
     */
    static final String TO = " to='alice@localhost/Nimbuzz_MIDP'>";

    @Test
    public void queriesAreAnsweredAndSubscriptionsHandled() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            RoomSteps.logInAlice();
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            bob.send("<iq type='get' id='v1'" + TO + "<query xmlns='jabber:iq:version'/></iq>");
            assertTrue(bob.waitFor("id=\"v1\"", 10000).contains("<name>Messenger MIDP</name>"));
            bob.send("<iq type='get' id='d1'" + TO + "<query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            String info = bob.waitFor("id=\"d1\"", 10000);
            assertTrue(info, info.contains("category=\"client\"") && info.contains("<field label=\"major\">"));

            bob.send("<message to='alice@localhost'><nick>Robert</nick></message>");
            Phone.waitFor("Robert");
            bob.send("<presence type='unsubscribe' to='alice@localhost'/>");
            // The push shows bob's item with only to left, its from half gone.
            alice.waitFor("<item jid=\"bob@localhost\" subscription=\"to\"/>", 10000); // alice's unsubscribed

            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            carol.send("<presence type='unsubscribed' to='alice@localhost'/>");
            // The remove push follows carol's unsubscribed, after which the roster must no longer
            // show her.
            alice.waitFor("<item jid=\"carol@localhost\" subscription=\"remove\"/>", 10000);
            Phone.waitFor("All (");
            ChatSteps.gone("carol");
        } finally {
            server.stop();
        }
    }
}
