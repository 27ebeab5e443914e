/*
 * Lays out a 28-pixel-high strip of three heater readouts (left extruder, print bed and right
 * extruder) and forwards temperature updates to them. The temperature-listener calls send extruder
 * 1 to the right readout and extruder 2 to the left.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.TemperatureListener;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JPanel;

public class HeaterMainPanel extends JPanel implements TemperatureListener {

	private HeaterPanel2 leftExtrPanel;
	private HeaterPanel2 rightExtrPanel;
	private HeaterPanel2 printBedPanel;

	public HeaterMainPanel() throws IOException {
		this.setBackground(UIConstants.BACKGROUND_COLOR);

		leftExtrPanel = new HeaterPanel2(UIConstants.LEFT_EXTRUDER_FILE);
		rightExtrPanel = new HeaterPanel2(UIConstants.RIGHT_EXTRUDER_FILE);
		printBedPanel = new HeaterPanel2(UIConstants.BED_FILE);

		this.setLayout(null);
		this.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 28));
		this.add(leftExtrPanel);
		this.add(printBedPanel);
		this.add(rightExtrPanel);

		// Positions are absolute since the layout is null; each readout's preferred width is 120,
		// so the bed sits at (SCREEN_WIDTH - 120) / 2 and the right one at 475 - 120 = 355.
		int width = (int) leftExtrPanel.getPreferredSize().getWidth();
		leftExtrPanel.setBounds(new Rectangle(5, 2, width, 28));

		width = (int) printBedPanel.getPreferredSize().getWidth();
		printBedPanel.setBounds(new Rectangle((UIConstants.SCREEN_WIDTH - width) / 2, 2, width, 28));

		width = (int) rightExtrPanel.getPreferredSize().getWidth();
		rightExtrPanel.setBounds(new Rectangle(475 - width, 2, width, 28));
	}

	/**
	 * Takes the left extruder first, while setTemperature below takes extruder 1, which goes to
	 * the right readout; the argument orders differ.
	 */
	public void setTemperatures(int leftExtr, int rightExtr, int printBed) {
		leftExtrPanel.setTemperature(leftExtr);
		rightExtrPanel.setTemperature(rightExtr);
		printBedPanel.setTemperature(printBed);
	}

	@Override
	public void setTemperature(int extr1, int extr2, int bed) {
		// extr1 maps to the right panel and extr2 to the left; the single-value setters below keep
		// the same mapping.
		rightExtrPanel.setTemperature(extr1);
		leftExtrPanel.setTemperature(extr2);
		printBedPanel.setTemperature(bed);
	}

	@Override
	public void setTargetTemperature(int extr1, int extr2, int bed) {
		rightExtrPanel.setTargetTemperature(extr1);
		leftExtrPanel.setTargetTemperature(extr2);
		printBedPanel.setTargetTemperature(bed);
	}

	@Override
	public void setTargetTempExt2(int t) {
		leftExtrPanel.setTargetTemperature(t);
	}

	@Override
	public void setTargetTempExt1(int t) {
		rightExtrPanel.setTargetTemperature(t);
	}

	@Override
	public void setTargetTempBed(int t) {
		printBedPanel.setTargetTemperature(t);
	}

	@Override
	public void setTemperatureExt2(int t) {
		leftExtrPanel.setTemperature(t);
	}

	@Override
	public void setTemperatureExt1(int t) {
		rightExtrPanel.setTemperature(t);
	}

	@Override
	public void setTemperatureBed(int t) {
		printBedPanel.setTemperature(t);
	}

}
