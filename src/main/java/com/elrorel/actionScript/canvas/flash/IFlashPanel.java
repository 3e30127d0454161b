/*
 * Panel contract for a Flash movie: reports whether it has loaded and invokes its functions by
 * name, with or without a result.
 */
package com.elrorel.actionScript.canvas.flash;

import com.elrorel.actionScript.panel.api.IPanel;
import com.elrorel.actionScript.panel.api.PanelListener;
import com.elrorel.actionScript.panel.api.PanelLoadException;

public interface IFlashPanel<L extends PanelListener, E extends PanelLoadException> extends IPanel<L, E> {

    boolean isLoaded();

    void invokeFlashFunction(String functionName, Object... args);

    Object invokeFlashFunctionWithResult(String functionName, Object... args);

}
