package unnamed;

/**
 * Receives model, busy state and contact list changes for a view.
 */
public interface ViewListener {

   public void setModel(PresenceStanza ev);

   public void setBusy(boolean isBusy);

   void showIndex(int index);

   void setContacts(Contact[] contactArray);

   void refreshView();

   void selectItem(int index);

   void clearView();

   void setGroups(Contact[] groups);
}
