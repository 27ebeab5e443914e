/*
 * Boots and runs the printer's control program. It finds the board type (cached in
 * hardware.properties, or found by grepping script.bin on the MMC), links and opens the serial
 * ports, and builds the firmware communication stack on the PCB port. On non-SOM boards it also
 * builds a bridge to the PC port, then starts temperature monitoring and timers. Callers drive it
 * through the do* methods, which send G-code through fwComm. Three timers share the temperature
 * fields: the nozzle timer feeds hot idle nozzles each minute, the idle timer runs an empty task,
 * and the watchdog on the main timer cools all heaters every 15 minutes unless a print runs. main
 * retries start on fresh instances until one returns without exception, and updateCreatr and
 * shutdown both end in a reboot.
 */
package com.welridor.creatr.control;

import com.welridor.creatr.firmware.Firmware;
import com.welridor.creatr.io.DefaultGPIOListener;
import com.welridor.creatr.io.DefaultPCBControlSwitch;
import com.welridor.creatr.io.FirmwareComm;
import com.welridor.creatr.io.FirmwareCommPlain;
import com.welridor.creatr.io.FirmwareCommStandAlone;
import com.welridor.creatr.io.GCodeInterpreter;
import com.welridor.creatr.io.GPIOListenProc;
import com.welridor.creatr.io.MUX;
import com.welridor.creatr.io.OTGBridge;
import com.welridor.creatr.io.SerialHandler;
import com.welridor.creatr.ui.UIFrame;
import com.welridor.creatr.util.ResourceHandler;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jssc.SerialNativeInterface;
import jssc.SerialPortException;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is the principal class of creatr-software. It controls everything.
 * 
 */
public class MainControl implements GCodeInterpreter 
{
	
	public static final String VERSION = "1.4.5c (build 20151211)";
	
	/**
	 * States derived by tempStatus from an actual and a target temperature; one value is kept per
	 * heater.
	 */
	enum TempStatus {COOL,HEATING,COOLING,HOT};
	
    /**
     * Log4J logger
     */
    private static Logger logger = Logger.getLogger( MainControl.class);
    
	/**
	 * The standalone wrapper built in start or testStart; every G-code the do* methods and timer
	 * tasks send goes through it, so it must be set before any of them run.
	 */
	private FirmwareComm fwComm;
	
	/**
	 * The thread that requests temperatures from the printer-firmware
	 */
	private TemperatureMonitor tempMonitor; // requests temperatures from firmware
	
	/**
	 * UI-frame
	 */
	private UIFrame frame = null;
	
	/**
	 * Directory of the installed jar; updateCreatr backs up and replaces Creatr.jar here.
	 */
	public static final String PWD = "/home/olimex/Desktop/software";
	/**
	 * Manifest main attribute an update jar must carry, holding the lowercase hex CRC32 that
	 * calcCRC computes over its class entries.
	 */
	public static final String CHECK_VALUE = "Creatr-Checksum";
	
    /**
     * Runs the watchdog tasks scheduled by resetWatchdog.
     */
    private Timer timer = new Timer("Main Timer");
    private boolean timeout = false;
    private int time = 5000;
    private int maxTries = 5;
    private int tryNum = 0;
    
    /**
     * Baud rate of the PCB link; the PC link uses DEFAULT_BAUD_PC.
     */
    public static final int DEFAULT_BAUD = 250000;
    public static final int DEFAULT_BAUD_PC = 115200;
    /**
     * Symlink names made by findPorts' shell loop or by start; once findPorts succeeds the
     * CURRENT_* ports point at these names rather than at raw device nodes.
     */
    public static final String DEFAULT_PORT_PCB = "/dev/ttyUSB.pcb";
    public static final String DEFAULT_PORT_COMPUTER = "/dev/ttyUSB.computer";
    public static final String DEFAULT_PORT_COMPUTER_CABLE = "/dev/ttyUSB.computer2";
    
    
	/**
	 * Mutable port choices: defaults here, then overwritten in turn by hardware.properties, by
	 * start's hardware switch and by findPorts.
	 */
	public static String CURRENT_PORT_COMPUTER = "/dev/ttyS1";
    public static String CURRENT_PORT_PCB = "/dev/ttyUSB0";
    
    public static final String DEFAULT_PORT_COMPUTER_PC = "/dev/tty.usbserial-FTGWJRV5";
    public static final String DEFAULT_PORT_COMPUTER_PC2 = "/dev/tty.usbserial-FTGWJRV51";
    public static final String DEFAULT_PORT_PCB_PC = "/dev/tty.usbserial-AH02GSTL";

    
    /**
     * Timer used to extrude after intervals.
     */
    private Timer nozzleTimer;
    /**
     * Runs IdleTask every five minutes; resetIdleTimer needs it non-null, so it must be created in
     * start or testStart first.
     */
    private Timer idleTimer;
    
    boolean idle = true;
    
    /**
     * The various temperatures of the device
     */
    private int tempExt1 = 0;
    private int tempExt2 = 0;
    private int tempBed = 0;
    
    /**
     * Targets the watchdog reads to decide whether to log; set only through setTargetTemp*, which
     * also refresh the matching status.
     */
    private int targetTempExt1 = 0;
    private int targetTempExt2 = 0;
    private int targetTempBed = 0;

    
    /** 
     * Whether the system runs on a SOM board; decides how the PC connection
     * and the serial ports are handled
     */
    public static boolean isSOM = false;
    
    /**
     * Used to check the presence of serial-ports on the system
     */
    private SerialNativeInterface serialInterface = new SerialNativeInterface();
    
    /**
     * Watches USB connection changes; on SOM it runs the detection helper and reports to usbStat.
     */
    private USBConnectionListener connectionListener = null;
    
    /**
     * PC-to-PCB bridge; stays null on SOM boards and when the PC port fails to open, and doConnect
     * and doDisconnect then use the MUX on SOM or only log.
     */
    private OTGBridge otgBridge = null;
    
    /**
     * Checked in this order by grep; since "A13" is a substring of "SOM A13", a SOM board file
     * also matches "A13", and listing "SOM A13" first makes it win.
     */
    static final String[] HardwareTypes = new String[] { "SOM A13", "A13", "A20", "PC"};
    static final String HW_PROPS = "hardware.properties";
    
