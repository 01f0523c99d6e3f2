package unnamed;

/**
 * Told when a message arrives: kind 1 a message stored in the inbox, 2 a chat message, 3 a group
 * chat message.
 */
public interface IntCallback {
    void onMessageArrived(int kind);
}
