/*
 * Logs in with a wrong password and then corrects it on the login form that is shown again. It
 * then answers Yes to the question about other communities. Before answering, it asks the server
 * whether the account is online under its full address, so the screen text alone isn't relied on.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, jobs 2 and 7: a wrong password shows the login-failed text and the form again; the
 * right one logs in, and "Yes" in dialog 32 ("sign in to other communities?") opens the gateway
 * list.
 */
public class LoginTest {
    @Test
    public void aWrongPasswordCanBeCorrectedAndYesOpensTheGatewayList() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "wrong");
            Phone.waitFor("wrong password");
            // LEFT_SOFT dismisses the failure text, and the form comes back with its fields kept.
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Remember password");
            Phone.press(Phone.FIRE); // focus is still on the password
            Phone.type("secret");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("sign in to other");
            // The server must see this full address online, which proves the second attempt really
            // logged in.
            assertTrue(AccountSteps.online(server, "alice@localhost/Nimbuzz_MIDP"));
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("Google Talk");
        } finally {
            server.stop();
        }
    }
}
