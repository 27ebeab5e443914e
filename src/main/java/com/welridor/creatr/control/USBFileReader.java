package com.welridor.creatr.control;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides information about the connected USB drive.
 * <p>
 * Implements <code>FileListener</code>: we watch the "/media"
 * root folder to determine if something has been inserted,
 * and filter the children (on request) to remove
 * the eMMC directory.
 * <p>
 * The mount location for eMMC is hard coded. The
 * <code>findUSB</code> method does not depend on it.
 */
public class USBFileReader implements FileListener {
	
	/**
	 * Mount root watched for USB drives.
	 */
	private static final String ROOT_FOLDER = "/media";
	
	/**
	 * Mount folder of the eMMC, looked up on demand.
	 */
	private static String MMC_FOLDER = null;
	private static final String DEF_MMC_PATH = "/media/boot";
	
	/**
	 * Gets the folder the eMMC boot partition is mounted on,
	 * forcing a mount if it can't be found.
	 * 
	 * @return the eMMC folder, or <code>null</code> on failure
	 */
	public static String mmcFolder() {
		// The folder is cached after the first success. A null result is looked up again on every
		// call, but an empty string stored by init is returned as is.
		if (MMC_FOLDER == null) {
			MMC_FOLDER = findMMCFolder();
			if (MMC_FOLDER == null) {
				MMC_FOLDER = forceMountMMC();
			}
		}
		return MMC_FOLDER;
	}
	
	/**
	 * We use this as an on-demand query for what thumb drive
	 * is the current default file I/O device.
	 * 
	 * @return the mount path of the USB drive, or <code>null</code>
	 */
	public static String findUSB() {
		// Only the first line of output is used, so with several drives the first matching mount
		// wins. No match gives no output and a null result.
		String path = null;
		try {
			/*
			 * mount escapes spaces in paths as "\040".
			 */
			String cmd = "mount";
			cmd += "|";
			cmd += "sed -n ";
			cmd += "'";
			cmd += "s|";
			// Keeps only the mount point of /dev/sd* devices mounted under /media. For example,
			// "/dev/sda1 on /media/MY\040STICK type vfat (rw)" becomes "/media/MY\040STICK", and
			// the second sed turns it into "/media/MY STICK".
			cmd += "\\(/dev/sd.* on \\)";
			cmd += "\\(/media/.*\\)";
			cmd += " type.*$";
			cmd += "|";
			cmd += "\\2";
			cmd += "|";
			cmd += "p";
			cmd += "'";
			cmd += "|";
			cmd += "sed ";
			cmd += "' s|\\\\040| |g'";
			ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			BufferedReader in=
					new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// Output is read after the process exits, from what it left in the pipe.
			int res = proc.waitFor();
			path = in.readLine();
			if (res != 0) {
				path = null;
				throw new Exception();
			}
		} catch (Exception e) {
			logger.warn("Failed to find USB.", e);
		}
		return path;
	}
	
	/**
	 * Copies the current log file from
	 * its address to the USB drive,
	 * using the <code>VFS</code> API.
	 * 
	 * @return the destination path, or <code>null</code> on failure
	 */
	public static String copyLog() {
		
		/*
		 * Get our paths and create necessary file
		 * objects.
		 */
		String usb = findUSB();
		if (usb == null) {
			logger.error("Could not find USB to copy to.");
			return null;
		}
		
		Logger root = Logger.getRootLogger();
		Level lvl = root.getLevel();
		String destPath = usb + "/Creatr.log";
		String srcPath = 
				MainControl.PWD + "/Creatr.log";
		
		
		// All logging is off while the copy runs. The saved level is restored on both the failure
		// path and the success path.
		root.setLevel(Level.OFF);
		try {
			FileObject dest =
					VFS.getManager().resolveFile(destPath);
			FileObject src =
					VFS.getManager().resolveFile(srcPath);
			
			/*
			 * Check the USB file object. If we can't
			 * write to it, throw exception.
			 */
			if (!dest.isWriteable()) {
				throw new Exception("Can not write to " + 
						destPath);
			}
			
			// Copies src onto dest, including all descendants if src is a folder.
			dest.copyFrom(src, new AllFileSelector());
			
			dest.close();
		} catch (Exception e) {
			root.setLevel(lvl);
			
			logger.error("Failed copy log from " +
					srcPath + " to " + destPath, e);
			return null;
		}
		
		Logger.getRootLogger().setLevel(lvl);
		
		logger.info("Copied log to " + destPath);
		return destPath;
	}
	
