/*
 * Starts the phone with no server, so the first-start connection test fails over both the socket
 * and HTTP, and starts the server only after the failure dialog is on screen. The restarted test
 * then passes against the running server, which the finally block stops.
 */
package unnamed;

import org.junit.Test;
import standin.Server;

/**
 * Issue 10, job 1's error path: the connection test at the first start with the server stopped
 * fails both ways (dialog 31); "Restart test" runs it again, and with the server up it passes.
 */
public class ConnectionCheckTest {

    @Test
    public void aFailedTestCanBeRestarted() throws Exception {
        Phone.start();
        Phone.waitFor("Start test");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("HTTP connection failed"); // dialog 31, after the socket failed too
        Server server = Server.start();
        try {
            Phone.press(Phone.LEFT_SOFT); // its menu: Restart test, Web client
            Phone.waitFor("Restart test");
            Phone.press(Phone.FIRE);
            Phone.waitFor("test was successful"); // dialog 30
        } finally {
            server.stop();
        }
    }
}
