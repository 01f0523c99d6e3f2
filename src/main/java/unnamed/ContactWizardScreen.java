/*
 * Builds each form from the current mode and keeps what later steps need in instance fields. Those
 * fields are the network buttons, the typed phone and account name, the chosen language and the
 * sent flag. A later mode on the same instance, or a rebuild of the same mode, reads them back.
 * Every picker keeps a Vector or array in the same order as its ChoiceGroup labels, so a selected
 * index maps straight back to a Contact. The soft key and fire handlers read the widgets built for
 * the current mode, so each branch expects onShow to have run for that mode first. Dialog ids 2
 * and 3 are answered through onConfirm, onCancel and onTimeout, whose behaviour depends on the
 * mode and on whether a share was sent.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-purpose contact screen driven by mode. onShow builds the items and soft keys for the mode,
 * onLeftSoftKey acts on confirm, and onRightSoftKey handles back or reject. Some modes switch to another mode
 * and rebuild in place.
 */
public class ContactWizardScreen extends ChatScreen implements ControllerEvents, KeyHandler {
   /**
    * Read only when a mode 1 request is rejected without a caller: when true, the user goes
    * straight to the roster, whatever the queue size.
    */
   private boolean autoClose;
   /**
    * Built in mode 2 and read in mode 3 and by its left key. Its checked state selects the home
    * network. In onRightSoftKey, whether it exists decides if back from mode 3 returns to mode 2.
    */
   private Button homeNetworkButton;
   /**
    * Its checked state selects "gtalk" in mode 3. In onLeftSoftKey it requires the typed ID to
    * contain "@".
    */
   private Button gtalkButton;
   /**
    * Created in mode 3 only when the chosen network takes a typed ID. onLeftSoftKey reads it on
    * the branch that covers those same cases.
    */
   private TextInput contactIdInput;
   /**
    * Shared across instances. Mode 3 refreshes them, and onLeftSoftKey and the command setup read them
    * back, so they hold the last chosen network and service list from any screen.
    */
   private static Vector services = null;
   /**
    * Set in mode 3 from the first checked button, in the order home, "gtalk", "msn", "yahoo",
    * "xmpp". If no button is checked, it keeps its earlier value.
    */
   private static String selectedNetwork = null;
   /**
    * Mode 12 phone number input. Its text is copied to phoneValue before the language list is
    * requested.
    */
   private TextInput phoneField;
   /**
    * Mode 12 account name input, limited to 18 characters. Its text is copied to accountNameValue
    * before the language list is requested.
    */
   private TextInput accountNameField;
   /**
    * Picker for modes 5, 6, 7, 8, 11, 17 and 18. Its indexes match items, or contacts in modes 6
    * and 11. While it is non-null, content height and scroll offset come from it.
    */
   private ChoiceGroup choices;
   /**
    * Mode 13 language picker. Its selected index points into the attached language list.
    */
   private ChoiceGroup langChoice;
   /**
    * Mode 13 does not build this; mode 4 fills it with the current nickname, and the left key
    * compares the edited text against that nickname.
    */
   private TextInput nicknameInput;
   /**
    * Array passed in by the caller and listed in modes 6, 10 and 11. It is null from the
    * constructors that take no array.
    */
   private Contact[] contacts;
   /**
    * Contacts behind the labels of modes 5, 7, 8, 17 and 18, in the order shown.
    */
   private Vector items;
   private Contact contact;
   /**
    * When set, mode 1 reports accept and reject through handleEvent(1, menuIndex). A reject then
    * skips the screen's own navigation.
    */
   private ChatController caller;
   private int mode;
   /**
    * Three-letter code sent with registration. It is null until mode 12 picks a default from the
    * device language or the mode 13 fire key copies a choice.
    */
   private String langCode;
   private String langName;
   /**
    * Set through setAttachedObject. Mode 13 and its fire key treat it as a Vector of String[]
    * pairs, with the code at index 0 and the display name at index 1.
    */
   private Object attached;
   /**
    * Cleared each time mode 5 is shown and set once the share invite goes out. The dialog
    * callbacks then close only the dialog before sending, and go to the roster after.
    */
   private boolean sent;
   /**
    * Underlined link built in mode 12; fire acts only while it has focus.
    */
   private Button languageButton;
   /**
    * Phone text kept across the trip to mode 13, so rebuilding mode 12 restores it instead of the
    * default "+".
    */
   private String phoneValue;
   /**
    * Account name kept across the trip to mode 13, so rebuilding mode 12 restores it instead of
    * the account's username.
    */
   private String accountNameValue;
   /**
    * Like xmppButton and yahooButton, built in mode 2 only when the controller has the matching
    * service. It may stay null, so mode 3 checks it before reading.
    */
   private Button msnButton;
   private Button xmppButton;
   private Button yahooButton;
   /**
    * -1 means no index. Mode 1 passes it to the caller. On a reject with a non-empty queue it
    * picks the profile list to show, with 8 used in its place when it is -1.
    */
   private int menuIndex = -1;

   /**
    * Returns false for every key, so this screen handles no raw keys itself.
    */
   public boolean handleKey(int keyCode, int gameAction) {
      return false;
   }

   /**
    * Only a SecurityException produces a status message; any other exception is dropped here.
    */
   public void onError(Exception err) {
      if (err instanceof SecurityException) {
         this.controller.showStatus(ChatController.loadText(RosterScreen.SECURITY_ERROR), false, false);
      }

   }

   public void onFileChosen(int event, ChatController source) {
   }

   public void onDataQueued() {
   }

   public void onMenuChoice(MenuList list) {
   }

   public void onData(byte[] data) {
   }

   public void paintOverlay(Graphics g) {
   }

   /**
    * Only records the new mode; the widgets for it are built on the next onShow.
    */
   public void onResult(int mode) {
      this.mode = mode;
   }

   public void setAttachedObject(Object object) {
      this.attached = object;
   }

   public ContactWizardScreen(int mode, Contact contact, ChatController caller) {
      this(mode, contact, null, caller);
   }

   public ContactWizardScreen(int mode, Contact contact, ChatController caller, boolean autoClose) {
      this(mode, contact, null, caller, autoClose);
   }

   public ContactWizardScreen(int mode, Contact contact, Contact[] contacts, ChatController caller) {
      this(mode, contact, contacts, caller, false);
   }

