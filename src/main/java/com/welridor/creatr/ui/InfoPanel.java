package com.welridor.creatr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * <p>
 * Panel that shows a message. When it is exitable, enter goes back to the
 * screen shown before it.
 * </p>
 * 
 */
public class InfoPanel extends JPanel implements ControlListener {
	// The UIFrame that calls this panel.
	protected UIFrame frame;
	protected JTextArea text;
	private boolean exitable = false;

	public InfoPanel() {
		this(null);
	}

	public InfoPanel(UIFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		setBackground(UIConstants.BACKGROUND_COLOR);

		text = new JTextArea();
		text.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT));
		text.setFont(UIConstants.textFont);
		text.setBackground(UIConstants.BACKGROUND_COLOR);
		text.setForeground(UIConstants.TEXT_COLOR);
		text.setMargin(new Insets(10, 15, 10, 15));
		text.setFocusable(false);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		add(text, BorderLayout.NORTH);
	}

	public void setText(String str) {
		text.setText(str);
	}

	public void appendText(String str) {
		text.append(str);
	}

	public void setExitable(boolean exitable) {
		this.exitable = exitable;
	}

	/** Nothing to be implemented  */
	public void forwardAction() {
	}

	/** Nothing to be implemented  */
	public void backwardAction() {
	}

	@Override
	public void enterAction() {
		if (exitable) {
			frame.showPrevious();
		}
	}
}
