package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Server;

/** Checks the stand-in server itself: two users subscribe, see each other online and chat. */
public class StandInServerTest {

    @Test
    public void twoUsersSeeEachOtherAndExchangeMessages() throws Exception {
        Server server = Server.start("--xmpp-port", "0", "--http-port", "0");
        try (TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort());
                TestXmppClient bob = new TestXmppClient("127.0.0.1", server.xmppPort())) {
            assertTrue(alice.register("alice", "secret"));
            assertFalse(bob.register("alice", "other"));
            assertTrue(bob.register("bob", "pw"));
            assertFalse(alice.login("alice", "wrong"));
            assertTrue(alice.login("alice", "secret"));
            assertTrue(bob.login("bob", "pw"));
            alice.send("<presence><priority>10</priority></presence>");
            bob.send("<presence><show>away</show><priority>7</priority></presence>");

            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            bob.waitFor("type=\"subscribe\"", 5000);
            bob.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
            alice.waitFor("<presence from=\"bob@localhost/test\" to=\"alice@localhost/test\"><show>away</show>", 5000);
            alice.waitFor("type=\"subscribe\"", 5000);
            alice.send("<presence to='bob@localhost' type='subscribed'/>");
            bob.waitFor("<presence from=\"alice@localhost/test\" to=\"bob@localhost/test\"><priority>10", 5000);

            alice.send("<message to='bob@localhost' type='chat'><body>Hi Bob &amp; co</body></message>");
            assertTrue(bob.waitFor("Hi Bob &amp; co", 5000).contains("from=\"alice@localhost/test\""));
            bob.send("<message to='alice@localhost/test' type='chat'><body>Hello Alice</body></message>");
            assertTrue(alice.waitFor("Hello Alice", 5000).contains("from=\"bob@localhost/test\""));
        } finally {
            server.stop();
        }
    }
}
