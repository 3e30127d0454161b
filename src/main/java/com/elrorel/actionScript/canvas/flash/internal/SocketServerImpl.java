/*
 * Runs a loopback-only TCP server on a port the system picks. start opens the socket and an
 * Acceptor thread. Each accepted connection gets its own CommunicationHandler thread, which reads
 * one zero-terminated UTF-8 message, offers it to the optional custom processor and then to
 * DefaultSocketMessageProcessor, and closes the connection. _socketMonitor guards the socket and
 * acceptor across start, stop and getPort.
 */
package com.elrorel.actionScript.canvas.flash.internal;

import com.elrorel.actionScript.canvas.flash.ISocketMessageProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketServerImpl implements ISocketServer {

    private final Log _log = LogFactory.getLog(getClass());

    private ServerSocket _serverSocket;

    private final Object _socketMonitor = new Object();

    private byte[] _background;

    private final ISocketMessageProcessor _defaultSocketMessageProcessor = new DefaultSocketMessageProcessor(this);
    private final ISocketMessageProcessor _socketMessageProcessor;

    private Acceptor _acceptor;

    public SocketServerImpl() {
        this(null);
    }

    public SocketServerImpl(final ISocketMessageProcessor socketMessageProcessor) {
        _socketMessageProcessor = socketMessageProcessor;
    }

    /**
     * Calling stop first makes start repeatable: any earlier socket and acceptor are shut down
     * before new ones replace them.
     */
    public void start() throws IOException {
        synchronized (_socketMonitor) {
            stop();
            // Port 0 lets the system choose a free port, backlog 0 takes the default, and
            // getByName(null) gives the loopback address, so only local clients can connect.
            _serverSocket = new ServerSocket(0, 0, InetAddress.getByName(null));
            // Created after the socket is assigned, because the constructor starts the thread, and
            // run exits at once if _serverSocket is null.
            _acceptor = new Acceptor();
        }
    }

    /**
     * Does nothing if never started. The finally closes the socket even if stopping the acceptor
     * throws, and closing it is what ends a blocked accept.
     */
    public void stop() throws IOException {
        synchronized (_socketMonitor) {
            try {
                if (_acceptor != null) {
                    _acceptor.stop();
                }
            } finally {
                if (_serverSocket != null) {
                    _serverSocket.close();
                    _serverSocket = null;
                }
            }
        }
    }

    public int getPort() {
        synchronized (_socketMonitor) {
            // Returns -1 while the server is not running.
            return _serverSocket == null ? -1 : _serverSocket.getLocalPort();
        }
    }

    public void setBackground(byte[] image) {
        _background = image;
    }

    public byte[] getBackground() {
        return _background;
    }

    private class Acceptor implements Runnable {

        private final Log _log = LogFactory.getLog(getClass());

        /**
         * Volatile because stop and run execute on different threads.
         */
        private volatile boolean _live = true;

        private final Thread _thread;

        public Acceptor() {
            if (_log.isDebugEnabled()) {
                _log.debug("creating Acceptor");
            }
            _thread = new Thread(this);
            _thread.start();
        }

        public void stop() {
            _live = false;
            _thread.interrupt();
        }

        public void run() {
            while (_live && _serverSocket != null) {
                try {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Waiting client connection");
                    }
                    Socket clientSocket = null;
                    try {
                        // If stop nulls _serverSocket between the loop check and this call, the
                        // resulting NullPointerException leaves clientSocket null and the loop
                        // ends.
                        clientSocket = _serverSocket.accept();
                    } catch (NullPointerException npe) {
                    }
                    if (clientSocket != null) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("connection accepted");
                        }
                        new CommunicationHandler(clientSocket);
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("client socket is null - finishing");
                        }
                        break;
                    }
                } catch (IOException e) {
                    _log.error(e);
                }
            }
            System.out.println("Acceptor finished");
            _live = false;
        }

    }

    private class CommunicationHandler implements Runnable {

        private static final byte BYTE_DELIMITER = 0;

        private static final String CHARSET = "UTF-8";

        private final Log _log = LogFactory.getLog(getClass());

        private final Socket _socket;

        /**
         * Starts its own thread, so constructing the handler is enough to serve the client.
         */
        public CommunicationHandler(Socket socket) {
            if (_log.isDebugEnabled()) {
                _log.debug("creating communication handler");
            }
            _socket = socket;
            new Thread(this).start();
        }

        /**
         * The socket is closed once handling ends, whether it succeeded or failed.
         */
        public void run() {
            try {
                processConnection();
            } catch (Throwable e) {
                _log.error(e);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(_socket);
            }
        }

        /**
         * Handles one message per connection: when a zero byte is seen, the text before it is
         * processed and reading stops.
         */
        private void processConnection() throws IOException, InterruptedException {
            // Disables Nagle's algorithm so small replies go out without delay.
            _socket.setTcpNoDelay(true);
            final InputStream in = _socket.getInputStream();
            final StringBuilder soFar = new StringBuilder();
            final byte[] buf = new byte[1024];
            boolean doContinue = true;
            try {
                while (doContinue) {
                    // Waits 20 ms, then reads until the first message ends or the client closes.
                    Thread.sleep(20L);//wait here for incoming message, if any
                    for (int avail = in.available(); doContinue; avail = in.available()) {
                        // Reads at most one buffer at a time: with 3000 bytes available, at most
                        // 1024 per read. With none available, read blocks for the next bytes and
                        // gives -1 once the client has closed the connection.
                        int amt = avail;
                        if (amt > buf.length || amt == 0) {
                            amt = buf.length;
                        }
                        amt = in.read(buf, 0, amt);
                        // -1 means the client closed the connection; reading then stops without
                        // processing a message.
                        if (amt < 0) {
                            doContinue = false;
                        }
                        int marker = 0;
                        for (int i = 0; i < amt; i++) {
                            if (buf[i] == BYTE_DELIMITER) {
                                soFar.append(new String(buf, marker, i - marker, CHARSET));
                                processMessage(soFar.toString());
                                doContinue = false;
                                break;
                            }
                        }
                        if (marker < amt) {
                            soFar.append(new String(buf, marker, amt - marker, CHARSET));
                        }
                    }
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        /**
         * Any custom processor sees each message first, so it can take over the policy and
         * "updateBackground" messages. What it declines goes to the default processor, and
         * anything still unhandled is logged as a warning.
         */
        private void processMessage(String message) throws IOException {
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Message Received: %s", message));
            }
            if (_socketMessageProcessor != null) {
                if (_socketMessageProcessor.processMessage(message, _socket.getOutputStream())) {
                    return;
                }
            }
            if (_defaultSocketMessageProcessor.processMessage(message, _socket.getOutputStream())) {
                return;
            }
            _log.warn(String.format("Message %s was not processed because there is no processor found", message));
        }
    }


}
