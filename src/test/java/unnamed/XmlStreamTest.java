package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

/** A server reply goes through the program's parser (SettingsStore) into XmppStream's stanza tree, and back out as XML. */
public class XmlStreamTest {

    private final Vector stanzas = new Vector();
    private final Hashtable header = new Hashtable();

    private void parse(String xml) throws Exception {
        MessageWriter sink = new MessageWriter() {
            public void enqueue(XmlElement stanza) {
                stanzas.addElement(stanza);
            }

            public void deliverStreamHeader(Hashtable table) {
                header.putAll(table);
            }
        };
        new SettingsStore(new XmppStream(sink)).parse(
                new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
    }

    @Test
    public void serverReplyBecomesStanzasAndIsWrittenBackAsXml() throws Exception {
        parse("<?xml version='1.0'?><stream:stream xmlns='jabber:client' from='example.org' id='s1'>\n"
                + "<stream:features/>\n"
                + "<iq type='result' id='Nimbuzz_Roster'><query xmlns='jabber:iq:roster'>"
                + "<item jid='bob@example.org' name=\"Bob &amp; 'Co' &gt; 1\" subscription='both'><group>Friends</group></item>"
                + "</query></iq>\n"
                + "<message from='bob@example.org/pc' type='chat'><body>1 &lt; 2 &#38; &quot;ok&quot;</body></message>");

        assertEquals("example.org", header.get("from"));
        assertEquals(3, stanzas.size());
        assertEquals("stream:features", ((XmlElement) stanzas.elementAt(0)).getName());
        IqStanza iq = (IqStanza) stanzas.elementAt(1);
        assertEquals(3, iq.getIqType());
        XmlElement item = iq.getQuery().getChild("item");
        assertEquals("Bob & 'Co' > 1", item.getAttribute("name"));
        assertEquals("Friends", item.getChild("group").getText());
        MessageStanza message = (MessageStanza) stanzas.elementAt(2);
        assertEquals(2, message.getType());
        assertEquals("1 < 2 & \"ok\"", message.getBody());

        // Written out and read again, the stanza keeps its attributes and text.
        stanzas.removeAllElements();
        parse(message.toString() + iq.toString());
        assertEquals("1 < 2 & \"ok\"", ((MessageStanza) stanzas.elementAt(0)).getBody());
        assertEquals("bob@example.org/pc", ((MessageStanza) stanzas.elementAt(0)).getFrom());
        assertEquals("Bob & 'Co' > 1", ((IqStanza) stanzas.elementAt(1)).getQuery().getChild("item").getAttribute("name"));

        // Text the program escaped already (escapeXml) is not escaped twice; raw text is.
        assertEquals("<message to=\"bob@example.org\"><body>a&lt;b &amp; c</body></message>",
                new MessageStanza("bob@example.org", "a&lt;b &amp; c").toString());
        XmlElement raw = new XmlElement("status", null, null);
        raw.setText("x & <y>");
        assertEquals("<status>x &amp; &lt;y&gt;</status>", raw.toString());
    }
}
