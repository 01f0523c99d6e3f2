/*
 * Timer task whose each run flips the status screen's icon visibility and asks its display to
 * repaint, so repeated runs make the icon blink.
 */
package unnamed;

import java.util.TimerTask;

public class RefreshTask2
     extends TimerTask
{

  private final StatusScreen screen;

  private RefreshTask2(StatusScreen screen)
  {
    this.screen = screen;
  }

  public void run()
  {
    // toggle the icon and repaint
    StatusScreen.setIconVisible(screen, !StatusScreen.isIconVisible(screen));
    StatusScreen.getDisplay(screen).requestRepaint();
  }

  public RefreshTask2(StatusScreen screen, HttpRequestTask task)
  {
    this(screen);
  }
}
