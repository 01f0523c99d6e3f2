package unnamed;

/**
 * Receives dialog outcomes; dialogId tells which dialog ended.
 */
public interface KeyHandler {
   void onDialogCancel(int dialogId);

   void onDialogConfirm(int dialogId);

   void onDialogOption(int dialogId);
}