    /**
     * Cached result of getHardwareType; "unknown" means not yet detected, so the next call tries
     * again.
     */
    private static String HW_TYPE = "unknown";
    /**
     * Returns the board type. It reads the hw_type key of hardware.properties in the working
     * directory, which also supplies port and SD version overrides; failing that, it runs grep for
     * each name in HardwareTypes against script.bin on the MMC. A grep hit is cached in HW_TYPE
     * and written back to the properties file, so later starts skip the search. When the MMC isn't
     * mounted, "unknown" is returned without caching.
     */
    public static String getHardwareType()
    {
    	// first check properties file. if that doesn't exist or doesn't contain the required info
    	//  use the original detection method.
    	Properties props = new Properties();
    	
    	// Once a type is known, no file or process is touched again.
    	if(!HW_TYPE.equals("unknown"))
    		return HW_TYPE;
    	
    	try
    	{
    		FileReader in = new FileReader(HW_PROPS);
	    	props.load(in);
	    	
	    	HW_TYPE = props.getProperty("hw_type", HW_TYPE);
	    	CURRENT_PORT_PCB = props.getProperty("pcb_port", CURRENT_PORT_PCB);
	    	CURRENT_PORT_COMPUTER = props.getProperty("comp_port", CURRENT_PORT_COMPUTER);
	    	// The SD version can also come from the file, which stops getSDVersion from reading
	    	// the MMC later.
	    	sdVersion = props.getProperty("sd_version", sdVersion);
	    	
	    	in.close();
	    	
	    	// If the file exists but lacks hw_type, the ports read above are kept and detection
	    	// continues below.
	    	if(!HW_TYPE.equals("unknown"))
	    		return HW_TYPE;
    	}
    	catch(Exception e)
    	{
    		logger.warn("Failed to read hw properties file, falling back to old detection", e);
    	}

    	
    	if(USBFileReader.mmcFolder() == null)
    	{
    		logger.warn("Couldn't determine hardware type: MMC not mounted.");
    		return "unknown";
    	}
    	
    	// Filled here so the SD version is cached alongside the hardware probe.
    	sdVersion = getSDVersion();
    	
    	String fileName = USBFileReader.mmcFolder() + "/script.bin";
    	
    	// check to see if binary file contains type
    	for(String type : HardwareTypes)
    	{
    		logger.info("Looking for type [" + type + "] in file [" +fileName+"]");
    		
    		ProcessBuilder pb = new ProcessBuilder("grep", type, fileName);
    		
    		try
    		{
    			Process proc = pb.start();
    			int res = proc.waitFor();
    			
    			// grep exits 0 when a line matched, 1 when none did (the loop then tries the next
    			// type) and 2 on error.
    			switch(res)
    			{
    			case 1: break;
    			// The thrown exception lands in the catch below, which breaks out of the loop, so
    			// no later type is tried; a failure to launch grep ends the search the same way.
    			case 2: throw new Exception("grep failed");
    			case 0: 
    			{
    				logger.info("Found type: " + type);
    				
    				if(HW_TYPE.equals("unknown"))
    					HW_TYPE = type;

    				// props holds whatever the earlier load read (ports, sd_version), so storing
    				// it keeps those keys; if the load failed, only hw_type is written.
    				FileWriter out = new FileWriter(HW_PROPS);
    		    	props.setProperty("hw_type", HW_TYPE);
    		    	props.store(out, null);
    		    	out.close();
    		    	
    				return type;
    			}
    			}
    		}
    		catch(Exception e)
    		{
    			logger.fatal("Failed to identify hardware",e);
    			break;
    		}
    	}
    	
    	logger.warn("Couldn't determine hardware type.");
    	
		return "unknown";
	}
    /**
     * Switch that receives USB connection events; start replaces it on SOM boards.
     */
    DefaultPCBControlSwitch usbStat = new DefaultPCBControlSwitch();
    
    /**
     * Releases everything start created so main can retry with a new instance: cancels all three
     * timers and the temperature monitor, clears the listeners, comm stack and bridge, closes the
     * serial interface handle and disposes the frame. Each field is nulled after release, so a
     * second call does nothing.
     */
    private void close()
    {
    	if(idleTimer != null)
    	{
    		idleTimer.cancel();
    		idleTimer = null;
    	}
    	if(nozzleTimer != null)
    	{
    		nozzleTimer.cancel();
    		nozzleTimer = null;
    	}
    	if(timer != null)
    	{
    		timer.cancel();
    		timer = null;
    	}
    	if(serialInterface != null)
    	{
    		serialInterface.closePort(0);
    		serialInterface = null;
    	}
    	if(tempMonitor != null)
    	{
    		tempMonitor.cancel();
    		tempMonitor = null;
    	}
    	if(frame != null)
    	{
    		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    		frame.dispose();
    		frame = null;
    	}
    	if(connectionListener != null)
    	{
    		connectionListener.clear();
    		connectionListener = null;
    	}
		if(fwComm != null)
		{
			fwComm.clear();
			fwComm = null;
		}
    	if(otgBridge != null)
    	{
    		otgBridge.clear();
    		otgBridge = null;
    	}
    }
    
    Process creatrButtonProcess = null;
    /**
     * Restarts the button helper. It kills any running instance, both the one this object started
     * and any other matched by the killall pattern, then starts the binary for the detected board.
     * A watcher thread waits for the process to end and clears creatrButtonProcess, which the
     * shutdown hook in start reads.
     */
    public void runCreatrButton()
    {
    	try
    	{
    		logger.info("Attempting to kill CreatrButtons.");
    		
    		if(creatrButtonProcess != null)
    		{
    			creatrButtonProcess.destroy();
    			creatrButtonProcess = null;
    		}
    		
    		// -r treats the name as a regular expression, so every process name matching
    		// CreatrButton followed by anything is hit, such as the per-board binaries.
    		String cmd[] = new String[]{"killall","-r","CreatrButton.*"};
    		
    		ProcessBuilder pb = new ProcessBuilder(cmd);
    		
    		Process proc = pb.start();
    		
    		BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    		BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
    		
    		// Output is read only after the process has ended; ready() then reports lines still
    		// buffered in the pipe.
    		int res = proc.waitFor();
    		
    		if(res != 0)
    			logger.warn("killall returned unsucessfully.");
    		
    		while(in.ready())
    			logger.info(in.readLine());
    		
    		while(err.ready())
    			logger.warn(err.readLine());
    		
    		in.close();
    		err.close();
    	}
    	catch(Exception e)
    	{
    		logger.warn("Failed to kill CreatrButton.",e);
    	}
    	
    	logger.info("Launching CreatrButton");
    	
    	String creatrButton = null;
    	
    	String hwType = getHardwareType();
    	
    	// Picks the binary from the type: A13 and A20 map to their own binary, SOM A13 reuses the
    	// A13 one, PC gets none, anything else gets the A20 one.
    	if(hwType.equals("A13") || hwType.equals("A20"))
    		creatrButton = "/procs/CreatrButton_"+ hwType;
    	else if(hwType.equals("SOM A13"))
    		creatrButton = "/procs/CreatrButton_A13";
    	else if(hwType.equals("PC"))
    		return; // don't run the creatr button on a PC
    	else
    	{
    		// assume A20
    		logger.error("Couldn't determine hardware type; assuming A20");
    		creatrButton = "/procs/CreatrButton_A20";
    	}
    	try
    	{
    		// ResourceHandler turns the path into the command to run.
    		ProcessBuilder pb = new ProcessBuilder(ResourceHandler.getCommand(creatrButton));
    		creatrButtonProcess = pb.start();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to start creatrButton ("+creatrButton+")");
    		creatrButtonProcess = null;
    	}
        
    	// A separate thread, so start isn't blocked while the helper runs; it only logs the exit
    	// code.
    	Thread t = new Thread("CreatrButton")
    	{
    		public void run()
    		{
    			try
    			{
    				int res = creatrButtonProcess.waitFor();
    				logger.info("CreatrButton stopped: " + res);
    			}
    			catch(Exception e)
    			{
    				logger.warn("CreatrButton interrupted.");
    			}

    			creatrButtonProcess = null;
    		}
    	};

    	t.start();
    	
    	return;
    }
    
