/*
 * Installed as a thread's uncaught-exception handler, it logs the failure, shows an error and
 * reboots through MainControl. The static frame decides where messages go. Once a frame is set, by
 * a constructor or setFrame, displayError and displayInfo hand their text to the UIFrame. While
 * the frame is null, each of them opens its own full-screen window and blocks its caller until
 * Enter is pressed. They share the blocked flag with the key listener that clears it.
 */
package com.welridor.creatr.control;

import com.welridor.creatr.ui.ErrorPanel;
import com.welridor.creatr.ui.InfoPanel;
import com.welridor.creatr.ui.UIConstants;
import com.welridor.creatr.ui.UIFrame;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class GlobalExceptionHandler
	implements Thread.UncaughtExceptionHandler {

	static Logger logger = Logger.getLogger(GlobalExceptionHandler.class);
	public GlobalExceptionHandler() {
		super();
	}
	public GlobalExceptionHandler(UIFrame frame) {
		super();
		// The frame is static, so constructing a handler also redirects every later displayError
		// and displayInfo call.
		GlobalExceptionHandler.frame = frame;	
	}
	/**
	 * @param frame the frame to set
	 */
	public static void setFrame(UIFrame frame) {
		GlobalExceptionHandler.frame = frame;
	}
	private static UIFrame frame = null;
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.fatal("Unexpected exception in thread " + t.getName(), e);
		// Without a frame, displayError returns only once Enter has rebooted.
		boolean rebootsOnEnter = frame == null;
		displayError("Unexpected exception caught.");
		try {
			// With a frame set, the message is shown without blocking and the reboot happens here;
			// a failed reboot is only logged.
			if(!rebootsOnEnter)
				MainControl.reboot();
		} catch (Exception ex) {
			logger.warn("Failed to reboot", ex);
		}			
	}
	/**
	 * With no UIFrame set, this opens a bare 480x272 always-on-top window. It then blocks the
	 * calling thread, polling every 100 ms, until Enter leads to a reboot; on the event thread, a
	 * secondary loop goes on dispatching events meanwhile, so that Enter arrives. With a frame
	 * set, the frame shows the message instead.
	 */
	public static void displayError(String text) {
		if(frame == null) {
			blocked = true;
			final JFrame window = new JFrame();
			window.setUndecorated(true);
			window.setAlwaysOnTop(true);
			window.setBounds(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
			ErrorPanel err = new ErrorPanel();
			// A null text still yields a window that holds only the reboot prompt.
			String str = "";
			if(text != null) {
				str += text;
			}
			
			str += "\nPress button to reboot.\n";
			err.display(str);
			window.add(err);
			window.setVisible(true);
			// The loop is created before the listener so that Enter can exit it.
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			window.addKeyListener(new KeyListener(){
				@Override
				public void keyTyped(KeyEvent e) {
				}
				@Override
				public void keyReleased(KeyEvent e) {
				}
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyCode() == KeyEvent.VK_ENTER) {
						try{
							MainControl.reboot();
							// blocked clears only when reboot returns without an exception; if
							// reboot throws, the window stays open and another Enter retries.
							blocked = false;
							loop.exit();
						} catch(Exception e1) {
							logger.warn("Failed to reboot.", e1);
						}
					}
				}});
			// On the event thread, enter() returns once Enter has exited the loop, and blocked is
			// false by then, so the poll below ends at once; on any other thread the poll does the
			// waiting.
			if(SwingUtilities.isEventDispatchThread())
				loop.enter();
			while(blocked) {
				try {
					Thread.sleep(100);
					
				} catch (InterruptedException e1) {
					logger.warn("Sleep interrupted.", e1);
				}
			}
			return;
		}
		frame.displayError(text);
	}
	/**
	 * Both display methods and their key listeners share this flag; it is volatile so that the
	 * sleeping caller sees the listener's write from the event thread.
	 */
	private static volatile boolean blocked = true;
	public static void displayInfo(String text) {
		if(frame == null) {
			blocked = true;
			final JFrame window = new JFrame();
			window.setUndecorated(true);
			window.setAlwaysOnTop(true);
			window.setBounds(0, 0, UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
			InfoPanel info = new InfoPanel();
			info.setText("");
			if(text != null) {
				// With null text the panel stays empty, without the continue prompt.
				info.appendText(text + "\nPress button to continue.\n");
			}
			
			window.add(info);
			window.setVisible(true);
			window.addKeyListener(new KeyListener(){
				@Override
				public void keyTyped(KeyEvent e) {
				}
				@Override
				public void keyReleased(KeyEvent e) {
				}
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyCode() == KeyEvent.VK_ENTER) {
						try{
							window.dispose();
							blocked = false;
						} catch(Exception e1) {
							logger.warn("Failed to dispose frame.", e1);
						}
					}
				}});
			// There is no secondary loop here: the caller polls until Enter has disposed the
			// window.
			while(blocked) {
				try {
					Thread.sleep(100);
					
				} catch (InterruptedException e1) {
					logger.warn("Sleep interrupted.", e1);
				}
			}
			return ;
		}
		frame.displayText(text);
	}
	public static void main(String[] args) {
		GlobalExceptionHandler geh = new GlobalExceptionHandler(null);
		Thread.setDefaultUncaughtExceptionHandler(geh);
		
		// Dereferencing a null string throws a NullPointerException on the main thread, which
		// reaches the handler installed above and, with no frame, opens the bare error window.
		String str = null;
		str.codePointAt(0);
	}
}
