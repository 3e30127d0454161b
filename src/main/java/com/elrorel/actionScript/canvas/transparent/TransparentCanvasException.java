/*
 * Checked exception raised by background updates; its constructors only forward an optional
 * message and cause to Exception.
 */
package com.elrorel.actionScript.canvas.transparent;

public class TransparentCanvasException extends Exception {
  
  public TransparentCanvasException() {
    super();
  }
  
  public TransparentCanvasException(String message) {
    super(message);
  }
  
  public TransparentCanvasException(String message, Throwable ex) {
    super(message, ex);
  }
}