    /**
     * Each setter stores one value and recomputes that heater's status from it and the other
     * stored value, so actual and target may arrive in any order.
     */
    public void setTempExt1( int t )
    {
    	tempExt1 = t;
    	statusExt1 = tempStatus(t,targetTempExt1);
    }
    
    public void setTempExt2( int t )
    {
    	tempExt2 = t;
    	statusExt2 = tempStatus(t,targetTempExt2);
    }
    
    public void setTempBed( int t )
    {
    	tempBed = t;
    	statusBed = tempStatus(t,targetTempBed);
    }
    
    public void setTargetTempExt1( int t )
    {
    	targetTempExt1 = t;
    	statusExt1 = tempStatus(tempExt1,t);
    }
    
    public void setTargetTempExt2( int t )
    {
    	targetTempExt2 = t;
    	statusExt2 = tempStatus(tempExt2,t);
    }
    
    public void setTargetTempBed( int t )
    {
    	targetTempBed = t;
    	statusBed = tempStatus(tempBed,t);
    }
    
    /**
     * Start as COOL, matching the all-zero temperatures above.
     */
    TempStatus statusBed = TempStatus.COOL;
    TempStatus statusExt1 = TempStatus.COOL;
    TempStatus statusExt2 = TempStatus.COOL;

    /**
     * Classifies one heater. With target 0 the heater is off: below 30 it is COOL, otherwise
     * COOLING, so actual 45 gives COOLING and 25 gives COOL. With a target set, an actual below it
     * is HEATING and at or above it HOT: target 220 with actual 180 gives HEATING, and 220 gives
     * HOT.
     */
    public TempStatus tempStatus(int actual, int target)
    {
    	if(target == 0)
    	{
    		if(actual < 30)
    			return TempStatus.COOL;
    		
    		return TempStatus.COOLING;
    	}
    	else
    	{
    		if(actual < target)
    			return TempStatus.HEATING;
    		
    		return TempStatus.HOT;
    	}
    }
    
    /**
     * Detects the PCB port and the computer port among the USB serial devices and creates symlinks to them
     */
	private void findPorts() {
		
		// For each /dev/ttyUSB<n>, a device whose udev attributes contain the grep string is
		// linked as ttyUSB.pcb and any other as ttyUSB.computer2; ln -fs replaces stale links.
		// Each device prints one line, so the output tells which links were made.
		String cmd = "for dev in $(ls /dev/ttyUSB[0-9]*); do if [[ -n $(udevadm info -a -n $dev | grep -i \"FT232R\") ]]; then  echo \"PCB port: $dev\"; ln -fs $dev /dev/ttyUSB.pcb; else echo \"Comp port: $dev\"; ln -fs $dev /dev/ttyUSB.computer2;fi; done;";
		
		try
		{
			ProcessBuilder pb = new ProcessBuilder("bash", "-c", cmd);
			
			// Merging stderr lets the check below spot ls' complaint when no ttyUSB device exists,
			// since the loop over an empty list still exits 0.
			pb.redirectErrorStream(true);
			
			Process shell = pb.start();
			
			BufferedReader shellIn = new BufferedReader(new InputStreamReader(shell.getInputStream()));
			
			int shellExitStatus = shell.waitFor();
	
			String str = "";
			
			// Lines are joined with no separator; only substring checks follow, so that is enough.
			while (shellIn.ready())
			{
				str += shellIn.readLine();
			}
			
			shellIn.close();
			
			if(shellExitStatus == 0 && !str.contains("ls: "))
			{
				logger.info(str);
				
				// Only the links actually created replace the current ports; a missing computer
				// device leaves CURRENT_PORT_COMPUTER as it was.
				if(str.contains("PCB port"))
					CURRENT_PORT_PCB = DEFAULT_PORT_PCB;
				if(str.contains("Comp port"))
					CURRENT_PORT_COMPUTER = DEFAULT_PORT_COMPUTER;

				// save to properties file 
				Properties props = new Properties();
				
				// Loads existing keys first so hw_type and sd_version survive the rewrite; a
				// missing file just starts from empty.
				try
				{
			    	FileReader in= new FileReader(HW_PROPS);
			    	props.load(in);
			    	in.close();
				}
				catch(Exception e)
				{
					logger.warn("Failed to read properties file.",e);
				}
				
			   	props.setProperty("pcb_port", CURRENT_PORT_PCB);
		    	props.setProperty("comp_port", CURRENT_PORT_COMPUTER);
		    	
				try
				{
			    	FileWriter out= new FileWriter(HW_PROPS);
			    	props.store(out,null);
			    	out.close();
				}
				catch(Exception e)
				{
		    		logger.warn("Failed to write properties file.",e);
				}
				
				return;
			
		    }
			else
			{
				logger.warn("Error while creating symlinks to ports: " + str);
				// Thrown to reach the shared catch, so every failure ends in one place: a log
				// entry plus an on-screen error.
				throw new Exception("Error while creating symlinks.");
			}
			
		}
		catch(Exception e)
		{
			logger.warn("Could not set symlinks for ports.", e);
			GlobalExceptionHandler.displayError("Failed to assign ports.");
		}	
	}

    /**
     * Routes the PC link to the printer. With a bridge it tells the bridge; on SOM it switches the
     * MUX on and resets the PCB. The watchdog is then cleared, so no timeout cools the heaters
     * while a PC is connected.
     */
    public void doConnect()
    {
		if(otgBridge != null)
		{
			otgBridge.OTGConnected();
			logger.info("Connected to PC");
		}
		else
		{
			if(isSOM)
			{
				MUX.getInstance().enable(true);
				logger.info("Connected to PC");
				try
				{
					fwComm.resetPCB();
				}
				catch(Exception e)
				{
					logger.error("Failed to reset PCB.");
				}
			}
			else
			{
				logger.warn("Attempting to connect without bridge!");
			}
		}
		
		clearWatchdog();
    }
    
