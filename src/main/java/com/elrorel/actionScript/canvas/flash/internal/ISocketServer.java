/*
 * Lifecycle and port of a local socket server, plus background bytes shared with message
 * processors.
 */
package com.elrorel.actionScript.canvas.flash.internal;

import java.io.IOException;

public interface ISocketServer {
    void start() throws IOException;

    void stop() throws IOException;

    int getPort();

    void setBackground(byte[] image);

    byte[] getBackground();
}
