package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;

public class ChatController implements KeyHandler, ControllerEvents,
		StanzaListener, ViewListener, Runnable, PlayerListener {

	public static final char[] CHAR_TABLE;
	public static final Font FONT_DEFAULT;
	public static final Font FONT_SMALL;
	public static final Font FONT_MEDIUM;
	public static final Font FONT_LARGE;
	public static final Font FONT_BOLD;
	private static SettingsStore account;
	private static MenuList profile;
	private static Config config;
	private static int[] lookupTable;
	private static Hashtable contacts;
	private static StringBuffer textBuffer;
	private static ContactWizardScreen chatState;
	private static RosterScreen rosterScreen;
	private static AccountSetupScreen menuHandler;
	private static boolean active2;
	private static boolean started;
	private static boolean ready;
	private static ChatController displayController;
	private static ChatController chatController2;
	private static boolean visible;
	private static ChatController currentChat;
	private static int[] indexTable;
	private static boolean audioFlag;
	private static ChatController activeController;
	private static int[] codeTable;
	private static boolean connecting;
	private static boolean hasPermission;
	private static int protocolVersion = 1;
	private static String lastError;
	private static boolean online;
	private static boolean quitting;
	public static StatusScreen conferenceListener;
	public static int[] valueTable;
	public static int mode;

	private Display display;
	private MainView mainView;
	private Nimbuzz midlet;
	private Vector items;
	private IntCallback notifier;
	private StanzaListener listener;
	private Vector outbox;
	public boolean busy;
	public String jid;
	public String resource;
	public String conferenceDomain;
	public String displayName;
	public String deviceModel;

	/**
	 * Only IQ stanzas are handled here. Messages, presence and other stanzas fall through
	 * unprocessed.
	 */
	public void onStanza(XmlElement stanza, int direction) {
		if (!(stanza instanceof IqStanza)) {
			return;
		}

		IqStanza iq = (IqStanza) stanza;

		// Direction 4 is the error path. Only here is the error child read and turned into
		// user-facing text.
		if (direction == 4) {
			String errorText = null;

			// map the XMPP error condition to a numeric code
			int errorType = 1;
			XmlElement errorElement = iq.getChild("error");

			if (errorElement != null) {
				Vector children = errorElement.getChildren();

				if ((children != null) && (children.size() > 0)) {
					XmlElement errorObj = (XmlElement) children.elementAt(0);

					String name = errorObj.getName();

					if (name.equals("service-unavailable")) {
						errorType = 2;
					} else if (name.equals("recipient-unavailable")) {
						errorType = 3;
					} else if (name.equals("resource-constraint")) {
						errorType = 4;
					} else if (name.equals("not-acceptable")) {
						errorType = 5;
					} else if (name.equals("registration-required")) {
						errorType = 6;
					} else if (name.equals("not-authorized")) {
						errorType = 7;
					} else if (name.equals("conflict")) {
						errorType = 8;
					} else if (name.equals("forbidden")) {
						errorType = 9;
					} else if (name.equals("item-not-found")) {
						errorType = 10;
					} else if (name.equals("not-allowed")) {
						errorType = 11;
					} else if (name.equals("jid-malformed")) {
						errorType = 12;
					}

				}

			}

			// Codes 7 and 8 only produce their dedicated texts for login and registration replies.
			// Any other reply with those codes gets the server's own error text, if any.
			if ((isLoginResult(iq)) && (errorType == 7))
				errorText = loadText(RosterScreen.LOGIN_FAILED);
			else if ((isRegisterResult(iq)) && (errorType == 8))
				errorText = loadText(RosterScreen.USERNAME_TAKEN);
			else if (isRosterHashResult(iq)) {
				if (active2) {
					showDialog(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
							loadText(RosterScreen.ROSTER_LOADING_TEXT), currentChat);
				}

				activeController.requestRoster();
			} else if (isInviteSmsResult(iq)) {
				// The server's text takes priority. The generic invite failure text is used only
				// when the server gives none.
				errorText = getErrorText(iq);

				if (errorText == null)
					errorText = loadText(RosterScreen.INVITE_FAILED);
			} else {
				errorText = getErrorText(iq);
			}

			if (errorText != null) {
				sendText(errorText, true, false);
			}

		} else if (isLoginResult(iq)) {
			if ((active2) && (conferenceListener != null)) {
				conferenceListener.finishPending();
			}

			// These flags are set before anything else is sent, so a later refreshView logs in
			// rather than registering again.
			connecting = true;

			audioFlag = false;

			SettingsStore.saveAccount(account);

			// Replies to the disco request are routed back to this instance, which stores the
			// result in outbox.
			activeController.listener = this;

			// ask the server for its service list
			ChatController discoController = activeController;
			boolean discoFlag = discoController.busy;
			IqStanza discoIq = new IqStanza();
			discoIq.setAttribute("type", "get");
			discoIq.setAttribute("to", getServerDomain());
			discoIq.setAttribute("id", "Nimbuzz_ServiceDiscovery");
			XmlElement discoQuery = new XmlElement("query", null, null);
			discoQuery.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
			discoIq.addChild(discoQuery);
			discoController.sendMessage(discoIq);

			// The roster is fetched when nothing is cached or hasPermission forces it. A focusable
			// profile first asks for the roster hash, so an unchanged roster can come from the
			// cache.
			if ((contacts.size() == 0) || hasPermission) {
				if (!profile.focusable) {
					if (active2) {
						showDialog(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
								loadText(RosterScreen.ROSTER_LOADING_TEXT), currentChat);
					}

					activeController.requestRoster();
				}
				else {
				if (active2) {
					showDialog(1, null, loadText(RosterScreen.ROSTER_CHECK_TITLE),
							loadText(RosterScreen.ROSTER_CHECK_TEXT), currentChat);
				}

				activeController.requestRosterHash();

				}
			}else {
				// Cached contacts are reused as they are. Each is forced to status 3 rather than
				// re-requesting the roster.
				Contact[] contacts = getContacts();

				for (int a = 0; a < contacts.length; ++a) {
					if (contacts[a].status != 3) {
						contacts[a].status = 3;
					}
				}

				activeController.showProgressDialog(2, null, "10",
						account.accountName);
			}
		} else if (isRegisterResult(iq)) {
			// Clearing this flag switches refreshView from registration to login. startRequest
			// then proceeds with the new account.
			audioFlag = false;

			if (menuHandler != null) {
				AccountSetupScreen.setNewAccount(false);
			}

			activeController.startRequest();
		} else if (!isRosterHashResult(iq)) {

			if (!isVersionResult(iq)) {
				String requestId = iq.getAttribute("id");
				XmlElement queryElement;
				if (requestId.equals("Nimbuzz_UnreadBUZZ")) {
					ChatController cs[];
					XmlElement b;
					Vector vBuzz;
					String s4;
					String s5;

					b = iq.getChild("buzz");

					// cs stays null when the reply has no buzz element or the element has no
					// children. In that case the flow moves on to the version check instead.
					cs = null;
					if (b != null) {
						vBuzz = b.getChildren();
						if (vBuzz != null) {
							int size7 = vBuzz.size();
							cs = new ChatController[size7];
							for (int a2 = 0; a2 < size7; ++a2) {
								XmlElement child = (XmlElement) vBuzz
										.elementAt(a2);
								if (child != null) {
									String s3 = child.getAttribute("from");
									XmlElement xBuzz = child.getChild("x");
									s4 = xBuzz.getAttribute("stamp");
									s5 = xBuzz.getAttribute("id");
									cs[a2] = new ChatController(0, s3, s3, s4, s5,
											false);
								}
							}
						}
					}
					if (cs == null) {
						activeController.listener = this;
						activeController.requestVersionUpdate();
						return;
					}
					for (int i1 = 0; i1 < cs.length; ++i1) {
						Contact c2;
						// Buzzes from senders not found among the contacts are skipped. They are
						// neither stored nor acknowledged.
						c2 = this.findContact(cs[i1].displayName);
						if (c2 == null)
							continue;
						cs[i1].jid = c2.displayName;
						// The body is taken from the buzz child at the same index i1, so cs and
						// the buzz children must stay in the same order.
						XmlElement buz2 = iq.getChild("buzz");

						s5 = null;
						if (buz2 != null) {
							Vector vitems77 = buz2.getChildren();
							if (vitems77 != null
									&& vitems77.size() > i1) {
								XmlElement itm2 = (XmlElement) vitems77
										.elementAt(i1);
								if (itm2 != null) {
									XmlElement xitems77 = itm2
											.getChild("body");
									if (xitems77 != null) {
										s5 = xitems77.getText();
									}
								}
							}
						}
						// A missing body is stored as an empty message, so addMessage never
						// receives null.
						if (s5 == null) {
							s5 = "";
						}
						SettingsStore.addMessage(1, new ChatController(0, c2.jid, c2.displayName,
								cs[i1].conferenceDomain, false), s5);
						IntCallback aBuzz = activeController.notifier;
						if (aBuzz != null) {
							aBuzz.onResult(1);
							handleSoftKey(3);
						}

						// acknowledge the buzz as read
						ChatController chatController = activeController;
						// deviceModel carries the id read from the buzz's x element. The read
						// acknowledgement must echo it back.
						String id = cs[i1].deviceModel;
						boolean flag12 = chatController.busy;
						IqStanza readIq = new IqStanza();
						readIq.setAttribute("id", "Nimbuzz_BUZZRead");
						readIq.setAttribute("to", new StringBuffer().append("buzz.")
								.append(getServerDomain()).toString());
						readIq.setAttribute("type", "set");
						XmlElement readStatus = new XmlElement("buzz", null, null);
						readStatus.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
						readStatus.setAttribute("id", id);
						readStatus.setAttribute("status", "read");
						readIq.addChild(readStatus);
						chatController.sendMessage(readIq);
					}
				} else if (isServiceDiscoveryResult(iq)) {
					String[] nodes = null;
					queryElement = iq.getFirstChild();

					if (false) {
						queryElement = queryElement.getChild("x");
					}

					if (queryElement != null) {
						Vector items = queryElement.getChildrenNamed("item");
						if (items != null) {
							int size = items.size();
							if (size > 0) {
								nodes = new String[size];
								for (int a = 0; a < size; a++) {
									nodes[a] = ((XmlElement) items
											.elementAt(a)).getAttribute("jid");
								}
							}
						}
					}

					// Items with a null or empty jid are dropped. outbox becomes null, not an
					// empty Vector, when the reply lists no items.
					Vector vCache = null;
					if (nodes != null) {
						vCache = new Vector();
						for (int a = 0; a < nodes.length; a++) {
							String cache = nodes[a];
							if (cache != null && cache.length() > 0) {
								vCache.addElement(cache);
							}
						}
					}

					this.outbox = vCache;
				} else {
					String id = iq.getAttribute("id");
					boolean isInviteResult;

					if ((id != null) && (id.equals("Nimbuzz_Invite_Lang"))) {
						isInviteResult = true;
					} else {
						isInviteResult = false;
					}

					if (isInviteResult) {
						queryElement = iq.getFirstChild();
						Vector langs = new Vector();

						if (queryElement != null) {
							Vector templates = queryElement
									.getChildrenNamed("template");
							if (templates != null) {
								XmlElement template = null;
								// The loop stops at the first template whose type is "sms" in any
								// case. If none matches, template is left at the last one
								// examined.
								for (int a1 = 0; a1 < templates.size(); a1++) {
									template = (XmlElement) templates
											.elementAt(a1);
									if (template.getAttribute("type")
											.toLowerCase().equals("sms")) {
										break;
									}

								}

								if (template != null) {
									Vector items = template
											.getChildrenNamed("language");
									if (items != null) {
										for (int a1 = 0; a1 < items.size(); a1++) {
											// Each language is stored as a pair: index 0 is the
											// ISO 639-3 code and index 1 its name.
											String[] strArr = new String[2];
											XmlElement item = (XmlElement) items.elementAt(a1);
											strArr[0] = item.getAttribute("iso_639_3_code");
											strArr[1] = item.getAttribute("iso_639_3_name");
											langs.addElement(strArr);
										}
									}
								}
							}
						}

						// With no languages the invite form is not shown. The user only gets a
						// notice.
						if (langs.size() <= 0) {
							sendText(loadText(RosterScreen.NO_INVITE_LANGUAGES), false, false);
						} else {
							chatState.setLanguages(langs);
							if (iq.getId().equals("Nimbuzz_Invite_Lang")) {
								chatState.setMode(13);
							}

							chatState.show();

							stopPlayback();
						}
					} else if (isInviteSmsResult(iq)) {

						stopPlayback();

						// The confirmation is shown only for direction 3. Other directions just
						// stop playback.
						if (direction == 3) {
							sendText(loadText(RosterScreen.INVITE_SENT), false, false);
						}
					}
				}
			} else {
				String version = extractVersionString(iq);
				// Version replies without an extractable version string are ignored.
				if (version != null) {
					handleVersionInfo(iq, version);
				}

			}

		} else {
			boolean getRoster = true;
			// lastError holds the roster hash the server returned. It is compared with the hash
			// saved in profile.description.
			lastError = getHash(iq);

			System.out.println("server: " + lastError);
			System.out.println("local: " + profile.description);

			if ((lastError != null)
					&& (lastError.equals(profile.description))) {
				if ((active2) && (conferenceListener != null)) {
					conferenceListener.setTitle2(loadText(RosterScreen.ROSTER_UP_TO_DATE));
					conferenceListener.finishPending();
				}

				// A matching hash is not enough. If the cached roster cannot be loaded, getRoster
				// stays true and the full roster is requested.
				Contact[] roster = SettingsStore.loadCachedRoster();
				if (roster != null) {
					getRoster = false;
					loadRoster(roster, true);
				}

			} 

			if (getRoster) {
				if (active2) {
					showDialog(1, null, loadText(RosterScreen.ROSTER_LOADING_TITLE),
							loadText(RosterScreen.ROSTER_LOADING_TEXT), currentChat);
				}

				activeController.requestRoster();
			}
		}
	}

	public void refreshView() {
		if ((active2) && (conferenceListener != null)) {
			conferenceListener.setTitle2(loadText(RosterScreen.LOGGING_IN));
		}

		resetState();
		// audioFlag selects in-band registration with jabber:iq:register. Otherwise a
		// jabber:iq:auth login is sent.
		if (audioFlag) {

			ChatController cc = activeController;
			String name = account.username;
			String pass = account.password;
			String email = account.email;

			boolean flag10 = cc.busy;

			IqStanza outStanza = new IqStanza();
			outStanza.setAttribute("id", "Nimbuzz_Register");
			outStanza.setAttribute("type", "set");

			XmlElement queryElement = new XmlElement("query", null,
					null);
			queryElement.setAttribute("xmlns", "jabber:iq:register");
			outStanza.addChild(queryElement);

			if (name != null) {
				XmlElement elementName = new XmlElement("username",
						null, null);
				elementName.setText(name);
				queryElement.addChild(elementName);
			}

			if (pass != null) {
				XmlElement elementPass = new XmlElement("password",
						null, null);
				// Only the password is passed through escapeXml. The username is set as given.
				elementPass.setText(escapeXml(pass));
				queryElement.addChild(elementPass);
			}

			// An empty email is treated like a missing one, and no email element is sent.
			if ((email != null) && (!email.equals(""))) {
				XmlElement elementEmail = new XmlElement("email",
						null, null);
				elementEmail.setText(email);
				queryElement.addChild(elementEmail);
			}

			cc.sendMessage(outStanza);

		} else {
			ChatController cc = activeController;
			String name = account.username;
			String pass = account.password;

			boolean flag9 = cc.busy;

			IqStanza iq = new IqStanza();
			iq.setAttribute("id", "Nimbuzz_Login");
			iq.setAttribute("type", "set");
			XmlElement queryElement = new XmlElement("query", null,
					null);
			queryElement.setAttribute("xmlns", "jabber:iq:auth");
			iq.addChild(queryElement);

			if (name != null) {
				XmlElement elementName = new XmlElement("username",
						null, null);
				elementName.setText(name);
				queryElement.addChild(elementName);
			}

			if (pass != null) {
				XmlElement elementPass = new XmlElement("password",
						null, null);
				elementPass.setText(escapeXml(pass));
				queryElement.addChild(elementPass);
			}

			XmlElement elementResource = new XmlElement("resource",
					null, null);
			// Every login binds the same fixed resource name.
			elementResource.setText("Nimbuzz_MIDP");
			queryElement.addChild(elementResource);

			cc.sendMessage(iq);
		}
	}

	public void registerTransport(String domain, String username,
			String password) {
		IqStanza iq = new IqStanza();
		
		iq.setAttribute("to", domain);
		iq.setAttribute("type", "set");
		iq.setAttribute("id", "Nimbuzz_TransportRegistration");
		
		XmlElement query = new XmlElement("query", null, null);
		query.setAttribute("xmlns", "jabber:iq:register");
		iq.addChild(query);
		String passwordtag;
		String usernametag;
		
		// the MSN transport expects different tag names
		if(domain.equals(new StringBuffer().append("msn.")
				.append(getServerDomain()).toString())){
			passwordtag = "pass";
			usernametag = "user";
		}else{
			passwordtag = "password";
			usernametag = "username";
		}
		
		XmlElement userName = new XmlElement(usernametag, null, null);
		// Both credentials are escaped here, unlike the login stanza, where only the password is.
		userName.setText(escapeXml(username));
		query.addChild(userName);
		
		XmlElement password2 = new XmlElement(passwordtag, null, null);
		password2.setText(escapeXml(password));
		query.addChild(password2);
		
		sendMessage(iq);
	}

	public void sendSmsInvites(String[] contactNumber, String contactName,
			String countryCode) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", new StringBuffer().append("invite.")
				.append(getServerDomain()).toString());
		iq.setAttribute("id", "Nimbuzz_Invite_SendSMS");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
		queryElement.setAttribute("type", "sms");
		queryElement.setAttribute("iso_639_3_code", countryCode);
		queryElement.setAttribute("fromName", contactName);

		// An empty number array still sends the query, just with no phoneNumber children.
		if (contactNumber.length > 0) {
			for (int a1 = 0; a1 < contactNumber.length; a1++) {
				XmlElement phoneNumber = new XmlElement(
						"phoneNumber", null, null);
				phoneNumber.setText(contactNumber[a1]);
				queryElement.addChild(phoneNumber);
			}
		}

		iq.addChild(queryElement);
		sendMessage(iq);
	}

	public void sendStreamInitiation(String to, String fileName,
			String fileSize, String description, String sessionId) {
		String from = displayController.getFullJid();
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", to);
		iq.setAttribute("from", from);
		// The session id is appended to the stanza id so the reply can be matched to this
		// transfer.
		iq.setAttribute("id", new StringBuffer().append("Nimbuzz_FT_StreamInitiation_")
				.append(sessionId).toString());
		
		XmlElement si = new XmlElement("si", null, null);
		si.setAttribute("xmlns", "http://jabber.org/protocol/si");
		si.setAttribute("id", sessionId);
		si.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
		iq.addChild(si);
		
		XmlElement file = new XmlElement("file", null, null);
		file.setAttribute("xmlns",
				"http://jabber.org/protocol/si/profile/file-transfer");
		file.setAttribute("name", fileName);
		file.setAttribute("size", fileSize);
		si.addChild(file);
		
		if (description != null) {
			description = escapeXml(description);
			XmlElement desc = new XmlElement("desc", null, null);
			desc.setText(description);
			file.addChild(desc);
		}

		// offer in-band bytestreams as the stream method
		XmlElement feature = new XmlElement("feature", null, null);
		feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
		si.addChild(feature);
		XmlElement x = new XmlElement("x", null, null);
		x.setAttribute("xmlns", "jabber:x:data");
		x.setAttribute("type", "form");
		feature.addChild(x);
		XmlElement field = new XmlElement("field", null, null);
		field.setAttribute("var", "stream-method");
		field.setAttribute("type", "list-multi");
		x.addChild(field);
		XmlElement option = new XmlElement("option", null, null);
		field.addChild(option);
		XmlElement value = new XmlElement("value", null, null);
		value.setText("http://jabber.org/protocol/ibb");
		option.addChild(value);
		sendMessage(iq);

	}

	public void sendRosterItem(String jid, String name, int subscription,
			String[] groups) {
		IqStanza iq = new IqStanza();

		iq.setAttribute("id", "Nimbuzz_RosterUpdate");
		iq.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iq.addChild(queryElement);
		
		String itemTag;
		String jidTag;
		String nameTag;
		String groupTag;
		String subscriptionTag;

		// protocol version 2 uses abbreviated tag names
		if (protocolVersion == 2) {
			itemTag = "i";
			jidTag = "j";
			nameTag = "n";
			groupTag = "g";
			subscriptionTag = "s";
		} else {
			itemTag = "item";
			jidTag = "jid";
			nameTag = "name";
			groupTag = "group";
			subscriptionTag = "subscription";
		}

		XmlElement item = new XmlElement(itemTag, null, null);
		item.setAttribute(jidTag, jid);
		if ((name != null) && (name.length() > 0)) {
			item.setAttribute(nameTag, escapeXml(name));
		}
		// Subscription 0 means the attribute is left out entirely.
		if (subscription != 0) {
			boolean isNimbuzzServer;

			if (protocolVersion == 2) {
				isNimbuzzServer = true;
			} else {
				isNimbuzzServer = false;
			}

			item.setAttribute(subscriptionTag, Contact.subscriptionToString
					(subscription, isNimbuzzServer));
		}
		if (groups != null) {
			for (int a1 = 0; a1 < groups.length; a1++) {
				XmlElement group = new XmlElement(groupTag, null, null);
				group.setText(escapeXml(groups[a1]));
				item.addChild(group);
			}
		}
		queryElement.addChild(item);
		sendMessage(iq);
	}

	public void sendRosterItems(String[] jids, String[] names, String[][] groups) {
		IqStanza iq = new IqStanza();

		iq.setAttribute("id", "Nimbuzz_RosterUpdate");
		iq.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", null,
				null);
		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iq.addChild(queryElement);

		String itemTag;
		String jidTag;
		String nameTag;
		String groupTag;

		// protocol version 2 uses abbreviated tag names
		if (protocolVersion == 2) {
			itemTag = "i";
			jidTag = "j";
			nameTag = "n";
			groupTag = "g";
		} else {
			itemTag = "item";
			jidTag = "jid";
			nameTag = "name";
			groupTag = "group";
		}

		// jids, names and groups are parallel arrays. names and groups must be at least as long as
		// jids. A null groups entry means the item has no groups.
		for (int a1 = 0; a1 < jids.length; a1++) {
			XmlElement item = new XmlElement(itemTag, null, null);
			item.setAttribute(jidTag, jids[a1]);

			String name = names[a1];
			if ((name != null) && (name.length() > 0)) {
				item.setAttribute(nameTag, escapeXml(name));
			}
			if (groups[a1] != null) {
				for (int a2 = 0; a2 < groups[a1].length; a2++) {
					XmlElement group = new XmlElement(groupTag, null, null);
					group.setText(escapeXml(groups[a1][a2]));
					item.addChild(group);
				}
			}
			queryElement.addChild(item);
		}
		// All items go out in a single roster set stanza.
		sendMessage(iq);
	}

	public String[] loadDeviceOptions() {
		ChatController chatController = chatController2;
		boolean flag = chatController.busy;

		// defaults used when /device.txt yields no entries
		Vector v = new Vector();

		v.addElement("Other");

		v.insertElementAt("Cldc11Midp2MediumMmapiFcapi", v.size());
		v.insertElementAt("en_US", v.size());
		v.insertElementAt("LSK:-6", v.size());
		v.insertElementAt("RSK:-7", v.size());

		StringBuffer sb = null;

		try {
			Class class1 = chatController.getClass();

			InputStream is = Nimbuzz.openResource("/device.txt");

			if (is == null)
				throw new Exception(
						new StringBuffer().append("/device.txt").append(
								" does Not Exist").toString());

			// The file is decoded as UTF-8 one char at a time into sb before any parsing.
			InputStreamReader isr = new InputStreamReader(is, "UTF8");

			sb = new StringBuffer();

			int ch;
			while ((ch = isr.read()) > -1) {
				sb.append((char) ch);
			}

			isr.close();
		} catch (Exception e) {

		}

		String data = null;

		if (sb != null) {
			data = sb.toString();
		}

		Vector v2 = new Vector();

		boolean flag1 = false;
		boolean flag2 = false;

		if (data != null) {
			int a1 = 0;

			int s_a;
			while ((s_a = data.indexOf('\n', a1)) != -1) {
				// Lines are split on '\n' and trimmed, so a "\r\n" file also works. For example,
				// "LSK:-6\r\n" yields "LSK:-6".
				String s = data.substring(a1, s_a).trim();
				a1 = s_a + 1;

				if (!isBlank(s)) {
					if (s.startsWith("LSK:"))
						flag1 = true;
					else if (s.startsWith("RSK:")) {
						flag2 = true;
					}

					chatController.addOption(v2, s);
				}

			}

			// The last line has no trailing newline, so it is handled after the loop.
			String s = data.substring(a1).trim();

			if (!isBlank(s)) {
				if (s.startsWith("LSK:"))
					flag1 = true;
				else if (s.startsWith("RSK:")) {
					flag2 = true;
				}

				chatController.addOption(v2, s);
			}

		}

		// Whether v2 is non-empty depends on what addOption adds. Missing soft key entries are
		// appended with the default codes -6 and -7.
		if (v2.size() > 0) {
			if (!flag1) {
				v2.insertElementAt("LSK:-6", v2.size());
			}

			if (!flag2) {
				v2.insertElementAt("RSK:-7", v2.size());
			}

			String[] array = new String[v2.size()];
			v2.copyInto(array);

			return array;
		}

		String[] emptyArray = new String[v.size()];
		v.copyInto(emptyArray);

		return emptyArray;
	}

}