    /**
     * Reverses doConnect and re-arms the watchdog with "PC disconnect" as caller, so heaters left
     * on by the PC are cooled after 15 minutes unless a print is running.
     */
    public void doDisconnect()
    {
		if(otgBridge != null)
		{
			otgBridge.OTGDisconnected();
		}
		else
		{
			if(isSOM)
			{
				MUX.getInstance().enable(false);
				try
				{
					fwComm.resetPCB();
				}
				catch(Exception e)
				{
					logger.error("Failed to reset PCB.",e);
				}
			}
		}
		
		logger.info("Disconnected from PC");
		
		resetWatchdog("PC disconnect");

    }
    /**
     * 
     * @throws SerialPortException, IOException, Exception
     */
    public void start() throws SerialPortException, IOException, Exception 
	{
		// Startup order matters: the hardware type sets isSOM and the PC port before ports are
		// linked and opened. The frame must exist before the PCB stack, since the standalone
		// wrapper reports to it, and fwComm must be set before the temperature monitor, the timers
		// and the M115 query use it. A failure to open the PCB shows an error and returns
		// normally, leaving the later steps undone.
		logger.info("Starting system");

        // stop the CreatrButton process when the application shuts down
        try
        {
            // The hook kills the button helper on JVM exit; it reads the field at that moment, so
            // it sees whichever process was started last.
            Runtime.getRuntime().addShutdownHook( new Thread()
            {
                public void run() 
                {
                	if(creatrButtonProcess != null)
                		creatrButtonProcess.destroy();
                }
            } );
        }
        catch(Exception e)
        {
        	logger.error("Failed to register shutdown hook.",e);
        }
        
        runCreatrButton();

		String hwType = getHardwareType();

		// Maps the type to isSOM and the PC serial device: A13 uses ttyS0, A20 uses ttyS1, PC
		// keeps the current value, and an unknown type is handled like SOM.
		if(hwType.startsWith("SOM"))
		{
			isSOM = true;
		}
		else if(hwType.equals("A13"))
		{
			isSOM = false;
			CURRENT_PORT_COMPUTER = "/dev/ttyS0";
		}
		else if(hwType.equals("A20"))
		{
			isSOM = false;
			CURRENT_PORT_COMPUTER = "/dev/ttyS1";
		}
		else if(hwType.equals("PC"))
		{
			isSOM = false;
		}
		else
		{
			isSOM = true;
		}
		
		// On SOM the MUX starts disabled, so the PC is cut off from the PCB until doConnect.
		if(isSOM)
			MUX.getInstance().enable(false);
		
		if(!isSOM) // detect which port is the PCB attached to
		{
			findPorts();
		}
        
        // Reused when start runs again, as after a firmware update.
        if( frame == null )
        	// create frame now so we can use it to write startup text
        	frame = new UIFrame(this);        

        GlobalExceptionHandler.setFrame(frame);
        
    	if(HW_TYPE.equals("unknown"))
    	{
    		frame.displayText("Failed to obtain hardware info; assuming A20 system.");

    		try{ Thread.sleep(1000); }catch(Exception e) {}
    	}
        
        if(!isSOM) // detect which port is the PCB attached to
		{
			findPorts();
		}
        
        SerialHandler pcbHandler = null;
        
        // connect to PCB
        FirmwareComm plainComm = null;
        FirmwareCommStandAlone saFWComm = null;
        
        try
        {
    		// Stack for the PCB: the serial handler at 250000 baud, the plain protocol layer on
    		// it, and the standalone wrapper that all local commands use; the plain layer is kept
    		// for the bridge.
    		pcbHandler = new SerialHandler(CURRENT_PORT_PCB, DEFAULT_BAUD);
				
    		plainComm = new FirmwareCommPlain(pcbHandler);
    		saFWComm = new FirmwareCommStandAlone(plainComm);
    		
    		saFWComm.addPCBControlListener(frame);

    		fwComm = saFWComm;
    		
			// An open failure here leaves fwComm already set.
			pcbHandler.openPort();
        }
		catch(Exception e)
		{
			logger.error("Failed to create PCB handler", e);
			
			frame.displayError("Failed to connect to PCB.");
	        
			return;
		}

		if(isSOM)
		{
			// On SOM, USB events go to usbStat, and a GPIO listener watches the power pin named
			// pg10.
			connectionListener = new USBConnectionListener("/procs/usbdetect_SOM");
	        
	        usbStat = new DefaultPCBControlSwitch();
	        connectionListener.setListener(usbStat);
	        connectionListener.start();
	        
	        // listener for the power GPIO pg10
	        GPIOListenProc powerProc = new GPIOListenProc(13,"pg10");
	        powerProc.setListener(new DefaultGPIOListener(powerProc.getGPIO()));
	        powerProc.start();
		}
		else
		{				
	        SerialHandler pcHandler = null;
	        
	        try
	        {
				// If the cable link from findPorts is absent, the PC is reached over the board's
				// own serial device through a link at DEFAULT_PORT_COMPUTER, and the bridge is
				// built with true; otherwise the cable link is opened and the bridge gets false.
				File file = new File(DEFAULT_PORT_COMPUTER_CABLE);
				
				if(!file.exists())
				{
					logger.info(String.format("Creating symlink %s -> %s",DEFAULT_PORT_COMPUTER,CURRENT_PORT_COMPUTER));
					
					ArrayList<String> cmd = new ArrayList<String>();
					cmd.add("ln");
					cmd.add("-fs");
					cmd.add(CURRENT_PORT_COMPUTER);
					cmd.add(DEFAULT_PORT_COMPUTER);
					
					ProcessBuilder pb = new ProcessBuilder(cmd);
					
					Process proc = pb.start();
					
					BufferedReader err = new BufferedReader(new InputStreamReader(
			                proc.getErrorStream()));
					
					BufferedReader in = new BufferedReader(new InputStreamReader(
							proc.getInputStream()));
					
					// Errors from ln are only logged; the port is opened regardless of the exit
					// code.
					int res = proc.waitFor();
					
					if(res == 0)
					{
						logger.info("created symlink.");
						
						while(in.ready())
							logger.info(in.readLine());
					}
					
					while(err.ready())
						logger.error(err.readLine());
					
					in.close();
					err.close();				             
	        		
	        		// Created with nulls and not started here.
	        		connectionListener = new USBConnectionListener(null,null);
	        		
	        		pcHandler= new SerialHandler(DEFAULT_PORT_COMPUTER, DEFAULT_BAUD_PC);
	        		pcHandler.openPort();
					
	        		otgBridge = new OTGBridge(plainComm,pcHandler,saFWComm,true);
				}
				else
				{
	        		pcHandler = new SerialHandler(DEFAULT_PORT_COMPUTER_CABLE, DEFAULT_BAUD_PC);
	        		pcHandler.openPort();
	        		
	        		otgBridge = new OTGBridge(plainComm,pcHandler,saFWComm,false);
				}
	        }
			catch(Exception exc)
			{
				logger.error("Failed to open serial port to computer: ",exc);
				
				// Without a PC port, otgBridge stays null and the printer runs standalone.
				frame.displayText("Failed to initiate port for PC communication.\nOperating in stand-alone mode only.\nPress button to continue.");
			
			
				try{Thread.sleep(1000);}catch(Exception e) {}
			}		
		}
		
		// Needs fwComm and the frame, so it comes after both.
		tempMonitor = new TemperatureMonitor(fwComm, frame, this);

        nozzleTimer = new Timer("nozzleTimer");
        
        idleTimer = new Timer("idleTimer");
        // Arms the first idle task; needs idleTimer, created just above.
        resetIdleTimer();
        
        // minute loop for extruding
        nozzleTimer.schedule(new nozzleTask(), 60000, 60000);

        // Resets the board, then M115 asks for its version line, which handleGCode parses.
        plainComm.resetPCB();
        
        getFirmwareInfo();
        // Arms the 15-minute heater watchdog last.
        resetWatchdog("Application start");
	}
     
