package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class ChatController
        implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable, PlayerListener
{
  public static final char[] CHARS;
  public static final Font DEFAULT_FONT;
  public static final Font ITALIC_FONT;
  public static final Font BOLD_FONT;
  public static final Font LARGE_FONT;
  public static final Font LARGE_FONT2;
  private static SettingsStore account;
  private static MenuList profile;
  private static BoundedHashtable chatManager;
  private static Player soundPlayer;
  private static Hashtable contacts;
  private static boolean soundPlaying;
  private static MenuList lastProfile;
  private static ChatController displayController;
  private static ChatController currentChat;
  private static boolean initialized;
  private static ChatController activeController;
  /**
   * 1 selects full roster attribute names, and 2 makes parseRoster use one-letter names.
   */
  private static int protocolVersion = 1;
  public static int mode;
  private ScreenCanvas gameKeyMap;
  public boolean busy;
  public int screenState;
  public String jid;
  public String date;
  public String currentCommand;
  public int keyAction;
  public String conferenceDomain;
  public String displayName;
  public int index;
  public String deviceModel;
  public String fileExtension;
  
  public static String[] querySnapshotEncodings(ChatController instance)
  {
    String encodings = System.getProperty("video.snapshot.encodings");
    Vector storage;
    String screenMode;
    try
    {
      if (encodings == null) {
        return null;
      }
      storage = new Vector();
      // Without png in the list, matching uses the type part of the default snapshot encoding,
      // which is the text before its first '&'.
      if (encodings.indexOf("png") == -1)
      {
        String defaultEncoding = getSnapshotEncoding();
        String type;
        if (defaultEncoding.indexOf("&") != -1) {
          type = defaultEncoding.substring(0, defaultEncoding.indexOf("&"));
        } else {
          type = defaultEncoding.substring(0);
        }
        collectEncodings(encodings, storage, type);
      }
      else
      {
        collectEncodings(encodings, storage, "png");
      }
      String[] result;
      // Exactly one match yields an array holding only null, and the matched size itself is
      // dropped.
      if (storage.size() == 1)
      {
        storage.removeAllElements();
        storage.insertElementAt(null, 0);
        result = new String[storage.size()];
        storage.copyInto(result);
        return result;
      }
      if (storage.size() > 0)
      {
        // Index 0 of every returned array is null, so real entries start at index 1.
        storage.insertElementAt(null, 0);
        
        result = new String[storage.size()];
        storage.copyInto(result);
        return result;
      }
      screenMode = getSnapshotEncoding();
    }
    catch (Exception e)
    {
      return null;
    }
    // Nothing advertised for the wanted encoding: derive sizes from the camera's source resolution
    Player capturePlayer = null;
    String[] result = null;
    try
    {
      try
      {
        // Tries the image capture locator first and falls back to the video locator if the first
        // one throws.
        try
        {
          capturePlayer = Manager.createPlayer("capture://image");
        }
        catch (Exception e)
        {
          capturePlayer = Manager.createPlayer("capture://video");
        }
        capturePlayer.realize();
        VideoControl vc = (VideoControl)capturePlayer.getControl("VideoControl");
        if (vc != null)
        {
          // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which needs a canvas. Hiding it keeps the
          // probe from drawing on screen.
          vc.initDisplayMode(1, instance.gameKeyMap);
          vc.setVisible(false);
          
          int originalWidth = vc.getSourceWidth();
          int originalHeight = vc.getSourceHeight();
          int comparator = originalHeight > originalWidth ? originalHeight : originalWidth;
          storage.addElement("encoding=" + screenMode + "&width=" + originalWidth + "&height=" + originalHeight);
          int upscaledHeight = originalHeight;
          int upscaledWidth = originalWidth;
          int upscaledComparator = comparator;
          // Doubles both sides while the longer side stays within 640. For a 320x240 source this
          // adds 640x480 and stops there, because the next step would reach 1280.
          while (upscaledComparator <= 640)
          {
            upscaledHeight *= 2;
            upscaledWidth *= 2;
            upscaledComparator *= 2;
            if (upscaledComparator <= 640) {
              storage.addElement("encoding=" + screenMode + "&width=" + upscaledWidth + "&height=" + upscaledHeight);
            }
          }
          // Halves the sizes and keeps a result only while the longer side is still at least 160.
          // For a 320x240 source this adds 160x120, and the next halving to 80x60 is dropped.
          while (comparator >= 160)
          {
            comparator /= 2;
            originalHeight /= 2;
            originalWidth /= 2;
            if (comparator >= 160) {
              storage.addElement("encoding=" + screenMode + "&width=" + originalWidth + "&height=" + originalHeight);
            }
          }
          if (storage.size() > 0)
          {
            storage.insertElementAt(null, 0);
            
            result = new String[storage.size()];
            storage.copyInto(result);
          }
        }
      }
      finally
      {
        // Releases the camera on every path, including when an exception is thrown while the sizes
        // are being read.
        if (capturePlayer != null) {
          capturePlayer.close();
        }
      }
    }
    catch (Exception e)
    {
      return null;
    }
    return result;
  }
  
