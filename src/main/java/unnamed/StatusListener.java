package unnamed;

public interface StatusListener
{
  /**
   * Receives a status string.
   */
  void onStatus(String status);
}