    /**
     * Test setup with explicit ports and baud rates; it skips hardware detection, the button
     * helper, the PCB reset and the watchdog. With a PC port, the bridge gets
     * useUsbConnectionListener as its flag, and if that is true, a local connection listener
     * forwards OTG events to it.
     */
    public void testStart(String PCBPort, String PCPort, int PCBBaudrate, int PCBaudrate, boolean useUsbConnectionListener) throws SerialPortException, IOException, Exception {
    	
    	findPorts();
    	
        frame = new UIFrame(this);
    	
		SerialHandler pcbHandler = new SerialHandler(PCBPort, PCBBaudrate);
			
		FirmwareComm plainComm = new FirmwareCommPlain(pcbHandler);
		FirmwareCommStandAlone saFWComm = new FirmwareCommStandAlone(plainComm);
		
		saFWComm.addPCBControlListener(frame);
		
		fwComm = saFWComm;
		
		if(PCPort != null){

			SerialHandler pcHandler = new SerialHandler(PCPort, PCBaudrate);
			pcHandler.openPort();

			otgBridge = new OTGBridge(plainComm,pcHandler,saFWComm,useUsbConnectionListener);

			if (useUsbConnectionListener) {
				USBConnectionListener connectionListener = new USBConnectionListener(null,null);
				connectionListener.setOTGListener(otgBridge);		
			}

		}
		// Unlike start, the PCB port opens after the PC side.
		pcbHandler.openPort();
		
		tempMonitor = new TemperatureMonitor(fwComm, frame, this);
		
        nozzleTimer = new Timer("nozzleTimer");
        idleTimer = new Timer("idleTimer");
        resetIdleTimer();
        nozzleTimer.schedule(new nozzleTask(), 60000, 60000);

        
	}
    /**
     * Linear scan of the names the native serial interface reports; exact string match only.
     */
    private boolean existSerialPort(String portname)
    {
    	String[] ports = serialInterface.getSerialPortNames();
    	for(String port : ports)
    		if(port.equals(portname))
    			return true;
		return false;
    }
    
	/**
	 * Both methods set the same flag with opposite polarity: enableTempMonitor(true) and
	 * disableTempMonitor(false) both resume monitoring.
	 */
	public void enableTempMonitor(boolean b) 
	{
		tempMonitor.setDisabled(!b);
	}
	
	public void disableTempMonitor(boolean b) 
	{
		tempMonitor.setDisabled(b);
	}	

	public boolean doCalibration(int step) throws Exception 
	{
		return fwComm.doCalibration(step);
	}
	
	/**
	 * Set by doPreheat, cleared by doCooldown or setPreheating; nothing here acts on it.
	 */
	private boolean preheating = false;

	/**
	 * Print jobs are copied here before printing when possible.
	 */
	private static final String PRINT_FILE = "/tmp/print.gcode";
	
	public boolean isPreheating()
	{
		return preheating;
	}
	
	public void setPreheating(boolean b)
	{
		preheating = b;
	}
	
	/**
	 * Sets both nozzles to 220 and the bed to 40 (M104 per tool, M140 for the bed), pushes them
	 * with flushSend and gives the monitor the same targets. The watchdog is cleared afterwards,
	 * so no timeout cools a preheat.
	 */
	public void doPreheat()
	{
		try
		{
	        fwComm.sendGCode("M104 S"+220+" T0");
	        fwComm.sendGCode("M104 S"+220+" T1");
	        fwComm.sendGCode("M140 S"+40);

	        fwComm.flushSend();

	        tempMonitor.setTargetTemperature(220, 220, 40);
	        
	        preheating = true;
	        
		    clearWatchdog();
		}
		catch(Exception e)
		{
			logger.warn("Couldn't preheat.",e);
			
			frame.displayText("Failed to send preheat commands.");
		}
		
	}
	
	/**
	 * Zeroes all three heater targets. watchdogCaller decides what happens to the watchdog: null
	 * leaves it alone (as doPrint does), an empty string re-arms it and keeps the previous caller
	 * name (as the watchdog task does), and any other string re-arms it under that name.
	 */
	public void doCooldown(String watchdogCaller)
	{
		try
		{
			preheating = false;
			
	        fwComm.sendGCode("M104 S"+0+" T0");
	        fwComm.sendGCode("M104 S"+0+" T1");
	        fwComm.sendGCode("M140 S"+0);
	        
	        fwComm.flushSend();
	     
	        tempMonitor.setTargetTemperature(0, 0, 0);
	        
	        if(watchdogCaller != null)// don't change watchdog...
	        {
		        if(watchdogCaller.length() > 0)
		        	resetWatchdog(watchdogCaller);
		        else
		        	resetWatchdog();
	        }
	   }
		catch(Exception e)
		{
			logger.warn("Couldn't cooldown.",e);
			
			frame.displayText("Failed to send cooldown commands.");
		}
	}
	
	/**
	 * Selects the tool, sets relative extrusion (M83) and moves 100 units at feedrate 100 to load.
	 * Unload first waits for 220 with M109, pushes 20 forward, then pulls 100 back at double
	 * feedrate. The method then waits 5 s on this object's monitor, which requires the
	 * synchronized block; a notify on this object ends the wait early.
	 */
	public void doSpool(int extruder, boolean load)
	{
		try
		{

			int feedrate = 100;
			int ammount = 100;
			
	    	fwComm.sendGCode("T"+extruder);

	    	fwComm.sendGCode("M83");

			// temp
			if(!load)
			{
				fwComm.sendGCode("M109 S220");
				fwComm.sendGCode("G1 E" + 20 +" F"+feedrate+"\n");
			}

			fwComm.sendGCode(load ? "G1 E" + ammount +" F"+feedrate+"\n" : "G1 E-" + ammount +" F"+(feedrate*2));
			
	    	// push messages to pcb
	    	fwComm.flushSend();
	    	
			synchronized(this)
			{
				wait(1000*5);
			}
		}
		catch(SerialPortException e)
		{
			logger.warn("Couldn't " + (load ? "load" : "unload") + " spool.",e);
			
			frame.displayText("Failed to send " + (load ? "load" : "unload") + " commands");
		}
		catch(Exception e)
		{
			// Any other failure, including InterruptedException from the wait, ends up here.
			logger.warn("Wait interrupted.",e);
			
			frame.displayText("Failed to properly execute " + (load ? "load" : "unload"));
		}

	}
	
	/**
	 * G28 homes the axes, M83 sets relative extrusion, G1 Z20 moves Z, and M18 disables the
	 * steppers.
	 */
	public void doHoming()
	{
		try
		{
			fwComm.sendGCode("G28");
			fwComm.sendGCode("M83");
			fwComm.sendGCode("G1 Z20");
			fwComm.sendGCode("M18");
	    	fwComm.flushSend();
		}
		catch(Exception e)
		{
			logger.warn("Couldn't home.",e);
			
			frame.displayText("Failed to send homing commands.");
		}
	}
    	
	private FileObject printFile = null;

