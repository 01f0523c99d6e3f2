/*
 * Checks the invite screen's two refusals with a server that offers no languages. Sending an empty
 * number shows a prompt for one, and opening the language choice says that none exist. No SMS may
 * go out.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/** Issue 16, job 4's rules: an empty number is refused with its message; no languages gives its text. */
public class InviteRulesTest {
    @Test
    public void emptyNumberAndNoLanguages() throws Exception {
        // An empty value for --languages makes the server offer an empty language list.
        Server server = Phone.start("--account", "alice:secret", "--languages", "");
        try {
            RoomSteps.logInAlice();
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Language: English");
            Phone.press(Phone.FIRE);
            Phone.type("");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Please enter a phone number.");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("There are no languages available.");
            // The empty number was refused on the phone, so nothing reached the server's SMS list.
            assertTrue(server.sentSms().isEmpty());
        } finally {
            server.stop();
        }
    }
}
