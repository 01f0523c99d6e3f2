/*
 * Walks the login through a failed socket, a failed HTTP binding and then a successful HTTP login.
 * The server is stopped once the account choice is reached, so both connections fail, and a new
 * server that refuses sockets is started before the HTTP retry. The version prompt and the
 * server's list of online sessions then show that the domain the server named was used.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/**
 * Issue 10, job 3: a login whose socket fails offers the other connections (dialog 9, with help);
 * a failed HTTP binding does the same (dialog 10); the HTTP binding then logs in, and the program
 * uses the domain the server names (protocol.md 2.3) for its services.
 */
public class ConnectionTypeTest {

    @Test
    public void failedSocketAndHttpOfferTheOtherConnections() throws Exception {
        Server server = Phone.start("--account", "alice:secret");
        try {
            AccountSteps.toAccountChoice();
            // Stopping the server here, after the account choice, makes the login's socket attempt
            // fail.
            server.stop();
            AccountSteps.logIn("alice", "secret");
            Phone.waitFor("Use HTTP connection"); // dialog 9: the socket failed
            Phone.press(Phone.LEFT_SOFT); // Help
            Phone.waitFor("Connection to the server failed"); // dialog 11
            Phone.press(Phone.RIGHT_SOFT); // Back
            Phone.waitFor("Use HTTP connection");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("Retry HTTP connection"); // dialog 10: the HTTP binding failed too

            // Only the HTTP binding is where the program looks for it now. The server's domain comes
            // with the session: the version check goes to update.example.org, which offers 9.9.9.
            server = Server.start("--account", "alice:secret", "--xmpp-port", "0", "--domain", "example.org",
                    "--latest", "9.9.9");
            // DOWN and FIRE choose the retry over HTTP, which now reaches the new server.
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("A new version (9.9.9)");
            // online() lists full session addresses, so this proves alice logged in under
            // example.org rather than localhost.
            assertTrue(server.online().contains("alice@example.org/Nimbuzz_MIDP"));
        } finally {
            server.stop();
        }
    }
}
