package com.welridor.creatr.ui;

import javax.swing.text.StyledEditorKit;

/**
 * Editor kit of the calibration text; a JTextPane takes only styled kits.
 */
public class MyEditorKit extends StyledEditorKit {
}
