/*
 * Builds a heater readout from an SVG icon loaded into a fixed-size canvas, with a temperature
 * label in a fixed-width box beside it, grouped in a BorderLayout panel. setTemperature replaces
 * the label text with the new value.
 */
package com.welridor.creatr.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.batik.swing.JSVGCanvas;

public class HeaterPanel extends JPanel {

    private JPanel contentPanel = new JPanel(new BorderLayout());

    private JSVGCanvas icon;
    private JPanel iconPanel;
    private JLabel label;

    public HeaterPanel(String imgFile) {
            setLayout(new FlowLayout());
        
            // The fixed-size canvas keeps the icon at ICON_SIZE whatever size the layout asks for.
            icon = new FixedSizeSVGCanvas(UIConstants.ICON_SIZE);
            icon.setBackground(UIConstants.BACKGROUND_COLOR);
            icon.setRecenterOnResize(true);
            contentPanel.add(icon, BorderLayout.WEST);

            SVGLoader loader = new SVGLoader();
            loader.loadDocument(icon, imgFile);

            icon.immediateRepaint();
            icon.setMySize(UIConstants.ICON_SIZE);
            icon.immediateRepaint();
            
            // "210" is only the initial text until setTemperature is first called.
            label = new JLabel("210");
            label.setFont(UIConstants.textFont);
            label.setForeground(UIConstants.TEXT_COLOR);
            // Label box 60 wide and as tall as the icon, with the label right-aligned and a
            // 5-pixel gap at its edge.
            LabelPanel labelPanel = new LabelPanel(new Dimension(60, UIConstants.ICON_SIZE.height));
            labelPanel.setBackground(UIConstants.BACKGROUND_COLOR);
            labelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
            labelPanel.add(label);
            
            contentPanel.add(labelPanel, BorderLayout.CENTER);
            contentPanel.setBackground(UIConstants.BACKGROUND_COLOR);
            setBackground(UIConstants.BACKGROUND_COLOR);
            
            add(contentPanel);
    }
    
    public void setTemperature(int temperature) {
            label.setText(String.valueOf(temperature));
            // The 50 by 50 size set here is replaced on the next paint, which restores ICON_SIZE.
            icon.setMySize(new Dimension(50, 50));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
            super.paintComponent(g);
            icon.setMySize(UIConstants.ICON_SIZE);
    }

    /**
     * Panel whose size, minimum, maximum and preferred size all report the dimension given at
     * construction, so layouts cannot stretch or shrink it.
     */
    private class LabelPanel extends JPanel {

        private Dimension dim;
        public LabelPanel(Dimension dim) {
            this.dim = dim;
        }

        @Override
        public Dimension getSize() {
                return dim;
        }

        @Override
        public Dimension getMaximumSize() {
                return dim;
        }

        @Override
        public Dimension getMinimumSize() {
                return dim;
        }

        @Override
        public Dimension getPreferredSize() {
                return dim;
        }
        
    }
    
}
