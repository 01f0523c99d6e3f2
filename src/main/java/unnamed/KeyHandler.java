package unnamed;

/**
 * Receives dialog outcomes; the int tells which dialog ended. onConfirm is the confirm
 * (left soft key) outcome, onCancel the cancel (right soft key) outcome and onTimeout the
 * third one (a dialog's timeout).
 */
public interface KeyHandler {
   void onCancel(int dialogId);

   void onConfirm(int dialogId);

   void onTimeout(int dialogId);
}
