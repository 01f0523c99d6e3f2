package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
   private final ChatController owner;

   /**
    * A socket connection (statusCode 1) gets a keep-alive; otherwise notifyFailure runs.
    * OutOfMemoryError is caught so the Timer thread survives.
    */
   public void run() {
      try {
         if (ChatController.getStatusCodeOf(this.owner) == 1) {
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
