package com.welridor.creatr.ui;

/**
 * Represents some action that is linked to pressing enter on a selected
 * panel of the UI.
 *
 */
public interface ActionHandler {
    /**
     * This method is called when this handler's corresponding panel is active
     * and the enter button is pressed.
     */
    void doAction();
}