	/**
	 * Cools the heaters without touching the watchdog, copies the file to /tmp/print.gcode and
	 * prints from that copy; if copying fails, it prints straight from the given file. The
	 * temperature monitor is paused while the job runs, and the watchdog is cleared.
	 */
	public PrintJob doPrint(FileObject fileObject) 
    {
		doCooldown(null);
		
		printFile = null;
		
		try
		{
			printFile = VFS.getManager().resolveFile(PRINT_FILE);

			// copyFrom with AllFileSelector copies the source's content over the target.
			if(!printFile.exists())
				printFile.createFile();
			
			printFile.copyFrom(fileObject, new AllFileSelector());
			printFile.close();
		}
		catch(Exception fse)
		{
			logger.warn("Failed to copy file.",fse);
			
			frame.displayText("Failed to copy file.");
			
			printFile = null;
		}
		
		PrintJob job = null;
		
		if(printFile != null)
		{
			logger.info("Printing from RAM.");
			
			job = new PrintJob(fwComm, printFile, frame, frame );
		}
		else
		{
			logger.info("Printing from disk.");

			job = new PrintJob(fwComm, fileObject, frame, frame );
		}
		
		tempMonitor.setDisabled(true); // pause temperature monitoring as printjob is active
		
		logger.info("Starting printjob: " + fileObject.getName().getPath());
		
		job.start();
		
		clearWatchdog();
		
		return job;
    }
	
	/**
	 * Writes a marker file signalling that the application has started
	 */
	public void uiReady()
	{
		try
		{
			// FileWriter truncates, so each call rewrites the file; failures are only logged.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File("/tmp/CreatrStarted.txt")));
			writer.write("Creatr started");
			writer.flush();
			writer.close();
		}
		catch(Exception e)
		{
			logger.warn("Start file creation failed",e);
		}
	}
	
	
	/**
	 * CRC32 over the bytes of every .class entry, in the jar's entry order, one byte per update
	 * call. Other entries, such as the manifest, don't count, so the checksum can live in the
	 * manifest itself. The caller formats it with %x, so 0x00ab12cd becomes "ab12cd".
	 */
	private static long calcCRC(File file) throws IOException
	{
		JarFile jf = new JarFile(file);
        JarEntry j = null;
        Enumeration<JarEntry> entries = jf.entries();
        InputStream in;

        CRC32 crc = new CRC32();
        
        int c = 0;

        while(entries.hasMoreElements())
        {
        	j = entries.nextElement();
        	if(j.getName().toLowerCase().endsWith(".class"))
        	{
        		c = 0;

        		in = jf.getInputStream(j);

        		while((c=in.read()) != -1)
        			crc.update(c);

        		in.close();        
        	}
        }

        jf.close();

        return crc.getValue();
	}

	/**
	 * Validates and installs an application jar. The manifest's checksum attribute must equal
	 * calcCRC of the same file, read through its path as a local file. Then the current jar is
	 * copied to a dated backup in PWD, the new jar is copied over it, and the device reboots.
	 * Returns false at the first failed step; only a failure to open the stream is caught, and
	 * other IOExceptions propagate.
	 */
	public boolean updateCreatr(FileObject file) throws IOException
	{
        JarInputStream jarStream;

        Manifest mf;
        
        Attributes attr;
        
        String[] cmd = new String[3];
        Process p;
		   
		   Date d = new Date();
		   DateFormat df = new SimpleDateFormat("yyyy_MM_dd");
		   InputStream in = null;
		   
		   String str = null;
		   // The panel is shown on the event thread, while the text updates below are called from
		   // this thread.
		   SwingUtilities.invokeLater(new Runnable() {
 		    public void run() {
 		        frame.showUpdate();
 		    	}
 		    });

		   str = "updating with file: " + file.getName().getPath();
		   frame.getUpdatePanel().updateText(str);
		   logger.info(str);
		   
		   try
		   {
			   in = file.getContent().getInputStream();
		   }
		   catch(Exception e)
		   {
				logger.warn("couldn't open file.",e);
			   
			   return false;
		   }
		   
		   logger.debug("file opened");
		   
		   str = "Checking file.";
		   frame.getUpdatePanel().updateText(str);
		   
		   jarStream = new JarInputStream(in);
		   
		   String value, expected;
		   
		   mf = jarStream.getManifest();

		   if(mf == null)
		   {
			   logger.warn("No manifest found. ");
			   jarStream.close();
			   file.close();
			   return false;
		   }
		   
		   logger.debug("manifest found.");
		   attr = mf.getMainAttributes();
		   
		   if(attr == null)
		   {
			   logger.warn("No attributes found");
			   jarStream.close();
			   file.close();
			   return false;
		   }
		   
		   logger.debug("attributes found.");
		   value = attr.getValue(CHECK_VALUE);
		   // Lowercase hex without leading zeros, so the manifest value must be written the same
		   // way to match.
		   expected = String.format("%x", calcCRC(new File(file.getName().getPath())));

		   if(value == null)
		   {
			   str = "Invalid file.";
			   frame.getUpdatePanel().updateText(str);
			   
			   logger.warn("checksum not found");
			   jarStream.close();
			   file.close();
			   return false;
		   }
		   
		   logger.debug("checksum found");
		   
		   if(!value.equals(expected))
		   {
			   str = "File missing checksum.";
			   frame.getUpdatePanel().updateText(str);
			   
			   logger.warn("invalid checksum: " +value);
			   jarStream.close();
			   file.close();
			   return false;
		   }
		
		   jarStream.close();
		   file.close();
		   
		   str = "Valid file.";
		   frame.getUpdatePanel().updateText(str);
		   logger.info("valid update file: " + file.getName().getPath());
		   
		   str = "Backing up old version.";
		   frame.getUpdatePanel().updateText(str);
		   // ok, backup old version and then ...
		   String path = PWD + "/" + df.format(d) + "_Creatr.jar";
		    
		   // The backup is named yyyy_MM_dd_Creatr.jar; a second update on the same day overwrites
		   // that day's backup.
		   cmd[0]="cp";
		   cmd[1]= PWD+"/Creatr.jar";
		   cmd[2]= path;// construct name
		   
		   p = Runtime.getRuntime().exec(cmd);
		   
		   try
		   {
			   p.waitFor();
		   }
		   catch(Exception e)
		   {
			   logger.warn("Wait interrupted.",e);
		   }
		   
		   if(p.exitValue() != 0)
		   {
			   str = "Backup failed.";
			   frame.getUpdatePanel().updateText(str);
			   
			   logger.warn("failed backing up to: " + cmd[2]);
			   return false;
		   }
		  
		   str = "Backed up to : " + cmd[2];
		   frame.getUpdatePanel().updateText(str);
		   logger.info(str);
		   
		   str = "Installing new version.";
		   frame.getUpdatePanel().updateText(str);
		   
		   // cmd is reused; the source is the update file's own path, so it must be a local file.
		   cmd[0]="cp";
		   cmd[1] = file.getName().getPath();
		   cmd[2]= PWD+"/Creatr.jar";
		   
		   p = Runtime.getRuntime().exec(cmd);
		   
		   try
		   {
			   p.waitFor();
		   }
		   catch(Exception e)
		   {
			   logger.warn("Wait interrupted.",e);
		   }
		   
		   if(p.exitValue() != 0)
		   {
			   str = "Failed to install.";
			   frame.getUpdatePanel().updateText(str);
			   
			   logger.warn("failed copying from: " + cmd[1]);
			   return false;
		   }
		   
		   logger.info("copied from: " + cmd[1]);
		   
		   str = "Updated succesfully, rebooting.";
		   frame.getUpdatePanel().updateText(str);
		   
		   // shutdown catches reboot failures, so true is returned once the copy succeeded.
		   shutdown("Rebooting for update");
		   	   
		return true;
	}
	
