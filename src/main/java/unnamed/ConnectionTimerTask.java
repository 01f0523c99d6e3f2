package unnamed;

import java.util.TimerTask;

public class ConnectionTimerTask extends TimerTask {
    private final StatusScreen screen;

    public ConnectionTimerTask(StatusScreen screen, HttpRequestTask unused) {
        this(screen);
    }

    private ConnectionTimerTask(StatusScreen screen) {
        this.screen = screen;
    }

    /**
     * Cancels the timeout timer first. State 18 opens the web site (the redirect its text
     * announces) and never notifies the listener. State 1 waits 3 s before reporting.
     */
    public void run() {
        StatusScreen.getTimeoutTimer(screen).cancel();
        if (StatusScreen.getState(screen) == 1) {
            StatusScreen.getPromptLabel(screen);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        } else if (StatusScreen.getState(screen) == 18) {
            StatusScreen.getDisplay(screen).openWebSite();
            return;
        }
        if (StatusScreen.getListener(screen) != null) {
            StatusScreen.getListener(screen).onTimeout(StatusScreen.getState(screen));
        }
    }
}
