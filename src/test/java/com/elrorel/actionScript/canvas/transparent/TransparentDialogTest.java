/*
 * Shows a TransparentDialog on the event thread with a listener that records every image and
 * offset. It then checks that updateBackground returns a full-screen capture handed once to the
 * listener. It also checks that moving the dialog reports the content pane's negated screen
 * position.
 */
package com.elrorel.actionScript.canvas.transparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class TransparentDialogTest {
  
  private final List<BufferedImage> _images = new ArrayList<BufferedImage>();
  private final List<Point> _offsets = new ArrayList<Point>();
  private TransparentDialog _dialog;
  
  @Test
  public void listenersGetTheScreenCaptureAndTheNegatedPosition() throws Exception {
    // Creating and moving the dialog run on the event thread; invokeAndWait returns only after
    // that work is done, so the asserts below see its effects.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        _dialog = new TransparentDialog(null, "test", false, true);
        _dialog.addBackgroundListener(new BackgroundListener() {
          public void offsetChanged(Point offset) {
            _offsets.add(offset);
          }
          
          public void imageChanged(BufferedImage image) {
            _images.add(image);
          }
        });
        _dialog.setBounds(100, 50, 200, 100);
        _dialog.setVisible(true);
      }
    });
    try {
      BufferedImage image = _dialog.updateBackground();
      assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, image.getWidth());
      assertEquals(Toolkit.getDefaultToolkit().getScreenSize().height, image.getHeight());
      assertEquals(1, _images.size());
      assertSame(image, _images.get(0));
      
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          _dialog.setLocation(300, 200);
        }
      });
      // Waits until the move's events have been handled, so the last recorded offset belongs to
      // the new position.
      new Robot().waitForIdle();
      Point position = _dialog.getContentPane().getLocationOnScreen();
      assertEquals(300, position.x);
      // The offset is the content pane's position negated; for example, a pane at (300, 230) gives
      // (-300, -230), the same shift the background panel paints at.
      assertEquals(new Point(-position.x, -position.y), _offsets.get(_offsets.size() - 1));
    } finally {
      _dialog.dispose();
    }
  }
}
