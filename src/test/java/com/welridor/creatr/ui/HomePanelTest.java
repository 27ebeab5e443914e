/*
 * Builds HomePanel with a null argument and reads its private fields with Printer.get. It checks
 * which image the preheat icon shows for given temperatures, and that the icon scroller stops at
 * both ends.
 */
package com.welridor.creatr.ui;

import static com.welridor.creatr.Printer.get;
import static org.junit.Assert.*;

import org.junit.Test;

public class HomePanelTest {

	@Test
	public void heatingOutranksCooling() throws Exception {
		HomePanel home = new HomePanel(null);
		BigIconPanel2 preheat = (BigIconPanel2) get(home, "preheatPanel");
		Object[] images = (Object[]) get(preheat, "images");
		home.setTemperature(220, 20, 20);
		// One extruder needs cooling and the other heating, and heating decides the image.
		home.setTargetTemperature(0, 220, 0); // the right one cools, the left one heats
		assertSame(images[1], get(preheat, "image"));
		// 217 is within 5 degrees of its 220 target, so that extruder no longer counts as heating.
		home.setTemperature(220, 217, 20); // within 5 degrees: no longer heating
		assertSame(images[3], get(preheat, "image"));
	}

	@Test
	public void scrollStopsAtBothEnds() throws Exception {
		HomePanel home = new HomePanel(null);
		ScrollPanel icons = (ScrollPanel) get(home, "midPanel");
		BigIconPanel2 first = icons.getActiveIcon();
		icons.goLeft();
		assertSame(first, icons.getActiveIcon());
		// Six steps go from the first icon to the last, so the scroller holds seven icons.
		for (int i = 0; i < 6; i++)
			icons.goRight();
		BigIconPanel2 last = icons.getActiveIcon();
		assertEquals("Info - display info about the system", last.getPanelText());
		icons.goRight();
		assertSame(last, icons.getActiveIcon());
		for (int i = 0; i < 6; i++)
			icons.goLeft();
		assertSame(first, icons.getActiveIcon());
	}
}
