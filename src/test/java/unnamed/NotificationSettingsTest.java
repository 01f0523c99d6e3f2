/*
 * Sets the new-chat-message volume to its top and the vibration length to a known value, then
 * saves. It reads both values back from SettingsStore's profile, which keeps the volume in its
 * height field and the vibration length in y. The ten-press loops pin each slider to an end first,
 * so the result doesn't depend on the stored defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Server;

/**
 * Issue 17, job 5: Settings › Application settings › Notifications › New chat message: the volume
 * preview (a phone without a playable sound format) and the vibration length are saved.
 */
public class NotificationSettingsTest {
    @Test
    public void volumeAndVibrationAreSaved() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            SettingsSteps.appSettings(3);
            Phone.press(Phone.FIRE); // New chat message
            Phone.waitFor("Volume");
            // Ten steps reach the top from any starting point, so the volume ends at 100.
            for (int i = 0; i < 10; i++) {
                Phone.press(Phone.RIGHT); // up to 100, each step previews the sound
            }
            Phone.press(Phone.DOWN);
            // Ten LEFT presses drive vibration to zero whatever it was, so the two RIGHT presses
            // then give 400 ms, which is 200 ms a step.
            for (int i = 0; i < 10; i++) {
                Phone.press(Phone.LEFT); // vibration off
            }
            Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT); // 400 ms, Save
            Phone.waitFor("Messages");
            assertEquals(100, SettingsStore.getProfile().height);
            assertEquals(400, SettingsStore.getProfile().y);
        } finally {
            server.stop();
        }
    }
}
