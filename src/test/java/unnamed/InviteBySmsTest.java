/*
 * Invites a phone number by SMS in a language chosen from the list the server offers. It then
 * checks the one SMS the server records. The recorded text carries the language code and the
 * inviting user name, so both the number and the language choice reach the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import standin.Server;

/**
 * Issue 16, job 4: Menu › Invite friends: phone number, the language picked from the list the
 * invite service sends, Send sends the invitation and shows the confirmation.
 */
public class InviteBySmsTest {
    @Test
    public void inviteAFriendInGerman() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            // Five DOWNs from the top reach the sixth main-menu entry, Invite friends.
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Language: English");
            Phone.press(Phone.FIRE);
            Phone.type("+31612345678");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Change language
            Phone.waitFor("Deutsch");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Language: Deutsch");
            Phone.press(Phone.LEFT_SOFT); // Send
            Phone.waitFor("download and join");
            // The list must hold exactly one SMS, so a second send would fail this too.
            assertEquals(Arrays.asList("SMS to +31612345678: [deu] alice invites you to chat with them on the messenger,"
                    + " user name alice."), server.sentSms());
        } finally {
            server.stop();
        }
    }
}
