package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 10, job 3's Web choice: with the server unreachable the user picks the web client and ticks
 * "Always use this connection": the site opens in the phone's browser and the program ends. The
 * next start offers the web client again (dialog 18); "Other" chooses the socket, which logs in.
 */
public class WebClientTest {

    @Test
    public void theWebChoiceIsKeptForTheNextStart() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        Server server = Server.start("--account", "alice:secret");
        try {
            Phone.start(home, true);
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("communities");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // main menu: Exit
            Phone.waitFor("Launcher"); // the MIDlet ended
            server.stop();

            // Start 2: the login fails (dialog 9); tick "always", then the web client.
            String shown = run(home, "Use the web client", "-2", "-2", "-2", "-5", "-1", "-5", "Launcher");
            assertTrue(shown, shown.contains("following URL: http://web."));

            // Start 3: dialog 18 offers the web client; "Other" opens the chooser (dialog 8).
            server = Server.start("--account", "alice:secret");
            shown = run(home, "redirected to the web client", "-6", "Choose a connection", "-5", "Messages");
            assertTrue(shown, shown.contains("SCREEN\nMessages\nalice\n"));
        } finally {
            server.stop();
        }
    }

    private static String run(File home, String... steps) throws Exception {
        File out = new File(home, "start.txt");
        Phone.startAgain(out, home, steps).waitFor();
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }
}
