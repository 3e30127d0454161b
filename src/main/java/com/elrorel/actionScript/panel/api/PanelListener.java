package com.elrorel.actionScript.panel.api;

import java.util.EventListener;

/**
 * Hears a panel's lifecycle.
 */
public interface PanelListener extends EventListener {

    /**
     * The panel's content has loaded.
     */
    void loaded();

    /**
     * The panel's content asks to close.
     */
    void closing();
}
