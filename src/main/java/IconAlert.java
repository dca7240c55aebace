/*
 * Keeps a single shared IconAlert. The Swing timer flashTimer fires every 500 ms and swaps the
 * frame between the icon saved at start and a plain red 16 by 16 image. StartIconAlert does
 * nothing while the timer runs, so the first frame and its saved icon stay in use. StopIconAlert
 * stops the timer and, if the red image is showing, puts the saved icon back.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

/**
 * The icon flash alert: flashTimer swaps the main frame's icon with a red one every half second until
 * StopIconAlert puts the frame's own icon back.
 */
public class IconAlert
{
  private static IconAlert iconAlert;
  /**
   * The listener reads iconAlert without a null check because the timer starts only from
   * StartIconAlert, on the instance that getIconAlert made.
   */
  static Timer flashTimer = new Timer(500, new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      iconAlert.flash();
    }
  });

  private Frame frame;
  private Image frameIcon;
  private Image alertIcon;
  private boolean alertShown;

  private IconAlert()
  {
    alertIcon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    Graphics graphics = alertIcon.getGraphics();
    graphics.setColor(Color.red);
    graphics.fillRect(0, 0, 16, 16);
    graphics.dispose();
  }

  public static synchronized IconAlert getIconAlert()
  {
    if (iconAlert == null)
      iconAlert = new IconAlert();
    return iconAlert;
  }

  public synchronized void StartIconAlert(Frame frame)
  {
    if (flashTimer.isRunning())
      return;
    this.frame = frame;
    frameIcon = frame.getIconImage();
    alertShown = false;
    flashTimer.start();
  }

  private synchronized void flash()
  {
    alertShown = !alertShown;
    frame.setIconImage(alertShown ? alertIcon : frameIcon);
  }

  public static void StopIconAlert()
  {
    flashTimer.stop();
    IconAlert alert = getIconAlert();
    synchronized (alert)
    {
      if (alert.alertShown)
        alert.frame.setIconImage(alert.frameIcon);
      alert.alertShown = false;
    }
  }
}
