package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
   private final ChatController owner;

   /**
    * Idle state 1 sends a keep-alive, anything else reports failure. OutOfMemoryError is caught so
    * the Timer thread survives.
    */
   public void run() {
      try {
         int authStatus = ChatController.getStatusCodeOf(this.owner);
         if (authStatus == 1) {
            this.owner.sendKeepAlive();
         } else {
            this.owner.notifyFailure();
         }
      } catch (OutOfMemoryError error) {
         ChatController.gcAndNotify();
      }
   }

   private RefreshTask(ChatController owner) {
      this.owner = owner;
   }

   public RefreshTask(ChatController owner, Contact contact) {
      this(owner);
   }
}
