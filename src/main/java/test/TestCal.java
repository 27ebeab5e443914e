/*
 * Swing test panel that steps through a fixed list of calibration messages, driven by three
 * actions. forwardAction and backwardAction move a single active highlight around the cancel, no
 * and yes buttons in a ring. enterAction acts on whichever button is active: yes advances the
 * step, no repeats the current message, cancel resets to the start. calibrationStep indexes
 * CAL_TEXT, and the text pane gathers one message per step until a reset clears it. main shows a
 * CalibrationPanel in an undecorated frame, maps the Right, Left and Enter keys to its actions and
 * repaints it once a second.
 */
package test;

import com.welridor.creatr.ui.CalibrationPanel;
import com.welridor.creatr.ui.CenteredIconPanel;
import com.welridor.creatr.ui.ControlListener;
import com.welridor.creatr.ui.UIConstants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

/**
 * Test panel that steps through the calibration points, showing the
 * instruction text for each step.
 */

public class TestCal extends JPanel implements ControlListener {

	/** A useful logging instance. */
	static Logger logger = Logger.getLogger(CalibrationPanel.class);

	/**
	 * Index into CAL_TEXT of the message shown last; enterAction keeps it within 0 to 4, because
	 * yes at step 4 resets it to 0.
	 */
	private int calibrationStep = 0; 

	/**
	 * The text box that appears in the top half of the dialog and displays the
	 * instruction text to the user.
	 */
	private JTextPane text;

	/**
	 * The "yes" button. This button moves to the next calibration step.
	 */
	private CenteredIconPanel yes;

	/**
	 * The "no" button. This button repeats the current calibration step.
	 */
	private CenteredIconPanel no;


	/** the cancel button */
	private CenteredIconPanel cancel;

	/**
	 * The vertical position of the indicator pointers for the three buttons.
	 */
	private static final int BIG_ICON_INDICATOR_Y = 84;

	/** The height of the "big buttons". */
	private static final int BIG_ICON_HEIGHT = 102;

	private final static String CAL_NEXT = "Press button to move to next calibration point.";
	private final static String CAL_FINISH = "Press button to finish calibration.";

	/**
	 * One message per step; entries 0 to 3 end with the next-point prompt and entry 4 with the
	 * finish prompt.
	 */
	private final static String[] CAL_TEXT = new String[] {
			"Start calibration.\n" + CAL_NEXT,
			"Calibrating lower-left corner now.\n" + CAL_NEXT,
			"Calibrating lower-right corner now.\n" + CAL_NEXT,
			"Calibrating upper-right corner now.\n" + CAL_NEXT,
			"Calibrating upper-left corner now.\n" + CAL_FINISH,
			"Finished calibration."
	};

	/**
	 * Appends on a new line, except when the pane is empty, so the first message has no leading
	 * newline.
	 */
	public void appendText(String str) {
		String old = text.getText();
		if(old.isEmpty()) {
			text.setText(str);
		} else {
			text.setText(old + "\n" + str);
		}
	}

