/*
 * Logs alice in through the phone and reads the session's private timer field to check that a
 * keep-alive is scheduled. It then stops the server and waits for the program to drop its stream.
 * A new server with the same account is started, and the keep-alive task is run by hand. Alice
 * must come online there, and the roster must return without a prompt.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import standin.Server;

/**
 * Issue 10, job 4: after the login a keep-alive runs every 80 s; when the server goes away and
 * comes back, the program logs in again without asking. The test runs the keep-alive task itself
 * instead of waiting 80 s for its timer.
 */
public class ReconnectTest {
    static final String ALICE = "alice@localhost/Nimbuzz_MIDP";

    @Test
    public void logsInAgainAfterTheServerWasBack() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("communities");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("Messages");
            ChatController session = ChatController.getActiveControllerStatic();
            Field timer = ChatController.class.getDeclaredField("timer");
            timer.setAccessible(true);
            assertNotNull("no keep-alive scheduled", timer.get(session));

            server.stop(); // the stream ends; the program's try at once fails
            // Polls every 200 ms, at most 75 times (15 s), until the session has no channel and no
            // try is in progress.
            for (int i = 0; i < 75 && (ChatController.getChatChannelOf(session) != null || ChatController.isInProgress()); i++) {
                Thread.sleep(200); // the try drops the old stream and ends without a new one
            }
            server = Server.start("--account", "alice:secret");
            // Alice must not be online yet, so the next check shows that the login came from the
            // task.
            assertFalse(server.online().contains(ALICE));
            new RefreshTask(session, null).run(); // what the keep-alive timer does
            assertTrue(AccountSteps.online(server, ALICE));
            Phone.waitFor("Messages"); // no question asked
        } finally {
            server.stop();
        }
    }
}
