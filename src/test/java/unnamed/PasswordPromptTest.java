/*
 * Logs in once with Remember password unticked, on a phone whose record stores are files in a
 * fresh folder, and then exits. It starts the phone again in a new JVM on the same folder,
 * scripted through Phone.main's steps. That run must ask for the password, refuse an empty and a
 * wrong one, accept the right one and reach the roster. What it printed is read back from a file.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 11, jobs 2 and 3: a login with "Remember password" unticked makes the next start ask for
 * the password, checked against the stored one before the login: empty and wrong are refused.
 */
public class PasswordPromptTest {
    @Test
    public void withoutRememberPasswordTheNextStartAsksForIt() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        // The server is started on its own here because the phone has to be started with
        // Phone.start(home, true) to keep its record stores in home.
        Server server = Server.start("--account", "alice:secret");
        try {
            Phone.start(home, true);
            AccountSteps.toAccountChoice();
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
            Phone.type("alice");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("secret");
            Phone.press(Phone.DOWN, Phone.FIRE); // untick "Remember password"
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("sign in to other");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // Exit
            Phone.waitFor("Launcher");

            File out = new File(home, "second-start.txt");
            String ok = String.valueOf(Phone.LEFT_SOFT), fire = String.valueOf(Phone.FIRE);
            // The first ok sends the prompt with no password, which gives the refusal. After that,
            // fire opens the text box for each typed attempt, and ok sends it.
            Process phone = Phone.startAgain(out, home, "password to continue", ok, "enter your password",
                    ok, fire, "type:wrong", ok, "is not correct", ok, fire, "type:secret", ok, "Messages");
            // The child ends only through Phone.main's halt, so out is complete once this returns.
            phone.waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // main prints SCREEN and then the drawn lines, so the roster's title followed by the
            // user name proves the login succeeded.
            assertTrue(shown, shown.contains("SCREEN\nMessages\nalice\n"));
        } finally {
            server.stop();
        }
    }
}
