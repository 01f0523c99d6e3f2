/*
 * Runs a two-step reachability check on a worker thread and reports each step to the application
 * controller. The socket test runs first; only if it fails does the HTTP test run. Each step's
 * state is reported through handleConfirmChoice, so the controller sees either one final report or
 * an interim report followed by a final one.
 */
package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Connection test: a socket to port 5222 first and, only when that fails, the HTTP binding on
 * port 8080 of the same host. The app controller gets each result through handleConfirmChoice:
 * the first value is the socket result and the second the HTTP result, 1 for success, 2 for
 * failure and 0 while the HTTP test is still running.
 */
public class SendTask implements Runnable {
    private final ChatController owner;

    public SendTask(ChatController owner, Object unused) {
        this.owner = owner;
    }

    public void run() {
        // Both tests use the same host, which comes from the owning controller.
        String host = owner.withRandomSuffix();
        ChatController app = ChatController.getApp();
        if (reachable("socket://" + host + ":5222")) {
            // The socket worked, so the HTTP test is skipped and its value stays 0.
            app.handleConfirmChoice(1, 0);
            return;
        }
        // The first call reports the socket failure while the HTTP test is still running; the
        // second call repeats it with the HTTP result.
        app.handleConfirmChoice(2, 0);
        app.handleConfirmChoice(2, reachable("http://" + host + ":8080/http-bind/") ? 1 : 2);
    }

    /**
     * Opening the connection is the whole test for a socket. For HTTP, asking for the response
     * code makes the request actually go out, and any status code counts as reachable. Any
     * exception counts as unreachable.
     */
    private static boolean reachable(String url) {
        try {
            Connection connection = Connector.open(url);
            try {
                if (connection instanceof HttpConnection) {
                    ((HttpConnection) connection).getResponseCode();
                }
            } finally {
                // The connection is closed even when the response code throws, and that exception
                // still makes the result false.
                connection.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
