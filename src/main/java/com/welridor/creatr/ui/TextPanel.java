/*
 * Shows caller text in a JLabel wrapped as HTML, under a horizontal rule painted in LINE_COLOR.
 */
package com.welridor.creatr.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextPanel extends JPanel {

    /**
     * The body style fixes the padding and a 360 pixel width, so the label wraps long text instead
     * of widening the panel.
     */
    private static final String TEXT_START = 
      "<html>" +
      "<body style='padding-left:15px; padding-top:10px; width:360.0px; height:82px'>";
    private static final String TEXT_END =
      "</body>" +
      "</html>";


    private JLabel label;


    public TextPanel() {
        super.setBackground(UIConstants.BACKGROUND_COLOR);
        setLayout(new FlowLayout(FlowLayout.LEFT));

        label = new JLabel("");
        label.setFont(UIConstants.textFont);
        label.setForeground(UIConstants.TEXT_COLOR);

        add(label);
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(UIConstants.LINE_COLOR);
        // Draws the orange rule at the top of the panel.
        g.fillRect(6, 2, UIConstants.LINE_LENGTH, UIConstants.LINE_WIDTH);
    }

    /**
     * Each call replaces the label text, and the argument goes into the HTML as is, so any markup
     * in it is rendered.
     */
    public void setText(String text) {
        label.setText(TEXT_START+text+TEXT_END);
    }

    /**
     * A fixed 330 by 4 strip that draws the same rule at y 0 instead of y 2.
     */
    private class LinePanel extends JPanel{

        public LinePanel() {
            Dimension dim = new Dimension(330, 4);

            setPreferredSize(dim);
            setMinimumSize(dim);
            setBackground(UIConstants.BACKGROUND_COLOR);

        }

        public void paintComponent(Graphics g) {
            g.setColor(UIConstants.LINE_COLOR);
            g.fillRect(6, 0, UIConstants.LINE_LENGTH, UIConstants.LINE_WIDTH);
        }
    }
}
