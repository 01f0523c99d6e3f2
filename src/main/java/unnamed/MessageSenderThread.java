/*
 * Background sender for a file transfer. On first pass it computes how many 4096-byte chunks the
 * file spans and the fixed-point step for the progress bar. Each loop then waits on the
 * controller's pending Vector until the active controller is busy and connecting, sends the first
 * queued chunk to the contact's saf address, advances the status code and updates progress. After
 * each send it blocks on the same Vector until notified, and once the queue is empty it closes the
 * stream and resets the controller. All waiting happens while holding that Vector's monitor, so
 * producers must synchronize on it and call notify for the loop to move on.
 */
package unnamed;

import java.util.Vector;

public class MessageSenderThread extends Thread {

    private final ChatController app;

    private int sentCount;

    /**
     * Set when there are more chunks than progress pixels, switching to a chunks-per-pixel step.
     */
    private boolean reverseProgress;

    /**
     * Chunks per pixel, times 10, used only when reverseProgress is set.
     */
    private int reverseStep;

    private boolean initialized;

    /**
     * Pixels per chunk, times 10, kept as one fixed decimal digit.
     */
    private int progressStep;

    public void run() {
        // OutOfMemoryError ends the loop and the thread after gcAndNotify; no other
        // exception is caught here.
        try {
            running = true;
            while (running) {
                // A fresh Vector is created if none exists, so the synchronized block below always
                // has a monitor.
                if (ChatController.getPendingListOf(app) == null) {
                    ChatController.setPendingListOf(app, new Vector());
                }

                if (!initialized) {
                    // Initialize progress reporting
                    app.screenState = (int)(app.fileSize / 4096);
                    if (app.screenState == 0 || app.fileSize % 4096 != 0) {
                        app.screenState++;
                    }
                    if (ChatController.statusScreen != null) {
                        // Example: width 100 and 3 chunks give progressStep 333. Width 100 and 250
                        // chunks give reverseStep 25, so 50 sent chunks show 50*10/25 = 20.
                        if (app.screenState > ChatController.statusScreen.getProgressWidth()) {
                            reverseProgress = true;
                        }
                        if (!reverseProgress) {
                            progressStep = ChatController.statusScreen.getProgressWidth() * 10 / app.screenState;
                        } else {
                            reverseStep = app.screenState * 10 / ChatController.statusScreen.getProgressWidth();
                        }
                    }
                    ChatController.getActiveControllerStatic().setListener(ChatController.getFileSendScreen());
                    initialized = true;
                }

                synchronized (ChatController.getPendingListOf(app)) {
                    // Wait for connection and ready flag
                    while (!ChatController.getActiveControllerStatic().isBusy() || !ChatController.isConnectingStatic()) {
                        try {
                            ChatController.getPendingListOf(app).wait(2000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Send next message if available
                    if (ChatController.getPendingListOf(app) != null && ChatController.getPendingListOf(app).size() > 0) {
                        // The chunk is removed only after sendFileDataPacket returns, so a send
                        // that throws leaves it at the head of the queue.
                        String message = (String) ChatController.getPendingListOf(app).firstElement();
                        if (ChatController.getCurrentContactOf(app) != null) {
                            ChatController.getActiveControllerStatic().setListener(ChatController.getFileSendScreen());
                            ChatController.getActiveControllerStatic().sendFileDataPacket(message, Contact.toSafAddress(ChatController.getCurrentContactOf(app).address),
                                    ChatController.getStatusCodeOf(app), ChatController.getJidOf(app));
                            ChatController.getPendingListOf(app).removeElementAt(0);
                            ChatController.incrementStatusCode(app);
                            sentCount++;

                            // Update progress
                            if (ChatController.statusScreen != null) {
                                // The last unit calls fillProgress instead of setting a value. Example:
                                // progressStep 333 and sentCount 2 give 66.
                                if (sentCount != app.screenState) {
                                    if (!reverseProgress) {
                                        int progress = sentCount * progressStep / 10;
                                        ChatController.statusScreen.setProgress(progress);
                                    } else {
                                        int progress = sentCount * 10 / reverseStep;
                                        ChatController.statusScreen.setProgress(progress);
                                    }
                                } else {
                                    ChatController.statusScreen.fillProgress();
                                }
                                app.requestRepaint();
                            }
                        }
                    }

                    // Wait and then close conversation if no more messages
                    try {
                        // Unbounded wait that returns only on notify or interrupt. requestStop
                        // alone does not wake it.
                        ChatController.getPendingListOf(app).wait();
                    } catch (InterruptedException ignored) {
                    }

                    // Only when the controller is still active and the queue is empty is the
                    // stream closed and the controller reset; otherwise the loop repeats.
                    if (ChatController.isActiveOf(app) && (ChatController.getPendingListOf(app) == null || ChatController.getPendingListOf(app).size() == 0)) {
                        ChatController.getActiveControllerStatic().setListener(ChatController.getFileSendScreen());
                        if (ChatController.getCurrentContactOf(app) != null) {
                            ChatController.getActiveControllerStatic().closeIbbStream(Contact.toSafAddress(ChatController.getCurrentContactOf(app).address), ChatController.getJidOf(app));
                        }
                        app.reset();
                    }
                }
            }
        } catch (OutOfMemoryError error) {
            ChatController.gcAndNotify();
        }
    }

    /**
     * Checked only at the top of each loop, so a stop request takes effect after the current pass
     * finishes.
     */
    private boolean running;

    public MessageSenderThread(ChatController app) {
        this.app = app;
        initialized = false;
        reverseProgress = false;
        reverseStep = 0;
        progressStep = 0;
        sentCount = 0;
    }

    public void requestStop() {
        running = false;
    }
}
