/*
 * Checks the Communities list against the gateways the server runs, with aim and live running
 * here. It then adds an MSN account: first with a user name the gateway refuses, then with one it
 * accepts, and checks the list entry afterwards.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 16, job 1: Settings › Communities lists the gateways the server runs; another shows its
 * "not running" dialog; a user name the MSN gateway refuses gives the not-acceptable text; a good
 * one adds the account.
 */
public class GatewayAccountTest {
    @Test
    public void addMsnAccount() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--gateways", "aim,live");
        try {
            RoomSteps.logInAlice();
            SettingsSteps.communities();
            Phone.waitFor("Google Talk  (not available)"); // list: AIM, MSN, then the others
            // Two DOWNs reach Google Talk, the third entry, which is not running.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("The Google Talk service is not");
            // RIGHT_SOFT closes the dialog, and UP goes back to MSN.
            Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
            Phone.waitFor("password of your MSN account");
            Phone.press(Phone.FIRE);
            Phone.type("bob");
            // DOWN moves to the password field.
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw");
            Phone.press(Phone.RIGHT_SOFT); // OK
            Phone.waitFor("accepted by this community");
            // LEFT_SOFT closes the error; UP and FIRE open the user-name field again.
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
            Phone.type("bob@hotmail.com");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Your MSN account has been");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("MSN (added)");
        } finally {
            server.stop();
        }
    }
}
