package unnamed;

import java.util.TimerTask;

// Class CycleTask : TimerTask
public class CycleTask extends TimerTask {

   private final ChatController app;


    // run() - method
    public void run() {
        try {
            boolean progressMade = false;
            // Check if current screen is RosterScreen and the pending count is positive
            if (ChatController.getShownScreen() instanceof RosterScreen && ChatController.totalKeyCodes() > 0) {
                // If noKey is -1, select first available key, else continue from noKey
                if (ChatController.noKey == -1) {
                    selectNextSlot(0, 0);
                } else {
                    selectNextSlot(0, ChatController.noKey);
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

    // selectNextSlot() - helper method
    private void selectNextSlot(int keyValue, int startIndex) {
        int validKeyCount = 0;
        // Count valid keys
        for (int i1 = 0; i1 < ChatController.keyCodes.length; i1++) {
            if (ChatController.keyCodes[i1] > 0) {
                validKeyCount++;
            }
        }
        // If only one valid key and noKey != 0 and noKey != -1, set noKey to 0
        if (validKeyCount == 1 && ChatController.noKey != 0 && ChatController.noKey != -1) {
            ChatController.noKey = 0;
        } else {
            // Find next valid key slot
            if (startIndex == ChatController.keyCodes.length) {
                startIndex = 0;
            }
            // Scans for the next non-zero key code, wrapping from the last slot to 0, and stores
            // its index plus one. Example: first non-zero at index 2 gives noKey 3.
            while (keyValue == 0 && startIndex < ChatController.keyCodes.length && startIndex != -1) {
                keyValue = ChatController.keyCodes[startIndex];
                if (keyValue == 0) {
                    if (startIndex == ChatController.keyCodes.length - 1 && keyValue == 0) {
                        startIndex = 0;
                    } else {
                        startIndex++;
                    }
                    continue;
                }
                ChatController.noKey = startIndex + 1;
            }
        }
    }

    public CycleTask(ChatController app) {
        this.app = app;
    }
}
