package unnamed;

/**
 * Receives a session's events: presences, the connection's state, the roster and roster pushes,
 * and the bytes sent and received.
 */
public interface ViewListener {

   public void onPresence(PresenceStanza presence);

   public void setBusy(boolean isBusy);

   void addBytesSent(int count);

   void loadRoster(Contact[] contactArray);

   void onConnected();

   void addBytesReceived(int count);

   void onConnectionFailed();

   void updateRoster(Contact[] items);
}