   /**
    * Chains through the three-argument constructor, which leaves menuIndex at -1, and then
    * overrides it.
    */
   public ContactWizardScreen(int mode, Contact contact, ChatController caller, int menuIndex) {
      this(mode, contact, caller);
      this.menuIndex = menuIndex;
   }

   /**
    * Every other constructor ends here. It stores references only and builds no widgets; onShow
    * does that per mode.
    */
   public ContactWizardScreen(int mode, Contact contact, Contact[] contacts, ChatController caller, boolean autoClose) {
      this.mode = mode;
      this.contact = contact;
      this.contacts = contacts;
      this.caller = caller;
      this.autoClose = autoClose;
   }

   public int getMode() {
      return this.mode;
   }

   /**
    * While a choice group exists, its total height replaces the screen's own content height, so
    * scrolling follows the list.
    */
   public int getContentHeight() {
      return this.choices == null ? super.getContentHeight() : this.choices.getTotalHeight();
   }

   /**
    * Same switch as getContentHeight: with a choice group, the offset is the group's own vertical
    * offset.
    */
   public int getScrollOffset() {
      return this.choices == null ? super.getScrollOffset() : this.choices.getOffsetY();
   }

   /**
    * Gives one resource's status text, but only for a contact whose subscription is 3 or 1; any
    * other subscription returns the literal "unknown". Availability 2 or 7 is refined by presence.
    * For example, availability 2 with presence 3 gives the busy text, and presence 1 falls to
    * online. Availability 3 is invisible, and any other value is offline.
    */
   private String describeAccount(AccountEntry account) {
      if (this.contact.subscription != 3 && this.contact.subscription != 1) {
         return "unknown";
      } else {
         switch(account.availability) {
         case 2:
         case 7:
            if (account.presence == 2) {
               return ChatController.loadText(RosterScreen.STATUS_AWAY);
            } else if (account.presence == 3) {
               return ChatController.loadText(RosterScreen.STATUS_BUSY);
            } else {
               return account.presence == 4 ? ChatController.loadText(RosterScreen.STATUS_EXTENDED_AWAY) : ChatController.loadText(RosterScreen.STATUS_ONLINE);
            }
         case 3:
            return ChatController.loadText(RosterScreen.STATUS_INVISIBLE);
         default:
            return ChatController.loadText(RosterScreen.STATUS_OFFLINE);
         }
      }
   }

   /**
    * Applies the same subscription gate as describeAccount but maps the contact's overall kind,
    * from 0 (offline) to 5 (invisible). A kind outside 0 to 5, or a subscription other than 3 or
    * 1, falls through to the offline text set first.
    */
   private String describeStatus() {
      String status = ChatController.loadText(RosterScreen.STATUS_OFFLINE);
      if (this.contact.subscription == 3 || this.contact.subscription == 1) {
         switch(this.contact.getContactKind()) {
         case 0:
            return ChatController.loadText(RosterScreen.STATUS_OFFLINE);
         case 1:
            return ChatController.loadText(RosterScreen.STATUS_ONLINE);
         case 2:
            return ChatController.loadText(RosterScreen.STATUS_AWAY);
         case 3:
            return ChatController.loadText(RosterScreen.STATUS_BUSY);
         case 4:
            return ChatController.loadText(RosterScreen.STATUS_EXTENDED_AWAY);
         case 5:
            return ChatController.loadText(RosterScreen.STATUS_INVISIBLE);
         }
      }

      return status;
   }

   /**
    * Modes 17 and 18 leave any open dialog in place on cancel; every other mode closes it.
    */
   public void onCancel(int dialogId) {
      switch(this.mode) {
      case 5:
         // Before the share is sent, the key only closes the dialog; once it is sent, the key closes
         // the screen.
         if (!this.sent) {
            this.controller.closeDialog();
         } else {
            this.controller.showRoster();
         }
         break;
      case 17:
      case 18:
         return;
      default:
         this.controller.closeDialog();
      }

   }

   /**
    * Unlike onCancel, modes 17 and 18 close the dialog here through the default branch.
    */
   public void onTimeout(int dialogId) {
      switch(this.mode) {
      case 5:
         if (!this.sent) {
            this.controller.closeDialog();
         } else {
            this.controller.showRoster();
         }
         break;
      default:
         this.controller.closeDialog();
      }

   }

   /**
    * Ids 2 and 3 are the ones this screen passes to showProgressDialog. Id 2 is used for empty
    * selections and the share notice, id 3 for mode 3 input errors and mode 7 or 8 empty
    * selections.
    */
   public void onConfirm(int dialogId) {
      // Only dialogs 2 and 3 act here; other dialogs are ignored.
      if (dialogId == 2 || dialogId == 3) {
         switch(this.mode) {
         case 5:
            if (!this.sent) {
               this.controller.closeDialog();
            } else {
               this.controller.showRoster();
            }
            break;
         default:
            this.controller.closeDialog();
         }

      }
   }

   public void onFolderListed(int result, Vector list) {
      // The dialog is closed first in every mode; only mode 17 then opens the send screen.
      this.controller.closeDialog();
      if (this.mode == 17) {
         boolean accepted = false;
         switch(result) {
         // Result 3 sets accepted and falls into default, so every result reaches the same call
         // with only the flag differing: 3 gives true, any other value false. Both calls send to
         // the contact at the choice's selected index.
         case 3:
            accepted = true;
         default:
            if (accepted) {
               this.controller.showFileSendScreen(0, list, true, (Contact)this.items.elementAt(this.choices.getSelectedIndex()));
            } else {
               this.controller.showFileSendScreen(0, list, false, (Contact)this.items.elementAt(this.choices.getSelectedIndex()));
            }
         }
      }

   }

   /**
    * Rebuilds items from the controller's sorted contacts, asking for the messaging list when
    * filter is 0 or 2. items stays null when the controller returns null or an empty list. It
    * becomes an empty Vector when contacts exist but none pass, so callers that test only for null
    * still build an empty picker.
    */
   private void filterItems(int filter) {
      this.items = null;
      boolean forMessaging = false;
      if (filter == 0 || filter == 2) {
         forMessaging = true;
      }

      Vector all = this.controller.getSortedContacts(forMessaging);
      if (all != null && all.size() > 0) {
         this.items = new Vector();
         int count = all.size();
         // The loop runs size() times over the enumeration, taking one element per step.
         Enumeration e = all.elements();

         for(int i = 0; i < count; ++i) {
            Contact c = (Contact)e.nextElement();
            // Null entries are skipped rather than added.
            if (c != null) {
               // Filter 1 (file and photo pickers) keeps the contacts whose menu offers "Send
               // file", and filters 0 and 2 keep contacts that can be messaged. Others keep none.
               if (filter == 1 && c.isRosterEditable()) {
                  this.items.addElement(c);
               } else if ((filter == 0 || filter == 2) && c.canSendMessage()) {
                  this.items.addElement(c);
               }
            }
         }
      }

   }

