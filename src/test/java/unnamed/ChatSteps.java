/*
 * Builds raw stanzas and watches phone state for the chat tests. Each waiter polls every 200 ms
 * for up to 75 rounds, about 15 seconds, and fails with the current state so that a timeout shows
 * what was there.
 */
package unnamed;

import standin.Server;

/** Steps the chat and message tests share (issue 13); contacts and login come from RoomSteps. */
final class ChatSteps {
    static final String STATES = "xmlns='http://jabber.org/protocol/chatstates'";

    private ChatSteps() {
    }

    /** A message to alice of the type given, with body (or none) and extra children. */
    static String toAlice(String type, String body, String extra) {
        // type goes in unescaped, a null body leaves out the body element, and extra is added raw
        // after it.
        return "<message to='alice@localhost' type='" + type + "'>" + (body == null ? "" : "<body>" + body + "</body>")
                + extra + "</message>";
    }

    /** Alice asks the users for their presence and gets no answer: contacts without a subscription. */
    static void askedByAlice(Server server, String... users) throws Exception {
        // A separate session on the server's port, closed by try-with-resources once the requests
        // are sent.
        try (TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort())) {
            alice.login("alice", "secret");
            for (String u : users) {
                alice.send("<presence to='" + u + "@localhost' type='subscribe'/>");
                // Waiting for each roster push marked ask="subscribe" keeps one request from
                // racing the next.
                alice.waitFor("ask=\"subscribe\"", 10000);
            }
        }
    }

    /**
     * Waits until the roster's notice cycle (once a second) has come round with the notice
     * counters summing to total: the right soft key then acts on them.
     */
    static void notice(int total) throws InterruptedException {
        // A shownNotice of -1 counts as no notice shown yet, so both conditions must hold at once.
        for (int i = 0; i < 75 && (ChatController.shownNotice == -1 || ChatController.totalNotices() != total); i++) {
            Thread.sleep(200);
        }
        if (ChatController.shownNotice == -1 || ChatController.totalNotices() != total) {
            throw new AssertionError("no notice of " + total + ": " + java.util.Arrays.toString(ChatController.noticeCounts));
        }
    }

    /** Waits until the screen no longer shows the text. */
    static void gone(String text) throws InterruptedException {
        for (int i = 0; i < 75 && Phone.screen().contains(text); i++) {
            Thread.sleep(200);
        }
        if (Phone.screen().contains(text)) {
            throw new AssertionError("the screen still shows \"" + text + "\":\n" + Phone.screen());
        }
    }
}
