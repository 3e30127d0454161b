/*
 * Stand-in for DJ Native Swing's JFlashPlayer, which no registry here serves and whose browser
 * Flash plug-in no longer exists. It renders nothing and runs no movie: it records what it is told,
 * and sendCommand plays the movie's side by calling out to the listeners.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

public class JFlashPlayer extends JPanel {

    private final List<FlashPlayerListener> _listeners = new CopyOnWriteArrayList<FlashPlayerListener>();
    private final List<String> _calls = new CopyOnWriteArrayList<String>();

    public void addFlashPlayerListener(FlashPlayerListener listener) {
        _listeners.add(listener);
    }

    public void load(String path) {
        _calls.add("load(" + path + ")");
    }

    public void load(Class clazz, String resource) {
        _calls.add("load(" + clazz.getName() + ", " + resource + ")");
    }

    public void invokeFlashFunction(String name, Object... args) {
        String text = Arrays.deepToString(args);
        _calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    /**
     * Returns null: no movie runs here to give a value.
     */
    public Object invokeFlashFunctionWithResult(String name, Object... args) {
        invokeFlashFunction(name, args);
        return null;
    }

    /**
     * The movie's side: delivers a command to every listener, as a movie does when it calls out.
     */
    public void sendCommand(String command, Object... parameters) {
        FlashPlayerCommandEvent event = new FlashPlayerCommandEvent(this, command, parameters);
        for (FlashPlayerListener listener : _listeners) {
            listener.commandReceived(event);
        }
    }

    /**
     * What the player was told, in order: each load and each function call, as text.
     */
    public List<String> getCalls() {
        return new ArrayList<String>(_calls);
    }
}
