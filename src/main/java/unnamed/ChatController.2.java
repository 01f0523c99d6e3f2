package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatController implements KeyHandler, ControllerEvents, StanzaListener, ViewListener, Runnable,
  PlayerListener {

public static final char[] symbols;
public static final Font DEFAULT_FONT;
public static final Font BOLD_FONT;
public static final Font mediumFont;
public static final Font LARGE_FONT;
public static final Font LARGE_FONT2;

private static SettingsStore account;
private static MenuList profile;
private static BoundedHashtable chatManager;
private static int[] colorIndices;
private static Player player;
private static ChatController instance;

private static Hashtable contacts;
private static StringBuffer logBuffer;
private static ChatScreen2 chatController;
private static RosterScreen rosterView;

private static boolean paused;
private static boolean active2;
private static boolean busy2;
private static SettingsStore idleSession;
private static ChatController displayController;
private static ChatScreen currentScreen2;
private static ChatController chatController2;
private static int[] greenGradient;
private static String lastError;
private static boolean initialized;
public static int[] keyCodes;
public static int clientMode;

private Timer timer;
private XmppStream chatChannel;

private IntCallback notifier;
private StanzaListener listener;
private ViewListener callback;

private Vector outbox;
private boolean amrSupported;
public boolean busy;
public long fileSize;
public String currentCommand;
public int keyAction;
public String conferenceDomain;

public void handleStanza(XmlElement wirb) {
    try {
        if(wirb instanceof IqStanza) {
            IqStanza cpt = (IqStanza) wirb;
            switch(cpt.getIqType()) {
                case 1: {
                    XmlElement query = cpt.getQuery();

                    boolean version = false;
                    if(query != null) {
                        String namespace = query.getAttribute("xmlns");
                        if(namespace != null &&
                           namespace.equals("jabber:iq:version")) {
                            version = true;
                        }
                    }

                    if(version) {
                        String _to = cpt.getFrom();
                        String _id = cpt.getId();

                        XmlElement reply = new IqStanza();
                        reply.setAttribute("id", _id);
                        reply.setAttribute("type", "result");
                        reply.setAttribute("to", _to);

                        XmlElement child = new XmlElement("query", null, null);
                        child.setAttribute("xmlns", "jabber:iq:version");

                        XmlElement name = new XmlElement("name", child, null);
                        name.setText("Messenger MIDP");

                        XmlElement version2 = new XmlElement("version", child, null);
                        version2.setText(Nimbuzz.getVersion() + " " +
                          Nimbuzz.getBrand() + "_" + Nimbuzz.getModel());

                        child.addChild(name);
                        child.addChild(version2);
                        reply.addChild(child);

                        sendMessage(reply);
                        return;
                    }

                    boolean serviceDiscoveryQuery;
                    try { 
                        XmlElement query2 = cpt.getChild("query");
                        serviceDiscoveryQuery = query2 != null && 
                          query2.getAttribute("xmlns").equals
                          ("http://jabber.org/protocol/disco#info");
                    } catch(Exception e) {
                        serviceDiscoveryQuery = false;
                    }

                    if(serviceDiscoveryQuery) {
                        String _to = cpt.getFrom();
                        String _id = cpt.getId();

                        String verstring = Nimbuzz.getVersion();
                        if(verstring.length() == 0) verstring = "0.0.0";

                        XmlElement reply = new IqStanza();
                        reply.setAttribute("id", _id);
                        reply.setAttribute("type", "result");
                        reply.setAttribute("to", _to);
                        XmlElement child = new XmlElement ("query", null, null);
                        child.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
                        XmlElement identity = new XmlElement("identity", null, null);
                        identity.setAttribute("category", "client");
                        identity.setAttribute("type", "phone");
                        child.addChild(identity);
                        XmlElement feature = new XmlElement("feature", null, null);
                        feature.setAttribute("var", "http://jabber.org/protocol/disco#info");
                        child.addChild(feature);
                        reply.addChild(child);
                        XmlElement x = new XmlElement("x", null, null);
                        x.setAttribute("type", "result");
                        x.setAttribute("xmlns", "jabber:x:data");
                        child.addChild(x);
                        XmlElement field = new XmlElement("field", null, null);
                        field.setAttribute("var", "FORM_TYPE");
                        field.setAttribute("type", "hidden");
                        x.addChild(field);
                        XmlElement value = new XmlElement("value", null, null);
                        value.setText("http://www.messenger.example/en/protocol/clientversion");
                        field.addChild(value);

                        String language = Nimbuzz.getLanguage();
                        String[] version2 = split (verstring, '.');

                        addFormField (x, "label", "branch", "LIGHT_J2ME");
                        addFormField (x, "label", "brand", Nimbuzz.getBrand());
                        addFormField (x, "label", "model", Nimbuzz.getModel());
                        addFormField (x, "label", "major", version2[0]);
                        addFormField (x, "label", "minor", version2[1]);
                        addFormField (x, "label", "build", version2[2]);
                        addFormField (x, "label", "language", language);

                        sendMessage(reply);
                    }
                    return;
                }

                case 2: {
                    if(isRosterResult(cpt)) {
                        Contact[] contacts2 = parseRoster(cpt);
                        if(callback != null) callback.setContacts(contacts2);
                        return;
                    }
                    
                    XmlElement child = cpt.getChild("x");
                    boolean rosterX = child != null ? child.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/rosterx") : false;
                    
                    if(rosterX) {
                        String from = cpt.getFrom();
                        
                        child = cpt.getChild("x");
                        Vector v = child != null && child.getAttribute("xmlns")
                            .equals("http://jabber.org/protocol/rosterx") ?
                            child.getItems() : null;
                        if(v != null) {
                            applyRosterPush(null, from, v);
                        }
                        return;
                    }

                    if(isRosterHashResult(cpt) && listener != null) {
                        listener.onStanza(cpt, 4);
                    }
                    return;
                }

                case 3: {
                    if(isRosterResult(cpt)) {
                        Contact[] contacts2 = parseRoster(cpt);
                        if(callback != null) callback.setGroups(contacts2);
                        return;
                    }
                    
                    if(isForwardedResult(cpt)) {
                        displayController.onStanza(cpt, 3);
                        return;
                    }

                    if(!isServiceDiscoveryResult(cpt) && !isPacketDataResult(cpt) && isPingResult(cpt)) {
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(new RefreshTask(this, null), 80000, 80000);

                        // flush the stanzas queued while waiting for the ping reply
                        if (keyAction == 1 && chatChannel != null) {
                            try {
                                while(outbox.size() > 0) {
                                    chatChannel.sendNode((XmlElement)outbox.elementAt(0));
                                    outbox.removeElementAt(0);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(listener != null) listener.onStanza(wirb, 3);
                    return;
                }
                    
                case 4: {
                    if(isForwardedResult(cpt)) {
                        displayController.onStanza(cpt, 4);
                        return;
                    }
                    if(listener != null) listener.onStanza(wirb, 4);
                    return;
                }

                default:
                    break;
            }

            return;

        } else if(wirb instanceof MessageStanza) {
            MessageStanza msgstnz = (MessageStanza) wirb;
            String _message = msgstnz.getText();
            String _by, _addr;
            Contact contact = null;
            boolean hasNick = false, rosterX;
            _by = msgstnz.getFrom();

            String stamp = msgstnz.getDelayStamp();

            if(msgstnz.getType() == 3) {
                int pos = _by.indexOf("/");
                if(pos != -1) {
                    String _nick = _by.substring(pos + 1);
                    _addr = _nick + "@" + conferenceDomain;
                    contact = displayController.findContact(_addr);
                    if(contact == null) {
                        contact = new Contact(_addr, _nick, null, null, 0, null);
                    }
                }

            } else {
                contact = displayController.findContact(_by);
                if(contact == null) {
                    contact = new Contact(_by, null, null, null, 0, null);
                }
            }

            hasNick = msgstnz.getChild("nick") != null;

            if(!hasNick) {
                XmlElement child = msgstnz.getChild("x");
                rosterX = child != null ? child.getAttribute("xmlns")
                    .equals("http://jabber.org/protocol/rosterx") : false;

                if(rosterX) {
                    child = msgstnz.getChild("x");
                    Vector v = child != null && child.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/rosterx") ?
                        child.getItems() : null;
                    if(v != null) {
                        applyRosterPush(contact, _by, v);
                        return;
                    }
                    
                } else {
                    child = msgstnz.getChild("x");
                    // the code below handles chat room invites
                    boolean pInvite = child != null ? child.getChild("invite") != null : false;
                    
                    if(!pInvite) {

                        // the code below handles file transfer invites

                        XmlElement _FT = msgstnz.getChild("file");
                        boolean FTInv = _FT != null && _FT.getAttribute("xmlns")
                        .equals("http://jabber.org/protocol/si/profile/file-transfer");

                        if(FTInv) {
                            ChatController controller = displayController;
                            boolean busy = controller.busy;
                            XmlElement file = msgstnz.getChild("file");
                            // name, size, description, sender
                            String[] fileInfo = null;
                            if(file != null) {
                                String description = null;
                                String sender = msgstnz.getAttribute("from");
                                String fileName = file.getAttribute("name");
                                String size = file.getAttribute("size");
                                XmlElement desc = file.getChild("desc");
                                if(desc != null) {
                                    description = desc.getText();
                                }
                                fileInfo = new String[4];
                                fileInfo[0] = fileName;
                                fileInfo[1] = size;
                                if(description == null) {
                                    description = "";
                                }
                                fileInfo[2] = description;
                                fileInfo[3] = sender;
                            }
                            Contact owner = controller.findContact(msgstnz.getFrom());
                            if(owner == null) {
                                owner = new Contact(fileInfo[3], null, null, "none", 8, null);
                            }
                            ChatController transfer = new ChatController(0, owner.address,
                              owner.displayName, null, false);
                            transfer.currentCommand = fileInfo[0];
                            long length;
                            if(fileInfo[1] == null) {
                                length = 0L;
                            } else {
                                try {
                                    length = Long.parseLong(fileInfo[1]);
                                } catch(NumberFormatException e) {
                                    length = 0L;
                                }
                            }
                            transfer.fileSize = length;
                            SettingsStore.enqueue(6, transfer, fileInfo[2]);
                            controller.handleSoftKey(3);
                            if(rosterView != null) {
                                rosterView.onClosed();
                            }
                            if(currentScreen2 == rosterView) {
                                rosterView.reloadNotifications();
                                return;
                            }
                            return;
                        }

                        switch(msgstnz.getType()) {
                            case 1: {
                                // private chat
                                if(contact != null) {
                                    // -1 means the message carries no chat state
                                    int isComposing = msgstnz.getChatState();
                                    if(isComposing == -1) {
                                        if(_message != null && _message.length() > 0) {
                                            ChatController ses = new ChatController(0,
                                              contact.address, contact.displayName, stamp, false);
                                            
                                            SettingsStore.enqueue(1, ses, _message);
                                            if (notifier != null) {
                                                notifier.onResult(1);
                                                displayController.handleSoftKey(3);
                                                return;
                                            }
                                        }
                                    } else {
                                        contact.pending = isComposing != -1;
                                        displayController.addChatMessage(contact, null, null, isComposing);
                                        return;
                                    }
                                }
                                break;
                            }
                            
                            case 2: {
                                if(contact != null) {
                                    String res = Contact.getResourcePart(_by);
                                    if(res != null) contact.setResource(res);
                                    
                                    int isComposing = msgstnz.getChatState();
                                    contact.pending = isComposing != -1;
                                    displayController.addChatMessage(contact, _message,
                                      stamp, isComposing);
                                    if (_message != null && _message.length() > 0) {
                                        notifier.onResult(2);
                                        displayController.handleSoftKey(2);
                                        return;
                                    }
                                }
                                break;
                            }
                            
                            case 3: {
                                
                                if(contact != null && !displayController.getOwnJid().toLowerCase()
                                .startsWith(contact.address.toLowerCase())) {
                                    String nick = getSenderName(msgstnz);
                                    boolean busy = displayController.busy;
                                    Object _chatScreen = chatController.findByName(nick);
                                    if(_chatScreen != null) {
                                        ChatController controller = displayController;
                                        busy = controller.busy;
                                        if(_message != null && _message.length() > 0) {
                                            controller.switchIfIdle(_chatScreen);
                                            chatController.addMessage(_chatScreen,
                                              contact.displayName, _message, stamp);
                                        }

                                        if (_message != null && _message.length() > 0) {
                                            notifier.onResult(3);
                                            displayController.handleSoftKey(2);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            
                            case 5: {
                                if(_message == null || _message.equals("")) break;
                                
                                displayController.sendText(_message, true, true);
                                return;
                            }

                            default:
                                break;
                        }
                    } else {
                        String from = null;
                        child = msgstnz.getChild("x");
                        if(child != null) {
                            child = child.getChild("invite");
                            if(child != null) from = child.getAttribute("from");
                        }
                        
                        Contact inviter = displayController.findContact(from);

                        if(inviter != null) {
                            String name = getSenderName(msgstnz);
                            boolean busy = displayController.busy;

                            joinGroupChat(name, account.nickname, true, null);

                            String gID = from.substring(0, from.indexOf("@"));
                            ContactGroup _group = new ContactGroup(gID);
                            _group.id = name;
                            _group.displayName = from;
                            displayController.addGroup(_group);

                            Object _chatScreen = _group;
                            busy = displayController.busy;
                            chatController.addLine(_chatScreen,
                              "GROUP", parseDateTime(
                              RosterScreen.inviteText, inviter.displayName));
                            return;
                        }
                    }
                }
                
            } else {
                String _name = null;
                XmlElement child = msgstnz.getChild("nick");
                if (child != null) _name = child.getText();
                if(contact != null) {
                    if(_name != null) {
                        contact.setRosterName(_name);
                        displayController.notifyContactUpdated(contact);
                        boolean busy = displayController.busy;
                        rosterView.updateItem(contact);
                        return;
                    }
                }
            }
            
        } else if(wirb instanceof PresenceStanza) {
            PresenceStanza cpt = (PresenceStanza) wirb;
            if(cpt.getType() == 1 && listener != null) {
                listener.onStanza(cpt, cpt.getType());
            } 
            
            if(callback != null) callback.setModel(cpt);
            
        } else {
            // compression stuff
            if(isStreamFeatures(wirb)) {
                if(clientMode == 0) {
                    if(false) {
                        boolean found = false;
                        XmlElement element = wirb.getChild("compression");
                        String[] methods = null;
                        
                        if(element != null) {
                            Vector temp = element.getChildrenNamed("method");
                            if(temp != null) {
                                methods = new String[temp.size()];
                                for (int i = 0; i < methods.length; i++) {
                                    XmlElement current =
                                      (XmlElement)temp.elementAt(i);
                                    methods[i] = current.getText();
                                }
                            }
                        }
                        
                        if(methods != null) {
                            for (int i = 0; i < methods.length; i++) {
                                if(methods[i].toLowerCase().equals("nm1")) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if(found) {
                            //use NM1 for compression

                            XmlElement compressNm1 =
                              new XmlElement("compress", null, null);
                            compressNm1.setAttribute
                              ("xmlns", "http://jabber.org/protocol/compress");
                            XmlElement method = new XmlElement
                              ("method", null, null);
                            method.setText("nm1");
                            compressNm1.addChild(method);

                            sendMessage(compressNm1);
                            
                        } else {
                            setClientMode(1);
                            markBusy();
                        }
                        
                    } else {
                        setClientMode(1);
                        markBusy();
                    }
                    
                }
                
            } else if(isCompressionNamespace(wirb)) {
                String tag = wirb.getName();
                boolean _success = tag != null && tag.equals("compressed");
                
                if(_success) {
                    setClientMode(2);
                    ChatScreen closeStream = new ChatScreen(this, null);
                    closeStream.requestClose(this);
                } else {
                    setClientMode(1);
                    markBusy();
                }
            }
        }

    } catch(OutOfMemoryError oome) {
        handleOutOfMemory();
    } catch(Exception _e) {
        // stanzas that cannot be handled are dropped
    }
}
}
