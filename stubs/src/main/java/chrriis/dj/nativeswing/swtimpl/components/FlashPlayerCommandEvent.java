/*
 * Stand-in for DJ Native Swing's FlashPlayerCommandEvent, which no registry here serves: a command
 * that the movie sends out, with its parameters.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

public class FlashPlayerCommandEvent extends EventObject {

    private final String _command;
    private final Object[] _parameters;

    public FlashPlayerCommandEvent(JFlashPlayer flashPlayer, String command, Object[] parameters) {
        super(flashPlayer);
        _command = command;
        _parameters = parameters;
    }

    public String getCommand() {
        return _command;
    }

    public Object[] getParameters() {
        return _parameters;
    }
}
