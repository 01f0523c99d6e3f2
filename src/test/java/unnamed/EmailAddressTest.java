/*
 * Logs in through the account choice, then reads, rejects, updates and reads again the email
 * address under Account settings. The second read must show the new address, so it comes from the
 * server, not from the earlier entry.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, job 6: Settings › Account settings › Email fetches the current address, a malformed
 * one is refused, a new one is updated with the confirmation, and fetching again shows it.
 */
public class EmailAddressTest {
    @Test
    public void theAddressIsFetchedEditedAndUpdated() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            // After the login a prompt about signing in to other services appears; RIGHT_SOFT
            // dismisses it.
            Phone.waitFor("sign in to other");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");

            AccountSteps.accountSettings(1);
            Phone.waitFor("Email address");
            Phone.press(Phone.FIRE);
            // An address with nothing after the at sign must be refused.
            Phone.type("alice@");
            Phone.press(Phone.RIGHT_SOFT); // OK
            Phone.waitFor("a valid email");
            // LEFT_SOFT closes the error and FIRE opens the field again.
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.FIRE);
            Phone.type("alice@example.org");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("have been");
            Phone.press(Phone.LEFT_SOFT);

            // The same settings entry is opened anew, which fetches the address again.
            AccountSteps.accountSettings(1);
            Phone.waitFor("alice@example.org");
        } finally {
            server.stop();
        }
    }
}
