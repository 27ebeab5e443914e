/*
 * Shows the model, software, hardware, SD and firmware versions and the X/Y offsets in a label
 * grid. Below the grid is a scroll strip of two icons, return home and copy log, with a caption
 * for the active icon. The constructor only builds the layout, so updateInfo must be called to
 * fill the labels from MainControl's static getters; UIFrame.showVersionInfo does this each time
 * it shows the panel. Button presses arrive through the ControlListener methods, which move along
 * the strip or run the active icon's handler.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.MainControl;
import com.welridor.creatr.control.USBFileReader;
import com.welridor.creatr.util.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Shows the application version and information.
 * 
 */
public class VersionPanel extends JPanel implements ControlListener {

	private static Logger logger = Logger.getLogger(VersionPanel.class);
	
	private BigIconPanel2 logPanel = null;
	private BigIconPanel2 returnPanel = null;
	private ScrollPanel scroll = null;
	private TextPanel textPanel = null;
	private JPanel info = null;
	/**
	 * Null when the panel is built with the no-argument constructor, as main does.
	 */
	private UIFrame frame = null;
	
	/**
	 * The texts given here are placeholders until updateInfo runs; lblFrog carries only an icon.
	 */
	JLabel lblModel;
	JLabel lblSW;
	JLabel lblFW;
	JLabel lblHW;
	JLabel lblSD;
	JLabel lblX;
	JLabel lblY;
	JLabel lblFrog;

	/**
	 * <p>
	 * Constructor of the version panel. It initiates the different
	 * components.
	 * </p>
	 * 
	 * @throws Exception 
	 */
	public VersionPanel() throws Exception {
		this(null);
	}
	
	/**
	 * Instance field initializers, including logAction and returnAction, run after super() and
	 * before the rest of this body, so both handlers exist when they are attached below.
	 */
	public VersionPanel( UIFrame frame ) throws Exception {
		super();
		this.frame = frame;

		setLayout(new BorderLayout(0,0));
				
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BorderLayout());
		
		info = new JPanel(new GridBagLayout());
		
		lblModel = new JLabel("Model", JLabel.LEFT);
		lblSW = new JLabel("Software", JLabel.LEFT);
		lblFW = new JLabel("Firmware", JLabel.LEFT);
		lblHW = new JLabel("Hardware", JLabel.LEFT);
		lblSD = new JLabel("SD", JLabel.LEFT);	
		lblX = new JLabel("X", JLabel.LEFT);
		lblY = new JLabel("Y", JLabel.RIGHT);	
		lblFrog = new JLabel("", JLabel.RIGHT);
		lblFrog.setIcon(ResourceHandler.getScaledImageIcon(UIConstants.FROG_FILE, 0.4));
		
		// In the left column (gridx 1), gridy RELATIVE places each added label below the one
		// before, giving model, software, hardware and SD rows.
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(3, 3, 3, 3);
		cons.anchor = GridBagConstraints.WEST;
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridx = 1;
		cons.gridy = GridBagConstraints.RELATIVE;
		cons.gridheight=1;
		cons.gridwidth=1;
		cons.weightx=1;
		cons.weighty=1;
		
		info.setBackground(UIConstants.BACKGROUND_COLOR);
		lblModel.setForeground(UIConstants.TEXT_COLOR);
		lblSW.setForeground(UIConstants.TEXT_COLOR);
		lblFW.setForeground(UIConstants.TEXT_COLOR);
		lblHW.setForeground(UIConstants.TEXT_COLOR);
		lblSD.setForeground(UIConstants.TEXT_COLOR);	
		lblX.setForeground(UIConstants.TEXT_COLOR);
		lblY.setForeground(UIConstants.TEXT_COLOR);	
		
		lblModel.setFont(UIConstants.textLargerFont);
		lblSW.setFont(UIConstants.textLargerFont);
		lblFW.setFont(UIConstants.textLargerFont);
		lblHW.setFont(UIConstants.textLargerFont);
		lblSD.setFont(UIConstants.textLargerFont);	
		lblX.setFont(UIConstants.textLargerFont);
		lblY.setFont(UIConstants.textLargerFont);	
				
