/*
 * A full-screen calibration wizard: a heater status panel on top, a picture and centred
 * instruction text in the middle, and cancel, no and yes buttons along the bottom. Forward and
 * backward move the single active button round a ring, and enter acts on whichever button is
 * active. Yes and no send a step number to the frame's doCalibration, and calibrationStep then
 * picks the matching entries of CAL_TEXT and CAL_ICON to show. Cancel sends 4 and returns home,
 * and temperature updates go straight to the heater panel.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.TemperatureListener;
import com.welridor.creatr.util.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class CalibrationPanel extends JPanel implements ControlListener, TemperatureListener {
    static Logger logger = Logger.getLogger(CalibrationPanel.class);

    /**
     * The next step number to send; it also indexes the text and picture on screen, and it returns
     * to 0 on finish or cancel.
     */
    private int calibrationStep = 0;
    private UIFrame frame;
    private JTextPane text;
    private JLabel icon;
    private HeaterMainPanel heaterMainPanel;
    private CenteredIconPanel yes, no, cancel;
    /**
     * Indicator offset and panel height given to each button, smaller than the button's own
     * defaults of 116 and 132.
     */
    private static final int BIG_ICON_INDICATOR_Y = 84;
    private static final int BIG_ICON_HEIGHT = 102;

    private static final String CAL_NEXT   = "Press button for next corner.";
    private static final String CAL_FINISH = "Press button to finish " +
            "calibration.";

    private static final String[] CAL_TEXT = {"Start calibration.\n" + CAL_NEXT,
            "Calibrating lower left corner\n" + CAL_NEXT,
            "Calibrating lower right corner\n" + CAL_NEXT,
            "Calibrating upper right corner\n" + CAL_NEXT,
            "Calibrating upper left corner\n" + CAL_FINISH,
            "Finished calibration."};

    /**
     * Loaded once when the class is initialised; entry i is shown next to CAL_TEXT[i].
     */
    private static final ImageIcon[] CAL_ICON = {
            ResourceHandler.getImageIcon(UIConstants.CAL_START_FILE),
            ResourceHandler.getImageIcon(UIConstants.CAL_FL_FILE),
            ResourceHandler.getImageIcon(UIConstants.CAL_FR_FILE),
            ResourceHandler.getImageIcon(UIConstants.CAL_BR_FILE),
            ResourceHandler.getImageIcon(UIConstants.CAL_BL_FILE)
    };

    /**
     * Adds str as a new line, but inserts a newline only when text is already present, so an empty
     * pane gets no blank first line.
     */
    public void appendText (String str) {
        String old = text.getText();
        if (old.isEmpty()) {
            text.setText(str);
        } else {
            text.setText(old + "\n" + str);
        }
    }

    public CalibrationPanel(UIFrame frame) {
        super();
        setLayout(new BorderLayout());
        this.frame = frame;
        setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT));
        setBackground(UIConstants.BACKGROUND_COLOR);
        setOpaque(true);
        // A load failure is only logged, yet all three buttons are used further down, so they must
        // load for the panel to be built.
        try {
            yes = new CenteredIconPanel(UIConstants.YES_IMG_FILE,
                                      BIG_ICON_INDICATOR_Y,
                                      BIG_ICON_HEIGHT);
            no  = new CenteredIconPanel(UIConstants.NO_IMG_FILE,
                                      BIG_ICON_INDICATOR_Y,
                                      BIG_ICON_HEIGHT);
            cancel = new CenteredIconPanel(UIConstants.BACK_BUTTON_IMG_FILE,
                                           BIG_ICON_INDICATOR_Y,
                                           BIG_ICON_HEIGHT);
        } catch (Exception e) {
            logger.error("Failed to create Calibration panel", e);
        }

        JPanel wrapper = new JPanel(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.insets = new Insets(5, 5, 5, 5);
        cons.fill = GridBagConstraints.BOTH;

        // If the heater panel fails to build, the error is logged and the north slot stays empty.
        try {
            heaterMainPanel = new HeaterMainPanel();
            add(heaterMainPanel, BorderLayout.NORTH);
        } catch (IOException e) {
            logger.error("Failed to create heater panel.", e);
        }

        text = new JTextPane();
        text.setEditable(false);
        text.setFocusable(false);
        text.setFont(UIConstants.textFont);
        text.setForeground(UIConstants.TEXT_COLOR);
        text.setEditorKit(new MyEditorKit());
        StyledDocument doc = text.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        // Centre alignment is added as a paragraph attribute without replacing the ones already
        // set.
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
        text.setPreferredSize(new Dimension(240, 136));
        text.setMinimumSize(text.getPreferredSize());

        icon = new JLabel();
        // The label's fixed size is taken while it shows the first corner picture, and only then
        // does it switch to the start picture. Its size therefore comes from CAL_ICON[1], not
        // CAL_ICON[0].
        icon.setIcon(CAL_ICON[1]);
        icon.setPreferredSize(icon.getPreferredSize());
        icon.setMinimumSize(icon.getPreferredSize());
        icon.setIcon(CAL_ICON[0]);

        text.setText(CAL_TEXT[0]);
        icon.setOpaque(false);
        text.setOpaque(false);
        wrapper.setOpaque(false);
        cons.gridx = 1;
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.WEST;
        wrapper.add(icon, cons);
        cons.gridx = 2;
        cons.gridwidth = GridBagConstraints.REMAINDER;
        wrapper.add(text, cons);

        // Freezes the wrapper at its current preferred size, so later text or picture changes do
        // not resize the middle area.
        wrapper.setPreferredSize(wrapper.getPreferredSize());
        wrapper.setMinimumSize(wrapper.getPreferredSize());
        add(wrapper, BorderLayout.CENTER);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.gridx = GridBagConstraints.RELATIVE;
        // The same constraints object is reused, which puts the buttons in row 1 in successive
        // columns, one cell each.
        cons.gridy = 1;
        cons.gridwidth = 1;
        JPanel buttonWrapper = new JPanel(new GridBagLayout());
        buttonWrapper.add(cancel, cons);


        // All three buttons take the cancel button's size so that they line up evenly.
        cancel.setPreferredSize(cancel.getPreferredSize());
        no.setPreferredSize(cancel.getPreferredSize());
        yes.setPreferredSize(cancel.getPreferredSize());

        cancel.setMinimumSize(cancel.getPreferredSize());
        no.setMinimumSize(no.getPreferredSize());
        yes.setMinimumSize(yes.getPreferredSize());

        buttonWrapper.add(no, cons);
        buttonWrapper.add(yes, cons);

        // A trailing empty label fills the rest of the row.
        cons.gridwidth = GridBagConstraints.REMAINDER;
        buttonWrapper.add(new JLabel(), cons);
        buttonWrapper.setOpaque(false);
        add(buttonWrapper, BorderLayout.SOUTH);

        // Yes starts as the active button, so the first enter press sends step 0.
        yes.setActive(true);
    }

    /**
     * Moves the active mark in the order cancel, no, yes, then back to cancel; if no button is
     * active, nothing changes.
     */
    public void forwardAction () {
        if (cancel.isActive()) {
            cancel.setActive(false);
            no.setActive(true);
        } else if (no.isActive()) {
            no.setActive(false);
            yes.setActive(true);
        } else if (yes.isActive()) {
            yes.setActive(false);
            cancel.setActive(true);
        }
    }

    /**
     * The same ring in reverse: cancel, yes, no, then back to cancel.
     */
    public void backwardAction () {
        if (cancel.isActive()) {
            cancel.setActive(false);
            yes.setActive(true);
        } else if (yes.isActive()) {
            yes.setActive(false);
            no.setActive(true);
        } else if (no.isActive()) {
            no.setActive(false);
            cancel.setActive(true);
        }
    }

    public void enterAction () {
        try {
            if (yes.isActive()) {
                // Sends the current step, then advances, so a failed step is sent again on the
                // next press. A true result means calibration is finished, so the step resets to 0
                // and home is shown.
                boolean finished = frame.doCalibration(calibrationStep);
                calibrationStep++;
                if (finished) {
                    calibrationStep = 0;
                    frame.showHome();
                }
                // Example: at step 0 a yes press sends 0, then shows CAL_TEXT[1] and CAL_ICON[1];
                // after a finishing press, both return to entry 0.
                icon.setIcon(CAL_ICON[calibrationStep]);
                text.setText(CAL_TEXT[calibrationStep]);
            } else if (no.isActive()) {
                // repeat the current calibration step
                if (calibrationStep > 0 ) {
                    calibrationStep -= 1;
                }
                // The post-increment sends the lowered step and then restores the count. At step 2
                // this sends 1 and stays at 2; at step 0 it sends 0 and moves on to 1.
                frame.doCalibration(calibrationStep++);
                text.setText(CAL_TEXT[calibrationStep]);
                icon.setIcon(CAL_ICON[calibrationStep]);
            } else if (cancel.isActive()) {
                // The start text and picture are restored before 4 is sent and home is shown, so
                // the next visit starts from the beginning.
                calibrationStep = 0;
                text.setText(CAL_TEXT[calibrationStep]);
                icon.setIcon(CAL_ICON[calibrationStep]);
                frame.doCalibration(4);
                frame.showHome();
            }
        } catch (Exception e) {
            // The logged step is the value at the moment of failure, which the yes or no branch
            // may already have changed.
            logger.error("Failed to perform calibration step " +
                         calibrationStep, e);
        }
    }

    /**
     * Each temperature call is forwarded unchanged to the heater panel at the top.
     */
    public void setTemperature (int extr1, int extr2, int bed) {
        heaterMainPanel.setTemperature(extr1, extr2, bed);
    }
    public void setTemperatureExt1 (int t) {
        heaterMainPanel.setTemperatureExt1(t);
    }
    public void setTemperatureExt2 (int t) {
        heaterMainPanel.setTemperatureExt2(t);
    }
    public void setTemperatureBed (int t) {
        heaterMainPanel.setTemperatureBed(t);
    }
    public void setTargetTemperature (int extr1, int extr2, int bed) {
        heaterMainPanel.setTargetTemperature(extr1, extr2, bed);
    }
    public void setTargetTempExt1 (int t) {
        heaterMainPanel.setTargetTempExt1(t);
    }
    public void setTargetTempExt2 (int t) {
        heaterMainPanel.setTargetTempExt2(t);
    }
    public void setTargetTempBed (int t) {
        heaterMainPanel.setTargetTempBed(t);
    }
}
