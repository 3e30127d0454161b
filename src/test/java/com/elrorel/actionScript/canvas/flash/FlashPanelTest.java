/*
 * Exercises FlashPanel against the recording JFlashPlayer. Each test builds a panel, reaches its
 * player through getComponent, plays the movie's side with sendCommand, and then checks the
 * player's recorded calls and the listener log. The socket tests read the server port from the
 * player's second recorded call. They then talk to that port over loopback as the movie does, with
 * zero-terminated messages. Every listener made by listener() writes to the shared _heard list, so
 * its order shows the order of notifications across all listeners.
 */
package com.elrorel.actionScript.canvas.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import chrriis.dj.nativeswing.swtimpl.components.JFlashPlayer;

import com.elrorel.actionScript.panel.api.PanelListener;
import com.elrorel.actionScript.panel.api.PanelLoadException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FlashPanelTest {

    /**
     * Notifications in the order heard, each as the listener's name followed by "loaded" or
     * "closing".
     */
    private final List<String> _heard = new ArrayList<String>();

    private FlashPanel<PanelListener, PanelLoadException> _panel;

    /**
     * The cast relies on the panel's component being the player that records calls.
     */
    private JFlashPlayer player() {
        return (JFlashPlayer) _panel.getComponent();
    }

    /**
     * With throwing set, closing logs first and then throws, so a test can check that one failing
     * listener does not keep later listeners from hearing close.
     */
    private PanelListener listener(final String name, final boolean throwing) {
        return new PanelListener() {
            public void loaded() {
                _heard.add(name + " loaded");
            }

            public void closing() {
                _heard.add(name + " closing");
                if (throwing) {
                    throw new IllegalStateException(name);
                }
            }
        };
    }

    @Test
    public void callsAreHeldUntilTheFirstCommandThenReplayedInOrder() {
        // Expects plain calls made before the movie's first command to be held, while the load and
        // the call with a result reach the player at once, so "size()" lands ahead of the held
        // "draw(3, x)" and "clear()".
        _panel = new FlashPanel<PanelListener, PanelLoadException>("movie.swf");
        _panel.addListener(listener("a", false));
        _panel.invokeFlashFunction("draw", 3, "x");
        _panel.clear();
        _panel.invokeFlashFunctionWithResult("size");
        assertFalse(_panel.isLoaded());
        assertEquals(Arrays.asList("load(movie.swf)", "size()"), player().getCalls());

        // "resize" is not "loaded", yet as the first command it is expected to release the held
        // calls, so they come before "after()", which then goes straight through.
        player().sendCommand("resize", 10);
        _panel.invokeFlashFunction("after");
        player().sendCommand("loaded");
        assertTrue(_panel.isLoaded());
        assertEquals(Arrays.asList("load(movie.swf)", "size()", "draw(3, x)", "clear()", "after()"),
                player().getCalls());
        // Only one entry, so "resize" is expected not to announce loaded, and "loaded" announces
        // it once.
        assertEquals(Arrays.asList("a loaded"), _heard);
    }

    @Test
    public void closeReachesEveryListenerButTheRemovedOne() {
        // The class-and-resource constructor is expected to load through load(Class, String), as
        // the call check at the end shows.
        _panel = new FlashPanel<PanelListener, PanelLoadException>(FlashPanelTest.class, "movie.swf");
        PanelListener removed = listener("removed", false);
        _panel.addListener(listener("a", true));
        _panel.addListener(removed);
        _panel.addListener(listener("b", false));
        _panel.removeListener(removed);
        // No "loaded" was sent, yet a "close" arriving first is expected to announce loaded to
        // each listener before closing. The exception thrown by "a" must not reach this call or
        // stop "b".
        player().sendCommand("close");
        assertEquals(Arrays.asList("a loaded", "b loaded", "a closing", "b closing"), _heard);
        assertEquals(Arrays.asList("load(" + FlashPanelTest.class.getName() + ", movie.swf)"), player().getCalls());
    }

    @Test
    public void anImageThatIsNotBufferedIsLoggedAndNotSent() {
        _panel = new FlashPanel<PanelListener, PanelLoadException>("movie.swf");
        // getScaledInstance hands back a plain Image rather than a BufferedImage, which is the
        // case under test.
        Image image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).getScaledInstance(2, 2, Image.SCALE_FAST);
        _panel.updateBackground(image);
        // Even after loading releases held calls, no "updateBackground()" is expected to reach the
        // player.
        player().sendCommand("loaded");
        assertEquals(Arrays.asList("load(movie.swf)"), player().getCalls());
    }

    @Test
    public void theServerRunsFromInitToDisposeAndTheMovieIsToldItsPort() throws Exception {
        _panel = new FlashPanel<PanelListener, PanelLoadException>("movie.swf");
        _panel.initComponent();
        // The server is expected to start at init, yet the port is told to the movie only after
        // "loaded", so only the load is recorded here.
        assertEquals(1, player().getCalls().size());
        player().sendCommand("loaded");
        int port = port();
        // A message no processor handles gets an empty reply and a closed connection.
        assertEquals(0, ask(port, "nothing").length);
        _panel.disposeComponent();
        // The closed socket may still take a connection until its acceptor thread wakes.
        Thread.sleep(500L);
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void socketMessagesGoToTheCustomProcessorThenTheDefaultOne() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // The custom processor returns false for anything but "ping", which hands the message on
        // to the default handling.
        _panel = new FlashPanel<PanelListener, PanelLoadException>("movie.swf", new ISocketMessageProcessor() {
            public boolean processMessage(String msg, OutputStream os) throws IOException {
                seen.add(msg);
                if (!"ping".equals(msg)) {
                    return false;
                }
                os.write("pong".getBytes("UTF-8"));
                return true;
            }
        });
        _panel.initComponent();
        try {
            _panel.updateBackground(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB));
            player().sendCommand("loaded");
            assertEquals("updateBackground()", player().getCalls().get(2));
            int port = port();

            // The policy request is sent in two pieces, so the server must gather bytes up to the
            // zero byte before it handles the message.
            String policy = new String(ask(port, "<policy-file-", "request/>"), "UTF-8");
            assertTrue(policy, policy.contains("<cross-domain-policy>"));
            // The reply is expected to be an image ImageIO can read, with the 5 by 3 size of the
            // image given above.
            BufferedImage background = ImageIO.read(new ByteArrayInputStream(ask(port, "updateBackground")));
            assertArrayEquals(new int[] {5, 3}, new int[] {background.getWidth(), background.getHeight()});
            assertEquals("pong", new String(ask(port, "ping"), "UTF-8"));
            assertEquals(0, ask(port, "unknown").length);
            // The custom processor is expected to see every message, including the two the default
            // handling answers.
            assertEquals(Arrays.asList("<policy-file-request/>", "updateBackground", "ping", "unknown"), seen);
        } finally {
            // Disposing in finally stops the server even when an assertion fails.
            _panel.disposeComponent();
        }
    }

    private int port() {
        // Expects a call such as "setServerPort(4321)", from which the prefix and closing
        // parenthesis are cut to give 4321.
        String call = player().getCalls().get(1);
        assertTrue(call, call.startsWith("setServerPort("));
        return Integer.parseInt(call.substring("setServerPort(".length(), call.length() - 1));
    }

    /**
     * Sends the pieces as the movie does, with a pause between them and a zero byte after the
     * last, and reads the reply until the server closes.
     */
    private static byte[] ask(int port, String... pieces) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            OutputStream out = socket.getOutputStream();
            // Appends the terminator to the caller's array, which holds its own copy when the
            // pieces are passed as separate arguments; for example, "request/>" becomes
            // "request/>" plus a zero byte.
            pieces[pieces.length - 1] += '\0';
            for (String piece : pieces) {
                // Pausing before each write keeps the pieces from arriving together.
                Thread.sleep(100L);
                out.write(piece.getBytes("UTF-8"));
                out.flush();
            }
            // Reads to end of stream, so this returns only once the server closes, and it returns
            // an empty array if nothing was written.
            return IOUtils.toByteArray(socket.getInputStream());
        } finally {
            socket.close();
        }
    }
}
