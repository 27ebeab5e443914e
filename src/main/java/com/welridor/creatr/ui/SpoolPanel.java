/*
 * Builds a filament screen with four tiles in a two-by-two grid, with left and right columns that
 * each have unload above load, and moves a cursor over them from ControlListener callbacks. A
 * BorderLayout places a painted heading strip on top, painted row labels on the left and an
 * absolutely positioned tile panel in the centre. forwardAction and backwardAction step the active
 * tile through the order left unload, left load, right unload, right load. Going back from the
 * first tile calls frame.showHome, and enterAction hands the active tile's column and direction to
 * frame.doSpool.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.util.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SpoolPanel extends JPanel implements ControlListener {
    
    /**
     * Receives the showHome and doSpool calls made by the control actions.
     */
    private UIFrame frame;
    
    private Image backButton;


    private BigIconPanel2 leftUnload;
    private BigIconPanel2 leftLoad;
    private BigIconPanel2 rightUnload;
    private BigIconPanel2 rightLoad;
    
    private static final int BACK_BUTTON_OFFSET_X = 2,
                             BACK_BUTTON_OFFSET_Y = 2,
                             TEXT_Y_OFFSET = 39;
    
    private static final String TEXT_LEFT = "Left",
                                TEXT_RIGHT = "Right",
                                TEXT_LOAD = "Load",
                                TEXT_UNLOAD = "Unload";
    
    /**
     * Both values go to each BigIconPanel2 constructor; BIG_ICON_HEIGHT also sets tile height,
     * which stacks the rows at y 5 and 5 + 102 + 4 = 111.
     */
    private static final int BIG_ICON_INDICATOR_Y = 84,
                             BIG_ICON_HEIGHT = 102;
    
    /**
     * The two widths add up to SCREEN_WIDTH (100 + 380 = 480), so when this panel is screen-wide
     * the centre region is 380 wide, matching the column centres computed from MID_PANEL_WIDTH.
     */
    private static final int LEFT_PANEL_WIDTH = 100,
                             MID_PANEL_WIDTH = 380;
    
    
    public SpoolPanel(UIFrame frame) throws IOException {
        this.frame = frame;
        BufferedImage img = ResourceHandler.getImage(UIConstants.BACK_BUTTON_IMG_FILE);
        // Integer maths scales each side to 9/20 and rounds down, so a 100 by 80 image becomes 45
        // by 36.
        backButton = img.getScaledInstance(img.getWidth() * 9 / 20, img.getHeight() * 9 / 20, BufferedImage.SCALE_SMOOTH);
        init();
    }
    
    private void init() throws IOException {
        setBackground(UIConstants.BACKGROUND_COLOR);
        setLayout(new BorderLayout());
        
        SpoolTopPanel spoolTopPanel = new SpoolTopPanel();
        spoolTopPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 45));
        spoolTopPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        add(spoolTopPanel, BorderLayout.NORTH);
        
        SpoolLeftPanel spoolLeftPanel = new SpoolLeftPanel();
        spoolLeftPanel.setPreferredSize(new Dimension(LEFT_PANEL_WIDTH, UIConstants.SCREEN_HEIGHT));
        spoolLeftPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        add(spoolLeftPanel, BorderLayout.WEST);
        
        leftUnload = new BigIconPanel2(UIConstants.FILAMENT_UNLOAD_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);
        leftLoad = new BigIconPanel2(UIConstants.FILAMENT_LOAD_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);
        rightUnload = new BigIconPanel2(UIConstants.FILAMENT_UNLOAD_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);
        rightLoad = new BigIconPanel2(UIConstants.FILAMENT_LOAD_IMG_FILE, BIG_ICON_INDICATOR_Y, BIG_ICON_HEIGHT);
        
        JPanel midPanel = new JPanel();
        midPanel.setLayout(null);
        midPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH,227));
        midPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        
        midPanel.add(leftUnload);
        midPanel.add(leftLoad);
        midPanel.add(rightUnload);
        midPanel.add(rightLoad);
        
        int width = (int) leftUnload.getPreferredSize().getWidth();
        // Column centres sit at one quarter and three quarters of 380, that is x 95 and 285, with
        // each tile shifted left by half its own width.
        leftUnload.setBounds(new Rectangle((MID_PANEL_WIDTH / 4) - (width / 2), 5 , width, BIG_ICON_HEIGHT));
        
        width = (int) leftLoad.getPreferredSize().getWidth();
        leftLoad.setBounds(new Rectangle((MID_PANEL_WIDTH / 4) - (width / 2), 5 + BIG_ICON_HEIGHT + 4, width, BIG_ICON_HEIGHT));
        
        width = (int) rightUnload.getPreferredSize().getWidth();
        rightUnload.setBounds(new Rectangle(((MID_PANEL_WIDTH / 4) * 3) - (width / 2), 5 , width, BIG_ICON_HEIGHT));
        
        width = (int) rightLoad.getPreferredSize().getWidth();
        rightLoad.setBounds(new Rectangle(((MID_PANEL_WIDTH / 4) * 3) - (width / 2), 5 + BIG_ICON_HEIGHT + 4, width, BIG_ICON_HEIGHT));
        
        add(midPanel, BorderLayout.CENTER);
        
        // The cursor starts on left unload; the action methods find it by calling isActive on each
        // tile in turn.
        leftUnload.setActive(true);
    }
    
    /**
     * Draws the back button and the column headings. The strip spans the whole width, so each
     * heading adds LEFT_PANEL_WIDTH to its tile column centre, giving 195 and 385, and then
     * subtracts half its own text width.
     */
    private class SpoolTopPanel extends JPanel {

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }

            // draw the backbutton icon
            g.drawImage(backButton, BACK_BUTTON_OFFSET_X, BACK_BUTTON_OFFSET_Y, this);
         
            g.setFont(UIConstants.textLargerPlusFont);
            g.setColor(UIConstants.LINE_COLOR);
            
            int width = g.getFontMetrics().stringWidth(TEXT_LEFT);
            g.drawString(TEXT_LEFT,(LEFT_PANEL_WIDTH + MID_PANEL_WIDTH / 4) - (width / 2), TEXT_Y_OFFSET);

            width = g.getFontMetrics().stringWidth(TEXT_RIGHT);
            g.drawString(TEXT_RIGHT,((MID_PANEL_WIDTH / 4) * 3 + LEFT_PANEL_WIDTH) - (width / 2), TEXT_Y_OFFSET);
        }

    }
    
    /**
     * Paints the Unload and Load row labels at x 10, on fixed baselines 50 and 156.
     */
    private class SpoolLeftPanel extends JPanel {

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g.setFont(UIConstants.textLargerPlusFont);
            g.setColor(UIConstants.LINE_COLOR);
            
            g.drawString(TEXT_UNLOAD,10 , 50);
            
            g.drawString(TEXT_LOAD,10 , 156);
        }

    }
    
    /**
     * Opens the panel on its own in a window of screen size.
     */
    public static void main(String args[]) {
        try {
            JFrame frame = new JFrame();
            frame.setSize(UIConstants.SCREEN_WIDTH,UIConstants.SCREEN_HEIGHT);
            frame.add(new SpoolPanel(null));
            frame.setVisible(true);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    /**
     * Steps the cursor forward one tile; on right load, the last tile, nothing changes.
     */
    @Override
    public void forwardAction() {
        if(leftUnload.isActive()) {
            leftUnload.setActive(false);
            leftLoad.setActive(true);
        } else if(leftLoad.isActive()) {
            leftLoad.setActive(false);
            rightUnload.setActive(true);
        } else if(rightUnload.isActive()) {
            rightUnload.setActive(false);
            rightLoad.setActive(true);
        }
    }
    
    /**
     * Steps the cursor back one tile; from left unload it leaves the screen through frame.showHome
     * instead.
     */
    @Override
    public void backwardAction() {
        if(rightLoad.isActive()) {
            rightLoad.setActive(false);
            rightUnload.setActive(true);
        } else if(rightUnload.isActive()) {
            rightUnload.setActive(false);
            leftLoad.setActive(true);
        } else if(leftLoad.isActive()) {
            leftLoad.setActive(false);
            leftUnload.setActive(true);
        } else if(leftUnload.isActive()) {
            frame.showHome();
        }
    }

    /**
     * Sends 1 for the left column and 0 for the right, with true for load and false for unload;
     * for example, with left load active the call is doSpool(1, true).
     */
    @Override
    public void enterAction() {
        if(leftLoad.isActive()) {
            frame.doSpool(1, true);
        } else if(leftUnload.isActive()) {
            frame.doSpool(1, false);
        } else if(rightLoad.isActive()) {
            frame.doSpool(0, true);
        } else if(rightUnload.isActive()) {
            frame.doSpool(0, false);
        }
    }
    
}
