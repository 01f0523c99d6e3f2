/*
 * Requests a password by SMS from the account choice screen and checks each outcome. Empty and
 * too-short numbers are refused by the phone, and the account's own number makes the server send
 * an SMS with the password. An unknown number gets the server's failure text, and with the server
 * stopped the phone shows the request error. The send helper confirms each refusal and returns to
 * the form, so every attempt starts from the same screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Server;

/**
 * Issue 11, job 4: password by SMS from the account choice ("Next"). An empty or too short number
 * shows its message; a known one is sent to the stand-in's password service and an SMS goes out;
 * an unknown one shows the service's failure, and an unreachable service the request error.
 */
public class PasswordBySmsTest {
    @Test
    public void numbersAreCheckedAndSentToThePasswordService() throws Exception {
        // The account option's third field is the phone number the server holds for alice.
        Server server = Phone.start("--account", "alice:secret:+31612345678");
        try {
            AccountSteps.toAccountChoice();
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Next
            Phone.waitFor("Mobile phone number");
            Phone.press(Phone.FIRE);
            Phone.type("");
            send("enter your mobile");
            Phone.press(Phone.FIRE);
            Phone.type("+3161");
            send("a valid mobile");
            Phone.press(Phone.FIRE);
            Phone.type("+31612345678");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("will be sent to");
            // The SMS may be recorded after the confirmation is on screen, so this polls up to 50
            // times 200 ms, which is 10 s.
            for (int i = 0; i < 50 && server.sentSms().isEmpty(); i++) {
                Thread.sleep(200);
            }
            // The list's toString shows every entry, so a second SMS would fail this as well.
            assertEquals("[SMS to +31612345678: Your password for alice is secret]", server.sentSms().toString());
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("Register"); // back on the choice it came from

            // DOWN, DOWN, FIRE chooses Next again, and FIRE opens the number's text box.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.type("+4420000000");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("could not be sent");
            Phone.press(Phone.LEFT_SOFT);

            // With the server stopped, the next request gets no answer, which the phone reports as
            // a request error.
            server.stop();
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.type("+31612345678");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("try again later");
        } finally {
            server.stop();
        }
    }

    /** Send, the message, OK: back on the phone number form. */
    private static void send(String message) throws Exception {
        // LEFT_SOFT sends the form, and the second LEFT_SOFT is the message's OK.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(message);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("Mobile phone number");
    }
}
