/*
 * Runs on its own thread so that the snapshot does not hold up the caller. All state lives in the
 * OptionsScreen and is read and cleared through its static accessors. Success and failure both end
 * with the camera released, so only the closing dialog differs between them.
 */
package unnamed;

import javax.microedition.media.Player;

/**
 * Camera test of the camera settings page (OptionsScreen mode 10), started once the preview player
 * reports "started": takes one snapshot at the checked resolution, then releases the camera and
 * either closes the wait dialog or shows the camera error.
 */
public class StartPlayerTask extends Thread {
    private final OptionsScreen screen;

    /**
     * The second argument is not used.
     */
    public StartPlayerTask(OptionsScreen screen, OptionsScreen unused) {
        this.screen = screen;
    }

    public void run() {
        boolean failed = false;
        try {
            // "" stands for the default resolution, which getSnapshot takes as null.
            String encoding = OptionsScreen.selectedResolutionOf(screen);
            if (encoding.equals("")) {
                encoding = null;
            }
            // Any exception from the snapshot only marks the test failed, so the cleanup below
            // still runs.
            OptionsScreen.getVideoControl(screen).getSnapshot(encoding);
        } catch (Exception e) {
            failed = true;
        }
        // The player and control are cleared on both paths, so the screen holds no closed player
        // afterwards.
        Player player = OptionsScreen.getPlayer(screen);
        if (player != null) {
            player.close();
        }
        OptionsScreen.setPlayer(screen, null);
        OptionsScreen.setVideoControl(screen, null);
        if (failed) {
            OptionsScreen.getController(screen).showProgressDialog(40, null,
                    ChatController.loadText(RosterScreen.CAMERA_ERROR_TEXT), screen);
        } else {
            OptionsScreen.getController(screen).closeDialog();
        }
    }
}
