/*
 * Checked exception that carries no message or cause.
 */
package unnamed;

public class ProtocolException extends Exception
{

  public ProtocolException()
  {
  }

}
