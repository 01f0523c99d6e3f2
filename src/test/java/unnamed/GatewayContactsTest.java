/*
 * Adds an MSN account through Communities, then has the server send the phone roster exchanges
 * from the gateway to add, rename and delete contacts. The contact list is read from the screen
 * and from ChatController's group list. Removing the account must take the remaining gateway
 * contact away.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;
import standin.Server;

/**
 * Issue 16, jobs 3 and 2: the MSN gateway's subscription is accepted without asking; its roster
 * exchange adds, renames and deletes contacts without asking, shown as MSN contacts. Removing the
 * account (Communities › MSN › Yes) takes its contacts away.
 */
public class GatewayContactsTest {
    /**
     * Gateway addresses with % in place of the at sign; the phone shows them as the plain mail
     * addresses that waitFor looks for below.
     */
    static final String CAROL = "carol%hotmail.com@live.localhost", DAVE = "dave%hotmail.com@live.localhost";

    @Test
    public void gatewayContactsComeAndGo() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--gateways", "live");
        try {
            RoomSteps.logInAlice();
            SettingsSteps.communities();
            Phone.waitFor("MSN");
            // The first FIRE opens MSN and the second opens the user-name field.
            Phone.press(Phone.FIRE, Phone.FIRE);
            Phone.type("bob@hotmail.com");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("account has been");
            Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT); // OK, Close
            Phone.waitFor("Messages");

            // Adds both contacts; waiting for dave, the second, is taken as a sign that carol came
            // too.
            server.gatewayRosterExchange("alice", "live.localhost", "add", CAROL, DAVE);
            Phone.waitFor("dave@hotmail.com");
            // contact returns null if carol is missing, so this line would then fail with an
            // exception.
            assertEquals("msn", contact(CAROL).network); // picks the MSN icon
            // The text after = is the new name for carol.
            server.gatewayRosterExchange("alice", "live.localhost", "modify", CAROL + "=Carol C.");
            Phone.waitFor("Carol C.");
            server.gatewayRosterExchange("alice", "live.localhost", "delete", DAVE);
            ChatSteps.gone("dave@hotmail.com");

            SettingsSteps.communities();
            Phone.waitFor("MSN (added)");
            Phone.press(Phone.FIRE);
            Phone.waitFor("remove this");
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("account has been");
            Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
            Phone.waitFor("Messages");
            ChatSteps.gone("Carol C.");
        } finally {
            server.stop();
        }
    }

    /**
     * Looks through every group and returns the first contact whose address equals jid, or null if
     * no contact matches.
     */
    static Contact contact(String jid) {
        Vector groups = ChatController.getGroupList();
        for (int i = 0; i < groups.size(); i++) {
            Vector items = ((ContactGroup) groups.elementAt(i)).getAllItems();
            for (int j = 0; j < items.size(); j++) {
                if (((Contact) items.elementAt(j)).address.equals(jid)) {
                    return (Contact) items.elementAt(j);
                }
            }
        }
        return null;
    }
}
