/*
 * Callback surface through which SettingsStore's background browse, snapshot and send threads
 * report their results to the screen or controller that created them.
 */
package unnamed;

import java.util.Vector;

/**
 * Events the file browser and sender report back: an error, the file chosen, the end of queueing
 * the data to send, a camera snapshot's bytes and a folder's listing (type 3 is the list of
 * roots).
 */
public interface ControllerEvents {
    void onError(Exception error);

    void onFileChosen(int event, ChatController file);

    void onDataQueued();

    void onData(byte[] data);

    void onFolderListed(int type, Vector items);
}
