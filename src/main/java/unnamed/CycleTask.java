package unnamed;

import java.util.TimerTask;

public class CycleTask extends TimerTask {

   private final ChatController app;


    public void run() {
        try {
            boolean progressMade = false;
            // Check if current screen is RosterScreen and the pending count is positive
            if (ChatController.getShownScreen() instanceof RosterScreen && ChatController.totalNotices() > 0) {
                // If shownNotice is -1, select first available key, else continue from shownNotice
                if (ChatController.shownNotice == -1) {
                    selectNextSlot(0, 0);
                } else {
                    selectNextSlot(0, ChatController.shownNotice);
                }
                // Clear right command on current screen
                if (ChatController.getShownScreen() != null) {
                    ChatController.getShownScreen().clearRightCommand();
                }
                progressMade = true;
            }
            if (progressMade) {
                app.requestRepaint();
            } else {
                app.cancelTimer();
            }
        } catch (OutOfMemoryError error) {
            ChatController.gcAndNotify();
        }
    }

    private void selectNextSlot(int keyValue, int startIndex) {
        int validKeyCount = 0;
        // Count valid keys
        for (int i = 0; i < ChatController.noticeCounts.length; i++) {
            if (ChatController.noticeCounts[i] > 0) {
                validKeyCount++;
            }
        }
        // If only one valid key and shownNotice != 0 and shownNotice != -1, set shownNotice to 0
        if (validKeyCount == 1 && ChatController.shownNotice != 0 && ChatController.shownNotice != -1) {
            ChatController.shownNotice = 0;
        } else {
            // Find next valid key slot
            if (startIndex == ChatController.noticeCounts.length) {
                startIndex = 0;
            }
            // Scans for the next non-zero key code, wrapping from the last slot to 0, and stores
            // its index plus one. Example: first non-zero at index 2 gives shownNotice 3.
            while (keyValue == 0 && startIndex < ChatController.noticeCounts.length && startIndex != -1) {
                keyValue = ChatController.noticeCounts[startIndex];
                if (keyValue == 0) {
                    if (startIndex == ChatController.noticeCounts.length - 1 && keyValue == 0) {
                        startIndex = 0;
                    } else {
                        startIndex++;
                    }
                    continue;
                }
                ChatController.shownNotice = startIndex + 1;
            }
        }
    }

    public CycleTask(ChatController app) {
        this.app = app;
    }
}
