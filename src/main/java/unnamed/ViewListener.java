package unnamed;

/**
 * Receives model, busy state and contact list changes for a view.
 */
public interface ViewListener {

   public void setModel(PresenceStanza ev);

   public void setBusy(boolean isBusy);

   void addScreenState(int index);

   void loadRoster(Contact[] contactArray);

   void refreshView();

   void addStatusCode(int index);

   void clearView();

   void setGroups(Contact[] groups);
}
