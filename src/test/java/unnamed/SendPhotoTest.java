/*
 * Turns on the photo option with a system property, opens a chat with bob and follows Send photo
 * to the no-camera text. It then puts proxies into the send screen's private videoControl and
 * player fields and gives the screen a Capture command. That makes the capture path run on a PNG
 * made here. Bob's client reads the generated name from the file notice, and the bytes stored
 * under that name must equal the PNG.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import org.junit.Test;
import standin.Server;

/**
 * Issue 15, job 2: with video.snapshot.encodings set, chat menu › Send photo: the first-time
 * notice, then the program's own no-camera text (this host's phone gives no capture player). A
 * camera stand-in then takes the picture: the snapshot form (name NIM..., comment) sends it as a
 * file to the contact, and the program returns to the chat.
 */
public class SendPhotoTest {
    @Test
    public void showsTheNoCameraTextAndSendsACapturedPhoto() throws Exception {
        // Set before Phone.start and left set for the rest of the run.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // bob › Start chat
            Phone.waitFor("Write");
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Menu › Send photo
            Phone.waitFor("The file is sent through your");
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("no camera that");
            assertTrue(Phone.screen(), !Phone.screen().contains("Capture"));

            byte[] photo = png();
            FileSendScreen screen = ChatController.getFileSendScreen();
            set(screen, "videoControl", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VideoControl.class},
                    (p, m, a) -> m.getName().equals("getSnapshot") ? photo : null));
            set(screen, "player", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                    (p, m, a) -> m.getName().equals("getState") ? (Object) Player.REALIZED : null));
            // The proxies answer getSnapshot with the PNG, getState with REALIZED, and every other
            // call with null. The Capture command is added by hand because the screen showed none.
            screen.setLeftCommand("Capture");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("NIM");
            Phone.press(Phone.LEFT_SOFT); // Send
            Phone.waitFor("The file has been sent.");
            // The name is NIM, then digits, then .jpg, even though the content is PNG; only the
            // bytes are compared.
            Matcher name = Pattern.compile("name=\"(NIM[0-9]+\\.jpg)\"").matcher(bob.waitFor("<file", 10000));
            assertTrue(name.find());
            assertArrayEquals(photo, FileSteps.stored(bob, name.group(1)));
            Phone.press(Phone.LEFT_SOFT); // OK
            Phone.waitFor("Write");
            bob.close();
        } finally {
            server.stop();
        }
    }

    /**
     * Looks the field up on FileSendScreen, not on the class of o, so o must be a FileSendScreen.
     */
    private static void set(Object o, String field, Object value) throws Exception {
        Field f = FileSendScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // One red pixel makes the image differ from a plain black image of the same size.
        image.setRGB(5, 5, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