  /**
   * Splits the property at each "encoding=" and treats each piece as one entry. Entries whose
   * encoding starts with type and that carry both width= and height= are appended as
   * "encoding=<type>&width=W&height=H". Any extra text in the matched encoding is left out of the
   * result.
   */
  private static void collectEncodings(String encodings, Vector storage, String type)
  {
    int currentPos = 0;
    int startPos = 0;
    do
    {
      startPos = encodings.indexOf("encoding=", currentPos);
      if (startPos == -1) {
        break;
      }
      currentPos = encodings.indexOf("encoding=", startPos + "encoding=".length());
      String enc;
	if (currentPos != -1) {
        enc = encodings.substring(startPos + "encoding=".length(), currentPos).trim();
      } else {
        enc = encodings.substring(startPos + "encoding=".length()).trim();
      }
      if (enc.startsWith(type))
      {
        int pos1 = enc.indexOf("width=");
        int pos2 = enc.indexOf("height=");
        if ((pos1 != -1) && (pos2 != -1))
        {
          String width = readDigits(enc, pos1 + "width=".length());
          String	height = readDigits(enc, pos2 + "height=".length());
          
          storage.addElement("encoding=" + type + "&width=" + width + "&height=" + height);
        }
      }
    } while (currentPos != -1);
  }
  
  public static String escapeXml(String str)
  {
    // A null or empty input is returned unchanged.
    if ((str != null) && (str.length() > 0))
    {
      int index = 0;
      while (index < str.length())
      {
        char ch = str.charAt(index);
        boolean conversionNeeded = false;
        switch (ch)
        {
        case '&': 
          conversionNeeded = true;
          break;
        case '>': 
          conversionNeeded = true;
          break;
        case '<': 
          conversionNeeded = true;
          break;
        case '"': 
          conversionNeeded = true;
          break;
        case '\'': 
          conversionNeeded = true;
        }
        if (conversionNeeded)
        {
          String replaceStr = null;
          switch (ch)
          {
          case '&': 
            replaceStr = "&amp;";
            break;
          case '>': 
            replaceStr = "&gt;";
            break;
          case '<': 
            replaceStr = "&lt;";
            break;
          case '"': 
            replaceStr = "&quot;";
            break;
          case '\'': 
            replaceStr = "&apos;";
          }
          String newStr = str.substring(0, index) + replaceStr;
          if (index < str.length() - 1) {
            newStr = newStr + str.substring(index + 1);
          }
          str = newStr;
          // Skips over the entity just inserted so its own '&' is not escaped again. For "a<b",
          // index moves from 1 to 5 and lands on 'b'.
          index += replaceStr.length() - 1;
        }
        index++;
      }
    }
    return str;
  }
  
  public static String unescapeXml(String str)
  {
    if ((str != null) && (str.length() > 0))
    {
      // Entities are decoded one kind at a time: &lt;, &gt;, &amp;, then &apos; and &quot;.
      // Because &lt; and &gt; are handled before &amp;, "&amp;lt;" becomes "&lt;" rather than "<".
      int pos = str.indexOf("&lt;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '<' + str.substring(pos + "&lt;".length());
        str = newstr;
        pos = str.indexOf("&lt;");
      }
      pos = str.indexOf("&gt;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '>' + str.substring(pos + "&gt;".length());
        str = newstr;
        pos = str.indexOf("&gt;");
      }
      pos = str.indexOf("&amp;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '&' + str.substring(pos + "&amp;".length());
        str = newstr;
        pos = str.indexOf("&amp;");
      }
      pos = str.indexOf("&apos;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '\'' + str.substring(pos + "&apos;".length());
        str = newstr;
        pos = str.indexOf("&apos;");
      }
      pos = str.indexOf("&quot;");
      while (pos != -1)
      {
        String newstr = str.substring(0, pos) + '"' + str.substring(pos + "&quot;".length());
        str = newstr;
        pos = str.indexOf("&quot;");
      }
    }
    return str;
  }
  
