/*
 * Checks the online gallery, reached as the fourth main-menu entry. It is empty at first, then
 * lists two files that bob uploads for alice. Opening the first file shows its sender and name,
 * and accepting asks to start the browser. The link handed over must download the same bytes that
 * were uploaded. Stop transfer on the second file asks for confirmation, deletes it on the server,
 * and leaves a list holding only the first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import standin.Server;

/**
 * Issue 15, job 4: Menu › Online gallery (77) lists the files stored for the user, or says there are
 * none; a file opens with its sender, Accept gets its link for the phone's browser, and Stop
 * transfer in the list deletes a file on the service after the confirmation.
 */
public class OnlineGalleryTest {
    @Test
    public void listsOpensLinksAndDeletesStoredFiles() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            // This is set up before anything is opened, so FileSteps.lastOpened() can return the
            // link the program later hands to the browser.
            FileSteps.watchBrowser();
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            // Three DOWNs reach the fourth main-menu entry.
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            Phone.waitFor("No files in your online gallery.");
            Phone.press(Phone.LEFT_SOFT);

            // The 5000 bytes are the file whose content the download must match byte for byte;
            // b.txt's ten zero bytes only need to be listed.
            byte[] bytes = FileSteps.bytes(5000);
            FileSteps.upload(bob, "alice", "a.txt", bytes);
            FileSteps.upload(bob, "alice", "b.txt", new byte[10]);
            // The gallery is entered again so the list is fetched after the uploads.
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            // Waiting for b.txt, the later upload, means both rows have arrived.
            Phone.waitFor("b.txt");
            Phone.press(Phone.FIRE); // the first file
            Phone.waitFor("From: bob");
            Phone.waitFor("File: a.txt");
            Phone.press(Phone.FIRE); // Accept
            Phone.waitFor("browser will be started");
            Phone.press(Phone.LEFT_SOFT); // Yes
            // Comparing against the bytes sent proves the link leads to this file's stored
            // content.
            assertArrayEquals(bytes, FileSteps.download(FileSteps.lastOpened()));

            Phone.waitFor("b.txt"); // back in the list
            Phone.press(Phone.DOWN, Phone.LEFT_SOFT); // b.txt, Stop transfer
            Phone.waitFor("transfer of b.txt?");
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("The file has been deleted.");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("a.txt");
            // Only b.txt was deleted; a.txt must still be listed.
            assertFalse(Phone.screen().contains("b.txt"));
            bob.close();
        } finally {
            server.stop();
        }
    }
}
