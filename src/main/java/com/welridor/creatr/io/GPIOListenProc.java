/*
 * Runs an external listener program for one GPIO pin and turns its output into edge callbacks.
 * start registers a shutdown hook that kills the process, launches the program with the pin number
 * and port pin as arguments, and starts a thread that reads its output one byte at a time. A '0'
 * is a falling edge, a '1' a rising edge, and end of stream stops the loop. setRunning(false) or
 * clear ends the loop after the next byte is read, and the process is then destroyed.
 */
package com.welridor.creatr.io;

import com.welridor.creatr.util.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GPIOListenProc {
	private static Logger logger = Logger.getLogger(GPIOListenProc.class);
	private static String prog = "/procs/gpioListener";

	private GPIOListener handler=null;
	private boolean running=false;
	private int gpioNr=-1;
	private String portPin="";
	private String gpio="";
	private ProcessBuilder pb=null;
	private Process proc=null;
	private InputStream in=null;
	
	public void clear() {
		setRunning(false);
	}
	
	public String getGPIO() {
		return gpio;
	}
	
	public GPIOListenProc(int gpioNr, String portPin) {
		this.gpioNr = gpioNr;
		this.portPin = portPin;
		// For example, 6 and "pe4" give "gpio6_pe4".
		this.gpio = "gpio"+gpioNr+"_"+portPin;
		logger.debug("Creating GPIO listener sub-process for pin "+gpio);
	}
	
	public void setListener(GPIOListener listener) {
	    this.handler = listener;
	    // A newly set listener is told at once of the last value read if it was '0' or '1'; before
	    // any read, value is -1 and nothing is called.
	    if (handler != null) {
    	    switch(value) {
    	    case '0':
    	        this.handler.edge(false);
    	        break;
    	        
    	    case '1':
    	        this.handler.edge(true);
    	        break;
	    	}
	    }
	}
	
	public synchronized void setRunning(boolean run) {
		running = run;
	}
	
	public boolean start() {
	    try {
    	    Runtime.getRuntime().addShutdownHook(new Thread() {
    	    	public void run() {
    	    		if (proc != null) {
    	    			proc.destroy();
    	    		}
    	    	}
    	    });
	    }
	    catch(Exception exc) {
	    	logger.error("Failed to add shutdown hook.", exc);
	    }
	    
		try {
			pb = new ProcessBuilder();
	        // The program path is resolved through ResourceHandler, and the pin number is passed
	        // as its decimal string.
	        pb.command(ResourceHandler.getCommand(prog), gpioNr+"", portPin);
	        proc = pb.start();
		} catch (IOException e) {
			logger.error("Failed to start GPIO Listener sub-process");
			return false;
		}
		Thread runner = new Thread(new Runnable () {
			public void run () {
				execute();
			}
		});
		
		runner.setName("GPIOListener gpio"+gpioNr+"_"+portPin);
		running = true;
		runner.start();
		return true;
	}
	
	private int value = -1;
	private void execute() {
		in = proc.getInputStream();
		try {
			while(running) {
				value = in.read();
				switch(value) {
				case -1:
					logger.warn("EOF in sub-process output, shutting down.");
					running = false;
					break;
					
				case '0':
					logger.debug("Falling edge");
					if (handler != null)
						handler.edge(false);
					break;
					
				case '1':
					logger.debug("Rising edge");
					if (handler != null)
						handler.edge(true);
					break;
					
				default:
					logger.warn("Unexpected output from GPIO sub-process "+gpio+": "+value);
				}
			}
			
			proc.destroy();
		} catch (IOException e) {
			logger.error("Failed while reading from gpio sub-process "+gpio);
			return;
		}
		
		logger.info("Done with GPIO sub-process "+gpio);
	}

}
