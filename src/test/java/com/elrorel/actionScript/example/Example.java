/*
 * Runs the host and the movie sides in one process. On the event thread it builds a
 * TransparentDialog whose content pane holds a FlashPanel's player, and it forwards the dialog's
 * background image and offset into the panel. It then acts as the movie: it sends "loaded", reads
 * the server port from the player's recorded calls, and asks the server for the policy file and
 * the background image. It ends by sending "close", disposing the panel and the dialog, and
 * exiting.
 */
package com.elrorel.actionScript.example;

import chrriis.dj.nativeswing.swtimpl.components.JFlashPlayer;

import com.elrorel.actionScript.canvas.flash.FlashPanel;
import com.elrorel.actionScript.canvas.transparent.BackgroundListener;
import com.elrorel.actionScript.canvas.transparent.TransparentDialog;
import com.elrorel.actionScript.panel.api.PanelListener;
import com.elrorel.actionScript.panel.api.PanelLoadException;

import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

/**
 * The host's part: a see-through dialog that holds a Flash panel and hands it its background. The
 * movie's part is played through the player stand-in.
 */
public class Example {

    private static TransparentDialog _dialog;
    private static FlashPanel<PanelListener, PanelLoadException> _panel;

    public static void main(String[] args) throws Exception {
        // The first argument names the movie; without one, "canvas.swf" is loaded.
        final String movie = args.length > 0 ? args[0] : "canvas.swf";
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                _dialog = new TransparentDialog(null, "Example", false, false);
                _panel = new FlashPanel<PanelListener, PanelLoadException>(movie);
                _dialog.getContentPane().add(_panel.getComponent());
                _panel.addListener(new PanelListener() {
                    public void loaded() {
                        System.out.println("panel: loaded");
                    }

                    public void closing() {
                        System.out.println("panel: closing");
                    }
                });
                // Bridges the dialog to the panel, so each capture and each move the dialog
                // reports reaches the panel.
                _dialog.addBackgroundListener(new BackgroundListener() {
                    public void offsetChanged(Point offset) {
                        _panel.updateBackgroundOffset(offset);
                    }

                    public void imageChanged(BufferedImage image) {
                        _panel.updateBackground(image);
                    }
                });
                // The panel is initialised before the first capture, so the captured image is
                // forwarded into a panel whose server already runs.
                _panel.initComponent();
                try {
                    BufferedImage image = _dialog.updateBackground();
                    System.out.println("screen captured: " + image.getWidth() + "x" + image.getHeight());
                } catch (Exception e) {
                    // run cannot throw a checked exception, so the capture failure is wrapped
                    // here; invokeAndWait then rethrows it to main wrapped in an
                    // InvocationTargetException.
                    throw new RuntimeException(e);
                }
                _dialog.setBounds(100, 50, 400, 300);
                _dialog.setVisible(true);
            }
        });
        // Lets the dialog finish showing before the movie's side starts.
        new Robot().waitForIdle();

        JFlashPlayer player = (JFlashPlayer) _panel.getComponent();
        // The server port is told to the player only after this command, so it is read from the
        // calls recorded afterwards.
        player.sendCommand("loaded");
        // Stays -1 if no setServerPort call was recorded, and then the first ask fails on the
        // out-of-range port.
        int port = -1;
        for (String call : player.getCalls()) {
            System.out.println("player was told: " + call);
            if (call.startsWith("setServerPort(")) {
                // For "setServerPort(4321)", cutting the prefix and the closing parenthesis leaves
                // 4321.
                port = Integer.parseInt(call.substring("setServerPort(".length(), call.length() - 1));
            }
        }

        System.out.println("policy: " + new String(ask(port, "<policy-file-request/>"), "UTF-8"));
        BufferedImage background = ImageIO.read(new ByteArrayInputStream(ask(port, "updateBackground")));
        System.out.println("background: " + background.getWidth() + "x" + background.getHeight());

        // Plays the movie asking to close, which reaches the listener that prints "panel:
        // closing".
        player.sendCommand("close");
        _panel.disposeComponent();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                _dialog.dispose();
            }
        });
        // Ends the process whatever threads are still running.
        System.exit(0);
    }

    /**
     * As the movie does: one zero-terminated message on a new connection, then the reply until the
     * server closes.
     */
    private static byte[] ask(int port, String message) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            OutputStream out = socket.getOutputStream();
            // Sends the message and its zero terminator in a single write; the reply is then read
            // until the server closes the connection.
            out.write((message + '\0').getBytes("UTF-8"));
            out.flush();
            return IOUtils.toByteArray(socket.getInputStream());
        } finally {
            socket.close();
        }
    }
}
