/*
 * Wraps a native-Swing JFlashPlayer and a local socket server so Java code can drive a Flash
 * movie. Flash function calls made before the movie sends its first command are queued, then
 * replayed in order once that command arrives, after listeners get loaded(). initComponent starts
 * the socket server and tells Flash its port. updateBackground puts PNG bytes on the server and
 * then asks Flash to fetch them. A "close" command from Flash reaches every listener's closing().
 */
package com.elrorel.actionScript.canvas.flash;

import chrriis.dj.nativeswing.swtimpl.components.FlashPlayerCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.FlashPlayerListener;
import chrriis.dj.nativeswing.swtimpl.components.JFlashPlayer;

import com.elrorel.actionScript.canvas.flash.internal.FunctionInvocation;
import com.elrorel.actionScript.canvas.flash.internal.ISocketServer;
import com.elrorel.actionScript.canvas.flash.internal.SocketServerImpl;
import com.elrorel.actionScript.panel.api.PanelListener;
import com.elrorel.actionScript.panel.api.PanelLoadException;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashPanel<L extends PanelListener, E extends PanelLoadException> implements IFlashPanel<L, E> {

    protected final Log _log = LogFactory.getLog(getClass());
    /**
     * Copy-on-write, so the listener loops iterate a snapshot and adding or removing a listener
     * during a callback does not disturb them.
     */
    protected final List<L> _listeners = new CopyOnWriteArrayList<L>();
    protected final JFlashPlayer _flashPlayer;
    /**
     * Set once, by the first command from Flash; read and written under the _invocationQueue lock.
     */
    protected boolean _loaded = false;
    protected final Queue<FunctionInvocation> _invocationQueue = new ConcurrentLinkedQueue<FunctionInvocation>();
    /**
     * Logs each command as name(arg1, arg2) when debug is on. Any command, not only "loaded", ends
     * the queueing period through processFlashPlayerCommandEvent.
     */
    protected final FlashPlayerListener _flashPlayerListener = new FlashPlayerListener() {
        public void commandReceived(FlashPlayerCommandEvent flashPlayerCommandEvent) {
            if (_log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("FlashPlayerCommandEvent: ");
                sb.append(flashPlayerCommandEvent.getCommand());
                sb.append('(');
                Object[] params = flashPlayerCommandEvent.getParameters();
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(String.valueOf(params[i]));
                }
                sb.append(')');
                _log.debug(sb.toString());
            }
            processFlashPlayerCommandEvent(flashPlayerCommandEvent);
        }
    };
    protected final ISocketServer _server;

    public FlashPanel(String path) {
        this(path, null);
    }

    public FlashPanel(Class clazz, String resource) {
        this(clazz, resource, null);
    }

    /**
     * The listener is registered before load, so commands sent while loading reach it. The server
     * is created here but only started by initComponent.
     */
    public FlashPanel(String path, ISocketMessageProcessor socketMessageProcessor) {
        _flashPlayer = new JFlashPlayer();
        _flashPlayer.addFlashPlayerListener(_flashPlayerListener);
        _server = new SocketServerImpl(socketMessageProcessor);
        _flashPlayer.load(path);
    }

    public FlashPanel(Class clazz, String resource, ISocketMessageProcessor socketMessageProcessor) {
        _flashPlayer = new JFlashPlayer();
        _flashPlayer.addFlashPlayerListener(_flashPlayerListener);
        _server = new SocketServerImpl(socketMessageProcessor);
        _flashPlayer.load(clazz, resource);
    }

    @Override
    public boolean isLoaded() {
        return _loaded;
    }

    public void clear() {
        invokeFlashFunction("clear");
    }

    /**
     * The image must be a BufferedImage. Any other type, like an encoding failure, is only logged
     * and nothing reaches Flash. The bytes are stored before Flash is told, so its request finds
     * the new image.
     */
    public void updateBackground(final Image image) {
        if (_log.isDebugEnabled()) {
            _log.debug("Upadate background");
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write((BufferedImage) image, "PNG", bos);
            _server.setBackground(bos.toByteArray());
            invokeFlashFunction("updateBackground");
            if (_log.isDebugEnabled()) {
                _log.debug("Call flash to update its background");
            }
        } catch (Throwable e) {
            _log.error(e);
        }
    }

    public void updateBackgroundOffset(final Point point) {
        try {
            invokeFlashFunction("updateBackgroundOffset", point.x, point.y);
        } catch (Throwable e) {
            _log.error(e);
        }
    }

    public JComponent getComponent() {
        return _flashPlayer;
    }

    /**
     * Runs the function now if loaded, otherwise queues it. The check and the enqueue share
     * checkLoaded's lock, so a call cannot be queued after the queue has been drained and then be
     * left there.
     */
    @Override
    public void invokeFlashFunction(String functionName, Object... args) {
        boolean execute = true;
        synchronized (_invocationQueue) {
            if (!_loaded) {
                if (_log.isDebugEnabled()) {
                    _log.debug("adding invokeFlashFunction to queue");
                    debugFlashInvocation(true, "invokeFlashFunction", functionName, args);
                }
                _invocationQueue.add(new FunctionInvocation(functionName, args));
                execute = false;
            }
            if (execute) {
                debugFlashInvocation(false, "invokeFlashFunction", functionName, args);
                _flashPlayer.invokeFlashFunction(functionName, args);
            }
        }
    }

    /**
     * Calls Flash immediately, with no queueing, even before the movie has loaded.
     */
    @Deprecated
    @Override
    public Object invokeFlashFunctionWithResult(String functionName, Object... args) {
        if (_log.isDebugEnabled()) {
            debugFlashInvocation(false, "invokeFlashFunctionWithResult", functionName, args);
        }
        return _flashPlayer.invokeFlashFunctionWithResult(functionName, args);
    }

    /**
     * Binds the server before sending setServerPort, so the port is real rather than -1. Before
     * loading completes, that call is queued. A bind failure is rethrown unchecked.
     */
    public void initComponent() {
        if (_log.isDebugEnabled()) {
            _log.debug("initComponent");
        }
        try {
            _server.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        invokeFlashFunction("setServerPort", _server.getPort());
    }

    /**
     * Best effort: an IOException from stop is logged, not thrown.
     */
    public void disposeComponent() {
        if (_log.isDebugEnabled()) {
            _log.debug("disposeComponent");
        }
        if (_server != null) {
            try {
                _server.stop();
            } catch (IOException e) {
                _log.error(e);
            }
        }
    }

    public void addListener(L listener) {
        _listeners.add(listener);
    }

    public void removeListener(L listener) {
        _listeners.remove(listener);
    }

    /**
     * Returns true only for the handled commands "close" and "loaded", so an overriding subclass
     * can tell what is left to it. checkLoaded runs first, so even an early "close" flushes the
     * queue before closing() is sent.
     */
    protected boolean processFlashPlayerCommandEvent(FlashPlayerCommandEvent flashPlayerCommandEvent) {
        checkLoaded();
        if ("close".equals(flashPlayerCommandEvent.getCommand())) {
            for (L l : _listeners) {
                try {
                    // A listener that throws is logged, and the rest are still called.
                    l.closing();
                } catch (Throwable e) {
                    _log.error(e);
                }
            }
            return true;
        } else if ("loaded".equals(flashPlayerCommandEvent.getCommand())) {
            return true;
        }
        return false;
    }

    private void checkLoaded() {
        synchronized (_invocationQueue) {
            if (!_loaded) {
                _loaded = true;
                for (L l : _listeners) {
                    try {
                        l.loaded();
                    } catch (Throwable e) {
                        _log.error(e);
                    }
                }

                FunctionInvocation delayed;
                while ((delayed = _invocationQueue.poll()) != null) {
                    try {
                        // Re-enters invokeFlashFunction on this thread. The lock is reentrant and
                        // _loaded is already true, so each call goes straight to Flash instead of
                        // back into the queue.
                        invokeFlashFunction(delayed.getFunctionName(), delayed.getArgs());
                    } catch (Throwable e) {
                        _log.error(e);
                    }
                }
            }
        }
    }

    private void debugFlashInvocation(boolean delayed, String method, String functionName, Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(String.valueOf(arg));
            sb.append(',');
            sb.append(' ');
        }
        // Strips the last ", ". Arguments (3, 4) give "3, 4, " and then "3, 4". With no arguments
        // the builder is empty and nothing is removed.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        _log.debug(String.format("%s %s: %s(%s)", delayed ? "delayed" : "now", method, functionName, sb.toString()));
    }

}
