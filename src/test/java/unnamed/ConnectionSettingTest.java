/*
 * Checks that a connection type saved in the settings is used at the next start of the program. A
 * temporary home directory holds the saved settings between the first run and a second process
 * started with Phone.startAgain. The second server keeps alice's account but takes no socket
 * logins, so reaching Messages is possible only over HTTP.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 17, job 3: Settings › Application settings › Connection › Connection type, HTTP chosen:
 * the next start logs in over the HTTP binding at once (the server takes no socket connections).
 */
public class ConnectionSettingTest {
    @Test
    public void httpIsUsedAtTheNextStart() throws Exception {
        // A fresh directory for each run, so settings saved by other tests can't change the
        // result.
        File home = Files.createTempDirectory("phone-home").toFile();
        Server server = Server.start("--account", "alice:secret");
        try {
            Phone.start(home, true);
            RoomSteps.logInAlice();
            SettingsSteps.appSettings(2);
            Phone.press(Phone.FIRE); // Connection type
            Phone.waitFor("connects to the server");
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // HTTP, OK
            Phone.waitFor("Messages");
            Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE); // Exit
            Phone.waitFor("Launcher");
            // Stopped before the second server starts, because the same variable then holds the
            // new server for the finally block.
            server.stop();

            server = Server.start("--account", "alice:secret", "--xmpp-port", "0");
            File out = new File(home, "second-start.txt");
            // The second process writes what it shows to out; waitFor blocks until it has ended.
            Phone.startAgain(out, home, "Messages").waitFor();
            String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // The whole output is the assertion's message, so a failure shows what the second
            // start displayed.
            assertTrue(shown, shown.contains("SCREEN\nMessages\n"));
        } finally {
            server.stop();
        }
    }
}