    /**
     * Sets the shared timeout flag when run; constructing one clears the flag first.
     */
    class Timeout extends TimerTask
    {
        public Timeout(){
            timeout = false;
        }
     
        public void run()
        {
            timeout = true;
        }
    }
 
    /**
     * Logs msg at the given level (INFO for this short form), shows a rebooting message if a frame
     * exists and calls reboot; a reboot failure is shown on screen instead of thrown.
     */
    public void shutdown(String msg)
    {
    	shutdown(msg,Level.INFO);
    }
    
    public void shutdown(String msg, Level lvl)
    {
    	logger.log(lvl, msg );
    	
    	if(frame != null)
    		frame.displayText( "Rebooting device...");
    	
    	try
    	{
    		reboot();
    	}
    	catch(Exception e)
    	{
    		logger.warn("failed to reboot.",e);
    		if(frame != null)
    			frame.displayText( "Failed to reboot device.\nPlease restart the printer manually." );
    	}
    }
    
    private IdleTask idleTask = null;
    private int idleCount = 0;
    /**
     * Replaces the idle task: cancels the old one, purges cancelled tasks from the timer queue,
     * and schedules a new one every 30*10000 = 300000 ms, five minutes. Synchronized, so two
     * concurrent resets can't leave two live tasks.
     */
    public synchronized void resetIdleTimer()
    {
    	if(idleTask != null)
    		idleTask.cancel();
    	
    	idleTimer.purge();
    	
    	idleTask = new IdleTask();
    	idleTimer.schedule(idleTask, 30*10000, 30*10000);
    	idleCount = 0;
    	
		logger.debug("reset idleTimer");
    }
    
    /**
     * 
     * Idle-task scheduled by the idle timer; currently does nothing.
     *
     */
    class IdleTask extends TimerTask
    {
    	private Logger logger = Logger.getLogger(IdleTask.class);
   
    	@Override
    	public void run()
    	{
    	}
     }
    

	
    /**
     * Runs every minute. While no print runs, each nozzle above 200 is fed 0.5 units in relative
     * mode, each tool with its own selection and flush. It reads tempExt1 and tempExt2 as last set
     * by setTempExt*.
     */
    class nozzleTask extends TimerTask
    {
    	private Logger logger = Logger.getLogger(nozzleTask.class);
    	
    	private int minTemp = 200;
   