	private static String findMMCFolder() {
		
		// Cleared first so that a failed lookup leaves the cache null.
		MMC_FOLDER = null;
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.command("/bin/bash", "-c",
				"mount | grep /dev/mmcblk0p1 | cut -d\" \" -f3");
		String folder = null;
		try {
			Process proc = pb.start();
			
			BufferedReader in=
					new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			int res = proc.waitFor();
			
			//Get the MMC folder
			folder = in.readLine();
			
			if (res != 0) {
				throw new Exception("Command failed.");
			}
			
		} catch (Exception e) {
			logger.warn("Failed to find MMC Folder", e);
			folder = null;
		}
		
		if (folder != null) {
			logger.info("Found MMC Folder: " + folder);
		}
		else {
			logger.warn("Failed to find MMC Folder");
		}
		
		return (MMC_FOLDER = folder);
	}
	
	/**
	 * Unmounts and removes the default eMMC folder if it exists,
	 * then recreates it and mounts the eMMC there.
	 * 
	 * @return the mount path, or <code>null</code> if mounting failed
	 */
	public static String forceMountMMC() {
		String path = DEF_MMC_PATH;
		
		ProcessBuilder pb = new ProcessBuilder();
		BufferedReader in = null;
		BufferedReader err = null;
		Process proc;
		int res = 0;
		// Frees any earlier use of the default path. The status of this step is not checked.
		String cmd =
				"if [ -d " + path + " ]; then " +
						"umount " + path + "; rmdir " + path +
						"; fi";
		pb.command("/bin/bash", "-c", cmd);
		
		try {
			proc = pb.start();
			
			in=
					new BufferedReader(new InputStreamReader(proc.getInputStream()));
			err =
					new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			
			res = proc.waitFor();
			
			// ready() only drains output that is already buffered once the process has exited.
			while (in.ready()) {
				logger.info("forceMountMMC: " + in.readLine());
			}
			
			while (err.ready()) {
				logger.error("forceMountMMC: " + err.readLine());
			}
		} catch (Exception e) {
			logger.warn("Failed to free MMC directory", e);
			if (err != null) {
				try {
					while (err.ready()) {
						logger.error("forceMountMMC: " + err.readLine());
					}
				} catch (Exception err1) {}
			}
		} finally {
			in = null;
			err = null;
		}
		
		// The exit status is that of mount, the last command, so a failing mkdir on its own does
		// not make the result null.
		cmd =
				"mkdir " + path + "; mount /dev/mmcblk0p1 " 
						+ path;
		
		pb.command("/bin/bash", "-c", cmd);
		
		try {
			proc = pb.start();
			
			in=
					new BufferedReader(new InputStreamReader(proc.getInputStream()));
			err =
					new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			
			res = proc.waitFor();
			
			while (in.ready()) {
				logger.info("forceMountMMC: " + in.readLine());
			}
			
			while (err.ready()) {
				logger.error("forceMountMMC: " + err.readLine());
			}
			
			if (res != 0) {
				path = null;
			}
			
		} catch (Exception e) {
			logger.warn("Failed to find MMC Folder", e);
			path = null;
		}
		
		return path;
	}
	
	/**
	 * We may have multiple listeners that want notification
	 * of when this program receives and/or loses the filesystem
	 * objects of some attached memory drive.
	 */
	private List<USBFileEventListener> listeners =
			new ArrayList<USBFileEventListener>();
	
	/**
	 * These reflect the current USB directory. If no USB
	 * is inserted, then there is no directory.
	 */
	private FileObject currentUSB;
	
	private static Logger logger =
			Logger.getLogger(USBFileReader.class);

	public USBFileReader() {
		try {
			init();
		} catch (FileSystemException e1) {
			logger.warn("Couldn't initialize.", e1);
		}
	}
	
