package unnamed;

/**
 * Receives dialog outcomes; the int tells which dialog ended. onKeyCenter is the confirm
 * (left soft key) outcome, onKeyRight the cancel (right soft key) outcome and onKeyLeft the
 * third one (a dialog's timeout).
 */
public interface KeyHandler {
   void onKeyRight(int dialogId);

   void onKeyCenter(int dialogId);

   void onKeyLeft(int dialogId);
}
