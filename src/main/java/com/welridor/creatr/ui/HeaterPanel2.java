/*
 * Shows a heater icon at half its stored size with a right-aligned "current/target" temperature
 * label beside it, in a 120 by 26 panel. Either setter stores its value and rebuilds the label
 * from both, so the two values can arrive in any order.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.util.ResourceHandler;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HeaterPanel2 extends JPanel {

	private Image image;
	private int temperature = 0;
	private int targetTemperature = 0;
	private JLabel tempLabel;

	private static final int IMAGE_OFFSET_X = 2;
	private static final int IMAGE_OFFSET_Y = 0;

	private static final int TEXT_OFFSET_X = 32;
	private static final int TEXT_OFFSET_Y = 12;
	private static final int TEXT_OFFSET_X2 = 6;
	private static final int TEXT_OFFSET_Y2 = -2;
	private static final int TEXT_WIDTH = 78;
	private static final int TEXT_HEIGHT = 20;

	private static final int WIDTH = 120;
	private static final int HEIGHT = 26;

	public HeaterPanel2(String imgFile) throws IOException {

		BufferedImage img = ResourceHandler.getImage(imgFile);
		// Halves both sides, e.g. a 48 by 48 image is drawn at 24 by 24.
		image = img.getScaledInstance(img.getWidth() / 2, img.getHeight() / 2, Image.SCALE_SMOOTH);

		setBackground(UIConstants.BACKGROUND_COLOR);

		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		setLayout(null);

		tempLabel = new JLabel("20", SwingConstants.RIGHT);
		tempLabel.setFont(UIConstants.textFont);
		tempLabel.setForeground(UIConstants.TEXT_COLOR);

		add(tempLabel);
		// The label starts 6 pixels past the scaled image, e.g. at x 30 for a 48-wide source, and
		// 2 pixels above the top edge.
		tempLabel.setBounds(img.getWidth() / 2 + TEXT_OFFSET_X2, TEXT_OFFSET_Y2, TEXT_WIDTH, TEXT_HEIGHT);
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
		setTemperatureLabel();
	}

	public void setTargetTemperature(int temperature) {
		targetTemperature = temperature;
		setTemperatureLabel();
	}

	private void setTemperatureLabel() {
		// E.g. current 205 and target 210 give "205/210"; each value is 0 until first set.
		tempLabel.setText(temperature + "/" + targetTemperature);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		// The image goes at x 2 plus the left border inset, y 0.
		g.drawImage(image, IMAGE_OFFSET_X + insets.left, IMAGE_OFFSET_Y, null);

		g.setFont(UIConstants.textFont);
		g.setColor(UIConstants.TEXT_COLOR);
	}

}
