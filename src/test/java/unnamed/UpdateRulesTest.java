package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 17, job 6's rules: with the server's newest version equal to ours the check after the login
 * stays silent (dialog 32 comes), and the manual check says the version is up to date.
 */
public class UpdateRulesTest {
    @Test
    public void sameVersionIsUpToDate() throws Exception {
        Server server = Phone.start("--account", "alice:secret", "--latest", "0.9.0");
        try {
            RoomSteps.logInAlice();
            SettingsSteps.appSettings(4); // Check for update
            Phone.waitFor("up-to-date");
        } finally {
            server.stop();
        }
    }
}
