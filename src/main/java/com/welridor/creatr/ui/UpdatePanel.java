/*
 * Shows full-screen update text that callers replace with setText or extend line by line with
 * updateText, and each change forces a prompt redraw on the Swing event thread. Left and right do
 * nothing here; Enter returns to the home screen through the owning frame.
 */
package com.welridor.creatr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Panel that comes up when an update is executed.
 * </p>
 * 
 */
public class UpdatePanel extends JPanel implements ControlListener {
	// The UIFrame that calls this panel.
	private UIFrame frame;
	protected JTextArea textField;

	/**
	 * 
	 * <p>
	 * Constructor of the UpdatePanel.
	 * </p>
	 * @param frame
	 */
	public UpdatePanel(UIFrame frame) {
		super();
		this.frame = frame;
		super.setBackground(UIConstants.BACKGROUND_COLOR);

		textField = new JTextArea();
		textField.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT));
		textField.setFont(UIConstants.textFont);
		textField.setBackground(UIConstants.BACKGROUND_COLOR);
		textField.setForeground(UIConstants.TEXT_COLOR);
		// Not focusable, so the text area cannot take keyboard focus away from the frame that
		// turns button presses into panel actions.
		textField.setFocusable(false);
		textField.setLineWrap(true);
		textField.setAutoscrolls(true);
		add(textField, BorderLayout.CENTER);
		textField.setText("Updating...");
		repaint();
	}
	
	public void setText( String text ) {
		textField.setText(text);
		// paintImmediately is queued on the event thread so the new text is drawn at once instead
		// of waiting for an ordinary coalesced repaint.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UpdatePanel.this.paintImmediately(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
			}
		});
	}
	
	public void updateText( String text ) {
		// The leading newline puts each call on its own line: after the initial "Updating...",
		// updateText("done") shows two lines.
		textField.append("\n"+text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				UpdatePanel.this.paintImmediately(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
			}
		});
	}

	/** Nothing to be implemented  */
	public void forwardAction() {
	}

	/** Nothing to be implemented  */
	public void backwardAction() {
	}


	@Override
	public void enterAction() {
		frame.showHome();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}
}
