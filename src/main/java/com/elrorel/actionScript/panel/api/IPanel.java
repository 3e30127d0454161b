package com.elrorel.actionScript.panel.api;

import javax.swing.JComponent;

/**
 * A panel's lifecycle: its component, set up and torn down by the caller, with listeners.
 */
public interface IPanel<L extends PanelListener, E extends PanelLoadException> {

    JComponent getComponent();

    void initComponent();

    void disposeComponent();

    void addListener(L listener);

    void removeListener(L listener);
}
