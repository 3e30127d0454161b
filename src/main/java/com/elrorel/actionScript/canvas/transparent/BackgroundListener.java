/*
 * Callback contract through which a window reports its background's screen offset and newly
 * captured image.
 */
package com.elrorel.actionScript.canvas.transparent;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.EventListener;

public interface BackgroundListener extends EventListener {
  
  void offsetChanged(Point offset);
  
  void imageChanged(BufferedImage image);
}
