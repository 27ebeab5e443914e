package com.welridor.creatr.ui;

import com.welridor.creatr.control.MainControl;
import com.welridor.creatr.control.PrintJob;
import com.welridor.creatr.control.PrintListener;
import com.welridor.creatr.control.TemperatureListener;
import com.welridor.creatr.io.PCBControlListener;

import java.awt.CardLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;
import org.apache.log4j.Logger;

/**
 * <p>
 * Most important UI component. It acts as the general frame from which the
 * other UI Swing components are shown. It uses a card layout to switch between
 * view. It also listens to the buttons and adapts according to it.
 * </p>
 * 
 */
public class UIFrame extends JFrame implements KeyListener,
		TemperatureListener, PrintListener, PCBControlListener {

	// Main control of the program
	private MainControl mainControl;

	// Rotate panel that contains all End Panels.
	private RotatePanel rotatePanel;

	// The edge panels of the UI
	private HomePanel homePanel;
	private PrintPanel printPanel;
	private FilePanel filePanel;
	private SpoolPanel spoolPanel;
	// Card layout to switch between panels.
	private CardLayout layout;

	// Layout identifiers.
	private static final String HOME_PANEL_ID = "home";
	private static final String USB_PANEL_ID = "usb";
	private static final String PRINT_PANEL_ID = "print";
	private static final String SPOOL_PANEL_ID = "spool";
	private static final String OVERRIDE_PANEL_ID = "override";
	private static final String UPDATE_PANEL_ID = "update";
	private static final String INFO_PANEL_ID = "info";
	private static final String ERROR_PANEL_ID = "error";
	private static final String VERSION_PANEL_ID = "version";
	private static final String CALIBRATION_PANEL_ID = "calibration";

	// Currently active listener
	private ControlListener currentControlListener;
	private ControlListener prevControlListener = null;
	private OverridePanel overridePanel;
	private UpdatePanel updatePanel;
	private InfoPanel infoPanel;
	private ErrorPanel errorPanel;
	private VersionPanel versionPanel;
	private CalibrationPanel calibrationPanel;

	private Logger logger = Logger.getLogger(UIFrame.class);

	/**
	 * The null check lets dispose() run even when the file panel was never created.
	 */
	@Override
	public void dispose() {
		if (filePanel != null)
			filePanel.clear();
		super.dispose();
	}

	/**
	 * <p>
	 * Constructor of the UIFrame. It initiates all panels and sets the card
	 * layout. It also initiates the key listener to listen to button presses.
	 * </p>
	 * 
	 */
	public UIFrame(MainControl mainControl) throws Exception {
		super();

		// Set the rotate panel and add the panels.
		rotatePanel = new RotatePanel();
		// the main control of the application
		this.mainControl = mainControl;

		// create the different panels
		try {
			// HomePanel is built apart from the other panels so a failure there gets its own log
			// line; the exception is rethrown so the constructor fails.
			homePanel = new HomePanel(this);
		} catch (Exception e) {
			logger.error("Failed to create HomePanel; propagating exception.", e);
			throw e;
		}
		try {
			printPanel = new PrintPanel(this);
			filePanel = new FilePanel(this);
			spoolPanel = new SpoolPanel(this);
			overridePanel = new OverridePanel(this);
			updatePanel = new UpdatePanel(this);
			infoPanel = new InfoPanel(this);
			errorPanel = new ErrorPanel();
			versionPanel = new VersionPanel(this);
			calibrationPanel = new CalibrationPanel(this);

			// name them appropriately
			printPanel.setName(PRINT_PANEL_ID);
			// Each panel's name must equal its card id in the add() calls below, because
			// showPrevious() finds the card through getName() of the listener.
			filePanel.setName(USB_PANEL_ID);
			homePanel.setName(HOME_PANEL_ID);
			spoolPanel.setName(SPOOL_PANEL_ID);
			overridePanel.setName(OVERRIDE_PANEL_ID);
			updatePanel.setName(UPDATE_PANEL_ID);
			infoPanel.setName(INFO_PANEL_ID);
			errorPanel.setName(ERROR_PANEL_ID);
			versionPanel.setName(VERSION_PANEL_ID);
			calibrationPanel.setName(CALIBRATION_PANEL_ID);
		} catch (Exception e) {
			logger.error("Failed to create panels; propagating exception.", e);
			throw e;
		}
		layout = new CardLayout();
		rotatePanel.setLayout(layout);
		rotatePanel.add(homePanel, HOME_PANEL_ID);
		rotatePanel.add(filePanel, USB_PANEL_ID);
		rotatePanel.add(printPanel, PRINT_PANEL_ID);
		rotatePanel.add(spoolPanel, SPOOL_PANEL_ID);
		rotatePanel.add(overridePanel, OVERRIDE_PANEL_ID);
		rotatePanel.add(updatePanel, UPDATE_PANEL_ID);
		rotatePanel.add(infoPanel, INFO_PANEL_ID);
		rotatePanel.add(errorPanel, ERROR_PANEL_ID);
		rotatePanel.add(versionPanel, VERSION_PANEL_ID);
		rotatePanel.add(calibrationPanel, CALIBRATION_PANEL_ID);
		this.getContentPane().add(rotatePanel);

		// The light weight frame has the proper size and is set to visible. It
		// listens for key presses.
		this.setSize(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
		// The frame is fixed at 480x272, the same area that the paintImmediately calls in this
		// class redraw.
		this.setUndecorated(true);
		this.setAlwaysOnTop(true);
		this.setVisible(true);
		// uiReady() runs once the frame is visible, and before the key listener is attached.
		// currentControlListener stays null until showHome() at the end of the constructor.
		mainControl.uiReady();
		addKeyListener(this);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM, not just the frame.
				System.exit(0);
			}
		});

		// showHome() also calls doDisconnect(), so the frame always starts disconnected.
		showHome();
	}

	/**
	 * @return the updatePanel
	 */
	public UpdatePanel getUpdatePanel() {
		return updatePanel;
	}

	/**
	 * @return the printPanel
	 */
	public PrintPanel getPrintPanel() {
		return printPanel;
	}

	/**
	 * <p>
	 * Actions to be taken when home panel is activated.
	 * </p>
	 */
	void showHome() {
		// Every return to home, including from doDisconnect() and printDone(), asks the main
		// control to disconnect.
		mainControl.doDisconnect();
		// Only one step of history is kept. Each show method moves the current listener to
		// previous and then switches card.
		prevControlListener = currentControlListener;
		currentControlListener = homePanel;
		layout.show(rotatePanel, HOME_PANEL_ID);
		repaint();
	}

	/**
	 * <p>
	 * Actions to be taken when USB panel is activated.
	 * </p>
	 */
	void showUSB() {
		prevControlListener = currentControlListener;
		currentControlListener = filePanel;
		layout.show(rotatePanel, USB_PANEL_ID);
		repaint();
	}

	/**
	 * <p>
	 * Actions to be taken when spool panel is activated.
	 * </p>
	 */
	void showSpool() {
		prevControlListener = currentControlListener;
		currentControlListener = spoolPanel;
		layout.show(rotatePanel, SPOOL_PANEL_ID);
		repaint();
	}

	/**
	 * <p>
	 * Actions to be taken when the override panel is activated.
	 * </p>
	 */
	public void showOverride() {
		prevControlListener = currentControlListener;
		currentControlListener = overridePanel;
		layout.show(rotatePanel, OVERRIDE_PANEL_ID);
	}

	/**
	 * <p>
	 * Actions to be taken when the update panel is activated.
	 * </p>
	 */
	public void showUpdate() {
		prevControlListener = currentControlListener;
		currentControlListener = updatePanel;
		layout.show(rotatePanel, UPDATE_PANEL_ID);
		repaint();
	}

	/**
	 * <p>
	 * Actions to be taken when print panel is activated.
	 * </p>
	 */
	void showPrint(PrintJob job) {
		prevControlListener = currentControlListener;
		currentControlListener = printPanel;
		printPanel.setPrintJob(job);
		layout.show(rotatePanel, PRINT_PANEL_ID);
		repaint();
	}

	void showInfo() {
		prevControlListener = currentControlListener;
		currentControlListener = infoPanel;
		/*
		 * In case that the two consecutive information screens where called,
		 * make sure you go back as far as the previous screen is not the info
		 * screen it self.
		 */
		if (prevControlListener == infoPanel) {
			prevControlListener = homePanel;
		}
		layout.show(rotatePanel, INFO_PANEL_ID);
		repaint();
	}

	public void showVersionInfo() {
		prevControlListener = currentControlListener;
		currentControlListener = versionPanel;
		versionPanel.updateInfo();
		layout.show(rotatePanel, VERSION_PANEL_ID);
		repaint();
	}

	public void showCalibration() {
		prevControlListener = currentControlListener;
		currentControlListener = calibrationPanel;
		layout.show(rotatePanel, CALIBRATION_PANEL_ID);
		repaint();
	}

	/**
	 * The current and previous listeners are swapped, so two calls in a row toggle between the
	 * same two panels. With no history, or with previous equal to current, it falls back to
	 * showHome().
	 */
	public void showPrevious() {
		if ((prevControlListener == null)
				|| (prevControlListener == currentControlListener))
			showHome();
		else {
			ControlListener tempCL = currentControlListener;
			currentControlListener = prevControlListener;
			// Every listener reached here must be a JPanel whose name is its card id, or the cast
			// or the lookup fails.
			layout.show(rotatePanel,
					((JPanel) currentControlListener).getName());
			prevControlListener = tempCL;
		}
	}

	/**
	 * <p>
	 * Extracts button pushes and adapts the visualisation accordingly.
	 * </p>
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		// Any key resets the watchdog, even keys that are not mapped below.
		mainControl.resetWatchdog("Button event");
		// Only right, left and enter are passed on to the active panel.
		if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
			currentControlListener.forwardAction();
		} else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
			currentControlListener.backwardAction();
		} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			currentControlListener.enterAction();
		}
		repaint();
	}

	@Override
	public void keyReleased(KeyEvent event) {
		System.out.println("key released");
	}

	@Override
	public void keyTyped(KeyEvent event) {
		System.out.println("key types");
	}

	/** Print the gcode-file. */
	public void printGCode(FileObject fileObject) {
		printPanel.setGCodeFile(fileObject);
		// Progress is reset to 0 of 100 before the job starts; the time argument is 100 * 360 *
		// 1000 = 36,000,000.
		printPanel.setProgress(0, 100, 100 * 360 * 1000);
		// The job must exist before showPrint() so the print panel receives it.
		PrintJob job = mainControl.doPrint(fileObject);
		showPrint(job);
	}

	void doCooldown() {
		mainControl.doCooldown("Preheat cooldown");
	}

	void doPreheat() {
		mainControl.doPreheat();
	}

	void doHoming() {
		mainControl.doHoming();
	}

	void doConnect() {
		mainControl.doConnect();
		showOverride();
	}

	void doDisconnect() {
		mainControl.doDisconnect();
		showHome();
	}

	@Override
	public void setTemperature(int extr1, int extr2, int bed) {
		homePanel.setTemperature(extr1, extr2, bed);
		printPanel.setTemperature(extr1, extr2, bed);
		calibrationPanel.setTemperature(extr1, extr2, bed);

		updatePanel();
	}

	@Override
	public void setTargetTemperature(int extr1, int extr2, int bed) {
		homePanel.setTargetTemperature(extr1, extr2, bed);
		printPanel.setTargetTemperature(extr1, extr2, bed);
		calibrationPanel.setTargetTemperature(extr1, extr2, bed);

		updatePanel();
	}

	@Override
	public void setTargetTempExt1(int t) {
		mainControl.setTargetTempExt1(t);
		homePanel.setTargetTempExt1(t);
		printPanel.setTargetTempExt1(t);
		calibrationPanel.setTargetTempExt1(t);

		updatePanel();
	}

	@Override
	public void setTargetTempExt2(int t) {
		mainControl.setTargetTempExt2(t);
		homePanel.setTargetTempExt2(t);
		printPanel.setTargetTempExt2(t);
		calibrationPanel.setTargetTempExt2(t);

		updatePanel();
	}

	@Override
	public void setTargetTempBed(int t) {
		mainControl.setTargetTempBed(t);
		homePanel.setTargetTempBed(t);
		printPanel.setTargetTempBed(t);
		calibrationPanel.setTargetTempBed(t);

		updatePanel();
	}

	private long prevUpdateTime;

	@Override
	public void printProgress(int progress, int max, long timeLeft) {
		// Progress is drawn at most once per 2000 ms, but the final call (progress == max) always
		// passes. prevUpdateTime starts at 0, so the first call also passes. After an update at 0
		// ms, a call at 1500 ms is dropped and one at 2100 ms is drawn.
		if (System.currentTimeMillis() - prevUpdateTime > 2000
				|| progress == max) {
			prevUpdateTime = System.currentTimeMillis();
			printPanel.setProgress(progress, max, timeLeft);
		}
	}

	public void updatePanel() {
		repaint();
	}

	/**
	 * <p>
	 * The Rotatepanel shows the panels that rotate around the home-panel.
	 * </p>
	 */
	@SuppressWarnings("serial")
	private class RotatePanel extends JPanel {
	}

	public boolean doCalibration(int step) throws Exception {
		return mainControl.doCalibration(step);
	}

	public void doSpool(int extruder, boolean load) {
		mainControl.doSpool(extruder, load);
	}

	@Override
	public void setTemperatureExt1(int t) {
		mainControl.setTempExt1(t);
		homePanel.setTemperatureExt1(t);
		printPanel.setTemperatureExt1(t);
		calibrationPanel.setTemperatureExt1(t);

		updatePanel();
	}

	@Override
	public void setTemperatureExt2(int t) {
		mainControl.setTempExt2(t);
		homePanel.setTemperatureExt2(t);
		printPanel.setTemperatureExt2(t);
		calibrationPanel.setTemperatureExt2(t);

		updatePanel();
	}

	@Override
	public void setTemperatureBed(int t) {
		mainControl.setTempBed(t);
		homePanel.setTemperatureBed(t);
		printPanel.setTemperatureBed(t);
		calibrationPanel.setTemperatureBed(t);

		updatePanel();
	}

	public boolean runScript(FileObject file) throws IOException {
		return mainControl.updateCreatr(file);
	}

	@Override
	public void printDone(boolean success) {
		// While a PC holds control, print completion leaves the screen as it is.
		// pcControlReleased() does the return home and re-enables the temperature monitor.
		if (!pcControl) {
			showHome();
			mainControl.enableTempMonitor(true);
			mainControl.resetWatchdog("Print done");
		}
	}

	@Override
	public void setStatus(int status) {
		printPanel.setStatus(status);
	}

	private boolean pcControl = false;

	@Override
	public void pcControlGained() {
		// The flag is read by printDone() to keep the override screen while the PC is in control.
		pcControl = true;
		showOverride();
	}

	@Override
	public void pcControlReleased() {
		pcControl = false;
		mainControl.enableTempMonitor(true);
		showHome();
	}
	
	public void displayText( String text ) {
		infoPanel.setText(text);
		infoPanel.setExitable(true);
		showInfo();
		// The repaint is queued on the event thread and draws the whole 480x272 root pane at once
		// rather than waiting for a coalesced repaint.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UIFrame.this.rootPane.paintImmediately(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);//remove this for long duration
			}
		});
	}

	public void displayError(String text) {
		errorPanel.display(text);
		// The error panel becomes the active listener, so showPrevious() from it returns to the
		// screen shown before the error.
		prevControlListener = currentControlListener;
		currentControlListener = errorPanel;
		layout.show(rotatePanel, ERROR_PANEL_ID);
		repaint();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UIFrame.this.rootPane.paintImmediately(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);//remove this for long duration
			}
		});
	}

	public void updateFirmware(FileObject file) {
		displayText("Updating PCB...");
		// The path is read before the thread starts. The update runs off the calling thread, so
		// the info text can be drawn meanwhile.
		final String path = file.getName().getPath();
		Thread t = new Thread("Update firmware") {
			public void run() {				
				mainControl.doUpdateFirmware(path);
			}
		};
		t.start();
	}

	public void updateVersion() {
		versionPanel.updateInfo();
	}
}
