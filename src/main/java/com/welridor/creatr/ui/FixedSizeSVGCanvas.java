/*
 * Keeps an SVG canvas at one size: each size setter it overrides passes the dimension given at
 * construction to the superclass, whatever argument it receives.
 */
package com.welridor.creatr.ui;

import java.awt.Dimension;

import org.apache.batik.swing.JSVGCanvas;

// Subclass of JSVGCanvas that forces a constant size
public class FixedSizeSVGCanvas extends JSVGCanvas {
    /**
     * Size applied by every override, fixed at construction.
     */
    private Dimension dimension;

    public FixedSizeSVGCanvas(
            Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public void setMaximumSize(Dimension maximumSize) {
        super.setMaximumSize(dimension);
    }

    @Override
    public void setMinimumSize(Dimension minimumSize) {
        super.setMinimumSize(dimension);
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(dimension);
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(dimension);
    }
}
