/*
 * Handles one text message, replying on the stream; returns true if handled.
 */
package com.elrorel.actionScript.canvas.flash;

import java.io.IOException;
import java.io.OutputStream;

public interface ISocketMessageProcessor {
    boolean processMessage(String msg, OutputStream os) throws IOException;
}
