package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import standin.Server;

/**
 * Issue 17, job 6: after the login the program asks for a newer version; the server has one, so
 * dialog 14 offers it, and Yes opens its download page in the phone's browser and ends the program.
 */
public class UpdateCheckTest {
    @Test
    public void newerVersionOpensTheDownloadPage() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--latest", "2.1.3", "--update-url",
                "http://127.0.0.1/download");
        try {
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("A new version (2.1.3) is available!");
            ByteArrayOutputStream log = SettingsSteps.captureOutput();
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("Launcher");
            assertTrue(log.toString(), log.toString().contains("handle the following URL: http://127.0.0.1/download"));
        } finally {
            server.stop();
        }
    }
}
