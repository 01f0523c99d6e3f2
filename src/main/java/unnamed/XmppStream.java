package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Builds stanza trees from the parser's startElement, feed and endElement callbacks on its own
 * reader thread, and writes outgoing XML to the connection's output stream.
 */
public class XmppStream
     implements Runnable, Stanza
{

  private ChatController listener;

  private boolean closed;

  private OutputStream output;

  private SettingsStore parser;

  private XmlElement currentNode;

  private InputStream input;

  private MessageWriter handler;

  private OutputStreamWriter writer;

  public String host;

  public static XmppStream create(String host)
  {
    return new XmppStream(host);
  }

  public void stopReader()
  {
    if (parser != null)
    {
      parser.stop();
    }
  }

  public void sendStreamHeader()
      throws IOException
  {
    StringBuffer header = new StringBuffer();
    header.append("<stream:stream to=\"");
    header.append(host);
    header.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
    // The header is encoded with the platform default charset, not the UTF-8 writer, and is
    // flushed at once.
    output.write(header.toString().getBytes());
    output.flush();
  }

  public XmppStream(String host)
  {
    this.host = host;
  }

  /**
   * A stanza builder with no connection of its own: the HTTP binding feeds it the stanzas of each
   * reply, and finished stanzas go to the given handler.
   */
  public XmppStream(MessageWriter handler)
  {
    this.handler = handler;
  }

  public void feed(String content)
  {
    // Text that arrives while no element is open is dropped.
    if (currentNode != null)
    {
      currentNode.appendText(content);
    }
  }

  public void disconnect()
  {
    if (parser != null)
    {
      parser.stop();
    }
    closed = true;
  }

  public void endElement(String tag)
  {
    if (currentNode != null)
    {
      // A finished nested element is attached to its parent. A finished element with no parent is
      // a whole stanza and is queued on the handler. Either way the cursor then moves up one
      // level.
      XmlElement parent = currentNode.getParent();
      if (parent != null)
      {
        parent.addChild(currentNode);
      }
      else
      {
        handler.enqueue(currentNode);
      }
      currentNode = parent;
    }
  }

  public void startElement(String tag, Hashtable attrs)
  {
    if (tag.equals("iq"))
    {
      currentNode = new IqStanza(currentNode, attrs);
    }
    // a top-level "p" element is handled as presence
    else if ((tag.equals("p") && currentNode == null) || tag.equals("presence"))
    {
      currentNode = new PresenceStanza(currentNode, attrs);
    }
    else if (tag.equals("message"))
    {
      currentNode = new MessageStanza(currentNode, attrs);
    }
    else if (tag.equals("stream:stream"))
    {
      handler.deliverStreamHeader(attrs);
    }
    else
    {
      currentNode = new XmlElement(tag, currentNode, attrs);
    }
  }

  public XmppStream(SettingsStore connection, ChatController controller)
      throws IOException
  {
    handler = new MessageWriter();
    if (controller != null)
    {
      listener = controller;
      handler.setHandler(controller);
    }
    output = connection.getOutputStream();
    input = connection.getInputStream();
    // The UTF-8 writer exists only if this check passes at construction. Without it, every write
    // goes out as raw default-charset bytes.
    if ( ChatController.isUtf8Supported())
    {
      writer = new OutputStreamWriter(output, "UTF-8");
    }

    host = connection.getHost();
    // The header is sent before the reader thread starts. A failed write makes the constructor
    // throw, and then no thread is started.
    sendStreamHeader();
    // The stream is the controller's channel before the reader starts: the server's features make
    // the controller send the login at once, and with no channel yet it would log in again.
    ChatController.setChatChannelOf(controller, this);
    new Thread(this).start();
  }

  public void close()
  {
    try
    {
      // The closing tag is written first; a failed write still lets the streams be closed. An
      // IOException while closing skips the closes that remain.
      writeString("</stream:stream>");
    }
    catch (IOException ioex)
    {
    }
    try
    {
      input.close();
      if (writer != null)
      {
        writer.close();
      }
      output.close();
    }
    catch (IOException ioex)
    {
    }
  }

  public void run()
  {
    try
    {
      InputStreamReader reader = new InputStreamReader(input);
      parser = new SettingsStore(this);

      parser.parse(reader);
      // If parse returns without disconnect having been called, the end of the stream is reported
      // as an error with a null exception.
      if (!closed)
      {
        handler.onError(null);
      }
    }
    catch (OutOfMemoryError err)
    {

      // This is an Error, not an Exception, so it needs its own catch.
      ChatController.gcAndNotify();
    }
    catch (Exception ex)
    {

      handler.onError(ex);
    }
  }

  public void writeString(String text)
      throws IOException
  {


    if (writer != null)
    {
      writer.write(text);
      writer.flush();
    }
    else
    {
      output.write(text.getBytes());
    }
    if (listener != null)
    {
      // The count is measured in default-charset bytes, whichever path did the writing.
      listener.countSent(text.getBytes().length);
    }
  }

  public void sendNode(XmlElement node)
      throws IOException
  {
    if (writer == null)
    {
      byte[] bytes = node.toBytes();

      output.write(bytes);
      output.flush();
      if (listener != null)
      {
        listener.countSent(bytes.length);
      }
    }
    else
    {
      writeString(node.toString());
    }
  }
}