	/**
	 * Null is ignored. Duplicates are kept and are notified once per entry.
	 */
	public void addEventListener(USBFileEventListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	private void notifyUSBEntered() {
		logger.debug("USB entered");
		for (USBFileEventListener listener : listeners) {
			listener.USBEntered();
		}
	}
	
	private void notifyUSBExited() {
		logger.debug("USB exited");
		for (USBFileEventListener listener : listeners) {
			listener.USBExited();
		}
	}

	
	/**
	 * Placeholders for file system and file monitor.
	 */
	private FileSystemManager fsManager = null;
	private DefaultFileMonitor fileMonitor = null;

	/**
	 * Stops the monitor. Nothing restarts it, because init only runs from the constructor.
	 */
	public void clear() {
		if (fileMonitor != null) {
			fileMonitor.stop();
			fileMonitor = null;
		}
	}

	/**
	 * Initializes the file system and sets up
	 * monitoring on the "/media" root.
	 * 
	 * @throws FileSystemException
	 */
	private void init() throws FileSystemException {
		fsManager = VFS.getManager();

		// Only /media itself is watched, not recursively, so events come for its direct children,
		// such as a drive's mount point, and not for files inside a drive.
		FileObject volumeDir = fsManager.resolveFile(ROOT_FOLDER);

		fileMonitor = new DefaultFileMonitor(this);
		fileMonitor.setRecursive(false);
		fileMonitor.addFile(volumeDir);
		try {
			FileObject mmc =
					fsManager.resolveFile(
							mmcFolder());
			/*
			 * Stop watching the eMMC folder.
			 */
			fileMonitor.removeFile(mmc);
		} catch (Exception err) {
			logger.warn("Couldn't find MMC.", err);
			// Set to empty rather than null, so mmcFolder stops retrying and no child path matches
			// it.
			MMC_FOLDER = "";
		}
		fileMonitor.start();
		
		// Any entry in /media but the eMMC makes /media the current directory.
		if (Arrays.stream(volumeDir.getChildren()).anyMatch(child -> !child.getName().getPath().equals(MMC_FOLDER))) {
			currentUSB = volumeDir;
			notifyUSBEntered();
		}
		else {
			currentUSB = null;
		}
	}

	/**
	 * Returns the GCode, jar and hex files and the
	 * directories inside the current USB directory.
	 * <p>
	 * If no USB device is listed, the returned
	 * list is empty.
	 * 
	 * @return
	 * @throws FileSystemException
	 */
	public List<FileObject> getGCodeFiles()
			throws FileSystemException {
		List<FileObject> fileList = new ArrayList<FileObject>();

		if (currentUSB != null &&
				currentUSB.getType() ==  FileType.FOLDER) {
			
			FileObject[] files = currentUSB.getChildren();
			logger.debug("currentUSB: " +
					currentUSB.getName().getPath() +
					"; number of children: " + files.length);
			for (FileObject file : files) {
				String name, ext;
				String path;
				
				name = file.getName().getBaseName();
				// Lowercased so that "PART.GCODE" matches. A name without an extension gives ""
				// and falls through to the folder test.
				ext = file.getName().getExtension().toLowerCase();
				path = file.getName().getPath();
				
				/*
				 * If we've mounted a MAC-OS drive this can happen.
				 */
				if (name.startsWith("._")) continue;
				// Hides the eMMC mount point from the listing.
				if (path.equals(MMC_FOLDER)) continue;
				if (ext.equals("gcode") || ext.equals("jar") ||
						ext.equals("hex")) {
					fileList.add(file);
					logger.debug("Found file: " +
							path);
				}
				else if (file.getType() == FileType.FOLDER) {
					fileList.add(file);
					logger.debug("Found directory: " +
							path);
				}
				else {
					logger.debug("Found unknown file: " +
							path + "; extension: " + ext);
				}
			}
			
			return fileList;
		}
		else {
			logger.debug("No USB device found.");
		}
		
		return fileList;
	}
	
	public static void main(String[] args) {

		USBFileReader reader = new USBFileReader();
		try {
			
			if (reader.getGCodeFiles().size() > 0) {
				reader.goDown(0);
				reader.getGCodeFiles();
			}
			
		} catch (Exception e) {
			logger.error("Failed to get GCode files.", e);
		}
		while (true) {
			reader.getCurrentDir().getName().getPath();
		}
	}
	
	public final FileObject getCurrentDir() {
		return currentUSB;
	}

	@Override
	public void fileChanged(FileChangeEvent event) throws Exception {
		
	}

	@Override
	public void fileCreated(FileChangeEvent event) throws Exception {
		
		String msg;
		
		// Any creation directly under /media is reported as a USB arrival. With no current
		// directory yet, /media becomes it.
		if (currentUSB == null) {
			currentUSB = event.getFile().getParent();
		}
		if (event.getFile().getType() == FileType.FOLDER) {
			msg = "Directory created: " +
					event.getFile().getName().getPath();
		}
		
		else {
			msg = "File created: " +
					event.getFile().getName().getPath();
		}
		logger.debug(msg);
		notifyUSBEntered();
	}

	/*
	 * If we're traversing through directories on a 
	 * USB device, and an object is deleted that
	 * we're currently pointing at, we should record the
	 * state of the current USB, and move to the next
	 * level up.
	 */
	@Override
	public void fileDeleted(FileChangeEvent event) throws Exception {
		// Starts at the deleted entry and walks up to the first ancestor that still exists. A
		// current directory outside the deleted entry stays.
		FileObject browsed = currentUSB;
		currentUSB = event.getFile();
		/*
		 * Back out until we find a directory that actually
		 * exists on the system. This can happen if we're
		 * browsing through sub-directories on a USB device,
		 * and the device is pulled. We also have to test
		 * for existence, because the device itself may
		 * be inaccessible, and this will throw an exception
		 * with <code>VFS</code> API.
		 */
		do 
			currentUSB = currentUSB.getParent();
		while (!currentUSB.exists());
		if (browsed != null && !event.getFile().getName().isDescendent(browsed.getName(), NameScope.DESCENDENT_OR_SELF))
			currentUSB = browsed;
		
		String msg;
		
		if (event.getFile().getType() == FileType.FOLDER) {
			msg = "Directory deleted: " +
					event.getFile().getName().getPath() +
					"; new display directory: " +
					currentUSB.getName().getPath();
		}
		
		else {
			msg = "File deleted: " +
					event.getFile().getName().getPath() +
					"; new display directory: " +
					currentUSB.getName().getPath();
		}
		
		logger.debug(msg);
		notifyUSBExited();
	}
	
	/**
	 * If <code>true</code>, then we're viewing the "top"
	 * level on the thumb drive.
	 * 
	 * @return
	 */
	public boolean isTopDir() {
		// Having no current directory counts as being at the top.
		if (currentUSB == null) {
			return true;
		}
		return ROOT_FOLDER.equals(
				currentUSB.getName().getPath());
	}
	
	/**
	 * Goes back up one level. If we can't, then the
	 * {@link FileObject#getParent()} method will throw
	 * a <code>FileSystemException</code>.
	 * @throws FileSystemException 
	 */
	public void goUp() throws FileSystemException {
		currentUSB = currentUSB.getParent();
		notifyUSBEntered();
	}
	
	/**
	 * Goes to the File child of the current
	 * USB device. If not possible, then the
	 * {@link FileObject#getChildren()} method
	 * will throw a <code>FileSystemException</code>
	 * if referenced FileObject is child-less, and
	 * an <code>ArrayIndexOutOfBoundsException</code> is
	 * thrown if the child index is outside of range.
	 * 
	 * @param selected - index in children array to dive into.
	 * @throws FileSystemException
	 */
	public void goDown(int selected) throws FileSystemException {
		// The index refers to the unfiltered children, which can differ from positions in the list
		// from getGCodeFiles because that list skips entries.
		currentUSB = currentUSB.getChildren()[selected];
		notifyUSBEntered();
	}
	
	/**
	 * Goes to a specified file object.
	 * 
	 * @throws FileSystemException
	 */
	public void goTo(FileObject selected) throws FileSystemException {
		// Nothing checks that selected exists or is a folder.
		currentUSB = selected;
		notifyUSBEntered();
	}
}
