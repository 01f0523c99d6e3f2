package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lists the items of one mode (1, 2, 5, 6 or 8). Its menu can switch mode, delete the selected
 * item or clear them all.
 */
public class ProfileListScreen
     extends ChatScreen
     implements KeyHandler, IntCallback
{

  private Vector items2;

  private MessageListPanel list;

  private Contact item;

  private boolean inAction;

  private boolean flag;

  private int mode;

  /**
   * Which confirmation is pending, as in RosterScreen; only case 15 sets it (3).
   */
  private int scrollTotal;

  public boolean handleKey(int keyCode, int type)
  {
    return false;
  }

  public void onHide()
  {
  }

  public void onClearKey()
  {

  }

  public void paintOverlay(Graphics p_g)
  {
  }

  public ProfileListScreen(int p_mode, boolean p_flag)
  {
    mode = p_mode;
    flag = p_flag;
    // Registered so that onResult(1) closes the menu and shows the current display while this
    // screen is active.
    display.getActiveController().setNotifier((IntCallback) this);
  }

  public void onKeyLeft(int c)
  {

    display.closeDialog();
  }

  public void onKeyRight(int c)
  {

    display.closeDialog();
  }

  public void onResult(int result)
  {
    if (result == 1 && isCurrent())
    {
      onClosed();
      display.showCanvas();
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

  public int getScrollOffset()
  {
    if (list != null)
    {
      return list.getFontHeight();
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
      display.showRoster();
    }
    else
    {


      // For modes 1 and 2 showRoster runs twice, once here and once more in the switch below.
      if (mode == 1 || mode == 2)
      {
        display.showRoster();
      }

      switch (mode)
      {
        case 1:
        case 2:
        {

          display.showRoster();
          break;
        }
        case 5:
        {

          display.showRoster();
          break;
        }
        default:
        {

          display.showRoster();
          break;
        }
      }
    }
  }

  private void updateContentHeight()
  {
    if (items2 != null)
    {
      // A new list is built only when there are items. Otherwise the previous list, or null, is
      // kept, which is why the getters check for null.
      list = new MessageListPanel(screenWidth, super.viewHeight, this, mode);
      list.setItems(items2);
      addItem(list);
    }
    onClosed();
    setRightCommand(ChatController.loadText(RosterScreen.BACK));
  }

  public void onShow()
  {
    String position = "";
    switch (mode)
    {

      case 1:
      {
        position = ChatController.loadText(RosterScreen.TITLE_BASE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_ONE) + ")";
        break;
      }
      case 2:
      {
        position = ChatController.loadText(RosterScreen.TITLE_OTHER);
        break;
      }
      case 5:
      {
        position = ChatController.loadText(RosterScreen.TITLE_BASE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_FIVE) + ")";
        break;
      }
      case 6:
      {
        position = ChatController.loadText(RosterScreen.TITLE_BASE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_SIX) + ")";
        break;
      }
      case 8:
      {
        position = ChatController.loadText(RosterScreen.TITLE_BASE) + " (" + ChatController.loadText(RosterScreen.SUFFIX_EIGHT) + ")";
        break;
      }
    }
    setTitle(ChatController.ellipsize(titleFont, screenWidth, position));
    // Mode 8 uses the session list. Mode 5 converts the chat list, and its items are null if there
    // is no chat list. Every other mode uses the stored profiles for that mode, sorted by date.
    if (mode != 8)
    {
      if (mode == 5)
      {
        Vector chatList = ChatController.getRequestQueue();
        if (chatList != null)
        {
          items2 = ChatController.toControllers(chatList);
        }
        else
        {
          items2 = null;
        }
        updateContentHeight();
      }
      else
      {
        items2 = ChatController.sortByDate(SettingsStore.getItems(mode));
         updateContentHeight();
      }
    }
    else
    {
      items2 = display.getMergedVector();
      updateContentHeight();
    }
  }

  public void onItemChanged(MenuList item)
  {
    // Menu ids: 1 deletes the selected item and 2 clears all. 4 opens a submenu of 5, 10 and 7. 5,
    // 7, 10 and 11 switch to modes 1, 5, 6 and 8. 14 and 15 open the selected contact with accept
    // mode 1 or 2.
    switch (item.preferredY)
    {
      case 1:
      {
        inAction = false;
        // The list must exist and hold a valid selection here.
        int index = list.getSelectedIndex();
        ChatController msg = (ChatController) items2.elementAt(index);
        String content = ChatController.loadText(RosterScreen.MSG_CONFIRM_DELETE);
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

        // inAction is false for this dialog, so the confirm step deletes only the selected item.
        display.showProgressDialog(7, null, content, this);
        break;
      }
      case 2:
      {
        // true marks a clear-all confirmation for onKeyCenter.
        inAction = true;
        String text = ChatController.loadText(RosterScreen.MSG_CONFIRM_CLEAR);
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

        display.showProgressDialog(7, null, text, this);
        break;
      }
      case 4:
      {
        MenuList[] commands = new MenuList[3];
        int index = 0;
        commands[index++] = new MenuList(5,  ChatController.loadText(RosterScreen.LABEL_ACTION_A));
        commands[index++] = new MenuList(10,  ChatController.loadText(RosterScreen.LABEL_ACTION_B));
        commands[index++] = new MenuList(7,  ChatController.loadText(RosterScreen.LABEL_ACTION_C));
        openSubMenu(commands, item,  ChatController.loadText(RosterScreen.LABEL_OPTIONS));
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
        ChatController msg = (ChatController) items2.elementAt(position);
        Contact info = display.findContact(msg.displayName);

        // A contact not found by display name is built from the item's name and jid.
        if (info == null)
        {
          info = new Contact(msg.displayName, msg.jid, null, null, 0, null);
        }
        this.item = info;
        display.getPreferences().setAttached(this.item);
        display.getPreferences().resetState();
        switch (item.preferredY)
        {
          case 14:
          {

            SettingsStore.setPendingState(1);

            display.getPreferences().refreshDisplay();
            break;
          }
          case 15:
          {

            scrollTotal = 3;
            SettingsStore.setPendingState(2);
            display.getPreferences().refreshDisplay();
            break;
          }
        }
      }
    }
  }

  public void onClosed()
  {

    if (items2 != null && items2.size() > 0)
    {
      // With items, mode 2 gets only ids 1 and 2, while other modes get 3 more entries first (3 +
      // 2 = 5).
      int size = 2;
      if (mode != 2)
      {
        size = 5;
      }
      MenuList[] m = new MenuList[size];
      int index = 0;
      if (mode != 2)
      {
        m[index++] = new MenuList(4,  ChatController.loadText(RosterScreen.LABEL_OPTIONS), null, true, true);
        m[index++] = new MenuList(11,  ChatController.loadText(RosterScreen.LABEL_REMOVE), null, true, false);
        m[index++] = new MenuList(false);
      }
      m[index++] = new MenuList(1,  ChatController.loadText(RosterScreen.LABEL_FIRST));
      m[index++] = new MenuList(2,  ChatController.loadText(RosterScreen.LABEL_SECOND));

      setItems(m);
    }
    else if (mode != 8 && mode != 2)
    {
      MenuList[] m = new MenuList[2];
      int index = 0;
      m[index++] = new MenuList(4,  ChatController.loadText(RosterScreen.LABEL_OPTIONS), null, true, true);
      m[index++] = new MenuList(11,  ChatController.loadText(RosterScreen.LABEL_REMOVE), null, true, false);
      setItems(m);
    }
  }

  public void onKeyCenter(int val)
  {

    if (!inAction)
    {


      if (list != null && items2 != null)
      {
        int index = list.getSelectedIndex();
        ChatController msg = (ChatController) items2.elementAt(index);
        // Index-5 items send presence 8 and 6, then drop the same position from the shared chat
        // list, so both vectors must keep the same order.
        if (msg.index == 5)
        {
          display.getActiveController().sendPresence(8, msg.displayName, "0", 0);
          display.getActiveController().sendPresence(6, msg.displayName, "0", 0);

          Vector entries = ChatController.getRequestQueue();
          if (entries != null)
          {
            entries.removeElementAt(index);
          }
        }
        else
        {
          SettingsStore.removeRequest(msg.index, msg.screenState);
        }
        items2.removeElementAt(index);
      }
    }
    else
    {

      // Mode 8 clears stored requests for modes 1 and 6, then clears all. Mode 5 clears all only,
      // and other modes clear the stored requests for their own mode.
      if (mode != 8)
      {
        if (mode != 5)
        {
          SettingsStore.clearRequests(mode);
          if (items2 != null)
          {
            items2.removeAllElements();
          }
        }
        else
        {

          clearAll();
        }
      }
      else
      {

        SettingsStore.clearRequests(1);
        SettingsStore.clearRequests(6);
        clearAll();
      }
    }
    // Runs after both paths and expects list to be non-null. reload then rebuilds the items from
    // storage.
    list.setItems(items2);
    display.closeDialog();
    onClosed();
    resetScroll();
  }

  /**
   * Sends presence 8 and 6 for every index-5 item, then empties both this screen's items and the
   * shared chat list.
   */
  private void clearAll()
  {

    if (items2 != null)
    {
      for (int i = 0; i < items2.size(); i++)
      {
        ChatController msg = (ChatController) items2.elementAt(i);
        if (msg.index == 5)
        {
          display.getActiveController().sendPresence(8, msg.displayName, "0", 0);
          display.getActiveController().sendPresence(6, msg.displayName, "0", 0);
        }
      }
      items2.removeAllElements();
      Vector entries = ChatController.getRequestQueue();
      if (entries != null)
      {
        entries.removeAllElements();
      }
    }
  }
}
