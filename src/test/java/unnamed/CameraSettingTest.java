/*
 * Sets the emulator's snapshot-encodings property before the phone starts, so the camera page
 * lists those sizes. It then checks that the chosen encoding string is stored whole in the
 * profile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Server;

/** Issue 17, job 7: a phone with camera extras lists Camera with the sizes it reports; the choice is kept. */
public class CameraSettingTest {
    @Test
    public void pictureSizeIsSaved() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120 encoding=jpeg&width=640&height=480");
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.logInAlice();
            SettingsSteps.appSettings(2); // Contact list, Display, Camera
            Phone.waitFor("640 x 480");
            // Two DOWN presses from the first entry reach the larger size; FIRE ticks it and OK
            // saves.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT); // 640 x 480, OK
            Phone.waitFor("Messages");
            assertEquals("encoding=jpeg&width=640&height=480", SettingsStore.getProfile().variant);
        } finally {
            server.stop();
        }
    }
}
