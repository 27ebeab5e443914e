/*
 * Shows the files listed by a USB reader as a scrolling column of five labels, and turns forward,
 * backward and enter actions into moves through that list. USBEntered copies the reader's files
 * into two index-aligned lists: one of base names for display and one of file objects for actions.
 * USBExited empties both. setSelected clamps the selection, slides the five-row window held in
 * startOffset and rewrites the labels, and both list handlers and the forward and backward moves
 * route through it. paintComponent draws the back-button image and one divider line under each
 * visible row.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.USBFileEventListener;
import com.welridor.creatr.control.USBFileReader;
import com.welridor.creatr.util.ResourceHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.log4j.Logger;

public class FilePanel extends JPanel implements USBFileEventListener, ControlListener {

	/**
	 * List renderer that shows a file object by its base name, prefixed "[D] " for folders or "[F]
	 * " for anything else, in the panel's colours.
	 */
	static class FileObjectRenderer implements ListCellRenderer<FileObject> {
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
		static Logger logger = Logger.getLogger(FileObjectRenderer.class);

		@Override
		public Component getListCellRendererComponent(JList<? extends FileObject> list, FileObject value, int index,
				boolean isSelected, boolean cellHasFocus) {

			// The bare base name is kept as the fallback, so if getType throws the entry is still
			// shown, just without a prefix.
			String name = value.getName().getBaseName();
			try {
				if (value.getType() == FileType.FOLDER) {
					name = "[D] " + value.getName().getBaseName();
				} else {
					name = "[F] " + value.getName().getBaseName();
				}
			} catch (Exception e) {
				logger.error("Failed to display item.", e);
			}

			// The prefixed String, not the file object, is handed to the default renderer, which
			// returns itself as a JLabel showing that text.
			JLabel text = (JLabel) defaultRenderer.getListCellRendererComponent(list, name, index, isSelected,
					cellHasFocus);
			text.setFont(UIConstants.textLargerFont);
			// The background is the same in both branches, so a selected row differs only by its
			// LINE_COLOR text.
			if (isSelected) {
				text.setForeground(UIConstants.LINE_COLOR);
				text.setBackground(UIConstants.BACKGROUND_COLOR);
			} else {
				text.setForeground(UIConstants.ACTIVE_COLOR);
				text.setBackground(UIConstants.BACKGROUND_COLOR);
			}
			text.setVisible(true);
			return text;
		}

	}

	private static Logger logger = Logger.getLogger(FilePanel.class);

	public void clear() {
		reader.clear();
	}

	private static final boolean USE_JLIST = false;

	/**
	 * Scroll bar look with zero-size arrow buttons and a rounded track and thumb drawn in the
	 * panel's colours.
	 */
	static class ScrollUI extends BasicScrollBarUI {
		Color trackColor = UIConstants.BACKGROUND_COLOR.brighter();
		Color thumbColor = UIConstants.ACTIVE_COLOR.darker();

		Dimension minimumThumbSize = new Dimension(15, 15);
		Dimension maximumThumbSize = new Dimension(30, 30);

		public ScrollUI() {
		}

		/**
		 * A button sized 0 by 0 for preferred, minimum and maximum size takes no room, leaving the
		 * whole bar to the track.
		 */
		protected JButton createZeroButton() {
			JButton button = new JButton("zero button");
			Dimension zeroDim = new Dimension(0, 0);
			button.setPreferredSize(zeroDim);
			button.setMinimumSize(zeroDim);
			button.setMaximumSize(zeroDim);
			return button;
		}

		@Override
		protected JButton createDecreaseButton(int orientation) {
			return createZeroButton();
		}

		@Override
		protected JButton createIncreaseButton(int orientation) {
			return createZeroButton();
		}

		@Override
		protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
			g.setColor(thumbColor);
			// An arc width and height of 15 round the thumb's corners; the track below uses the
			// same arcs.
			g.fillRoundRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, 15, 15);
		}

		@Override
		protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
			g.setColor(trackColor);
			g.fillRoundRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height, 15, 15);
		}

		/**
		 * Adds the zero-size buttons for the bar's orientation; for a horizontal bar the increase
		 * button goes east only when the component runs left to right.
		 */
		@Override
		protected void installComponents() {
			switch (scrollbar.getOrientation()) {
			case JScrollBar.VERTICAL:
				incrButton = createIncreaseButton(SwingConstants.SOUTH);
				decrButton = createDecreaseButton(SwingConstants.NORTH);
				break;

			case JScrollBar.HORIZONTAL:
				if (scrollbar.getComponentOrientation().isLeftToRight()) {
					incrButton = createIncreaseButton(SwingConstants.EAST);
					decrButton = createDecreaseButton(SwingConstants.WEST);
				} else {
					incrButton = createIncreaseButton(SwingConstants.WEST);
					decrButton = createDecreaseButton(SwingConstants.EAST);
				}
				break;
			}
			scrollbar.add(incrButton);
			scrollbar.add(decrButton);
			// JScrollBar.setEnabled passes the state on to its children, so re-applying it gives
			// the newly added buttons the bar's current enabled state.
			scrollbar.setEnabled(scrollbar.isEnabled());
			scrollbar.setBackground(UIConstants.BACKGROUND_COLOR);
			scrollbar.setForeground(UIConstants.PROGRESS_COLOR);
		}
	}

	private UIFrame frame;

	private Image backButton;
	private USBFileReader reader = null;

	/**
	 * Base names for display; index i here and in fileObjectList refer to the same file, since
	 * both are filled from one reader list in USBEntered.
	 */
	private List<String> fileList = new ArrayList<>();
	private List<FileObject> fileObjectList = new ArrayList<>();

	/**
	 * Five fixed rows; row r shows list entry startOffset + r.
	 */
	private JLabel[] fileLabels;

	private DefaultListModel<FileObject> list;
	private JScrollPane scroll;
	private JList<FileObject> view;

	/**
	 * Index of the list entry shown in the top row; setSelected keeps selected within startOffset
	 * to startOffset + 4.
	 */
	private int startOffset;
	private int selected;

	/**
	 * Chooses which message setSelected shows when the list is empty.
	 */
	private boolean usbEntered;

	private static final int BACK_BUTTON_OFFSET_X = 2;
	private static final int BACK_BUTTON_OFFSET_Y = 2;
	private static final int FILE_OFFSET_Y = 20;
	private static final int FILE_SPACER_OFFSET_Y = 50;
	private static final int FILE_OFFSET_X = 18;
	private static final int FILE_SPACING_Y = 45;
	private static final int DIVIDER_LINE_LENGTH = 408;
	private static final int DIVIDER_WIDTH = 2;
	private static final int DIVIDER_OFFSET_X = 12;
	private static final int DIVIDER_OFFSET_Y = 6;

	public FilePanel(UIFrame frame) throws IOException {
		this.frame = frame;
		reader = new USBFileReader();

		setLayout(null);
		fileLabels = new JLabel[5];
		for (int i = 0; i < 5; i++) {
			fileLabels[i] = new JLabel();
			fileLabels[i].setFont(UIConstants.textLargerFont);
			fileLabels[i].setForeground(UIConstants.ACTIVE_COLOR);
			add(fileLabels[i]);
			// startOffset is still 0 here, so row i sits at y 20 + 45 * i, e.g. row 2 at y 110,
			// each row 408 wide and 45 high.
			fileLabels[i].setBounds(FILE_OFFSET_X, FILE_OFFSET_Y + (i - startOffset) * FILE_SPACING_Y, DIVIDER_LINE_LENGTH, FILE_SPACING_Y);
		}

		BufferedImage img = ResourceHandler.getImage(UIConstants.BACK_BUTTON_IMG_FILE);
		// Scales the back-button image to 9/20 of its size, e.g. 200 by 100 becomes 90 by 45.
		backButton = img.getScaledInstance(img.getWidth() * 9 / 20, img.getHeight() * 9 / 20, Image.SCALE_SMOOTH);
		reader.addEventListener(this);
		// Loads the reader's current files at start-up rather than waiting for an event; it needs
		// reader and frame to be set above.
		USBEntered();

		setSelected(0);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		super.setBackground(UIConstants.BACKGROUND_COLOR);

		g.drawImage(backButton, BACK_BUTTON_OFFSET_X, BACK_BUTTON_OFFSET_Y, null);

		g.setFont(UIConstants.textLargerFont);
		// One divider per visible entry, at most five; row 0's line lies at y 50 + 6 = 56 and each
		// later row's 45 lower, in LINE_COLOR under the selected entry.
		for (int i = startOffset; i < startOffset + 5 & i < fileList.size(); i++) {
			if (selected == i) {
				g.setColor(UIConstants.LINE_COLOR);
			} else {
				g.setColor(UIConstants.TEXT_COLOR);
			}
			g.fillRect(DIVIDER_OFFSET_X, FILE_SPACER_OFFSET_Y + (i - startOffset) * FILE_SPACING_Y + DIVIDER_OFFSET_Y, DIVIDER_LINE_LENGTH, DIVIDER_WIDTH);
		}
	}

	@Override
	public void USBEntered() {
		usbEntered = true;
		List<FileObject> files;
		try {
			// If this throws, the clear below is skipped and both lists keep their previous
			// contents.
			files = reader.getGCodeFiles();
			fileList.clear();

			for (FileObject file : files) {

				fileList.add(file.getName().getBaseName());
			}

			// Keeps the returned list itself, in the same order used to build fileList, so the
			// indices match.
			fileObjectList = files;
			// Resets the selection to the first entry of the new listing and rewrites the labels.
			setSelected(0);
		} catch (FileSystemException e) {
			logger.error("Failed to retrieve files from USB.", e);
			frame.displayText("Failed to read USB");
		}
	}

	@Override
	public void USBExited() {
		usbEntered = false;

		fileList.clear();
		fileObjectList.clear();

		for (int i = 0; i < 5; i++) {
			fileLabels[i].setText("");
		}

		// With usbEntered false and an empty list, this shows the insert-drive message in row 1.
		setSelected(0);
		frame.updatePanel();
	}

	private void setSelected(int selected) {
		// Clamps to 0 .. size - 1; on an empty list size - 1 is -1, which the next check lifts to
		// 0.
		if (selected >= fileList.size()) {
			selected = fileList.size() - 1;
		}
		if (selected < 0) {
			selected = 0;
		}

		// Slides the window just enough to keep the selection visible: from startOffset 0,
		// selecting 6 gives startOffset 2, with rows showing entries 2 to 6.
		if (selected < startOffset) {
			startOffset = selected;
		} else if (selected > startOffset + 4) {
			startOffset = selected - 4;
		}

		this.selected = selected;

		for (int i = startOffset; i < startOffset + 5 && i < fileList.size(); i++) {
			fileLabels[i - startOffset].setText(fileList.get(i));
			if (i == selected) {
				fileLabels[i - startOffset].setForeground(UIConstants.LINE_COLOR);
			} else {
				fileLabels[i - startOffset].setForeground(UIConstants.TEXT_COLOR);
			}
		}

		// Blanks rows size through 4 when the list has fewer than five entries.
		for (int i = fileList.size(); i < 5; i++) {
			fileLabels[i].setText("");
		}

		// Row 1 carries the empty-list message; row 0 was already blanked by the loop above.
		if (fileList.size() == 0) {
			fileLabels[1].setForeground(UIConstants.TEXT_COLOR);
			if (usbEntered) {
				fileLabels[1].setText("No GCode-files found!");
			} else {
				fileLabels[1].setText("Please insert a USB drive");
			}
		}
		frame.updatePanel();
	}

	@Override
	public void forwardAction() {
		// Clears any pending back press; setSelected stops the move at the last entry.
		backCount = 0;
		setSelected(selected + 1);
	}

	// Back presses on the first entry; two are needed before leaving a sub-folder
	private int backCount = 0;

	@Override
	public void backwardAction() {
		// On the first entry, back leaves the panel when in the top folder, or in a sub-folder
		// counts presses and calls goUp on the second; elsewhere it moves the selection up one.
		if (selected == 0) {
			if (reader == null) {
				reader = new USBFileReader();
			}
			if (reader.isTopDir()) {
				frame.showHome();
			} else {
				try {
					backCount++;
					if (backCount >= 2) {
						reader.goUp();
						// Reset after going up, so the next folder again needs two presses.
						backCount = 0;
					}
				} catch (FileSystemException e) {
					logger.error("Exception while trying to navigate up a folder.", e);
					frame.displayText("Failed to go up a folder.");
				}
			}
		} else {
			setSelected(selected - 1);
		}
	}

	@Override
	public void enterAction() {
		backCount = 0;
		// The range check also covers the empty list, where selected is 0 and the size is 0, so
		// enter then does nothing.
		if (selected >= 0 && selected < fileObjectList.size()) {
			// The extension is lowercased, so "GCODE" and "gcode" both match; these extension
			// checks come before the folder test below.
			String ext = fileObjectList.get(selected).getName().getExtension().toLowerCase();
			if (ext.equals("gcode")) {
				frame.printGCode(fileObjectList.get(selected));
			}
			// update file
			else if (ext.equals("jar")) {
				try {
					// runScript returning false and runScript throwing both end in the same
					// message shown to the user.
					if (!frame.runScript(fileObjectList.get(selected))) {
						logger.warn("Failed to update.");
						frame.displayText("Failed to update.");
					}
				} catch (Exception e) {
					logger.error("Exception while trying to update", e);
					frame.displayText("Failed to update.");
				}
			}
			// update PCB
			else if (ext.equals("hex")) {
				try {
					frame.updateFirmware(fileObjectList.get(selected));
				} catch (Exception e) {
					logger.error("Exception while trying to update PCB", e);
					frame.displayText("Failed to update PCB.");
				}
			}
			// open folder
			else {
				try {
					// Entries with no handled extension are opened only if they are folders; other
					// files are ignored.
					if (fileObjectList.get(selected).getType() == FileType.FOLDER)
						reader.goTo(fileObjectList.get(selected));
				} catch (Exception e) {
					logger.error("Exception while trying to enter folder.", e);
					frame.displayText("Failed to enter folder.");
				}
			}
		}
	}

}
