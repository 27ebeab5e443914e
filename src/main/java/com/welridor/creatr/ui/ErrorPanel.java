/*
 * An error screen built on InfoPanel with a placeholder message. display shows the given text plus
 * a trailing newline, and enter asks MainControl to reboot, logging a warning if that fails.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.MainControl;

import org.apache.log4j.Logger;

public class ErrorPanel extends InfoPanel {
    Logger logger = Logger.getLogger(ErrorPanel.class);
    public ErrorPanel() {
        super(null);
        setText("This is the default error panel messge, replace me with something useful!");
    }

    @Override
    public void enterAction () {
        try {
            MainControl.reboot();
        } catch (Exception e) {
            logger.warn("Failed to reboot.", e);
        }
    }

    public void display (String str) {
        String text = str;
        text += "\n";
        setText(text);
    }
}
