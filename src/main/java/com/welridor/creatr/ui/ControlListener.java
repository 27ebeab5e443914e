/*
 * Receives the three control inputs, forward, backward and enter; CalibrationPanel implements it.
 */
package com.welridor.creatr.ui;

public interface ControlListener {
    void forwardAction();
    void backwardAction();
    void enterAction();
}