  public ChatController(int screenState, String displayName, String jid, String date, boolean groupchat)
  {
    this.jid = "";
    this.displayName = "";
    this.conferenceDomain = "";
    this.date = "";
    this.fileExtension = "";
    this.deviceModel = "";
    this.currentCommand = "";
    this.keyAction = 1;
    this.index = -1;
    this.screenState = screenState;
    if (displayName != null) {
      this.displayName = displayName;
    }
    if (jid != null) {
      this.jid = jid;
    }
    if ((date != null) && (date.length() > 0))
    {
      // Keeps the raw stamp, while date holds "dd-MM-yyyy" and fileExtension holds "HH:mm".
      this.conferenceDomain = date;
      String day;
      String dateStr;
      String hours;
      String minutes;
      String timeStr;
      // Any length other than 24 is read as a compact stamp: year at 0-3, month at 4-5, day at
      // 6-7, hours at 9-10, minutes at 12-13. Such a stamp must be at least 14 characters long, or
      // substring throws.
      if (date.length() != 24)
      {
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        day = date.substring(6, 8);
        dateStr = day + "-" + month + "-" + year;
        
        hours = date.substring(9, 11);
        minutes = date.substring(12, 14);
        timeStr = hours + ":" + minutes;
        this.date = dateStr;
        this.fileExtension = timeStr;
      }
      else
      {
        String year = date.substring(0, 4);
        String month = date.substring(5, 7);
        day = date.substring(8, 10);
        dateStr = day + "-" + month + "-" + year;
        
        hours = date.substring(11, 13);
        minutes = date.substring(14, 16);
        timeStr = hours + ":" + minutes;
        this.date = dateStr;
        this.fileExtension = timeStr;
      }
    }
    else
    {
      // With no stamp, the entry takes the current time.
      this.date = formatDate(System.currentTimeMillis());
      this.fileExtension = formatTime(System.currentTimeMillis());
    }
    this.busy = groupchat;
  }
  
  public void loadSound(String soundName)
  {
    if (soundPlaying) {
      try
      {
        if (soundPlayer != null) {
          soundPlayer.stop();
        }
      }
      catch (MediaException e) {}
    }
    if (soundPlayer != null) {
      releasePlayer();
    }
    // The file suffix and the content type come from currentChat, which must be set before this is
    // called.
    String extension = currentChat.fileExtension;
    String path = "/" + soundName + "." + extension;
    String contentType = currentChat.date;
    if (path != null) {
      // If the resource cannot be opened or realized, the error is swallowed and conferenceDomain
      // keeps the previous sound name.
      try
      {
        soundPlayer = Manager.createPlayer(Nimbuzz.openResource(path), contentType);
        soundPlayer.addPlayerListener(this);
        soundPlayer.realize();
        this.conferenceDomain = soundName;
      }
      catch (MediaException e) {}
      catch (IOException e) {}
    }
  }
  
