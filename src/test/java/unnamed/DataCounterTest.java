/*
 * Opens the data counter after the login, resets it, then checks that it counts again. The update
 * check is used as the server traffic between the two readings, because it talks to the server.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/** Issue 17, job 4: Settings › Application settings › Connection › Data counter counts, Reset zeroes it. */
public class DataCounterTest {
    @Test
    public void countsAndResets() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            openDataCounter();
            // The login's traffic must already show as received data.
            assertFalse(Phone.screen().contains("Received: 0.0 kB")); // the login was counted
            Phone.press(Phone.LEFT_SOFT); // Reset
            Phone.waitFor("reset the data");
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("Sent: 0.0 kB");
            Phone.waitFor("Received: 0.0 kB");
            Phone.press(Phone.RIGHT_SOFT); // OK
            SettingsSteps.appSettings(4); // Check for update: talks to the server
            Phone.waitFor("up-to-date");
            Phone.press(Phone.LEFT_SOFT);
            openDataCounter();
            // The update check's request must count as sent data after the reset.
            assertFalse(Phone.screen().contains("Sent: 0.0 kB"));
        } finally {
            server.stop();
        }
    }

    /**
     * Connection settings (entry 2), then the second entry; the other tests in this package can
     * use it too.
     */
    static void openDataCounter() throws Exception {
        SettingsSteps.appSettings(2);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("Counting since:");
    }
}
