/*
 * Runs three error paths of file sending and receiving against one server and one contact. Large
 * test files are made sparse in the phone's file root, so they take almost no disk space.
 * chooseFile drives the same path through the menus each time, starting from the contact list. For
 * the last case the file is uploaded by bob and then deleted through a second session of alice,
 * before the phone accepts it.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;
import standin.Server;

/**
 * Issue 15, the rules the file jobs rest on: Cancel in the progress dialog stops the sending (no
 * close, so the contact gets no notice) and leaves the send form; a refused offer shows the
 * service's text and leaves the send screen; accepting a file that is gone shows the service's
 * error text.
 */
public class FileTransferErrorsTest {
    @Test
    public void cancelStopsTheSendingAndServiceErrorsAreShown() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            // 8000000 bytes, shown as 8000000 / 1024 = 7812 kB on the send form.
            File mid = sparse("mid.bin", 8000000);
            RoomSteps.contactsOfAlice(server, "bob");
            TestXmppClient bob = RoomSteps.online(server, "bob", false);
            RoomSteps.logInAlice();
            Phone.waitFor("bob");

            chooseFile("mid.bin");
            Phone.press(Phone.LEFT_SOFT); // Send
            Phone.waitFor("Sending the file");
            Phone.press(Phone.RIGHT_SOFT); // Cancel
            // The form reappearing with the size shows that Cancel left the send form.
            Phone.waitFor("Size: 7812 kB");
            try {
                // Bob watches for 3 s for a file offer.
                bob.waitFor("<file", 3000);
                fail("the contact got the notice of a cancelled file");
            } catch (AssertionError expected) {
                // nothing came
            }
            Phone.press(Phone.RIGHT_SOFT); // Back
            Phone.waitFor("bob");

            mid.delete();
            // 10 × 1024 × 1024 + 1 bytes.
            sparse("big.bin", 10485761); // one byte over what the service takes
            chooseFile("big.bin");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("The file is too large.");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("bob");

            FileSteps.upload(bob, "alice", "gone.txt", new byte[10]);
            // A separate session of alice deletes the stored file, so the phone's later Accept
            // finds nothing.
            try (TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort())) {
                alice.login("alice", "secret");
                alice.iq("set", "saf.localhost", "<delete xmlns='nimbuzz:filestore' name='gone.txt'/>");
            }
            // The file notice has only an icon, so it is waited for with ChatSteps.notice rather
            // than by text.
            ChatSteps.notice(1); // the notice shows as an icon, no text
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("File: gone.txt");
            Phone.press(Phone.FIRE); // Accept
            Phone.waitFor("There is no such file.");
            bob.close();
        } finally {
            server.stop();
        }
    }

    private static File sparse(String name, long size) throws Exception {
        // The files sit under c/ in the phone's file root, which chooseFile expects.
        File file = new File(Phone.files(), "c/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing data.
            f.setLength(size);
        }
        return file;
    }

    /** From the roster: Messages › Send file, bob, the root c/, then its only file. */
    private static void chooseFile(String name) throws Exception {
        // FIRE, three DOWNs and FIRE open Send file from bob's entry.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("send a file to:");
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitFor("c/");
        Phone.press(Phone.FIRE);
        Phone.waitFor(name);
        // DOWN steps past the entry above the file to the file itself.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("Send file");
    }
}