   public void onFireKey() {
      switch(this.mode) {
      case 2:
         // Moving to mode 3 keeps this instance's network buttons, which mode 3 reads to find the
         // checked network.
         this.mode = 3;
         this.resetScroll();
         return;
      case 12:
         // Only fire on the change-language link acts. Fire anywhere else in mode 12 falls through
         // to default and does nothing.
         if (this.languageButton != null && this.languageButton.isFocused()) {
            // Saving the typed values first lets the rebuild of mode 12 after the language step
            // restore them.
            if (this.phoneField != null && this.phoneField.getText() != null) {
               this.phoneValue = this.phoneField.getText();
            }

            if (this.accountNameField != null && this.accountNameField.getText() != null) {
               this.accountNameValue = this.accountNameField.getText();
            }

            // Opens loading dialog 1, makes the controller the listener of the active connection,
            // and only then sends the request, passing the current mode, 12.
            this.controller.showDialogWithTitle(1, null, null, ChatController.loadText(RosterScreen.LOADING_LANGUAGES), this);
            this.controller.getActiveController().setListener(this.controller);
            this.controller.getActiveController().sendInvite(this.mode);
         }
      default:
         break;
      case 13:
         // A null or empty list, or no picker, leaves the previous language in place but still
         // returns to mode 12. For example, selected index 2 takes the third pair: its index 0
         // becomes langCode and its index 1 becomes langName.
         Vector attr = (Vector)this.attached;
         if (attr != null && attr.size() > 0 && this.langChoice != null) {
            String[] language = (String[])attr.elementAt(this.langChoice.getSelectedIndex());
            this.langCode = language[0];
            this.langName = language[1];
         }

         if (this.mode == 13) {
            this.mode = 12;
         }

         this.resetScroll();
         return;
      }

   }

   public void onRightSoftKey() {
      switch(this.mode) {
      case 1:
         // A reject sends presence type 8 and then type 6 to the requester's address, both with
         // "0" and 0 as the last two arguments.
         this.controller.getActiveController().sendPresence(8, this.contact.address, "0", 0);
         this.controller.getActiveController().sendPresence(6, this.contact.address, "0", 0);
         // With a caller present, the reject is reported to it and the screen's own closing
         // logic below is skipped.
         if (this.caller != null) {
            this.caller.handleEvent(1, this.menuIndex);
         } else if (this.autoClose) {
            this.controller.showRoster();
         } else if (ChatController.getQueueSize() <= 0) {
            this.controller.showRoster();
         } else if (this.menuIndex != -1) {
            this.controller.showProfileList(this.menuIndex);
         } else {
            this.controller.showProfileList(8);
         }
         break;
      case 2:
         this.controller.showRoster();
         break;
      case 3:
         // Back from mode 3 returns to the network choice only when this instance built the
         // buttons in mode 2; otherwise the key does nothing.
         if (this.homeNetworkButton != null) {
            this.mode = 2;
            this.resetScroll();
            return;
         }
         break;
      case 4:
         this.controller.showRoster();
         break;
      case 5:
         this.controller.showRoster();
         break;
      case 6:
         this.controller.showRoster();
         break;
      case 7:
      case 8:
         this.controller.showRoster();
         break;
      default:
         break;
      case 11:
         // Mode 11 is opened from a chat, so cancel goes back to the chat screen rather than the
         // roster.
         this.controller.showChatScreen();
         break;
      case 12:
      case 17:
      case 18:
         this.controller.showRoster();
         break;
      case 13:
         // Back from the language list keeps the previous language and rebuilds the form from the
         // saved field values.
         this.mode = 12;
         this.resetScroll();
         return;
      }

   }

