/*
 * Tests roster item exchange both ways. Alice sends carol to bob through the contact menu, and
 * bob's client receives the rosterx items. Bob then sends offers that alice accepts in part. The
 * results are checked on the server side, through dave's subscription request, and on the screen.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 8: Send contacts to a contact, and add those chosen of the contacts one sends. */
public class RosterExchangeTest {
    @Test
    public void contactsAreSentAndTheChosenReceivedOnesAdded() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob", "carol");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            TestXmppClient dave = RoomSteps.online(server, "dave", false);
            RoomSteps.logInAlice();
            RosterSteps.otherActions(2, 2); // bob › Send contacts
            Phone.waitFor("send to bob");
            // FIRE ticks the first contact offered, and LEFT_SOFT sends.
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // carol
            Phone.waitFor("The contacts have been sent.");
            assertTrue(bob.waitFor("rosterx", 10000).contains("jid=\"carol@localhost\""));

            bob.send("<message to='alice@localhost'><x xmlns='http://jabber.org/protocol/rosterx'>"
                    + "<item action='add' jid='dave@localhost' name='Dave'/><item action='add' jid='erin@localhost' name='Erin'/></x></message>");
            Phone.waitFor("Erin (erin@localhost)");
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // all were chosen: Erin is taken out
            // Adding a received contact sends it a subscription request from alice, which dave's
            // session sees.
            dave.waitFor("<presence from=\"alice@localhost\" type=\"subscribe\"", 10000);
            Phone.waitFor("dave");
            // Erin, taken out of the choice, must not reach the roster.
            assertFalse(Phone.screen().contains("erin"));

            // an item without an action is an add
            bob.send("<message to='alice@localhost'><x xmlns='http://jabber.org/protocol/rosterx'>"
                    + "<item jid='frank@localhost' name='Frank'/></x></message>");
            Phone.waitFor("Frank (frank@localhost)");
        } finally {
            server.stop();
        }
    }
}
