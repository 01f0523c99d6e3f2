/*
 * Shows one stored message list, picked by mode (1, 2, 5, 6 or 8), inside a MessageListPanel, and
 * offers delete, clear-all and list switching through the menu. onShow sets the title and loads
 * records. Mode 5 loads from the request queue, mode 8 from the controller's merged vector, and
 * other modes from SettingsStore sorted by date. showList then wraps the records in a panel and
 * calls rebuildMenu. Delete and clear-all first open a confirmation dialog with this screen as the
 * callback. onConfirm then removes entries, using the records and the clearAllPending value that
 * onMenuChoice set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ProfileListScreen
     extends ChatScreen
     implements KeyHandler, IntCallback
{

  /**
   * Entries shown by the panel, cast to ChatController wherever they are used; null when the
   * source had none, in which case showList adds no panel.
   */
  private Vector records;

  /**
   * Created by showList only when records is non-null; layoutItems, getScrollOffset and
   * getContentHeight fall back when it is null.
   */
  private MessageListPanel list;

  /**
   * Contact of the selected entry, set by menu commands 14 and 15 and handed to the preferences.
   */
  private Contact attachedContact;

  /**
   * Set to false by menu command 1 and to true by command 2 before the dialog opens; onConfirm
   * reads it to choose between a single delete and a clear-all.
   */
  private boolean clearAllPending;

  /**
   * When true, the right soft key goes straight to showRoster without looking at mode.
   */
  private boolean flag;

  /**
   * Selects the list, its title and its menu; menu commands 5, 7, 10 and 11 change it to 1, 5, 6
   * and 8.
   */
  private int mode;

  /**
   * Which confirmation is pending, as in RosterScreen; only case 15 sets it (3).
   */
  private int pendingPrompt;

  /**
   * Always returns false, reporting every key as not handled here.
   */
  public boolean handleKey(int keyCode, int gameAction)
  {
    return false;
  }

  public void onLeftSoftKey()
  {
  }

  public void onFireKey()
  {

  }

  public void paintOverlay(Graphics g)
  {
  }

  public ProfileListScreen(int mode, boolean flag)
  {
    this.mode = mode;
    this.flag = flag;
    // Registered so that onMessageArrived(1) closes the menu and shows the roster view while this
    // screen is active.
    controller.getActiveController().setNotifier(this);
  }

  /**
   * Timeout and cancel only close the dialog; only onConfirm removes entries.
   */
  public void onTimeout(int c)
  {

    controller.closeDialog();
  }

  public void onCancel(int c)
  {

    controller.closeDialog();
  }

  public void onMessageArrived(int result)
  {
    // Other result codes, and calls that come while another screen is current, are ignored.
    if (result == 1 && isCurrent())
    {
      rebuildMenu();
      controller.showCanvas();
    }
  }

  public void layoutItems()
  {
    if (list != null)
    {
      list.computeMaxWidth();
      list.computeClippedWidth();
    }
  }

  /**
   * With no panel, the scroll offset and content height are both 0, so an empty screen is treated
   * as zero-height content.
   */
  public int getScrollOffset()
  {
    if (list != null)
    {
      return list.getOffsetY();
    }
    return 0;
  }

  public int getContentHeight()
  {
    if (list != null)
    {
      return list.getHeight();
    }
    return 0;
  }

  public void onRightSoftKey()
  {

    if (flag)
    {
      controller.showRoster();
    }
    else
    {


      // For modes 1 and 2 showRoster runs twice, once here and once more in the switch below.
      if (mode == 1 || mode == 2)
      {
        controller.showRoster();
      }

      switch (mode)
      {
        case 1:
        case 2:
        {

          controller.showRoster();
          break;
        }
        case 5:
        {

          controller.showRoster();
          break;
        }
        default:
        {

          controller.showRoster();
          break;
        }
      }
    }
  }

  /**
   * Adds a panel sized to the screen width and view height only when records is non-null. It
   * always rebuilds the menu and sets the back label as the right command. Each branch of onShow
   * calls this once.
   */
  private void showList()
  {
    if (records != null)
    {
      list = new MessageListPanel(screenWidth, super.viewHeight, this, mode);
      list.setItems(records);
      addItem(list);
    }
    rebuildMenu();
    setRightCommand(ChatController.loadText(RosterScreen.BACK));
  }

  /**
   * Modes 1, 5, 6 and 8 build the title from the inbox title plus a mode suffix, and mode 2 uses
   * the sent-items title. Any other mode keeps the empty title. The title is cut to the screen
   * width before the records load.
   */
  public void onShow()
  {
    String title = "";
    switch (mode)
    {

      case 1:
      {
        title = ChatController.loadText(RosterScreen.INBOX_TITLE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_ONE) + ")";
        break;
      }
      case 2:
      {
        title = ChatController.loadText(RosterScreen.SENT_ITEMS_TITLE);
        break;
      }
      case 5:
      {
        title = ChatController.loadText(RosterScreen.INBOX_TITLE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_FIVE) + ")";
        break;
      }
      case 6:
      {
        title = ChatController.loadText(RosterScreen.INBOX_TITLE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_SIX) + ")";
        break;
      }
      case 8:
      {
        title = ChatController.loadText(RosterScreen.INBOX_TITLE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_EIGHT) + ")";
        break;
      }
    }
    setTitle(ChatController.ellipsize(titleFont, screenWidth, title));
    // Mode 8 takes the merged vector, and mode 5 takes the request queue converted by
    // toControllers. Any other mode reads its own SettingsStore items sorted by date; for example,
    // mode 6 reads getItems(6).
    if (mode != 8)
    {
      if (mode == 5)
      {
        Vector chatList = ChatController.getRequestQueue();
        if (chatList != null)
        {
          records = ChatController.toControllers(chatList);
        }
        else
        {
          records = null;
        }
        showList();
      }
      else
      {
        records = ChatController.sortByDate(SettingsStore.getItems(mode));
         showList();
      }
    }
    else
    {
      records = controller.getMergedVector();
      showList();
    }
  }

  public void onMenuChoice(MenuList item)
  {
    // preferredY holds the command id the menu item was built with: 1 delete, 2 delete all, 4 show
    // submenu, 5/7/10/11 switch mode, and 14/15 act on the selected entry's contact.
    switch (item.preferredY)
    {
      case 1:
      {
        clearAllPending = false;
        // The panel was filled from records, so its selected index addresses the same entry there.
        int index = list.getSelectedIndex();
        ChatController msg = (ChatController) records.elementAt(index);
        String content = ChatController.loadText(RosterScreen.MSG_CONFIRM_DELETE);
        // The entry's index picks the prompt: 5 and 6 have their own text, and any other value
        // keeps the generic delete prompt.
        if (msg.index != 5)
        {
          if (msg.index == 6)
          {
            content = ChatController.loadText(RosterScreen.MSG_CONFIRM_DELETE_SIX);
          }
        }
        else
        {

          content = ChatController.loadText(RosterScreen.MSG_CONFIRM_DELETE_FIVE);
        }

        // clearAllPending is false for this dialog, so the confirm step deletes only the selected item.
        controller.showProgressDialog(7, null, content, this);
        break;
      }
      case 2:
      {
        // true marks a clear-all confirmation for onConfirm.
        clearAllPending = true;
        String text = ChatController.loadText(RosterScreen.MSG_CONFIRM_CLEAR);
        // Modes 5, 6 and 8 each have their own clear prompt; modes 1 and 2 keep the generic one.
        if (mode != 5)
        {
          if (mode != 6)
          {
            if (mode == 8)
            {
              text = ChatController.loadText(RosterScreen.MSG_CONFIRM_CLEAR_EIGHT);
            }
          }
          else
          {

            text = ChatController.loadText(RosterScreen.MSG_CONFIRM_CLEAR_SIX);
          }
        }
        else
        {

          text = ChatController.loadText(RosterScreen.MSG_CONFIRM_CLEAR_FIVE);
        }

        controller.showProgressDialog(7, null, text, this);
        break;
      }
      case 4:
      {
        // Submenu ids 5, 10 and 7 come back to this method as switches to mode 1, 6 and 5.
        MenuList[] commands = new MenuList[3];
        int index = 0;
        commands[index++] = new MenuList(5,  ChatController.loadText(RosterScreen.MESSAGES_LABEL));
        commands[index++] = new MenuList(10,  ChatController.loadText(RosterScreen.RECEIVED_FILES_LABEL));
        commands[index++] = new MenuList(7,  ChatController.loadText(RosterScreen.INVITATIONS_LABEL));
        openSubMenu(commands, item,  ChatController.loadText(RosterScreen.SHOW_LABEL));
        break;
      }
      case 5:
      {

        mode = 1;
        resetScroll();
        break;
      }
      case 7:
      {

        mode = 5;
        resetScroll();
        break;
      }
      case 10:
      {

        mode = 6;
        resetScroll();
        break;
      }
      case 11:
      {

        mode = 8;
        resetScroll();
        break;
      }
      case 14:
      case 15:
      {
        int position = list.getSelectedIndex();
        ChatController msg = (ChatController) records.elementAt(position);
        // An entry with no matching roster contact gets a new Contact built from its display name
        // and jid.
        Contact info = controller.findContact(msg.displayName);

        if (info == null)
        {
          info = new Contact(msg.displayName, msg.jid, null, null, 0, null);
        }
        this.attachedContact = info;
        // The contact is attached and the recipient list cleared before the preferences open it.
        controller.getPreferences().setAttached(this.attachedContact);
        controller.getPreferences().clearRecipients();
        switch (item.preferredY)
        {
          case 14:
          {

            // Command 14 opens the attached contact with action 1; command 15 uses action 2.
            SettingsStore.setContactAction(1);

            controller.getPreferences().openAttached();
            break;
          }
          case 15:
          {

            pendingPrompt = 3;
            SettingsStore.setContactAction(2);
            controller.getPreferences().openAttached();
            break;
          }
        }
      }
    }
  }

  /**
   * With entries, mode 2 gets only Delete and Delete all; other modes first get Show, Show all and
   * a separator, so the array holds 2 or 5 items. With no entries, modes other than 8 and 2 get
   * only Show and Show all. Modes 8 and 2 with no entries do not call setItems at all.
   */
  public void rebuildMenu()
  {

    if (records != null && records.size() > 0)
    {
      int size = 2;
      if (mode != 2)
      {
        size = 5;
      }
      MenuList[] m = new MenuList[size];
      int index = 0;
      if (mode != 2)
      {
        m[index++] = new MenuList(4,  ChatController.loadText(RosterScreen.SHOW_LABEL), null, true, true);
        m[index++] = new MenuList(11,  ChatController.loadText(RosterScreen.SHOW_ALL_LABEL), null, true, false);
        m[index++] = new MenuList(false);
      }
      m[index++] = new MenuList(1,  ChatController.loadText(RosterScreen.DELETE_LABEL));
      m[index++] = new MenuList(2,  ChatController.loadText(RosterScreen.DELETE_ALL_LABEL));

      setItems(m);
    }
    else if (mode != 8 && mode != 2)
    {
      MenuList[] m = new MenuList[2];
      int index = 0;
      m[index++] = new MenuList(4,  ChatController.loadText(RosterScreen.SHOW_LABEL), null, true, true);
      m[index++] = new MenuList(11,  ChatController.loadText(RosterScreen.SHOW_ALL_LABEL), null, true, false);
      setItems(m);
    }
  }

  /**
   * Runs from the dialog opened by onMenuChoice; val is not read.
   */
  public void onConfirm(int val)
  {

    if (!clearAllPending)
    {


      if (list != null && records != null)
      {
        int index = list.getSelectedIndex();
        ChatController msg = (ChatController) records.elementAt(index);
        // Entries with index 5 come from the request queue. For them, presence types 8 and 6 are
        // sent to the display name, and the queue loses the element at the same position. In mode
        // 5, records was converted from that queue, so deleting position 2 removes element 2 from
        // both. Other entries are removed from SettingsStore by index and screenState.
        if (msg.index == 5)
        {
          controller.getActiveController().sendPresence(8, msg.displayName, "0", 0);
          controller.getActiveController().sendPresence(6, msg.displayName, "0", 0);

          Vector entries = ChatController.getRequestQueue();
          if (entries != null)
          {
            entries.removeElementAt(index);
          }
        }
        else
        {
          SettingsStore.removeItem(msg.index, msg.screenState);
        }
        records.removeElementAt(index);
      }
    }
    else
    {

      // Clear-all for modes other than 5 and 8 clears that mode's stored items and empties
      // records. Mode 5 only calls clearAll. Mode 8 clears the stored items of modes 1 and 6 and
      // then calls clearAll.
      if (mode != 8)
      {
        if (mode != 5)
        {
          SettingsStore.clearItems(mode);
          if (records != null)
          {
            records.removeAllElements();
          }
        }
        else
        {

          clearAll();
        }
      }
      else
      {

        SettingsStore.clearItems(1);
        SettingsStore.clearItems(6);
        clearAll();
      }
    }
    // Both paths then refill the panel from records, close the dialog and reset scrolling. They
    // also rebuild the menu, which drops the delete items once the list is empty.
    list.setItems(records);
    controller.closeDialog();
    rebuildMenu();
    resetScroll();
  }

  /**
   * Sends presence types 8 and 6 for every index-5 entry before emptying records, then empties the
   * request queue too; it does nothing when records is null.
   */
  private void clearAll()
  {

    if (records != null)
    {
      for (int i = 0; i < records.size(); i++)
      {
        ChatController msg = (ChatController) records.elementAt(i);
        if (msg.index == 5)
        {
          controller.getActiveController().sendPresence(8, msg.displayName, "0", 0);
          controller.getActiveController().sendPresence(6, msg.displayName, "0", 0);
        }
      }
      records.removeAllElements();
      Vector entries = ChatController.getRequestQueue();
      if (entries != null)
      {
        entries.removeAllElements();
      }
    }
  }
}
