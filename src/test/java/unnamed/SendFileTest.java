/*
 * Writes a 1,500,000-byte file under the phone's file folder, then sends it to bob through the
 * menus, the folder browser and the comment form. Bob's client checks the notice's attributes and
 * fetches the stored bytes. The Sent items list is checked last. Every key press depends on the
 * menu and list order shown, so the waits between presses keep each press on the screen it is
 * meant for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import standin.Server;

/**
 * Issue 15, job 1: Messages › Send file, a contact, then the folder browser over the phone's file
 * system (JSR-75): folder, "..", file; a comment; Send. The progress dialog shows while the bytes go
 * in-band to the store-and-forward service; then "file sent", a Sent item, and the recipient's
 * file notice, with the same bytes on the server. Without a camera setting there is no Send photo.
 */
public class SendFileTest {
    @Test
    public void sendsAFileChosenInTheBrowserWithAComment() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            byte[] bytes = FileSteps.bytes(1500000); // big enough for the progress to be seen
            // The folder from Phone.files() is the phone's file system, so c/ appears as a root.
            File file = new File(Phone.files(), "c/docs/notes.txt");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            Phone.press(Phone.FIRE); // Messages
            Phone.waitFor("Send file");
            assertFalse(Phone.screen().contains("Send photo"));
            // Send file is three rows down from Messages.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("send a file to:");
            Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // bob, Select
            Phone.waitFor("c/");
            assertFalse(Phone.screen().contains("..")); // the roots have no way up
            Phone.press(Phone.FIRE);
            Phone.waitFor("docs/");
            // In a folder, ".." is the first row and holds the selection.
            Phone.press(Phone.FIRE); // ".." goes back to the roots
            Phone.waitFor("c/");
            Phone.press(Phone.FIRE);
            Phone.waitFor("docs/");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("notes.txt");
            Phone.press(Phone.DOWN, Phone.FIRE);
            // 1,500,000 / 1024 = 1464.8, shown as 1464 kB, so the size is cut down to whole
            // kilobytes.
            Phone.waitFor("Size: 1464 kB");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.type("for you");
            Phone.press(Phone.LEFT_SOFT); // Send
            Phone.waitFor("Sending the file");
            Phone.waitFor("The file has been sent.");
            String notice = bob.waitFor("<file", 10000);
            // The size attribute carries the exact byte count, not kilobytes.
            assertTrue(notice, notice.contains("from=\"alice@localhost\"") && notice.contains("name=\"notes.txt\"")
                    && notice.contains("size=\"1500000\"") && notice.contains("<desc>for you</desc>"));
            // Compared byte for byte with what bob's client fetches from the service under that
            // name.
            assertArrayEquals(bytes, FileSteps.stored(bob, "notes.txt"));

            Phone.press(Phone.LEFT_SOFT); // OK
            Phone.waitFor("bob");
            Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Messages › Sent items
            Phone.waitFor("Sent items");
            Phone.press(Phone.FIRE);
            Phone.waitFor("File: notes.txt");
            Phone.waitFor("Comment: for you");
            bob.close();
        } finally {
            server.stop();
        }
    }
}
