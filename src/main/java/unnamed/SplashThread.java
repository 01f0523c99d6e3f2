/*
 * Shows the closing dialog, waits up to one second, then quits the application even if
 * interrupted.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

public class SplashThread extends Thread {
   private final ChatController controller;

   public SplashThread(ChatController controller) {
      this.controller = controller;
   }

   public synchronized void run() {
      try {
         String title = ChatController.loadText(RosterScreen.CLOSING_TITLE);
         String message = ChatController.loadText(RosterScreen.CLOSING_MESSAGE);
         this.controller.showDialogWithTitle(1, null, title, message, null);
         // The run method is synchronized because wait needs this thread's monitor held.
         this.wait(1000L);
      } catch (InterruptedException e) {
      }

      Nimbuzz.quit();
   }
}
