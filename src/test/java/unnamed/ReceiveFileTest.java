/*
 * Runs the receiving side of a file transfer end to end. Bob, a mutual contact online through a
 * test client, uploads files addressed to alice, and key presses drive the phone through the
 * notification, the offer screen and its dialogs. The first file is accepted, and its link is
 * fetched back and compared byte for byte; the second file is rejected. A fresh client session of
 * alice's then lists the file store to show that only the rejected file is gone. The server stops
 * in finally whether or not an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 15, job 3: a contact's file notice becomes a received-file notification; its key opens the
 * offer. Accept asks the service for the link and, after dialog 52, hands it to the phone's
 * browser (the same bytes come from it); Reject, after the confirmation, deletes the file on the
 * service.
 */
public class ReceiveFileTest {
    @Test
    public void acceptOpensTheLinkInTheBrowserAndRejectDeletes() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            FileSteps.watchBrowser();
            RoomSteps.logInAlice();
            Phone.waitFor("bob");
            byte[] bytes = FileSteps.bytes(3000);
            FileSteps.upload(bob, "alice", "photo.jpg", bytes);
            ChatSteps.notice(1); // the notice shows as an icon, no text
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("bob wants to send you a file.");
            Phone.waitFor("File: photo.jpg");
            Phone.waitFor("Comment: a note");
            Phone.press(Phone.FIRE); // Accept
            Phone.waitFor("browser will be started");
            Phone.press(Phone.LEFT_SOFT); // Yes
            assertArrayEquals(bytes, FileSteps.download(FileSteps.lastOpened()));

            FileSteps.upload(bob, "alice", "old.txt", bytes);
            ChatSteps.notice(1);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("File: old.txt");
            // DOWN moves the selection from Accept to Reject, the offer's second choice.
            Phone.press(Phone.DOWN, Phone.FIRE); // Reject
            Phone.waitFor("Do you want to cancel the");
            Phone.press(Phone.LEFT_SOFT); // Yes
            Phone.waitFor("The file has been deleted.");
            try (TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort())) {
                alice.login("alice", "secret");
                // Reading the list as alice confirms the deletion on the service itself, not only
                // the phone's message.
                String list = alice.iq("get", "saf.localhost", "<list xmlns='nimbuzz:filestore'/>");
                assertTrue(list, list.contains("photo.jpg"));
                assertFalse(list, list.contains("old.txt"));
            }
            bob.close();
        } finally {
            server.stop();
        }
    }
}
