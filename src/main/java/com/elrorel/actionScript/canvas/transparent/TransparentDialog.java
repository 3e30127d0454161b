/*
 * Dialog whose content pane is swapped for a TransparentWindowBackground, so components added
 * through the content pane land on that background. Resizing, moving or showing the dialog
 * repaints the background and sends registered BackgroundListeners the negated screen position of
 * the background. updateBackground refreshes the image and forwards it to the same listeners.
 */
package com.elrorel.actionScript.canvas.transparent;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;

public class TransparentDialog extends JDialog {
  
  protected TransparentWindowBackground _transparentBackground;
  /**
   * Iteration works on a snapshot, so a listener registered during a notification does not break
   * the loop in progress.
   */
  protected List<BackgroundListener> _backgroundListeners = new CopyOnWriteArrayList<BackgroundListener>();
  
  public TransparentDialog(Frame owner, String title, boolean modal, boolean repaintBackground) {
    super(owner, title, modal);
    
    _transparentBackground = new TransparentWindowBackground(repaintBackground);
    
    // super is needed because the overridden getContentPane returns the background itself.
    super.getContentPane().add(_transparentBackground);
    
    addComponentListener(new ComponentListener() {
      @Override
      public void componentResized(ComponentEvent e) {
        _transparentBackground.repaint();
        sendBackgroundOffsetEvent();
      }
      
      @Override
      public void componentMoved(ComponentEvent e) {
        _transparentBackground.repaint();
        sendBackgroundOffsetEvent();
      }
      
      @Override
      public void componentShown(ComponentEvent e) {
        _transparentBackground.repaint();
        sendBackgroundOffsetEvent();
      }
      
      @Override
      public void componentHidden(ComponentEvent e) {}
    });
  }
  
  protected void sendBackgroundOffsetEvent() {
    Point position = _transparentBackground.getLocationOnScreen();
    // A background at screen (100, 50) yields offset (-100, -50).
    Point offset = new Point(-position.x, -position.y);
    for(BackgroundListener listener : _backgroundListeners) {
      listener.offsetChanged(offset);
    }
  }
  
  protected void sendBackgroundImageEvent(BufferedImage image) {
    for(BackgroundListener listener : _backgroundListeners) {
      listener.imageChanged(image);
    }
  }
  
  /**
   * Updates the background image, notifies the background listeners and returns this image.
   * 
   * @return updated background image
   */
  public BufferedImage updateBackground() throws TransparentCanvasException {
    // If capture throws, no listener is notified.
    BufferedImage image = _transparentBackground.updateBackground();
    sendBackgroundImageEvent(image);
    return image;
  }
  
  public synchronized void addBackgroundListener(BackgroundListener backgroundListener) {
    // A listener added twice is notified twice per event.
    _backgroundListeners.add(backgroundListener);
  }
  
  @Override
  public Container getContentPane() {
    return _transparentBackground;
  }
}
