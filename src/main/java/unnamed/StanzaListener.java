/*
 * Callback that receives a parsed XML element together with an integer type code.
 */
package unnamed;

public interface StanzaListener
{
  void onStanza(XmlElement node, int type);
}