    	@Override
    	public void run()
    	{
    		// Locks this task, not MainControl, so it doesn't exclude the do* methods.
    		synchronized(this)
    		{
    			if( frame.getPrintPanel().printRunning() ) //abort if we're printing
    			{
    				return;
    			}
    			
    			try
    			{
	    			// check each temp and extrude if over a certain min treshold
	    			if(tempExt1 > minTemp)
	    			{
	    		    	fwComm.sendGCode("T0");
	    		    	fwComm.sendGCode("M83");
	    				fwComm.sendGCode("G1 E0.5");
	    				fwComm.flushSend();
	    			}
	    			if(tempExt2 > minTemp)
	    			{
	    		    	fwComm.sendGCode("T1");
	    		    	fwComm.sendGCode("M83");
	    				fwComm.sendGCode("G1 E0.5 T1");
	    				fwComm.flushSend();
	    			}
    			}
    			catch(Exception e)
    			{
    				logger.warn("Failed to extrude.",e);
    			}
    		}
    	}
     }
    
    
    /**
     * Entry point; keeps restarting MainControl until it starts successfully.
     * @param args
     */
    public static void main( String[] args ) 
    {
    	// handles all uncaught exceptions
    	GlobalExceptionHandler geh = new GlobalExceptionHandler();
    	// Every thread without its own handler reports uncaught exceptions to geh.
    	Thread.setDefaultUncaughtExceptionHandler(geh);
    	
    	try {
			// Runs on the event thread to set the handler there as well; invokeAndWait blocks
			// until done.
			EventQueue.invokeAndWait(new Runnable() {
	    		public void run()
	    		{
	    			Thread.currentThread().setUncaughtExceptionHandler(geh);
	    		}
	    	});
			
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setUncaughtExceptionHandler(geh);
				}
			});
			
		} catch (InvocationTargetException e1) {
			
			logger.error("Failed to invoke",e1);
		} catch (InterruptedException e1) {
			
			logger.error("Failed to wait",e1);
		}
    	
    	boolean restart = true;
    	
    	MainControl control = null;
    	
    	// Each failed start closes the half-built instance and tries again at once with a new one;
    	// statics such as HW_TYPE and the port names keep their values across tries.
    	do
    	{
	    	try
	        {
	    		Thread.currentThread().setName("Main thread");
	    		
	    		control = new MainControl();
	    		
	    		control.start();
	    		
	    		restart = false;
	    		
	    		if(restart)
	    			throw new Exception();
	        }
	        catch(Exception e)
	        {
	        	logger.fatal("Failed to start MainControl.",e);
	        	if(control != null)
	        	{
	        		control.close();
	        		control = null;
	        	}
	        	
	        	restart = true;
	        }
    	}while(restart);
    }
    
    /**
     * Reboots the device
     */
    public static void reboot() throws Exception
    {
    	logger.info("Attempting to reboot.");
    	
		// Runs through bash with stderr merged; the output is read after exit, and a nonzero exit
		// code throws with that output as the message.
		ProcessBuilder pb = new ProcessBuilder("/bin/bash","-c","shutdown -r now");
		
		pb.redirectErrorStream(true);
		
		Process p = pb.start();
		
		p.waitFor();

		BufferedReader in = new BufferedReader(new InputStreamReader(
                p.getInputStream()));
		
		String str = "";

		while(in.ready())
			str+= in.readLine();
		
		logger.info("Reboot response: " + str);
		
		if(p.exitValue() != 0)
			throw new Exception(str);
    }
    
    private static String sdVersion = null;
    /**
     * Reads the first line of image_version on the MMC, splits it on single spaces and returns
     * tokens 2, 1 and 5 in that order: "a b c d e f" gives "c b f". Any failure, including fewer
     * than six tokens, yields "unknown", which is cached like a real value.
     */
    public static String getSDVersion()
    {
    	if(sdVersion != null)
    		return sdVersion;
    	
    	String str;
    	
    	try
    	{
    		BufferedReader in = new BufferedReader(new FileReader(USBFileReader.mmcFolder()+"/image_version"));

    		str = in.readLine();

    		String[] strs = str.split(" ");

    		str = String.format("%s %s %s",strs[2],strs[1],strs[5]);

    		in.close();
    	}
    	catch(Exception e)
    	{
    		str = "unknown";
    	}
		
		sdVersion = str;
		return str;
    }
    

    
    /**
     * Stops the monitor and timers, clears the watchdog, and releases fwComm and the bridge to
     * free the PCB port. It then flashes the firmware over the DEFAULT_PORT_PCB link and runs
     * start again to rebuild everything, reusing the existing frame. A flash failure is shown, but
     * start still runs.
     */
    public void doUpdateFirmware(String path)
    {
    	if(tempMonitor != null)
    	{
    		tempMonitor.cancel();
    		tempMonitor = null;
    	}
    	
    	if(nozzleTimer != null)
    	{
    		nozzleTimer.cancel();
    		nozzleTimer = null;
    	}
    	
    	if(idleTimer != null)
    	{
    		idleTimer.cancel();
    		idleTimer = null;
    	}
    	
    	clearWatchdog();
    	fwComm.clear();
    	
    	if(otgBridge != null)
    	{
    		otgBridge.clear();
    		otgBridge = null;
    	}
    	
    	Firmware fw = new Firmware(DEFAULT_PORT_PCB,path);

    	try 
    	{
    		fw.sendFirmware();
    		frame.displayText("Update succesful; restarting");
    		Thread.sleep(2000);
    	} 
    	catch (Exception e) 
    	{
    		logger.error("Failed to send firmware: " + path,e);
    		frame.displayText("Update failed.");
    	}
    	
    	fw = null;
    	
    	try 
    	{
    		start();
    	} 
    	catch (SerialPortException e) 
    	{
    		logger.error("Failed to re-initialize the MainControl.",e);
    	} 
    	catch (IOException e) 
    	{
    		logger.error("Failed to re-initialize the MainControl.",e);
    	} 
    	catch (Exception e) 
    	{
    		logger.error("Failed to re-initialize the MainControl.",e);
    	}
    }
    
    /**
     * Filled from the M115 reply by handleGCode; static, so the getters work without an instance.
     */
    private static String fwVersion = "unknown";
    private static String fwModel = "unknown";
    private static double offsetX;
    private static double offsetY;
    
    /**
     * Captures the version (group 2), the model word (group 4) and the X and Y offsets (groups 6
     * and 8); for fwTest these are 2.0, the model, -15.00 and 0.00. Since . doesn't match
     * newlines, only a trailing newline is allowed.
     */
    public static String fwRegEx = ".*(Firmware):\\s*([0-9]*\\.?[0-9]+).*(Model):\\s*(\\w+).*(X):\\s+([-+]?[0-9]*\\.?[0-9]+).*(Y):\\s([-+]?[0-9]*\\.?[0-9]+).*\\n?";
    public static String fwTest = "echo:Leapfrog Firmware: 2.0 Model: CreatrHS Extruder offset X: -15.00 Y: 0.00\n";
    
    public static String getFW() {
    	return fwVersion;
    }
    
    public static String getModel() {
    	return fwModel;
    }
    
    public static double getOffX() {
    	return offsetX;
    }
    
    public static double getOffY() {
    	return offsetY;
    }
    
    /**
     * Registers this object as reply interpreter before sending M115, so the version line reaches
     * handleGCode; a send failure is only logged.
     */
    public void getFirmwareInfo() {
    	
    	fwComm.addInterpreter(this);
    	
    	try {
    		fwComm.sendGCode("M115");
    	} catch (Exception e) {
    		logger.error("Failed to get version info.",e);
    	}
    }
    
	@Override
	public void handleGCode(String gCode) 
	{
    	// Firmware: 2.0 Model: CreatrHS Extruder offset X: -15.00 Y: 0.00
    	// Firmware: 2.1 Model: CreatrLS Extruder offset X: 15.00 Y: 0.00
    	
    	if(gCode.startsWith("echo:Leapfrog"))
    	{
	    	// matches() needs the whole string to fit the pattern, not just part of it.
	    	Pattern p = Pattern.compile(fwRegEx);
	    	Matcher m = p.matcher(gCode);
	    	
	    	if(!m.matches())
	    	{
	    		logger.error("Firmware info string doesn't match pattern: " + gCode);
	    		return;
	    	}
	    	
	    	fwVersion = m.group(2);
	    	fwModel = m.group(4);
	    	// Groups 6 and 8 are limited by the pattern to signed decimals, such as -15.00, so the
	    	// parse doesn't see other text.
	    	offsetX = Double.parseDouble(m.group(6));
	    	offsetY = Double.parseDouble(m.group(8));

	    	// Refreshes the version display after all four fields are set.
	    	frame.updateVersion();
    	}
	}
    
    // watchdog
	private WatchDogTask watchdog = null;
	/**
	 * Name of the last caller passed to resetWatchdog(String); logged when the watchdog fires.
	 */
	private String watchdogCaller = "";
    /**
     * Cancels any pending watchdog; with none, it does nothing.
     */
    public synchronized void clearWatchdog()
    {
    	if(watchdog != null)
    	{
    		watchdog.cancel();
    		watchdog = null;
    	}
    }
    /**
     * Re-arms a repeating 15*60000 = 900000 ms (fifteen-minute) watchdog on the main timer, unless
     * a print is running, in which case the watchdog stays cleared. Keeps the previous caller
     * name.
     */
    public synchronized void resetWatchdog()
    {    	
    	clearWatchdog(); // sets watchdog to null also

    	if(frame != null)
    		if(frame.getPrintPanel() != null)
    			if(frame.getPrintPanel().printRunning()) // if printing, return
    				return;
    	
    	watchdog = new WatchDogTask();
    	timer.schedule(watchdog, 15*60000, 15*60000);
    }
    
    /**
     * Same as resetWatchdog(), but also records caller; the name isn't stored when a running print
     * blocks arming.
     */
    public synchronized void resetWatchdog(String caller)
    {    	
    	clearWatchdog(); // sets watchdog to null also
    	
    	if(frame != null)
    		if(frame.getPrintPanel() != null)
    			if(frame.getPrintPanel().printRunning()) // if printing, return
    				return;
    	
    	watchdogCaller = caller;
    	
    	watchdog = new WatchDogTask();
    	timer.schedule(watchdog, 15*60000, 15*60000);
    }
    
    /**
     * If it fires during a print, it cancels itself. Otherwise it logs any nonzero targets and
     * calls doCooldown(""), which re-arms the watchdog, so it fires again every 15 minutes while
     * idle.
     */
    class WatchDogTask extends TimerTask
    {
    	Logger logger = Logger.getLogger(WatchDogTask.class);
    	
    	public void run()
    	{
    		if(frame != null)
    			if(frame.getPrintPanel() != null)
    				if(frame.getPrintPanel().printRunning())
    				{
    	    			cancel();
    	    			watchdog = null;
    					return;
    				}
    		
    		if(targetTempBed > 0 || targetTempExt1 > 0 || targetTempExt2 > 0)
    		{
    			logger.info("Watchdog shuts down heaters, target values were: T0=" + targetTempExt1 + ",T1=" + targetTempExt2 + ",B=" + targetTempBed);
    			logger.info("Watchdog was set by " + watchdogCaller);
    		}
    			
    		doCooldown("");
    	}
    }
	
}
