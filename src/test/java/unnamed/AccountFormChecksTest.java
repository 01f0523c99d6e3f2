/*
 * Walks the registration form through each of its own checks in turn, fixing one field at a time
 * so that the next check is the one to fail. The ok helper dismisses each message and makes sure
 * the form is back before any more keys are pressed. The last two submits reach the server, first
 * with a name it already holds and then with a new one.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, job 1: the registration form's own checks (empty field, characters other than letters,
 * digits and dots, passwords that differ, a malformed e-mail), then a taken name, which shows the
 * conflict text; a free name then gets through.
 */
public class AccountFormChecksTest {
    @Test
    public void eachCheckShowsItsMessageAndATakenNameTheConflictText() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            Phone.press(Phone.FIRE); // Register
            Phone.waitFor("Confirm password");
            Phone.press(Phone.LEFT_SOFT);
            ok("Please fill in: Username");
            Phone.press(Phone.FIRE);
            // The space and the '!' both break the character rule; the passwords pw1 and pw2 are
            // set here so that a later check catches them.
            Phone.type("bad name!");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw1");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("pw2");
            Phone.press(Phone.LEFT_SOFT);
            ok("Username contains characters");
            Phone.press(Phone.FIRE); // focus is back on the name
            Phone.type("alice");
            Phone.press(Phone.LEFT_SOFT);
            ok("passwords do not match");
            Phone.press(Phone.FIRE); // focus is on the password
            Phone.type("pw2");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.type("alice@");
            Phone.press(Phone.LEFT_SOFT);
            ok("valid email");
            Phone.press(Phone.FIRE);
            Phone.type("alice@example.org");
            Phone.press(Phone.LEFT_SOFT);
            ok("username is already");
            // Three UP presses go back from the e-mail field to the user name field.
            Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
            Phone.type("alice2");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("sign in to other");
        } finally {
            server.stop();
        }
    }

    private static void ok(String message) throws Exception {
        Phone.waitFor(message);
        Phone.press(Phone.LEFT_SOFT);
        // The Confirm password label shows that the form, not the message, is on screen again.
        Phone.waitFor("Confirm password");
    }
}
