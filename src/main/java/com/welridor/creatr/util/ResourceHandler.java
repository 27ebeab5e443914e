/*
 * Loads classpath resources relative to this class. getCommand copies a resource byte by byte into
 * a new temp file under /tmp and returns that file's path so it can be run as a command. getImage
 * and getImageIcon read images, and getScaledImageIcon resizes the icon from getImageIcon.
 * getCommand, getImage and getImageIcon log failures and return null rather than throwing. main
 * prints the Java version, the temp directory property and the path of one extracted command.
 */
package com.welridor.creatr.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class ResourceHandler  {
	private static Logger logger = Logger.getLogger(ResourceHandler.class);
	static Class<ResourceHandler> root = ResourceHandler.class;

	public static String getCommand(String path) {
		logger.debug("Resource command requested: " + path);
		// A path beginning with "/" resolves from the classpath root; a null URL skips the copy
		// and goes straight to the not-found log below.
		URL url = root.getResource(path);
		if(url != null) {
			System.out.println("URL: " + url.getPath());
			try {
				// A new file of its own in /tmp, named after the last path segment, e.g. "/procs/usbdetect"
				// gives "/tmp/usbdetect" plus a random number.
				File f = Files.createTempFile(Paths.get("/tmp"), path.substring(path.lastIndexOf("/") + 1), "").toFile();
				try (InputStream is = root.getResourceAsStream(path); FileOutputStream fos = new FileOutputStream(f)) {
					int c;
					while ((c = is.read()) != -1) {
						fos.write(c);
					}
				}
				// The second argument true grants read and execute to the owner only, who runs the
				// copy as a command.
				f.setReadable(true, true);
				f.setExecutable(true, true);
				// The copy is removed when the JVM exits normally, so the returned path is only
				// usable while this process runs.
				f.deleteOnExit();
				logger.debug("Command found: " + f.getAbsolutePath());
				return f.getAbsolutePath();
			} catch (Exception e) {
				logger.error("Failed to create command: " + url.getPath(), e);
			}
		}
		// Reached both when the resource is missing and after a failed copy, so the caller gets
		// null in either case.
		logger.error("Command not found: " + path);
		return null;
	}

	public static BufferedImage getImage(String fileName) {
		logger.debug("Resource image requested: " + fileName);
		BufferedImage buff = null;

		try (InputStream is = root.getResourceAsStream(fileName)) {
			buff = ImageIO.read(is);
		} catch (Exception e) {
			logger.error("Failed to read image: " + fileName, e);
			return null;
		}
		logger.debug("Found image: " + fileName);
		return buff;
	}

	public static ImageIcon getScaledImageIcon(String filename, double scale) {

		ImageIcon icon = getImageIcon(filename);
		Image img = icon.getImage();
		// Width and height are each multiplied by scale and truncated to int, e.g. a 200x100 icon
		// at scale 0.5 becomes 100x50, and 0.33 gives 66x33.
		Image scaledImg = img.getScaledInstance((int) (img.getWidth(null) * scale), (int) (img.getHeight(null) * scale), Image.SCALE_SMOOTH);
		return new ImageIcon(scaledImg);
	}

	public static ImageIcon getImageIcon(String fileName) {
		logger.debug("Resource icon requested: " + fileName);
		ImageIcon icon = null;

		try {
			URL img_url = root.getResource(fileName);
			// Any exception raised while locating or building the icon is logged and turned into a
			// null return.
			icon = new ImageIcon(img_url);
		} catch (Exception e) {
			logger.error("Failed to read icon: " + fileName, e);
			return null;
		}
		logger.debug("Found icon: " + fileName);
		return icon;
	}

	public static void main(String[] args) {
		System.out.println("Java version: " + System.getProperty("java.version"));
		System.out.println("temp dir: " + System.getProperty("java.io.tmpdir"));
		System.out.println(getCommand("/procs/usbdetect"));
	}
}
