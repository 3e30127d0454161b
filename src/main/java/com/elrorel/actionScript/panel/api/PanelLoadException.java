package com.elrorel.actionScript.panel.api;

/**
 * Checked exception for a panel whose content fails to load.
 */
public class PanelLoadException extends Exception {
}
