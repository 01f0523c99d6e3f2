/*
 * Sets up other users and alice's session for the group chat and roster tests, through
 * TestXmppClient sessions on the server's XMPP port and key presses on the phone. contactsOfAlice
 * and online prepare the users before logInAlice brings the phone to the roster. openChatScreen,
 * invitedTo and shown then read what the program did.
 */
package unnamed;

import standin.Server;

/** Steps the group chat tests share: other users as test clients, alice's login, the room's address. */
final class RoomSteps {
    /**
     * An empty MUC element; placed in a presence sent to a room address, it asks to enter the
     * room.
     */
    static final String MUC = "<x xmlns='http://jabber.org/protocol/muc'/>";

    private RoomSteps() {
    }

    /** Makes alice and each user mutual contacts (alice from a test client that logs out again). */
    static void contactsOfAlice(Server server, String... users) throws Exception {
        try (TestXmppClient alice = new TestXmppClient("127.0.0.1", server.xmppPort())) {
            alice.login("alice", "secret");
            alice.send("<presence/>");
            // Each user gets both subscriptions with alice through a fixed handshake: alice asks,
            // the user accepts and asks back, alice accepts. Every step waits up to 10 s for its
            // stanza before the next one, so each side ends with a subscription of both.
            for (String u : users) {
                try (TestXmppClient other = new TestXmppClient("127.0.0.1", server.xmppPort())) {
                    other.register(u, "pw");
                    other.login(u, "pw");
                    other.send("<presence/>");
                    alice.send("<presence to='" + u + "@localhost' type='subscribe'/>");
                    other.waitFor("type=\"subscribe\"", 10000);
                    other.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
                    alice.waitFor("type=\"subscribe\"", 10000);
                    alice.send("<presence to='" + u + "@localhost' type='subscribed'/>");
                    other.waitFor("type=\"subscribed\"", 10000);
                }
            }
        }
    }

    /** A user online; with groupChat its presence advertises the group chat feature in its caps. */
    static TestXmppClient online(Server server, String user, boolean groupChat) throws Exception {
        // The client is left open, and the caller closes it.
        TestXmppClient c = new TestXmppClient("127.0.0.1", server.xmppPort());
        c.register(user, "pw");
        c.login(user, "pw");
        c.send(groupChat ? "<presence><c xmlns='http://jabber.org/protocol/caps' node='test' ver='1' ext='groupchat-v1'/></presence>"
                : "<presence/>");
        return c;
    }

    /** First start, login as alice, dialog 32 answered No; ends on the roster. */
    static void logInAlice() throws Exception {
        AccountSteps.toAccountChoice();
        AccountSteps.logIn("alice", "secret");
        Phone.waitFor("communities");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("Messages");
    }

    /** Menu › Chat screen, the main menu's first entry once a message for an open chat has come in. */
    static void openChatScreen() throws Exception {
        // nothing on the roster tells in text that the message is in: wait for the menu to get the entry
        java.lang.reflect.Field items = ChatScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        // Polls the shown screen's private menu every 200 ms, up to 75 times. If the entry never
        // comes, the loop just ends and the later waitFor decides the outcome.
        for (int i = 0; i < 75; i++) {
            MenuList[] menu = (MenuList[]) items.get(ChatController.getShownScreen());
            if (menu != null && menu.length > 0 && String.valueOf(menu[0].title).contains("Chat screen")) {
                break;
            }
            Thread.sleep(200);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("Chat screen");
        Phone.press(Phone.FIRE);
    }

    /** Waits for an invitation and returns the room's address from it. */
    static String invitedTo(TestXmppClient c) {
        String m = c.waitFor("<invite", 10000);
        int at = m.indexOf("from=\"") + 6;
        return m.substring(at, m.indexOf('"', at));
    }

    /** The number of times the text is drawn on the screen. */
    static int shown(String text) {
        String s = Phone.screen();
        int n = 0;
        // Restarting one past each match also counts overlapping matches: "aa" in "aaa" gives 2.
        for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }
}
