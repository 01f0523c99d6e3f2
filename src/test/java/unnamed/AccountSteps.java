/*
 * Key sequences shared by the account and settings tests, each ending on the screen that the next
 * step expects; the class holds no state.
 */
package unnamed;

/** Steps the account tests share, pressed as a user would from the program's first start. */
final class AccountSteps {
    private AccountSteps() {
    }

    /** First start: welcome, connection test, Continue; ends on the choice Register / Login / Next. */
    static void toAccountChoice() throws Exception {
        Phone.waitFor("Start test");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("test was successful");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("Register");
    }

    /** From the choice: the login form, user name and password, OK. */
    static void logIn(String user, String password) throws Exception {
        // DOWN moves to Login, FIRE opens the form, and the next FIRE opens the user name field
        // for typing.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.type(user);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.type(password);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** From the roster: Menu › Settings › Account settings, then the entry below the first. */
    static void accountSettings(int down) throws Exception {
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // 0 opens the first entry, and each extra step moves one entry lower.
        for (int i = 0; i < down; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Waits until the server has the full JID online. */
    static boolean online(standin.Server server, String jid) throws InterruptedException {
        // Up to 75 polls of 200 ms, about 15 seconds; the last check is returned so that the
        // caller can assert it.
        for (int i = 0; i < 75 && !server.online().contains(jid); i++) {
            Thread.sleep(200);
        }
        return server.online().contains(jid);
    }
}
