/*
 * Adds contacts from the phone and checks what the server-side clients receive. A contact on the
 * home network gets a subscribe presence, and one on a connected external account shows up as a
 * roster item with a gateway-form address. Carol logs in before alice so that the request reaches
 * a live session.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 3: Contacts › Add new contact › the home network and an ID sends a subscription request. */
public class AddContactTest {
    @Test
    public void subscriptionRequestGoesToTheNewContact() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            TestXmppClient carol = RoomSteps.online(server, "carol", false);
            RoomSteps.logInAlice();
            RosterSteps.contactsMenu(0);
            Phone.waitFor("Choose the network");
            Phone.press(Phone.FIRE); // the home network
            Phone.waitFor("Addresses on this network end");
            Phone.press(Phone.FIRE);
            Phone.type("carol");
            Phone.press(Phone.LEFT_SOFT);
            // Waits up to 10 seconds for the raw presence stanza from alice's bare address.
            carol.waitFor("<presence from=\"alice@localhost\" type=\"subscribe\"", 10000);
            Phone.waitFor("carol"); // the roster push shows the contact asked

            // a contact on a connected Jabber account: its ID goes to the gateway
            SettingsSteps.communities();
            Phone.waitFor("Jabber");
            // Four DOWN presses and FIRE open the account entry; the next FIRE starts typing in
            // its first field.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
            Phone.type("alice@jabber.org");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("account has been");
            Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
            Phone.waitFor("Messages");
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            RosterSteps.contactsMenu(0);
            Phone.waitFor("Choose the network");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Jabber
            Phone.waitFor("Jabber");
            Phone.press(Phone.FIRE);
            Phone.type("dave@jabber.org");
            Phone.press(Phone.LEFT_SOFT);
            // In the roster item the contact's address has '%' in place of '@', with the gateway
            // domain appended.
            alice.waitFor("<item jid=\"dave%jabber.org@xmpp.localhost\"", 10000);
        } finally {
            server.stop();
        }
    }
}