  public static boolean isAudioSupported(String contentType)
  {
    try
    {
      boolean supported = false;
      // Only MIDI and AMR can report true. Every other content type ends with supported still
      // false.
      if (!contentType.equals("audio/midi"))
      {
        if (contentType.equals("audio/amr"))
        {
          boolean genericAudio = false;
          String[] types = Manager.getSupportedContentTypes(null);
          supported = false;
          if (types != null)
          {
            for (int i = 0; i < types.length; i++) {
              if (!types[i].equals("audio"))
              {
                if (types[i].equals("audio/amr"))
                {
                  supported = true;
                  break;
                }
              }
              else
              {
                genericAudio = true;
              }
            }
            // AMR is also accepted when the platform lists the bare "audio" type.
            if ((!supported) && (genericAudio))
            {
              supported = true;
              boolean onlineCheck = currentChat.busy;
            }
          }
        }
      }
      else
      {
        supported = false;
        String[] types = Manager.getSupportedContentTypes(null);
        if (types != null) {
          for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/midi"))
            {
              supported = true;
              break;
            }
          }
        }
      }
      if (supported)
      {
        String[] protocols = Manager.getSupportedProtocols(contentType);
        if ((protocols == null) || (protocols.length <= 0)) {
          return false;
        }
        // Needs at least one protocol other than capture, meaning the type can be played from a
        // source that is not a recorder.
        for (int i = 0; i < protocols.length; i++) {
          if (!protocols[i].equals("capture")) {
            return true;
          }
        }
      }
      return false;
    }
    catch (RuntimeException e) {}
    return false;
  }
  
  public static Vector filterContacts(Vector contacts, boolean include, String[] resourceFilters, boolean exclUser)
  {
    Vector filteredList = new Vector();
    
    String ownJID = Contact.stripResource(currentChat.getAccountJid());
    int size = contacts.size();
    for (int i = 0; i < size; i++)
    {
      Contact c = (Contact)contacts.elementAt(i);
      // Own bare JID is compared case-insensitively, so it is excluded regardless of letter case.
      if ((!exclUser) || (!c.address.toLowerCase().equals(ownJID.toLowerCase()))) {
        // include=true keeps only availability 2, and include=false keeps every other value.
        if (((include) && (c.availability == 2)) || ((!include) && (c.availability != 2))) {
          // A null filter list keeps every contact. Otherwise one matching resource is enough to
          // keep a contact. Input order is preserved.
          if (resourceFilters != null)
          {
            for (int j = 0; j < resourceFilters.length; j++) {
              if (c.hasResourceMatching(resourceFilters[j]))
              {
                filteredList.addElement(c);
                break;
              }
            }
          }
          else
          {
            filteredList.addElement(c);
          }
        }
      }
    }
    return filteredList;
  }
  
  /**
   * Insertion sort by lowercased display name. A new name that equals an existing one goes in
   * front of it. Returns null only when the store is empty; with gatewaysOnly it may return an
   * empty Vector.
   */
  public Vector getSortedContacts(boolean gatewaysOnly)
  {
    int size = contacts.size();
    if ((contacts == null) || (size <= 0)) {
      return null;
    }
    Vector sorted = new Vector(size);
    Enumeration e = contacts.elements();
    for (int i = 0; i < size; i++)
    {
      Contact newContact = (Contact)e.nextElement();
      if ((!gatewaysOnly) || (newContact.isGatewayNetwork()))
      {
        boolean isAdded = false;
        if (sorted.size() != 0)
        {
          int sortedSize = sorted.size();
          for (int j = 0; j < sortedSize; j++)
          {
            Contact compareTo = (Contact)sorted.elementAt(j);
            String newName = newContact.displayName;
            String oldName = compareTo.displayName;
            if (newName.toLowerCase().compareTo(oldName.toLowerCase()) <= 0)
            {
              sorted.insertElementAt(newContact, j);
              isAdded = true;
              break;
            }
          }
          if (!isAdded) {
            sorted.addElement(newContact);
          }
        }
        else
        {
          sorted.addElement(newContact);
        }
      }
    }
    return sorted;
  }
  
  /**
   * Orders entries newest first. Each entry is inserted before the first one it is not older than,
   * so among equal times the later input comes first.
   */
  public static Vector sortByDate(Vector conversations)
  {
    int size = 0;
    if (conversations != null) {
      size = conversations.size();
    }
    if ((conversations == null) || (size <= 0)) {
      return null;
    }
    Vector sorted = new Vector(size);
    Enumeration e = conversations.elements();
    for (int i = 0; i < size; i++)
    {
      ChatController newEntry = (ChatController)e.nextElement();
      if (sorted.size() != 0)
      {
        boolean isAdded = false;
        int sortedSize = sorted.size();
        for (int j = 0; j < sortedSize; j++)
        {
          ChatController compareTo = (ChatController)sorted.elementAt(j);
          
          int compareResult = 0;
          
          int[] compareHoursMinutes = parseDateTime(newEntry.date, newEntry.fileExtension);
          int[] originalHoursMinutes = parseDateTime(compareTo.date, compareTo.fileExtension);
          // Compare year, month, day, hour and minute in that order
          if ((compareHoursMinutes != null) && (originalHoursMinutes != null))
          {
            if (compareHoursMinutes[2] < originalHoursMinutes[2]) {
              compareResult = -1;
            } else if (compareHoursMinutes[2] > originalHoursMinutes[2]) {
              compareResult = 1;
            } else if (compareHoursMinutes[1] < originalHoursMinutes[1]) {
              compareResult = -1;
            } else if (compareHoursMinutes[1] > originalHoursMinutes[1]) {
              compareResult = 1;
            } else if (compareHoursMinutes[0] < originalHoursMinutes[0]) {
              compareResult = -1;
            } else if (compareHoursMinutes[0] > originalHoursMinutes[0]) {
              compareResult = 1;
            } else if (compareHoursMinutes[3] < originalHoursMinutes[3]) {
              compareResult = -1;
            } else if (compareHoursMinutes[3] > originalHoursMinutes[3]) {
              compareResult = 1;
            } else if (compareHoursMinutes[4] < originalHoursMinutes[4]) {
              compareResult = -1;
            } else if (compareHoursMinutes[4] > originalHoursMinutes[4]) {
              compareResult = 1;
            } else {
              compareResult = 0;
            }
          }
          // When either stamp fails to parse, compareResult stays 0, and the new entry goes in
          // front of that entry.
          if (compareResult >= 0)
          {
            isAdded = true;
            
            sorted.insertElementAt(newEntry, j);
            break;
          }
        }
        if (!isAdded) {
          sorted.addElement(newEntry);
        }
      }
      else
      {
        sorted.addElement(newEntry);
      }
    }
    return sorted;
  }
  
  public static Contact[] parseRosterItems(Vector items, String action)
  {
    // Keeps only items whose action attribute equals action. Returns null when none match, so an
    // empty result never comes back as an empty array.
    if (items.size() > 0)
    {
      Vector filteredItems = new Vector();
      int size = items.size();
      for (int i = 0; i < size; i++)
      {
        XmlElement item = (XmlElement)items.elementAt(i);
        String itemAction = item.getAttribute("action");
        if (!itemAction.equals(action)) {
          continue;
        }
        String jid = item.getAttribute("jid");
        String name = item.getAttribute("name");
        
        Vector groupsVector = item.getChildren("group");
        String[] groups = null;
        if (groupsVector != null)
        {
          groups = new String[groupsVector.size()];
          for (int j = 0; j < groups.length; j++)
          {
            XmlElement group = (XmlElement)groupsVector.elementAt(j);
            groups[j] = group.getText();
          }
        }
        // Items from a push carry no subscription or ask and use kind 8, while full roster results
        // use kind 0.
        Contact cont = new Contact(jid, name, null, null, 8, groups);
        
        filteredItems.addElement(cont);
      }
      if (filteredItems.size() > 0)
      {
        Contact[] contacts = new Contact[filteredItems.size()];
        filteredItems.copyInto(contacts);
        return contacts;
      }
    }
    return null;
  }
  
  public static Contact[] parseRoster(IqStanza iq)
  {
    XmlElement query = iq.getQuery();
    if (query == null) {
      return null;
    }
    Vector items = query.getChildElements();
    if (items == null) {
      return null;
    }
    int size = items.size();
    // Every child of the query becomes a contact, whatever its element name.
    Contact[] contacts = new Contact[size];
    for (int i = 0; i < size; i++)
    {
      String attrJid = "jid";
      String attrGroup = "group";
      String attrSubscription = "subscription";
      String attrName = "name";
      String attrAsk = "ask";
      // Protocol version 2 uses abbreviated attribute names
      if (protocolVersion == 2)
      {
        attrJid = "j";
        attrGroup = "g";
        attrSubscription = "s";
        attrName = "n";
        attrAsk = "a";
      }
      XmlElement item = (XmlElement)items.elementAt(i);
      String displayName = item.getAttribute(attrName);
      String address = item.getAttribute(attrJid);
      String subscription = item.getAttribute(attrSubscription);
      String askType = item.getAttribute(attrAsk);
      
      Vector groupsVector = item.getChildren(attrGroup);
      String[] groups = null;
      if (groupsVector != null)
      {
        groups = new String[groupsVector.size()];
        for (int j = 0; j < groups.length; j++)
        {
          XmlElement group = (XmlElement)groupsVector.elementAt(j);
          groups[j] = group.getText();
        }
      }
      contacts[i] = new Contact(address, displayName, subscription, askType, 0, groups);
    }
    return contacts;
  }
  
  public static Vector parseFileTransfers(IqStanza iq)
  {
    XmlElement list = iq.getChild("list");
    if (list == null) {
      return null;
    }
    Vector filesVector = list.getChildren("file");
    if ((filesVector == null) || (filesVector.size() <= 0)) {
      return null;
    }
    Vector chats = new Vector();
    for (int i = 0; i < filesVector.size(); i++)
    {
      XmlElement file = (XmlElement)filesVector.elementAt(i);
      
      XmlElement desc = file.getChild("desc");
      XmlElement model = file.getChild("sender");
      String text = null;
      // Blank descriptions and senders become null. A null sender leaves deviceModel at its ""
      // default.
      if (desc != null)
      {
        text = desc.getText();
        if (!isBlank(text)) {
          text = text.trim();
        } else {
          text = null;
        }
      }
      String deviceModel = null;
      if (model != null)
      {
        deviceModel = model.getText();
        if (isBlank(deviceModel)) {
          deviceModel = null;
        }
      }
      String name = file.getAttribute("name");
      String size = file.getAttribute("size");
      ChatController chat = new ChatController(name, false, null, size, text);
      if (deviceModel != null) {
        chat.deviceModel = deviceModel;
      }
      chats.addElement(chat);
    }
    return chats;
  }
  
  private void applyRosterPush(Contact contact, String from, Vector itemsList)
  {
    // Only one action is applied per push, in the order add, modify, delete. Later lists are
    // ignored once an earlier one is non-empty.
    Contact[] contactsToAdd = parseRosterItems(itemsList, "add");
    Contact[] contactsToMod = parseRosterItems(itemsList, "modify");
    Contact[] contactsToDel = parseRosterItems(itemsList, "delete");
    if (contactsToAdd != null)
    {
      // Adds from a service sender are applied directly with a presence of type 5. Other adds go
      // to handleRosterItems only when the sending contact is known. Here from must not be null.
      if ((from.indexOf("@") == -1) && 
        (from.endsWith("." + getServerDomain())))
      {
        for (int i = 0; i < contactsToAdd.length; i++)
        {
          Contact newContact = contactsToAdd[i];
          Contact oldContact = displayController.findContact(newContact.address);
          if (oldContact == null)
          {
            boolean onlineCheck = displayController.busy;
            activeController.updateContact(newContact.address, newContact.getNickname(), 0, null);
            onlineCheck = displayController.busy;
            activeController.sendPresence(5, newContact.address, "0", 0);
          }
        }
      }
      else if (contact != null) {
        displayController.handleRosterItems(6, contact, contactsToAdd);
      }
    }
    else if (contactsToMod != null)
    {
      // Modify and delete are accepted only from a service sender.
      if (!isServiceSender(from)) {
        return;
      }
      for (int i = 0; i < contactsToMod.length; i++)
      {
        boolean	onlineCheck = displayController.busy;
        activeController.updateContact(contactsToMod[i].address, contactsToMod[i].getNickname(), 0, contactsToMod[i].groups);
        onlineCheck = displayController.busy;
        activeController.sendPresence(5, contactsToMod[i].address, "0", 0);
      }
    }
    else if (contactsToDel != null)
    {
      if (!isServiceSender(from)) {
        return;
      }
      for (int i = 0; i < contactsToDel.length; i++)
      {
        boolean onlineCheck = displayController.busy;
        activeController.updateContact(contactsToDel[i].address, null, 4, null);
      }
    }
  }
  
  private boolean isServiceSender(String from)
  {
    return (from != null) && (from.indexOf("@") == -1) && 
      (from.endsWith("." + getServerDomain()));
  }
  
  public void sendMucInvites(String domain, String[] jids)
  {
    MessageStanza msg = new MessageStanza();
    
    String next = escapeXml(domain);
    String to = next + "@" + "conference." + getServerDomain();
    
    msg.setAttribute("to", to);
    
    XmlElement xGroupchat = new XmlElement("x", null, null);
    xGroupchat.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
    msg.addChild(xGroupchat);
    for (int i = 0; i < jids.length; i++)
    {
      XmlElement invite = new XmlElement("invite", null, null);
      invite.setAttribute("to", jids[i]);
      
      xGroupchat.addChild(invite);
    }
    sendMessage(msg);
  }
  
  /**
   * Sends a roster exchange offer to contact, listing every entry as an add item with an escaped
   * nickname.
   */
  public void sendRosterInvite(Contact[] contacts, Contact contact)
  {
    MessageStanza msg = new MessageStanza();
    msg.setAttribute("to", contact.address);
    XmlElement xRoster = new XmlElement("x", null, null);
    msg.addChild(xRoster);
    xRoster.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");
    for (int i = 0; i < contacts.length; i++)
    {
      XmlElement item = new XmlElement("item", null, null);
      xRoster.addChild(item);
      item.setAttribute("action", "add");
      item.setAttribute("jid", contacts[i].address);
      item.setAttribute("name", escapeXml(contacts[i].getNickname()));
    }
    sendMessage(msg);
  }
}
