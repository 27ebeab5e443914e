/*
 * Shows a large SVG picture above a round status dot, both on the shared background colour. The
 * constructor loads the SVG into a fixed-size canvas, wraps the canvas and the dot each in a
 * FlowLayout panel, and stacks them in a BorderLayout with the picture in the centre and the dot
 * to the south, 20 pixels apart. The dot picks its colour from its own active flag each time it
 * paints.
 */
package com.welridor.creatr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.io.File;

import javax.swing.JPanel;

import org.apache.batik.swing.JSVGCanvas;

public class BigIconPanel extends JPanel {
    private JPanel contentPanel;
    private JPanel iconPanel;
    private JSVGCanvas icon;
    private IndicatorPanel indicator;

    public BigIconPanel (String imgFile) {
        super();

        setLayout(new FlowLayout());

        icon = new FixedSizeSVGCanvas(UIConstants.BIG_ICON_SIZE);
        icon.setBackground(UIConstants.BACKGROUND_COLOR);
        icon.setMySize(UIConstants.BIG_ICON_SIZE);
        icon.setPreferredSize(UIConstants.BIG_ICON_SIZE);
        // The path is turned into a file URI because the canvas loads documents by URI; a relative
        // path resolves against the process working directory.
        icon.loadSVGDocument(new File(imgFile).toURI().toString());

        iconPanel = new JPanel(new FlowLayout());
        iconPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        iconPanel.add(icon);

        indicator = new IndicatorPanel();
        JPanel indicatorPanel = new JPanel(new FlowLayout());
        indicatorPanel.setSize(200,200);
        indicatorPanel.setMinimumSize(new Dimension(200,200));
        indicatorPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        indicatorPanel.add(indicator);

        contentPanel = new JPanel(new BorderLayout(0, 20));
        contentPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        contentPanel.add(iconPanel, BorderLayout.CENTER);
        contentPanel.add(indicatorPanel, BorderLayout.SOUTH);
        // Height is the icon height plus the indicator height plus 100 pixels of spare room.
        contentPanel.setSize(UIConstants.BIG_ICON_SIZE.width, UIConstants.BIG_ICON_SIZE.height + UIConstants.INDICATOR_SIZE.height + 100);

        add(contentPanel);

        setBackground(UIConstants.BACKGROUND_COLOR);
    }

    /**
     * Every size getter returns INDICATOR_SIZE, so whichever layout holds the dot can neither
     * stretch nor shrink it.
     */
    private class IndicatorPanel extends JPanel {
        private boolean active;

        public IndicatorPanel () {
            super();
            setBackground(UIConstants.BACKGROUND_COLOR);
            setSize(UIConstants.INDICATOR_SIZE);
            setMinimumSize(UIConstants.INDICATOR_SIZE);
        }

        @Override
        public Dimension getSize() {
            return UIConstants.INDICATOR_SIZE;
        }

        @Override
        public Dimension getMaximumSize() {
            return UIConstants.INDICATOR_SIZE;
        }

        @Override
        public Dimension getMinimumSize() {
            return UIConstants.INDICATOR_SIZE;
        }

        @Override
        public Dimension getPreferredSize() {
            return UIConstants.INDICATOR_SIZE;
        }

        @Override
        public void paintComponent (Graphics g) {
            super.paintComponent(g);
            // The colour is read at paint time, so a change to active shows only after a repaint;
            // the circle is always 37 by 37 pixels from the top-left corner, whatever
            // INDICATOR_SIZE holds.
            g.setColor(active ? UIConstants.ACTIVE_COLOR : UIConstants.INACTIVE_COLOR);
            g.fillOval(0, 0, 37, 37);
        }
    }
}