   public void onShow() {
      // The first switch adds the content for the mode, and the second switch sets the soft key
      // labels. Modes with no case, such as 9 or 14, get neither.
      switch(this.mode) {
      case 1:
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SUBSCRIPTION)));
         // The requester's address is shown in the title font, above the request text.
         this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, this.contact.address, this.titleFont));
         this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.SUBSCRIPTION_REQUEST_TEXT), this.textFont));
         break;
      case 2: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_ADD_CONTACT)));
         this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.CHOOSE_NETWORK_TEXT), this.textFont));
         // A fresh list for this step; the static services field is refreshed only in mode 3.
         Vector activeServices = this.controller.getGatewayAccounts();
         // The home and "gtalk" buttons are always added. The "xmpp", "msn" and "yahoo" buttons
         // are added only when the controller has that service.
         this.homeNetworkButton = new Button(0, 20, 4, 0, 2, 2, this, this.textFont, this.controller.getAssets().loadImage("nimbuzzonline"), null, null, ChatController.loadText(RosterScreen.HOME_NETWORK_LABEL));
         this.addItem(this.homeNetworkButton);
         this.gtalkButton = new Button(0, 20, 0, 0, 2, 2, this, this.textFont, this.controller.getAssets().loadImage("gtalkonline"), null, null, Contact.toNetworkLabel("gtalk"));
         this.addItem(this.gtalkButton);
         // networks without an active service get a grayed-out icon
         boolean xmppConnected = activeServices != null && activeServices.indexOf("xmpp") != -1;
         // For example, if the controller has "xmpp" but the gateway list lacks it, the button
         // shows the grayscale icon and is still added.
         if (this.controller.hasService("xmpp")) {
            Image icon;
            if (!xmppConnected) {
               icon = this.controller.getAssets().loadImage("xmpponline");
               icon = ChatController.toGrayscale(icon);
            } else {
               icon = this.controller.getAssets().loadImage("xmpponline");
            }

            this.xmppButton = new Button(0, 20, 0, 0, 2, 2, this, this.textFont, icon, null, null, Contact.toNetworkLabel("xmpp"));
            this.addItem(this.xmppButton);
         }

         // The "msn" button's connection state is looked up under the service name "live".
         boolean liveConnected = activeServices != null && activeServices.indexOf("live") != -1;
         if (this.controller.hasService("live")) {
            Image iconImage;
            if (!liveConnected) {
               iconImage = this.controller.getAssets().loadImage("msnonline");
               iconImage = ChatController.toGrayscale(iconImage);
            } else {
               iconImage = this.controller.getAssets().loadImage("msnonline");
            }

            this.msnButton = new Button(0, 20, 0, 0, 2, 2, this, this.textFont, iconImage, null, null, Contact.toNetworkLabel("msn"));
            this.addItem(this.msnButton);
         }

         boolean yahooConnected = activeServices != null && activeServices.indexOf("yahoo") != -1;
         if (this.controller.hasService("yahoo")) {
            Image iconImage;
            if (!yahooConnected) {
               iconImage = this.controller.getAssets().loadImage("yahooonline");
               iconImage = ChatController.toGrayscale(iconImage);
            } else {
               iconImage = this.controller.getAssets().loadImage("yahooonline");
            }

            this.yahooButton = new Button(0, 20, 0, 0, 2, 2, this, this.textFont, iconImage, null, null, Contact.toNetworkLabel("yahoo"));
            this.addItem(this.yahooButton);
         }
         break;
      }
      case 3: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_ADD_CONTACT)));
         // The first checked button wins. None is checked when this instance skipped mode 2, in
         // which case the earlier static value is reused.
         if (this.homeNetworkButton != null && this.homeNetworkButton.isChecked()) {
            selectedNetwork = "nimbuzz";
         } else if (this.gtalkButton != null && this.gtalkButton.isChecked()) {
            selectedNetwork = "gtalk";
         } else if (this.msnButton != null && this.msnButton.isChecked()) {
            selectedNetwork = "msn";
         } else if (this.yahooButton != null && this.yahooButton.isChecked()) {
            selectedNetwork = "yahoo";
         } else if (this.xmppButton != null && this.xmppButton.isChecked()) {
            selectedNetwork = "xmpp";
         }

         String service = Contact.toNetworkLabel(selectedNetwork);
         // The icon name is the network followed by "online"; for example, "gtalk" loads
         // "gtalkonline".
         Image icon = this.controller.getAssets().loadImage(selectedNetwork + "online");
         services = this.controller.getGatewayAccounts();
         this.addItem(new ListItem(2, 20, 4, 0, 0, 0, this, icon, service, this.titleFont));
         if (!selectedNetwork.equals("nimbuzz") && !selectedNetwork.equals("gtalk")) {
            boolean liveEnabled = this.controller.hasService("live") && services != null && services.indexOf("live") != -1;
            // Not connected means absent from services, except that "msn" counts as connected when
            // the controller has "live" and services lists it. For example, if services holds only
            // "live" and the network is "msn", this branch is skipped and the last one adds the
            // contacts label.
            if ((services == null || services.indexOf(selectedNetwork) == -1) && (!selectedNetwork.equals("msn") || !liveEnabled)) {
               if (selectedNetwork.equals("msn")) {
                  service = ChatController.loadText(RosterScreen.MSN_NOT_CONNECTED_TEXT);
               } else {
                  service = ChatController.formatSingle(RosterScreen.NETWORK_NOT_CONNECTED_FORMAT, service);
               }

               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, service, this.textFont));
            } else if (!selectedNetwork.equals("msn") && !selectedNetwork.equals("aim") && !selectedNetwork.equals("icq") && !selectedNetwork.equals("skype") && !selectedNetwork.equals("yahoo")) {
               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.ENTER_CONTACT_ID_FORMAT, service), this.textFont));
               this.contactIdInput = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 50, ChatController.loadText(RosterScreen.CONTACT_ID_LABEL), this.titleFont);
               this.addItem(this.contactIdInput);
            } else {
               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.NETWORK_CONTACTS_FORMAT, service), this.textFont));
            }
         } else {
            String domain = null;
            // homeNetworkButton is used here and in onLeftSoftKey without a null check, so mode 3 relies
            // on mode 2 having built the buttons on this same instance.
            if (this.homeNetworkButton.isChecked()) {
               // For the home network, the server domain is shown as a hint under the input,
               // because onLeftSoftKey appends it to whatever name is typed.
               domain = ChatController.getServerDomain();
            }

            String notice = null;
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.ENTER_CONTACT_ID_FORMAT, service), this.textFont));
            if (selectedNetwork.equals("gtalk")) {
               notice = ChatController.loadText(RosterScreen.GTALK_HINT);
            }

            if (notice != null) {
               this.addItem(new MultiLineLabel(0, 20, 0, 0, 2, 2, this, notice, this.textFont));
            }

            this.contactIdInput = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 50, ChatController.loadText(RosterScreen.CONTACT_ID_LABEL), this.titleFont);
            this.addItem(this.contactIdInput);
            if (domain != null) {
               this.addItem(new MultiLineLabel(0, 20, 8, 0, 2, 2, this, ChatController.formatSingle(RosterScreen.HOME_DOMAIN_HINT_FORMAT, domain), this.textFont));
            }
         }
         break;
      }
      case 4:
         // Builds an editable nickname, then read-only sections for resources, address, network,
         // groups, subscription and status. Each section is a heading in the title font followed
         // by values in the text font.
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_CONTACT_DETAILS)));
         if (this.contact != null) {
            Vector resources = this.contact.getResources();
            String subscriptionText;
            // Subscription 3 maps to both, 1 to "to", 2 to "from", and any other value to none.
            if (this.contact.subscription == 3) {
               subscriptionText = ChatController.loadText(RosterScreen.SUBSCRIPTION_BOTH);
            } else if (this.contact.subscription == 1) {
               subscriptionText = ChatController.loadText(RosterScreen.SUBSCRIPTION_TO);
            } else if (this.contact.subscription == 2) {
               subscriptionText = ChatController.loadText(RosterScreen.SUBSCRIPTION_FROM);
            } else {
               subscriptionText = ChatController.loadText(RosterScreen.SUBSCRIPTION_NONE);
            }

            this.nicknameInput = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 100, ChatController.loadText(RosterScreen.NICKNAME_LABEL), this.titleFont);
            this.addItem(this.nicknameInput);
            if (this.contact.getNickname() != null) {
               this.nicknameInput.setText(this.contact.getNickname());
            }

            if (resources != null) {
               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.RESOURCES_HEADING) + ":", this.titleFont));
               int count = resources.size();
               // When the list exists but is empty, the none text is shown; when it is null, the
               // whole section is left out.
               if (count == 0) {
                  this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.NONE_TEXT), this.textFont));
               } else {
                  for(int idx = 0; idx < count; ++idx) {
                     AccountEntry entry = (AccountEntry)resources.elementAt(idx);
                     String res = null;
                     // Mobile and MIDP clients share one label, and WAP and web clients share
                     // another. Any other resource shows its own name, followed by
                     // describeAccount's text in parentheses.
                     if (entry.isClient(ChatController.mobileClientName) || entry.isClient(ChatController.midpClientName)) {
                        res = ChatController.loadText(RosterScreen.MOBILE_CLIENT_NAME);
                     } else if (entry.isClient(ChatController.wapClientName) || entry.isClient(ChatController.webClientName)) {
                        res = ChatController.loadText(RosterScreen.WEB_CLIENT_NAME);
                     } else {
                        res = entry.resourceName;
                     }

                     this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, "- " + res + " (" + this.describeAccount(entry) + ")", this.textFont));
                  }
               }
            }

            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.ADDRESS_HEADING) + ":", this.titleFont));
            // realAddress is shown when it is non-empty; otherwise the routing address is shown.
            String addr = this.contact.realAddress.length() > 0 ? this.contact.realAddress : this.contact.address;
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, addr, this.textFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.NETWORK_HEADING) + ":", this.titleFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, this.contact.networkLabel, this.textFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.GROUPS_HEADING) + ":", this.titleFont));
            // Each group gets its own "- " line; null groups show the none text.
            if (this.contact.groups != null) {
               for(int i = 0; i < this.contact.groups.length; ++i) {
                  this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, "- " + this.contact.groups[i], this.textFont));
               }
            } else {
               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.NONE_TEXT), this.textFont));
            }

            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.SUBSCRIPTION_HEADING) + ":", this.titleFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, subscriptionText, this.textFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, ChatController.loadText(RosterScreen.STATUS_HEADING) + ":", this.titleFont));
            this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, this.describeStatus(), this.textFont));
         }
         break;
      case 5:
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SHARE_CONTACT)));
         this.sent = false;
         // The full sorted list, without the messaging filter, before the removals below.
         this.items = this.controller.getSortedContacts(false);
         if (this.items != null) {
            this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 1, this.textFont);
            this.addItem(this.choices);
            this.choices.setHeader(ChatController.formatSingle(RosterScreen.SHARE_CONTACT_FORMAT, this.contact.displayName), this.textFont);

            // drop the contact itself and contacts on external networks
            for(int i = 0; i < this.items.size(); ++i) {
               Contact c = (Contact)this.items.elementAt(i);
               // Removing at i shifts the next contact into slot i, so i is stepped back to test
               // that slot again. Afterwards items and the labels built below share indexes, and
               // onLeftSoftKey relies on that when it maps selections back to contacts.
               if (c.isSameAddress(this.contact) || c.network.equals("msn") || c.network.equals("aim") || c.network.equals("icq") || c.network.equals("live") || c.network.equals("yahoo") || c.network.equals("skype") || c.network.equals("hyves") || c.network.equals("studivz")) {
                  this.items.removeElementAt(i);
                  --i;
               }
            }

            // Labels are built only after the removals, so index i of the labels is index i of
            // items.
            String[] itemList = new String[this.items.size()];

            for(int i = 0; i < this.items.size(); ++i) {
               Contact c = (Contact)this.items.elementAt(i);
               itemList[i] = c.displayName;
            }

            this.choices.setItems(itemList);
         }
         break;
      case 6: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_ADD_CONTACTS)));
         // Labels read "name (address)". All entries start selected, so OK adds every offered
         // contact unless the user clears some.
         this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 1, this.textFont);
         this.addItem(this.choices);
         this.choices.setHeader(ChatController.formatSingle(RosterScreen.ADD_CONTACTS_FORMAT, this.contact.displayName), this.textFont);
         String[] labels = new String[this.contacts.length];

         for(int i = 0; i < this.contacts.length; ++i) {
            labels[i] = this.contacts[i].displayName + " (" + this.contacts[i].address + ")";
         }

         this.choices.setItems(labels);
         this.choices.setAllSelected(true);
         break;
      }
      case 7:
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SELECT_CONTACTS)));
         // Filter 0 leaves items null when the controller has no contacts. Then no picker is
         // built, and the left key stops at its items check.
         this.filterItems(0);
         if (this.items != null) {
            this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 1, this.textFont);
            this.addItem(this.choices);
            this.choices.setHeader(ChatController.loadText(RosterScreen.SELECT_CONTACTS_TEXT), this.textFont);
            int count = this.items.size();
            String[] names = new String[count];

            for(int i = 0; i < count; ++i) {
               Contact ct = (Contact)this.items.elementAt(i);
               names[i] = ct.displayName;
               // Contacts outside the home network get their network label appended, for example
               // "Ann (label)".
               if (!ct.network.equals("nimbuzz")) {
                  names[i] = names[i] + " (" + ct.networkLabel + ")";
               }
            }

            this.choices.setItems(names);
         }
         break;
      case 8:
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SELECT_CONTACTS)));
         this.items = this.controller.getSortedContacts(false);
         if (this.items != null) {
            // When filterContacts leaves nothing, no picker is built, and the left key stops
            // because items is empty.
            this.items = ChatController.filterContacts(this.items, true, new String[]{ChatController.groupChatFeature}, true);
            int count = this.items.size();
            if (count > 0) {
               String[] names = new String[count];

               for(int i = 0; i < count; ++i) {
                  Contact ct = (Contact)this.items.elementAt(i);
                  names[i] = ct.displayName;
                  if (!ct.network.equals("nimbuzz")) {
                     names[i] = ct.displayName + " (" + ct.networkLabel + ")";
                  }
               }

               this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 1, this.textFont);
               this.addItem(this.choices);
               this.choices.setHeader(ChatController.loadText(RosterScreen.SELECT_GROUP_CHAT_CONTACTS_TEXT), this.textFont);
               this.choices.setItems(names);
            }
         }
         break;
      default:
         break;
      case 10:
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_CONTACT_LIST)));
         // A null or empty array shows only the no-contacts text; OK then goes to the chat screen
         // either way.
         if (this.contacts != null && this.contacts.length > 0) {
            this.addItem(new MultiLineLabel(0, 20, 8, 4, 2, 2, this, ChatController.loadText(RosterScreen.CONTACTS_FOUND_TEXT), this.textFont));

            for(int i = 0; i < this.contacts.length; ++i) {
               this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, this.contacts[i].displayName, this.textFont));
            }
         } else {
            this.addItem(new MultiLineLabel(0, 20, 8, 0, 2, 2, this, ChatController.loadText(RosterScreen.NO_CONTACTS_TEXT), this.textFont));
         }
         break;
      case 11: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SELECT_CONTACTS)));
         // contacts must be non-null here. The labels keep its order, so the left key reads
         // addresses by selected index.
         String[] names = new String[this.contacts.length];

         for(int i = 0; i < this.contacts.length; ++i) {
            names[i] = this.contacts[i].displayName;
         }

         this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 1, this.textFont);
         this.addItem(this.choices);
         this.choices.setHeader(ChatController.loadText(RosterScreen.SELECT_INVITEES_TEXT), this.textFont);
         this.choices.setItems(names);
         break;
      }
      case 12: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_REGISTER)));
         String introText = ChatController.loadText(RosterScreen.REGISTER_INTRO_TEXT);
         String langLabel = ChatController.loadText(RosterScreen.LANGUAGE_LABEL);
         this.addItem(new MultiLineLabel(0, 20, 4, 0, 2, 2, this, introText, this.textFont));
         int constraints = ChatController.getDefaultVersion();
         this.phoneField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, constraints, 25, ChatController.loadText(RosterScreen.PHONE_NUMBER_LABEL), this.titleFont);
         // The phone field starts with "+" the first time and with the saved value after a
         // language change.
         if (this.phoneValue == null) {
            this.phoneField.setText("+");
         } else {
            this.phoneField.setText(this.phoneValue);
         }

         this.addItem(this.phoneField);
         this.accountNameField = new TextInput(0, 20, 4, 4, 2, 2, this, this.textFont, 0, 18, ChatController.loadText(RosterScreen.ACCOUNT_NAME_LABEL), this.titleFont);
         if (this.accountNameValue == null) {
            // With no saved name, the account's username is used. A null username is passed to
            // setText unchanged.
            String jid = this.controller.getAccount().username;
            // A jid longer than 18 characters is cut to its first 18, the field's maximum size. A
            // shorter jid, or null, is used as is.
            if (jid != null && jid.length() > 18) {
               jid = jid.substring(0, 18);
            }

            this.accountNameField.setText(jid);
         } else {
            this.accountNameField.setText(this.accountNameValue);
         }

         this.addItem(this.accountNameField);
         if (this.langCode == null) {
            // Maps the device's two-letter code to a three-letter code and name. For example, "de"
            // gives "deu" and "German", and any unlisted code such as "sv" falls back to "eng" and
            // "English". This runs only while langCode is null, so a choice from mode 13 survives
            // rebuilds.
            String language = Nimbuzz.getLanguageCode();
            if (language.equals("en")) {
               this.langCode = "eng";
               this.langName = "English";
            } else if (language.equals("it")) {
               this.langCode = "ita";
               this.langName = "Italian";
            } else if (language.equals("de")) {
               this.langCode = "deu";
               this.langName = "German";
            } else if (language.equals("nl")) {
               this.langCode = "nld";
               this.langName = "Dutch";
            } else if (language.equals("es")) {
               this.langCode = "spa";
               this.langName = "Spanish";
            } else if (language.equals("fr")) {
               this.langCode = "fra";
               this.langName = "French";
            } else if (language.equals("pt")) {
               this.langCode = "por";
               this.langName = "Portuguese";
            } else {
               this.langCode = "eng";
               this.langName = "English";
            }
         }

         this.addItem(new MultiLineLabel(0, 20, 8, 4, 2, 2, this, langLabel + ": " + this.langName, this.textFont));
         // The text font in its underlined style, with the same face and size, so the button reads
         // as a link.
         this.languageButton = new Button(0, 20, 4, 0, 2, 2, this, Font.getFont(this.textFont.getFace(), Font.STYLE_UNDERLINED, this.textFont.getSize()), null, null, null, ChatController.loadText(RosterScreen.CHANGE_LANGUAGE_TEXT));
         // Fire on this focused link saves the fields and requests the language list.
         this.languageButton.setFocusable(true);
         this.addItem(this.languageButton);
         break;
      }
      case 13: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_LANGUAGE)));
         // attached must be a non-null Vector here; only each pair's name, at index 1, is listed.
         Vector languages = (Vector)this.attached;
         this.langChoice = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 3, this.textFont);
         String[] languageNames = new String[languages.size()];

         for(int i = 0; i < languages.size(); ++i) {
            languageNames[i] = ((String[])languages.elementAt(i))[1];
         }

         this.langChoice.setItems(languageNames);
         this.addItem(this.langChoice);
         break;
      }
      case 17:
      case 18: {
         this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, ChatController.loadText(RosterScreen.TITLE_SELECT_CONTACTS)));
         String title = ChatController.loadText(RosterScreen.SELECT_CONTACTS_TEXT);
         // Both modes list the contacts a file can be sent to; only the header differs.
         if (this.mode == 18) {
            title = ChatController.loadText(RosterScreen.PENDING_ACTION_TEXT);
            this.filterItems(1);
         }

         if (this.mode == 17) {
            title = ChatController.loadText(RosterScreen.PENDING_REQUEST_TEXT);
            this.filterItems(1);
         }

         if (this.items != null) {
            this.choices = new ChoiceGroup(this.screenWidth, this.viewHeight, 4, this, 2, this.textFont);
            this.addItem(this.choices);
            this.choices.setHeader(title, this.textFont);
            int count = this.items.size();
            String[] names = new String[count];

            for(int i = 0; i < count; ++i) {
               Contact c = (Contact)this.items.elementAt(i);
               names[i] = c.displayName;
               if (!c.network.equals("nimbuzz")) {
                  names[i] = names[i] + " (" + c.networkLabel + ")";
               }
            }

            this.choices.setItems(names);
         }
         break;
      }
      }

      switch(this.mode) {
      case 1:
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_ACCEPT));
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_REJECT));
         break;
      case 2:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         break;
      case 3:
         // The soft keys depend on the chosen network. A "yahoo" or "xmpp" absent from services
         // gets Later and Connect. "msn" with "live" listed gets only OK, as does a listed
         // "yahoo". Home, "gtalk", a listed "xmpp", and "msn" without "live" get Back and OK.
         boolean liveEnabled = this.controller.hasService("live") && services != null && services.indexOf("live") != -1;
         if ((services == null || services.indexOf(selectedNetwork) == -1) && !selectedNetwork.equals("msn") && !selectedNetwork.equals("nimbuzz") && !selectedNetwork.equals("gtalk")) {
            this.setRightCommand(ChatController.loadText(RosterScreen.CMD_LATER));
            this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_CONNECT));
         } else if (selectedNetwork.equals("msn") && liveEnabled) {
            this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         } else if ((selectedNetwork.equals("msn") || selectedNetwork.equals("aim") || selectedNetwork.equals("icq") || selectedNetwork.equals("skype") || selectedNetwork.equals("yahoo")) && services != null && services.indexOf(selectedNetwork) != -1) {
            this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         } else {
            this.setRightCommand(ChatController.loadText(RosterScreen.CMD_BACK));
            this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         }
         break;
      case 4:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      case 5:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      case 6:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      case 7:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_SELECT));
         break;
      case 8:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      // Mode 10 has only an OK key; no right command is set.
      case 10:
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      case 11:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_CANCEL));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_OK));
         break;
      case 12:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_BACK));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_REGISTER));
         break;
      case 13:
         // The language list sets only Back; picking is done with the fire key, which copies the
         // choice and returns to mode 12.
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_BACK));
         break;
      case 17:
      case 18:
         this.setRightCommand(ChatController.loadText(RosterScreen.CMD_BACK));
         this.setLeftCommand(ChatController.loadText(RosterScreen.CMD_SELECT));
      }

   }

   public void onLeftSoftKey() {
      Contact c;
      switch(this.mode) {
      case 1:
         // Accepting sends presence 7, then a group update with no name and no groups, then
         // presence 5, before the caller is told.
         this.controller.getActiveController().sendPresence(7, this.contact.address, "0", 0);
         // Accepting sends, in order, presence 7, a roster item with null name, 0 and null groups,
         // and presence 5. Without a caller, nothing else happens after the three requests.
         this.controller.getActiveController().sendRosterItem(this.contact.address, null, 0, null);
         this.controller.getActiveController().sendPresence(5, this.contact.address, "0", 0);
         if (this.caller != null) {
            this.caller.handleEvent(1, this.menuIndex);
         }
         break;
      default:
         break;
      case 3: {
         boolean liveEnabled = this.controller.hasService("live") && services != null && services.indexOf("live") != -1;
         // Of the values set in mode 3, "nimbuzz", "gtalk" and a connected "xmpp" (the ones mode 3
         // gave a contact ID field) take this branch; the other networks go to the else branch below.
         if (!selectedNetwork.equals("msn") && !selectedNetwork.equals("aim") && !selectedNetwork.equals("icq") && !selectedNetwork.equals("skype") && !selectedNetwork.equals("yahoo") && (!selectedNetwork.equals("xmpp") || services != null && services.indexOf("xmpp") != -1)) {
            // An empty trimmed ID focuses the field and shows dialog 3; nothing is sent.
            if (this.contactIdInput.getText().trim().length() == 0) {
               this.selectItem(this.contactIdInput);
               this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.CONTACT_ID_REQUIRED), this);
               return;
            }

            String screenName = null;
            if (this.homeNetworkButton.isChecked()) {
               String username = this.contactIdInput.getText().trim();
               // On the home network, anything from the first "@" on is dropped and the server
               // domain is appended. For example, "alice@other" and "alice" both become "alice@"
               // plus the domain.
               int pos = username.indexOf("@");
               if (pos != -1) {
                  username = username.substring(0, pos);
               }

               screenName = username + "@" + ChatController.getServerDomain();
            } else if (this.gtalkButton.isChecked() && this.contactIdInput.getText().indexOf("@") == -1) {
               this.selectItem(this.contactIdInput);
               this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.GTALK_ADDRESS_REQUIRED), this);
               return;
            }

            if (screenName == null) {
               screenName = this.contactIdInput.getText().trim();
            }

            // The final address, whether built or typed, must pass isAlphanumericJid; otherwise
            // dialog 3 is shown.
            if (!ChatController.isAlphanumericJid(screenName)) {
               this.selectItem(this.contactIdInput);
               this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.INVALID_CONTACT_ID), this);
               return;
            }

            // contacts on other networks are addressed through the network's subdomain of the server
            boolean convert = !selectedNetwork.equals("nimbuzz") && (!selectedNetwork.equals("gtalk") || services != null && services.indexOf("gtalk") != -1);
            if (convert) {
               String username = screenName.replace('@', '%');
               screenName = username + "@" + selectedNetwork + "." + ChatController.getServerDomain();
            }

            // The final address is compared with every known contact. The first match shows dialog
            // 3 with that contact's name and stops before any request is sent.
            Contact[] all = this.controller.getContactArray();

            for(int i = 0; i < all.length; ++i) {
               if (all[i].matchesAddress(screenName)) {
                  String displayName = all[i].displayName;
                  this.controller.showProgressDialog(3, null, ChatController.formatSingle(RosterScreen.CONTACT_EXISTS_FORMAT, displayName), this);
                  return;
               }
            }

            // The add request is presence 5 to the final address, with a null second value,
            // followed by a return to the roster.
            this.controller.getActiveController().sendPresence(5, screenName, null, 0);
            this.controller.showRoster();
            break;
         } else {
            // A network that is already connected has nothing to add here, so OK returns to the
            // network choice.
            if (selectedNetwork.equals("msn") && liveEnabled) {
               this.mode = 2;
               this.resetScroll();
               return;
            }

            if (services != null && services.indexOf(selectedNetwork) != -1) {
               this.mode = 2;
               this.resetScroll();
               return;
            }

            // An unconnected "msn" opens login form 9 for "live" when the controller has that
            // service, and otherwise does nothing. Other networks open the form under their own
            // name.
            if (selectedNetwork.equals("msn")) {
               if (this.controller.hasService("live")) {
                  this.controller.showLoginForm(9, "live");
                  return;
               }
            } else {
               this.controller.showLoginForm(9, selectedNetwork);
            }
            break;
         }
      }
      case 4: {
         String current = this.contact.getNickname();
         // Clearing an existing nickname sends the roster item with a null name and the contact's
         // current groups. The local nickname is then cleared and the contact re-sorted.
         if (this.nicknameInput.getText().length() == 0 && current != null) {
            this.controller.getActiveController().sendRosterItem(this.contact.address, null, 0, this.contact.groups);
            this.contact.setNickname(null);
            this.controller.resortInGroups(this.contact);
         } else if (this.nicknameInput.getText().length() > 0 && (current == null || !current.equals(this.nicknameInput.getText()))) {
            this.controller.getActiveController().sendRosterItem(this.contact.address, this.nicknameInput.getText(), 0, this.contact.groups);
            this.contact.setNickname(this.nicknameInput.getText());
            this.controller.resortInGroups(this.contact);
         }

         this.controller.showRoster();
         break;
      }
      case 5: {
         // The invite array is sized by the selection count and filled in selection order.
         int count = this.choices.countSelected();
         if (count == 0) {
            this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         int pos = 0;
         boolean[] sel = this.choices.getSelected();
         Contact[] invites = new Contact[count];

         for(int idx = 0; idx < sel.length; ++idx) {
            if (sel[idx]) {
               // idx is valid for items because the labels were built from items in the same order
               // after the removals.
               invites[pos] = (Contact)this.items.elementAt(idx);
               ++pos;
            }
         }

         // sent is set before dialog 2 opens, so confirming, cancelling or a timeout on that
         // dialog goes to the roster.
         this.controller.getActiveController().sendRosterInvite(invites, this.contact);
         this.sent = true;
         this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.SHARE_SENT_TEXT), this);
         break;
      }
      case 6: {
         if (this.choices.countSelected() == 0) {
            this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         boolean[] sel = this.choices.getSelected();

         // Each selected contact gets a roster item with its own groups, then presence 5, in array
         // order.
         for(int idx = 0; idx < sel.length; ++idx) {
            if (sel[idx]) {
               this.controller.getActiveController().sendRosterItem(this.contacts[idx].address, null, 0, this.contacts[idx].groups);
               this.controller.getActiveController().sendPresence(5, this.contacts[idx].address, "0", 0);
            }
         }

         this.controller.showRoster();
         break;
      }
      case 7:
      case 8: {
         // A null or empty list means no picker was built, so the key does nothing.
         if (this.items == null || this.items.size() <= 0) {
            break;
         }

         if (this.choices.countSelected() == 0) {
            this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         boolean[] sel = this.choices.getSelected();
         // The selected contacts are gathered in list order into one new group, named with the
         // loaded new-group text.
         ContactGroup newContacts = new ContactGroup(ChatController.loadText(RosterScreen.NEW_GROUP_NAME));

         for(int idx = 0; idx < sel.length; ++idx) {
            if (sel[idx]) {
               newContacts.addItem(this.items.elementAt(idx));
            }
         }

         // Mode 7 writes a text message to the selected contacts, and mode 8 starts a group chat
         // with them.
         if (this.mode != 7) {
            if (this.mode != 8) {
               break;
            }

            this.controller.getPreferences().startGroupChat(newContacts);
         } else {
            this.controller.getPreferences().writeToPicked(newContacts);
         }

         // Neither path shows the roster here; the screen stays as it is after handing the group
         // over.
         return;
      }
      case 10:
         this.controller.showChatScreen();
         break;
      case 11: {
         if (this.choices.countSelected() == 0) {
            this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         // The chat screen's current item is taken as the group chat. Its id addresses the
         // invites.
         ContactGroup group = (ContactGroup)this.controller.getChatScreen().getCurrent();
         // The address array is sized by the selection count and filled in list order.
         String[] addresses = new String[this.choices.countSelected()];
         int pos = 0;
         boolean[] sel = this.choices.getSelected();

         for(int idx = 0; idx < sel.length; ++idx) {
            if (sel[idx]) {
               addresses[pos] = this.contacts[idx].address;
               ++pos;
            }
         }

         this.controller.getActiveController().sendMucInvites(group.id, addresses);
         this.controller.showChatScreen();
         break;
      }
      case 12:
         // The phone number is checked before the account name. The first blank one shows a status
         // message and stops.
         if (this.phoneField != null && ChatController.isBlank(this.phoneField.getText())) {
            this.controller.showStatus(ChatController.loadText(RosterScreen.PHONE_NUMBER_REQUIRED), true, false);
            return;
         }

         if (this.accountNameField != null && ChatController.isBlank(this.accountNameField.getText())) {
            this.controller.showStatus(ChatController.loadText(RosterScreen.ACCOUNT_NAME_REQUIRED), true, false);
            return;
         }

         // The roster is shown first, then the registering dialog, id 1, above it.
         this.controller.showRoster();
         this.controller.showDialogWithTitle(1, null, null, ChatController.loadText(RosterScreen.REGISTERING_TEXT), this);
         // The controller is registered as listener before the request is sent, so it is in place for
         // the reply.
         this.controller.getActiveController().setListener(this.controller);
         // Sends a one-element array holding the trimmed phone, the trimmed account name and
         // langCode. langCode is set by this point because mode 12's onShow fills a default.
         this.controller.getActiveController().sendSmsInvites(new String[]{this.phoneField.getText().trim()}, this.accountNameField.getText().trim(), this.langCode);
         break;
      case 17:
         if (this.choices.countSelected() == 0) {
            this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         // With a selection made, a SettingsStore built on this screen is moved to its root.
         // onFolderListed answers a listing in mode 17.
         SettingsStore entry = new SettingsStore(this);
         entry.goRoot();
         break;
      case 18:
         if (this.choices.countSelected() == 0) {
            this.controller.showProgressDialog(2, null, ChatController.loadText(RosterScreen.NOTHING_SELECTED_TEXT), this);
            return;
         }

         // Only the choice's selected index is used to pick the contact, and the send screen opens
         // with 8, null and false.
         c = (Contact)this.items.elementAt(this.choices.getSelectedIndex());
         this.controller.showFileSendScreen(8, null, false, c);
      }

   }
}
