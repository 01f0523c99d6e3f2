/*
 * Drives the gateway account screens: a list of services (state 19), a username and password form
 * that adds an account for a service (state 9), and an email form (state 21). The constructor
 * turns modes 10, 12, 17 and 20 into states 9, 11, 16 and 19 with isRegistration set. onShow
 * builds the items and soft key labels for the current state. onSubmit, onSelect and onConfirm
 * send requests through the active controller after making this form its stanza listener, so
 * replies come back to onStanza, which shows the result dialog. onConfirm, onCancel and onTimeout
 * then move between states, calling resetScroll after each change. The static accountId and
 * displayName hold the chosen service from the request until its reply, and across form instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoginForm extends ChatScreen implements StanzaListener, KeyHandler {
   /**
    * Set by onSelect only when the controller already has an account for the chosen service;
    * onStanza reads it in state 19 to label and route the reply.
    */
   private String selectedService;
   /**
    * True when built from modes 10, 12, 17 or 20. It picks the Done or Close label, dialog 48 or
    * 47 for removal, and login mode 10 or 9 when the list reopens the add form.
    */
   private boolean isRegistration = false;
   /**
    * Selects what onShow builds and how keys, dialogs and replies are handled: 9 the add form, 11
    * and 12 a removal in progress, 16 a continue/skip step, 19 the service list, 21 the email
    * form.
    */
   private int state;
   private TextInput userField;
   /**
    * Holds the service key for state 9 (cast to String in onShow) and the current email for state
    * 21, where onSubmit compares the trimmed entry against it.
    */
   private Object initialValue;
   private TextInput passwordField;
   private TextInput emailField;
   /**
    * Set by onStanza when a removal reply in state 11 or 12 succeeds; onConfirm in state 9 reads
    * it together with accountAdded.
    */
   private boolean accountRemoved = false;
   private boolean accountAdded = false;
   /**
    * Service keys in the same order as the buttons onShow adds, available ones first; onSelect
    * reads it by focus index.
    */
   private Vector serviceList;
   /**
    * Service key such as the one passed in as initialValue; the transport address is built from it
    * as accountId + "." + server domain, and a successful removal drops it from the gateway
    * accounts.
    */
   private static String accountId;
   /**
    * Label from Contact.toNetworkLabel for accountId, filled into the titles and result messages.
    */
   private static String displayName;
   /**
    * Last text read from the email field; never null after onSubmit, since null becomes "".
    */
   private static String emailText;

   /**
    * Example: mode 12 gives state 11 with isRegistration true; any other mode, such as 9 or 21,
    * becomes the state itself with isRegistration false.
    */
   public LoginForm(int mode) {
      switch (mode) {
         case 10:
            this.state = 9;
            this.isRegistration = true;
            break;
         case 12:
            this.state = 11;
            this.isRegistration = true;
            break;
         case 17:
            this.state = 16;
            this.isRegistration = true;
            break;
         case 20:
            this.state = 19;
            this.isRegistration = true;
            break;
         default:
            this.state = mode;
      }

   }

   public LoginForm(int mode, Object initialValue) {
      this(mode);
      this.initialValue = initialValue;
   }

   /**
    * Menu choices are ignored on this screen.
    */
   public void onMenuChoice(MenuList item) {
   }

   /** The left soft key carries the Cancel/Close label, the right one OK; fire selects. */
   public void onLeftSoftKey() {
      this.onBack();
   }

   public void onRightSoftKey() {
      this.onSubmit();
   }

   public void onFireKey() {
      this.onSelect();
   }

   /**
    * A service counts as available only when the controller reports an account for it; all others go
    * to unavailable.
    */
   private void addService(String service, Vector available, Vector unavailable) {
      if (!controller.hasService(service)) {
         unavailable.addElement(service);
      } else {
         available.addElement(service);
      }

   }

   public void paintContent(Graphics graphics) {
   }

   /**
    * Only states 9, 10 and 21 act on OK; the result of a request arrives later in onStanza.
    */
   public void onSubmit() {
      switch (this.state) {
         case 9:
         case 10:
            // Cleared before each attempt so onConfirm leaves the form only after a success
            // reply to this login.
            this.accountAdded = false;

            // The exception carries the label of the first empty field to the single catch.
            // Example: username "bob" and an empty password select the password field and show the
            // required-field message formatted with the password label.
            try {
               if (this.userField.getText().length() == 0) {
                  this.selectItem(this.userField);
                  throw new Exception(ChatController.loadText(RosterScreen.USERNAME));
               }

               if (this.passwordField.getText().length() == 0) {
                  this.selectItem(this.passwordField);
                  throw new Exception(ChatController.loadText(RosterScreen.PASSWORD));
               }
            } catch (Exception ex) {
               String message = ex.getMessage();
               this.controller.showProgressDialog(3, null, ChatController.formatSingle(RosterScreen.FIELD_REQUIRED, message), this);
               return;
            }

            // Dialog 1 shows the adding-account text while the register request is sent.
            this.controller
               .showDialogWithTitle(
                  1, null, null, ChatController.formatSingle(RosterScreen.ADDING_ACCOUNT, displayName), this
               );
            // The listener is set before the request so the transport reply reaches onStanza.
            this.controller.getActiveController().setListener(this);
            // Example: accountId "x" with server domain "d" gives the address "x.d", sent with the
            // entered username and password.
            String account = accountId + "." + ChatController.getServerDomain();
            this.controller.getActiveController().registerTransport(account, this.userField.getText(), this.passwordField.getText());
            return;
         case 21:
            emailText = this.emailField.getText();
            if (emailText == null) {
               emailText = "";
            }

            if (emailText.trim().equals((String)this.initialValue)) {
               this.controller.showRoster();
            } else if (emailText.trim().equals("") || ChatController.isValidEmail(emailText)) {
               this.controller.showRoster();
               this.controller.showDialogWithTitle(1, null, null, ChatController.loadText(RosterScreen.UPDATING_EMAIL), this);
               this.controller.getActiveController().setListener(this);
               this.controller.getActiveController().updateEmail(emailText);
            } else {
               this.selectItem(this.emailField);
               this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.INVALID_EMAIL), this);
            }
      }

   }

   /**
    * States 9 and 16 go back to the service list, 19 and 21 return to the roster, other states of
    * 9 or more do nothing. Below 9 the roster opens, or dialog 32 during registration.
    */
   public void onBack() {
      if (this.state >= 9) {
         switch (this.state) {
            case 9:
            case 16:
               if (!this.isRegistration) {
                  this.state = 19;
               } else {
                  this.state = 19;
               }
               // Called after every state change in this class.
               this.resetScroll();
               return;
            case 19:
               this.controller.showRoster();
               return;
            case 21:
               this.controller.showRoster();
            default:
         }
      } else if (!this.isRegistration) {
         this.controller.showRoster();
      } else {
         this.controller.showDialog(32, this);
      }

   }

   /**
    * The first switch adds the items for the state, the second sets the soft key labels; state 16
    * gets labels only, and states 11 and 12 get neither.
    */
   public void onShow() {
      switch (this.state) {
         case 9:
         case 10:
            // initialValue must be the String service key here; storing it in the static accountId
            // lets onSubmit and onStanza build the address later.
            accountId = (String)this.initialValue;
            displayName = Contact.toNetworkLabel(accountId);
            String title = ChatController.formatSingle(RosterScreen.ACCOUNT_TITLE, displayName);
            this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, title));
            String intro = ChatController.formatSingle(RosterScreen.ACCOUNT_INTRO, displayName);
            MultiLineLabel introLabel = new MultiLineLabel(0, 20, 4, 0, 2, 2, this, intro, this.textFont);
            this.addItem(introLabel);
            String userLabel = ChatController.loadText(RosterScreen.USERNAME);
            this.userField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 0, 100, userLabel, this.titleFont);
            this.addItem(this.userField);
            String passwordLabel = ChatController.loadText(RosterScreen.PASSWORD);
            this.passwordField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 65536, 50, passwordLabel, this.titleFont);
            this.addItem(this.passwordField);
            break;
         case 19:
            String listTitle = ChatController.loadText(RosterScreen.SERVICES_TITLE);
            this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, listTitle));
            // addService sorts each key into these two lists by whether the controller has an
            // account for it.
            Vector available = new Vector();
            Vector unavailable = new Vector();
            // The list is reused and emptied so its positions match the buttons rebuilt below.
            if (this.serviceList == null) {
               this.serviceList = new Vector();
            } else {
               this.serviceList.removeAllElements();
            }

            // The list always shows these nine fixed service keys.
            this.addService("aim", available, unavailable);
            this.addService("gtalk", available, unavailable);
            this.addService("hyves", available, unavailable);
            this.addService("icq", available, unavailable);
            this.addService("xmpp", available, unavailable);
            this.addService("live", available, unavailable);
            this.addService("skype", available, unavailable);
            this.addService("yahoo", available, unavailable);
            this.addService("studivz", available, unavailable);
            Vector sortedAvailable = sortByName(available);
            Vector sortedUnavailable = sortByName(unavailable);
            // Services named in the controller's gateway accounts get a "(pending)" suffix on
            // their label.
            Vector pendingList = this.controller.getGatewayAccounts();
            String unavailableSuffix = " (" + ChatController.loadText(RosterScreen.UNAVAILABLE) + ")";
            int availableCount = sortedAvailable.size();

            // only the first entry of the list gets anchor 1
            int anchor = 1;
            for (int index = 0; index < availableCount; ++index) {
               if (index != 0 && anchor == 1) {
                  anchor = 0;
               }

               String service = (String)sortedAvailable.elementAt(index);
               // The contains check keeps each key in serviceList once.
               if (!this.serviceList.contains(service)) {
                  this.serviceList.addElement(service);
               }

               String label = Contact.toNetworkLabel(service);
               if (pendingList != null && pendingList.indexOf(service) != -1) {
                  StringBuffer labelBuffer = new StringBuffer();
                  labelBuffer.append(label).append(" (").append(ChatController.loadText(RosterScreen.PENDING)).append(")");
                  label = labelBuffer.toString();
               }

               Image icon = this.getServiceIcon(service, pendingList);
               Button button = new Button(0, 20, anchor, 0, 2, 2, this, this.textFont, icon, null, null, label);
               this.addItem(button);
            }

            // Example: with two available and three unavailable services only the first available
            // button keeps anchor 1; with no available services the first unavailable button gets
            // it, since position is 0 and availableCount is 0.
            int position = 0;
            while (position < sortedUnavailable.size()) {
               if ((position != 0 || availableCount != 0) && anchor == 1) {
                  anchor = 0;
               }

               String service = (String)sortedUnavailable.elementAt(position);
               if (!this.serviceList.contains(service)) {
                  this.serviceList.addElement(service);
               }

               // position is advanced here; the key for this pass was already read above.
               ++position;
               Image icon = this.getServiceIcon(service, pendingList);
               StringBuffer labelBuffer = new StringBuffer();
               // The suffix itself begins with " (", so the label reads the network label, two
               // spaces, then the unavailable text in brackets.
               labelBuffer.append(Contact.toNetworkLabel(service)).append(" ").append(unavailableSuffix);
               String label = labelBuffer.toString();
               Button button = new Button(0, 20, anchor, 0, 2, 2, this, this.textFont, icon, null, null, label);
               this.addItem(button);
            }
            break;
         case 21:
            String emailTitle = ChatController.loadText(RosterScreen.EMAIL_TITLE);
            this.setTitle(ChatController.ellipsize(this.titleFont, this.screenWidth, emailTitle));
            String emailIntro = ChatController.loadText(RosterScreen.EMAIL_INTRO);
            MultiLineLabel emailLabel = new MultiLineLabel(0, 20, 4, 0, 2, 2, this, emailIntro, this.textFont);
            this.addItem(emailLabel);
            // Stays "" unless initialValue is a String, so the field never receives null.
            String currentValue = "";
            if (this.initialValue != null && this.initialValue instanceof String) {
               currentValue = (String)this.initialValue;
            }

            String fieldLabel = ChatController.loadText(RosterScreen.EMAIL);
            this.emailField = new TextInput(0, 20, 4, 0, 2, 2, this, this.textFont, 1, 60, fieldLabel, this.titleFont);
            this.emailField.setText(currentValue);
            this.addItem(this.emailField);
      }

      switch (this.state) {
         case 9:
         case 10:
            String cancelLabel = ChatController.loadText(RosterScreen.CANCEL);
            this.setLeftCommand(cancelLabel);
            String okLabel = ChatController.loadText(RosterScreen.OK);
            this.setRightCommand(okLabel);
            break;
         case 16:
            String continueLabel = ChatController.loadText(RosterScreen.CONTINUE);
            this.setLeftCommand(continueLabel);
            String skipLabel = ChatController.loadText(RosterScreen.SKIP);
            this.setRightCommand(skipLabel);
            break;
         case 19:
            if (this.isRegistration) {
               String doneLabel = ChatController.loadText(RosterScreen.DONE);
               this.setLeftCommand(doneLabel);
            } else {
               String closeLabel = ChatController.loadText(RosterScreen.CLOSE);
               this.setLeftCommand(closeLabel);
            }
            break;
         case 21:
            String emailCancelLabel = ChatController.loadText(RosterScreen.CANCEL);
            this.setLeftCommand(emailCancelLabel);
            String emailOkLabel = ChatController.loadText(RosterScreen.OK);
            this.setRightCommand(emailOkLabel);
      }

   }

   /**
    * Only IQ stanzas are handled. Type 4 is an error reply: code 406 gets its own text, otherwise
    * the stanza's error text, and the generic error text when there is none. Other replies are
    * routed by kind and by the current state.
    */
   public void onStanza(XmlElement element, int type) {
      if (element instanceof IqStanza) {
         IqStanza iq = (IqStanza)element;
         if (type == 4) {
            String message = null;
            switch (ChatController.getErrorCode(iq)) {
               case 406:
                  message = ChatController.loadText(RosterScreen.ERROR_NOT_ACCEPTABLE);
                  break;
               default:
                  break;
            }

            if (message == null) {
               message = ChatController.getErrorText(iq);
            }

            if (message == null) {
               this.controller.showProgressDialog(3, null, ChatController.loadText(RosterScreen.ERROR_GENERIC), this);
            } else {
               this.controller.showProgressDialog(3, null, message, this);
            }
         } else if (ChatController.isTransportRegistrationResult(iq)) {
            // Answer to the register request from onSubmit; IQ type 3 is treated as success here
            // and in the removal branch.
            if (this.state == 9 || this.state == 10) {
               if (iq.getIqType() == 3) {
                  // Lets onConfirm leave the form once this dialog is confirmed.
                  this.accountAdded = true;
                  // The added-account text has two placeholders, both filled with displayName.
                  String[] args = new String[]{displayName, displayName};
                  String text = ChatController.formatPlaceholders(RosterScreen.ACCOUNT_ADDED, args);
                  this.controller.showProgressDialog(3, null, text, this);
               } else {
                  String text = ChatController.loadText(RosterScreen.ACCOUNT_ADD_FAILED);
                  this.controller.showProgressDialog(3, null, text, this);
               }
            } else if (this.state == 11 || this.state == 12) {
               if (iq.getIqType() == 3) {
                  this.accountRemoved = true;
                  this.controller.getGatewayAccounts().removeElement(accountId);
                  String text = ChatController.formatSingle(RosterScreen.ACCOUNT_REMOVED, displayName);
                  this.controller.showProgressDialog(3, null, text, this);
               } else {
                  String text = ChatController.loadText(RosterScreen.ACCOUNT_REMOVE_FAILED);
                  this.controller.showProgressDialog(3, null, text, this);
               }
            } else if (this.state == 19) {
               if (ChatController.isRegistered(iq)) {
                  displayName = Contact.toNetworkLabel(this.selectedService);
                  String userKey;
                  // The username is read from child "user" for key "msn" and from "username" for
                  // every other key.
                  if (this.selectedService.equals("msn")) {
                     userKey = "user";
                  } else {
                     userKey = "username";
                  }

                  String userName = ChatController.getChildText(iq, userKey);
                  // When no username is found, no prompt is shown.
                  if (userName != null) {
                     StringBuffer buffer = new StringBuffer();
                     String header = ChatController.formatSingle(RosterScreen.REMOVE_ACCOUNT_PROMPT, displayName);
                     buffer.append(header + "\n\n");
                     buffer.append(userName + "\n\n");
                     buffer.append(ChatController.loadText(RosterScreen.REMOVE_ACCOUNT_QUESTION));
                     if (this.isRegistration) {
                        // Confirming dialog 48 or 47 leads onConfirm to state 12 or 11 and sends
                        // the removal.
                        this.controller
                           .showDialogWithTitle(48, null, null, buffer.toString(), this);
                     } else {
                        this.controller
                           .showDialogWithTitle(47, null, null, buffer.toString(), this);
                     }
                  }
               } else {
                  this.controller.closeDialog();
                  if (!this.isRegistration) {
                     // Mode 9 stays mode 9; mode 10 becomes state 9 with isRegistration true, so
                     // the registration flow carries over to the new form.
                     this.controller.showLoginForm(9, this.selectedService);
                  } else {
                     this.controller.showLoginForm(10, this.selectedService);
                  }
               }
            }
         } else if (ChatController.isUpdateEmailResult(iq)) {
            // An email update reply is reported in the status line instead of a dialog.
            this.controller.showStatus(ChatController.loadText(RosterScreen.EMAIL_UPDATED), false, false);
         }
      }

   }

   /**
    * Each known key maps to an image named after it plus "online"; "live" and "msn" share one
    * image, and an unknown key gives null.
    */
   public Image getServiceIcon(String service, Vector pendingList) {
      Image icon = null;
      if (service.equals("aim")) {
         icon = this.controller.getAssets().loadImage("aimonline");
      } else if (service.equals("gtalk")) {
         icon = this.controller.getAssets().loadImage("gtalkonline");
      } else if (service.equals("hyves")) {
         icon = this.controller.getAssets().loadImage("hyvesonline");
      } else if (service.equals("icq")) {
         icon = this.controller.getAssets().loadImage("icqonline");
      } else if (service.equals("xmpp")) {
         icon = this.controller.getAssets().loadImage("xmpponline");
      } else if (service.equals("live") || service.equals("msn")) {
         icon = this.controller.getAssets().loadImage("msnonline");
      } else if (service.equals("yahoo")) {
         icon = this.controller.getAssets().loadImage("yahooonline");
      } else if (service.equals("skype")) {
         icon = this.controller.getAssets().loadImage("skypeonline");
      } else if (service.equals("studivz")) {
         icon = this.controller.getAssets().loadImage("studivzonline");
      }

      return icon;
   }

   public boolean handlePointer(int x, int y) {
      return false;
   }

   /**
    * Insertion sort of service keys by their network label, ascending by String.compareTo, so
    * uppercase sorts before lowercase. Equal labels keep input order, non-String elements are
    * dropped, and an empty vector is returned as the same instance. Example: labels B, A, C give
    * [B], then A is inserted at 0 giving [A, B], then C is not below A or B and is appended after
    * the last position, giving [A, B, C].
    */
   public static Vector sortByName(Vector services) {
      Vector sorted = services;
      int count = services.size();
      if (count > 0) {
         sorted = new Vector(count);

         for(int index = 0; index < count; ++index) {
            Object element = services.elementAt(index);
            if (element instanceof String) {
               String label = (String)element;
               label = Contact.toNetworkLabel(label);
               if (sorted.size() == 0) {
                  sorted.addElement(element);
               } else {
                  int sortedCount = sorted.size();

                  for(int position = 0; position < sortedCount; ++position) {
                     Object existing = sorted.elementAt(position);
                     String existingLabel = (String)existing;
                     existingLabel = Contact.toNetworkLabel(existingLabel);
                     if (label.compareTo(existingLabel) >= 0) {
                        // A label not below any existing entry is appended only once the last
                        // position is reached.
                        if (position == sortedCount - 1) {
                           sorted.addElement(element);
                           break;
                        }
                     } else {
                        sorted.insertElementAt(element, position);
                        break;
                     }
                  }
               }
            }
         }
      }

      return sorted;
   }

   /**
    * State 9 leaves the form only after a successful add or removal reply; outside registration
    * the controller is reset first. States 11 and 12 return to the list after the result dialog 3,
    * with 12 also restoring isRegistration. In other states dialog 3 closes (state 21) or opens
    * the roster, dialog 2 closes, dialogs 47 and 48 start the removal, and any other id opens the
    * roster.
    */
   public void onConfirm(int dialogId) {
      switch (this.state) {
         case 9:
            this.controller.closeDialog();
            if (!this.accountAdded && !this.accountRemoved) {
               this.controller.closeDialog();
               return;
            }

            if (!this.isRegistration) {
               this.controller.reset();
               this.state = 19;
            } else {
               this.state = 19;
            }

            this.resetScroll();
            break;
         case 11:
            this.controller.closeDialog();
            if (dialogId == 3) {
               this.state = 19;
               this.resetScroll();
            }
            break;
         case 12:
            this.controller.closeDialog();
            if (dialogId == 3) {
               this.state = 19;
               this.isRegistration = true;
               this.resetScroll();
            }
            break;
         case 16:
            this.state = 19;
            this.resetScroll();
            break;
         default:
            if (dialogId == 3) {
               if (this.state == 21) {
                  this.controller.closeDialog();
               } else {
                  this.controller.showRoster();
               }
            } else if (dialogId == 2) {
               this.controller.closeDialog();
            } else if (dialogId != 47 && dialogId != 48) {
               this.controller.showRoster();
            } else {
               if (dialogId == 47) {
                  this.state = 11;
               } else {
                  this.state = 12;
               }

               // Cleared before the removal request; onStanza sets it again only on a success
               // reply.
               this.accountRemoved = false;
               this.controller
                  .showProgressDialog(1, null, ChatController.formatSingle(RosterScreen.REMOVING_ACCOUNT, displayName), this);
               this.controller.getActiveController().setListener(this);
               // The removal address is built the same way as in onSubmit, from the static
               // accountId.
               this.controller.getActiveController().removeTransportRegistration(accountId + "." + ChatController.getServerDomain());
            }
      }

   }

   /**
    * Dialog 47 or state 11 reopens the list with mode 19; dialog 48 or state 12 uses mode 20,
    * which the constructor turns into state 19 with isRegistration set.
    */
   public void onTimeout(int dialogId) {
      if (dialogId == 47 || this.state == 11) {
         this.controller.showLoginForm(19);
      } else if (dialogId == 48 || this.state == 12) {
         this.controller.showLoginForm(20);
      } else {
         this.controller.closeDialog();
      }
   }

   /**
    * State 9 goes back to the list; dialog 47 or state 12 go to the list; dialog 48 goes to the
    * list with isRegistration set; any other case only closes the dialog.
    */
   public void onCancel(int dialogId) {
      if (this.state == 9) {
         if (!this.isRegistration) {
            this.state = 19;
         } else {
            this.state = 19;
         }
         this.resetScroll();
      } else if (dialogId == 47 || this.state == 12) {
         this.state = 19;
         this.resetScroll();
      } else if (dialogId == 48 || this.state == 12) {
         this.state = 19;
         this.isRegistration = true;
         this.resetScroll();
      } else {
         this.controller.closeDialog();
      }

   }

   /**
    * Only state 19 reacts to the fire key. A service without an account shows its own dialog id
    * (20 to 27 or 34); one with an account sends a registration query whose reply onStanza handles
    * in state 19.
    */
   public void onSelect() {
      switch (this.state) {
         case 19:
            // Relies on serviceList positions matching the list buttons built in onShow.
            String service = (String)this.serviceList.elementAt(super.focusIndex);
            if (!this.controller.hasService(service)) {
               if (service.equals("gtalk")) {
                  this.controller.showDialog(24, this);
               } else if (service.equals("live")) {
                  this.controller.showDialog(34, this);
               } else if (service.equals("aim")) {
                  this.controller.showDialog(20, this);
               } else if (service.equals("icq")) {
                  this.controller.showDialog(21, this);
               } else if (service.equals("skype")) {
                  this.controller.showDialog(23, this);
               } else if (service.equals("yahoo")) {
                  this.controller.showDialog(22, this);
               } else if (service.equals("hyves")) {
                  this.controller.showDialog(25, this);
               } else if (service.equals("xmpp")) {
                  this.controller.showDialog(26, this);
               } else if (service.equals("studivz")) {
                  this.controller.showDialog(27, this);
               }
            } else {
               this.selectedService = service;
               if (this.selectedService != null) {
                  accountId = this.selectedService;
                  displayName = Contact.toNetworkLabel(this.selectedService);
                  String progressText = ChatController.formatSingle(RosterScreen.CHECKING_ACCOUNT, displayName);
                  this.controller.showDialogWithTitle(1, null, null, progressText, this);
                  // The listener is set before the query so its reply reaches onStanza.
                  this.controller.getActiveController().setListener(this);
                  String account = this.selectedService + "." + ChatController.getServerDomain();
                  this.controller.getActiveController().requestTransportRegistration(account);
               }
            }
         default:
      }
   }

   public int getContentHeight() {
      return super.getContentHeight();
   }

   /**
    * The full screen width is reported as the content width.
    */
   public int getContentWidth() {
      return super.getScreenWidth();
   }
}
