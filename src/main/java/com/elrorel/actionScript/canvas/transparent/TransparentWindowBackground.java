package com.elrorel.actionScript.canvas.transparent;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The dialog's content pane: paints a capture of the screen at its own negated screen position, so
 * the screen behind the dialog shows through.
 */
public class TransparentWindowBackground extends JPanel {
  
  protected final boolean _repaintBackground;
  protected BufferedImage _background;
  
  /**
   * With repaintBackground false a child, such as a Flash movie, draws the background itself.
   */
  public TransparentWindowBackground(boolean repaintBackground) {
    super(new BorderLayout());
    _repaintBackground = repaintBackground;
  }
  
  /**
   * Captures the whole screen, keeps it, repaints and returns it.
   * 
   * @return the screen's capture
   */
  public BufferedImage updateBackground() throws TransparentCanvasException {
    try {
      Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
      _background = new Robot().createScreenCapture(screen);
    } catch (HeadlessException e) {
      throw new TransparentCanvasException("No screen to capture", e);
    } catch (AWTException e) {
      throw new TransparentCanvasException("Screen capture is not supported", e);
    } catch (SecurityException e) {
      throw new TransparentCanvasException("Screen capture is not permitted", e);
    }
    repaint();
    return _background;
  }
  
  @Override
  protected void paintComponent(Graphics g) {
    if (_repaintBackground && _background != null) {
      Point position = getLocationOnScreen();
      g.drawImage(_background, -position.x, -position.y, this);
    } else {
      super.paintComponent(g);
    }
  }
}
