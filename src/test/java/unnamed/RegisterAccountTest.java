/*
 * Drives the register form from the account choice and checks that the new name has a session on
 * the server before the first-login question is answered.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, job 1: a new user registers (name, password twice, e-mail); the registration is
 * followed by the login on the same stream and the roster, after dialog 32 is answered "No".
 */
public class RegisterAccountTest {
    @Test
    public void aNewAccountIsRegisteredAndLoggedIn() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            Phone.press(Phone.FIRE); // Register
            Phone.waitFor("Confirm password");
            // FIRE opens the name field for typing; each DOWN, FIRE after that moves to the next
            // field and opens it: name, password, confirmation, e-mail.
            Phone.press(Phone.FIRE);
            Phone.type("carol.b");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw1");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw1");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("carol@example.org");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("sign in to other");
            // Checked while the dialog is still up, so the session comes from the registration and
            // login alone.
            assertTrue(AccountSteps.online(server, "carol.b@localhost/Nimbuzz_MIDP"));
            Phone.press(Phone.RIGHT_SOFT); // No
            Phone.waitFor("Messages");
        } finally {
            server.stop();
        }
    }
}
