/*
 * Stand-in for DJ Native Swing's FlashPlayerListener, which no registry here serves: only what
 * FlashPanel calls.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

public interface FlashPlayerListener extends EventListener {

    void commandReceived(FlashPlayerCommandEvent e);
}
