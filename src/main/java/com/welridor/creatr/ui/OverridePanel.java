/*
 * Screen shown while a computer holds control. It is an InfoPanel with its text area shrunk to
 * make room for one permanently active disconnect icon. Enter asks the frame to disconnect, and
 * forward and backward do nothing.
 */
package com.welridor.creatr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

public class OverridePanel extends InfoPanel {

    BigIconPanel2 button;

    public OverridePanel(UIFrame frame) throws IOException {

        super(frame);

        button = new BigIconPanel2("/images/disconnect.png");

        // adjust text panel to smaller
        Dimension d = text.getPreferredSize();
        // The compound assignment truncates back to int, so a height of 100 becomes 30.
        d.height *= 0.3;
        text.setPreferredSize(d);

        setText("Computer has control. \nPress button to resume standalone mode.");
        add(button, BorderLayout.CENTER);
        button.setActive(true);
    }

    @Override
    public void forwardAction() {
        // not used for Overridepanel
    }

    @Override
    public void backwardAction() {
        // not used for Overridepanel
    }

    @Override
    public void enterAction() {
        frame.doDisconnect();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
    }
}