		info.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH,136));
		info.add(lblModel,cons);
		info.add(lblSW,cons);
		info.add(lblHW,cons);
		info.add(lblSD,cons);
		// The right column holds the frog icon over two rows, then firmware and the offsets. A
		// weightx of 0.1 against 1 gives most of the spare width to the left column.
		cons.anchor = GridBagConstraints.EAST;
		cons.gridx = 2;
		cons.gridheight = 2;
		cons.weightx = 0.1;
		info.add(lblFrog,cons);
		cons.gridheight = 1;
		info.add(lblFW,cons);
		
		JPanel offsetWrapper = new JPanel(new BorderLayout());
		offsetWrapper.setOpaque(false);
		offsetWrapper.add(lblX,BorderLayout.WEST);
		offsetWrapper.add(lblY,BorderLayout.EAST);
		// This fixes the wrapper's preferred size at what the initial "X" and "Y" texts need, so
		// longer offset texts set later do not change it.
		offsetWrapper.setPreferredSize(offsetWrapper.getPreferredSize());
		info.add(offsetWrapper,cons);
		
		
		scroll = new ScrollPanel();
		scroll.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH,86));

		textPanel = new TextPanel();
		textPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH,50));

		returnPanel = new BigIconPanel2(UIConstants.HOME_FILE, 50, 0.2f);
		returnPanel.setPanelText("Home - return to main menu");
		returnPanel.setActionHandler(returnAction);

		logPanel = new BigIconPanel2(UIConstants.LOG_FILE, 50, 0.3f);
		logPanel.setPanelText(UIConstants.TEXT_LOG);
		logPanel.setActionHandler(logAction);
		
		
		// The order of adding sets the order of the strip, return first and then log. The caption
		// starts with whichever icon the strip reports as active.
		scroll.addIcon(returnPanel);
		scroll.addIcon(logPanel);
		
		textPanel.setText(scroll.getActiveIcon().getPanelText());
		
		add(info, BorderLayout.NORTH);
		wrapper.add(scroll, BorderLayout.CENTER);
		wrapper.add(textPanel, BorderLayout.SOUTH);

		add(wrapper, BorderLayout.SOUTH);
		
		repaint();
	}
	
	/**
	 * Each line is left-justified to a fixed width and cut to 24 characters. "Model: " is 7
	 * characters plus 17 of padding, so a model "S" gives exactly 24, and a longer model is
	 * truncated. Firmware pads only to 20 (10 + 10) but can still grow to 24.
	 */
	public void updateInfo() {
		String text = String.format("Model: %-17s",  MainControl.getModel());
		if (text.length()>24) text = text.substring(0, 24);
		lblModel.setText(text);	
		text = String.format("Software version: %-6s", MainControl.VERSION);
		if (text.length()>24) text = text.substring(0, 24);
		lblSW.setText(text);	
		text = String.format("Hardware: %-14s", MainControl.getHardwareType());
		if (text.length()>24) text = text.substring(0, 24);
		lblHW.setText(text);	
		text = String.format("Firmware: %-10s", MainControl.getFW());
		if (text.length()>24) text = text.substring(0, 24);
		lblFW.setText(text);	
		text = String.format("SD version: %-12s", MainControl.getSDVersion());
		if (text.length()>24) text = text.substring(0, 24);
		lblSD.setText(text);
		// Offsets show a sign and two decimals, and width 3 is narrower than the result, so it
		// adds no padding. 1.5 gives "X: +1.50"; 1234.5 gives "X: +1234.50" (11 characters), which
		// is cut to "X: +1234.5".
		text = String.format("X: %+3.2f", MainControl.getOffX());
		if (text.length()>10) text = text.substring(0, 10);
		lblX.setText(text);
		text = String.format("Y: %+3.2f", MainControl.getOffY());
		if (text.length()>10) text = text.substring(0, 10);
		lblY.setText(text);
	}
	
	ActionHandler logAction = new ActionHandler() {
		@Override
		public void doAction() {
			// A null path is reported as a failure. Otherwise the first "/media/" is collapsed to
			// "/", so "/media/usb0/log.txt" is shown as "/usb0/log.txt".
			String path = USBFileReader.copyLog();
			if(path != null) {
				String shortPath = path.replaceFirst("/media/", "/");
				frame.displayText("Logfile copied succesfully to: "+shortPath);
			}
			else {
				frame.displayText("Failed to copy logfile.");
			}
		}
	};
	
	ActionHandler returnAction = new ActionHandler() {
		@Override
		public void doAction() {
			frame.showHome();
		}
	};
		
	@Override
	public void forwardAction() {
		scroll.goRight();
		textPanel.setText(scroll.getActiveIcon().getPanelText());
	}

	@Override
	public void backwardAction() {
		// Left while the return icon is active goes straight home instead of scrolling the strip.
		if(scroll.getActiveIcon() == returnPanel) {
			frame.showHome();
			return;
		}
		scroll.goLeft();
		textPanel.setText(scroll.getActiveIcon().getPanelText());
	}

	@Override
	public void enterAction() {
		// Runs the active icon's action; the two icons were given returnAction and logAction
		// through setActionHandler.
		scroll.getActiveIcon().doAction();
	}
	
	
	/**
	 * Standalone harness that shows the panel in an undecorated, screen-sized window and maps
	 * Enter, Left and Right to the panel's actions, as UIFrame.keyPressed does. If construction
	 * fails, the error is logged and the empty window is still shown.
	 */
	public static void main( String args[] ) {
		JFrame frame = new JFrame();
		frame.setSize(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setUndecorated(true);
		frame.setAlwaysOnTop(true);
		final VersionPanel vp;
		try {
			vp = new VersionPanel();
			vp.updateInfo();
			frame.add(vp);
			frame.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {}
				
				@Override
				public void keyReleased(KeyEvent e) {}
				
				@Override
				public void keyPressed(KeyEvent e) {
					switch ( e.getKeyCode() ) {
					case KeyEvent.VK_ENTER:
						vp.enterAction();
						break;
					case KeyEvent.VK_LEFT:
						vp.backwardAction();
						break;
					case KeyEvent.VK_RIGHT:
						vp.forwardAction();
						break;
					}
				}
			});
		} catch ( Exception e ) {
			logger.error("failed to create VersionPanel.", e);
		}
		
		frame.setVisible(true);
	}
}
