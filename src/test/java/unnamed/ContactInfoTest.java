package unnamed;

import org.junit.Test;
import standin.Server;

/** Issue 12, job 5: Contact info sets the nickname through the roster, and clearing it removes it. */
public class ContactInfoTest {
    @Test
    public void nicknameIsSetAndClearedThroughTheRoster() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            RoomSteps.logInAlice();
            TestXmppClient alice = RosterSteps.aliceAgain(server);
            RosterSteps.otherActions(2, 0);
            Phone.waitFor("Authorization");
            Phone.press(Phone.FIRE);
            Phone.type("Bobby");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Bobby");
            alice.waitFor("name=\"Bobby\"", 5000);

            RosterSteps.otherActions(0, 0);
            Phone.waitFor("Authorization");
            Phone.press(Phone.FIRE);
            Phone.type("");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("bob");
            alice.waitFor("<item jid=\"bob@localhost\" subscription=\"both\"/>", 5000);
        } finally {
            server.stop();
        }
    }
}