	/**
	 * Standard constructor for making a new calibration test panel.
	 */
	public TestCal() {

		setLayout(new GridBagLayout());

		setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT));

		setBackground(UIConstants.BACKGROUND_COLOR);

		try {

			yes = new CenteredIconPanel(UIConstants.YES_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);

			no = new CenteredIconPanel(UIConstants.NO_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);

			cancel = new CenteredIconPanel(UIConstants.BACK_BUTTON_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);


		} catch (Exception e) {

			logger.error("Failed to create Calibration panel", e);

		}

		text = new JTextPane();

		text.setEditable(false);

		text.setFocusable(false);

		text.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.LINE_COLOR, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		text.setFont(UIConstants.textFont);

		text.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH - 30, 136));

		text.setForeground(UIConstants.TEXT_COLOR);

		text.setBackground(UIConstants.BACKGROUND_COLOR);

		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(5, 5, 5, 5);

		cons.fill = GridBagConstraints.BOTH;

		cons.gridwidth = GridBagConstraints.REMAINDER;

		add(new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), cons);

		// Row 2 holds the buttons side by side, below the text pane, which spans the whole row
		// through REMAINDER.
		cons.gridy = 2;

		cons.gridwidth = 1;

		add(cancel, cons);
		cancel.setPreferredSize(cancel.getPreferredSize());

		// no and yes take cancel's preferred size, so all three buttons come out equal.
		no.setPreferredSize(cancel.getPreferredSize());

		yes.setPreferredSize(cancel.getPreferredSize());
		add(no, cons);
		add(yes, cons);

		cons.gridwidth = GridBagConstraints.REMAINDER;

		// REMAINDER on this empty label ends the button row.
		add(new JLabel(), cons);

		// yes starts active; forwardAction and backwardAction only move that mark from one button
		// to the next and never activate a second.
		yes.setActive(true);

		appendText(CAL_TEXT[calibrationStep]);

	}

	@Override
	public void forwardAction() {
		if(cancel.isActive()) {
			cancel.setActive(false);
			no.setActive(true);
		} else if(no.isActive()) {
			no.setActive(false);
			yes.setActive(true);
		} else if(yes.isActive()) {
			yes.setActive(false);
			cancel.setActive(true);
		}
	}

	@Override
	public void backwardAction() {
		if(cancel.isActive()) {
			cancel.setActive(false);
			yes.setActive(true);
		} else if(yes.isActive()) {
			yes.setActive(false);
			no.setActive(true);
		} else if(no.isActive()) {
			no.setActive(false);
			cancel.setActive(true);
		}
	}

	@Override
	public void enterAction() {
		try {
			if(yes.isActive()) {
				// The post-increment passes the old step to doCalibration. At step 4 it returns
				// true, and the pane is replaced with CAL_TEXT[0]. Otherwise the next message is
				// appended, e.g. step 1 becomes 2 and CAL_TEXT[2] is added.
				if(doCalibration(calibrationStep++)) {
					calibrationStep = 0;
					text.setText(CAL_TEXT[calibrationStep]);
				} else {
					appendText(CAL_TEXT[calibrationStep]);
				}
			} else if(no.isActive()) {
				// Steps back and then forward again, so the same message is appended once more,
				// e.g. at step 3 doCalibration(2) runs and CAL_TEXT[3] repeats. At step 0 there is
				// nothing to step back to, so the step advances to 1.
				if(calibrationStep>0) {
					calibrationStep--;
				}
				doCalibration(calibrationStep++);
				appendText(CAL_TEXT[calibrationStep]);
			} else if(cancel.isActive()) {
				// Replaces the gathered text rather than appending to it, going back to the
				// opening message.
				calibrationStep = 0;
				text.setText(CAL_TEXT[calibrationStep]);
			}
		} catch (Exception e) {
			logger.error("Failed to perform calibration step " + calibrationStep, e);
		}
	}

	/**
	 * Returns <code>true</code> when the given step is the last calibration step.
	 */
	boolean doCalibration(int step) {
		// Step 4 is the upper-left corner, the last point before the closing entry of CAL_TEXT.
		if(step == 4) {
			return true;
		}
		return false;
	}


	public static void main(String[] args) {
		final CalibrationPanel cal = new CalibrationPanel(null);
		final JFrame frame = new JFrame();
		// The listener sits on the frame and handles only the three keys; any other key falls
		// through the switch and is ignored.
		frame.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {

			}

			public void keyPressed(KeyEvent ev) {
				switch(ev.getKeyCode()) {
				case KeyEvent.VK_RIGHT:
					cal.forwardAction();
					break;
				case KeyEvent.VK_LEFT:
					cal.backwardAction();
					break;
				case KeyEvent.VK_ENTER:
					cal.enterAction();
					break;
				}
			}
		});
		frame.setContentPane(cal);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
		frame.setLocation(100, 100);
		frame.setUndecorated(true);
		frame.setVisible(true);
		Timer t = new Timer();

		// A java.util.Timer thread requests a repaint every second, after a one-second delay.
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				logger.info("repaint!");
				frame.repaint();

			}
		}, 1000, 1000);
	}
}
