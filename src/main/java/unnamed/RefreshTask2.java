package unnamed;

import java.util.TimerTask;

public class RefreshTask2
     extends TimerTask
{

  private final Screen screen;

  private RefreshTask2(Screen p_screen)
  {
    screen = p_screen;
  }

  public void run()
  {
    // toggle the icon and repaint
    Screen.setIconVisible(screen, !Screen.isIconVisible(screen));
    Screen.getCanvas(screen).refresh();
  }

  /**
   * The task argument is ignored, and only the screen is kept.
   */
  public RefreshTask2(Screen p_screen, HttpRequestTask task)
  {
    this(p_screen);
  }
}
