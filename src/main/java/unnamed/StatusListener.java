package unnamed;

public interface StatusListener
{
  /**
   * Receives the text entered in a text box, or null when it was cancelled.
   */
  void onTextEntered(String text);
}
