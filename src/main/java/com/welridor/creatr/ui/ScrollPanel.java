/*
 * Shows a horizontal strip of BigIconPanel2 tiles, at most three at a time, and moves a highlight
 * across them. The shown window starts at index in icons, and the highlighted tile is
 * icons.get(index + selected). addIcon and both go methods end in reorganise or updateSelected,
 * which rebuild the shown tiles and mark a single one active.
 */
package com.welridor.creatr.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ScrollPanel extends JPanel {
    
    private List<BigIconPanel2> icons = new ArrayList<BigIconPanel2>();
    /**
     * Position in icons of the leftmost shown tile; goLeft clamps it at zero and goRight at the
     * icon count minus three.
     */
    private int index = 0;
    /**
     * Offset of the highlight from index, kept between 0 and ICONS_VISIBLE - 1 by goLeft and
     * goRight.
     */
    private int selected = 0;
    
    
    private int width; 
    
    private static final int ICONS_VISIBLE = 3;
    
    public ScrollPanel() throws IOException {
        setLayout(null);
        setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 154));
        setBackground(UIConstants.BACKGROUND_COLOR);
    }
    
    private void reorganise() {
        // Drops the previous slice so tiles scrolled out of the window stop being children of this
        // panel.
        removeAll();
        // basically plot a bunch of icons on the screen
        if(index >= icons.size()) return;
        for(int i = index; i < icons.size() && i < (index + ICONS_VISIBLE); i++) {
            add(icons.get(i));
        }
        // Three or more icons fill slots centred at x 80, 240 and 400, so a tile 136 wide in the
        // middle slot starts at 240 - 68 = 172. With fewer icons the tiles sit at 80 and 400 and
        // the middle stays empty.
        if(icons.size() > 2) {
            BigIconPanel2 icon = icons.get(index);
            width = (int)icon.getPreferredSize().getWidth();
            icon.setBounds(new Rectangle(80 - (width / 2), 5, width, 146)); 
            
            if(index + 1 < icons.size()) {
                icon = icons.get(index + 1);
                width = (int)icon.getPreferredSize().getWidth();
                icon.setBounds(new Rectangle(240 - (width / 2), 5, width, 146)); 
            }
            
            if(index + 2 < icons.size()) {
                icon = icons.get(index + 2);
                width = (int)icon.getPreferredSize().getWidth();
                icon.setBounds(new Rectangle(400 - (width / 2), 5, width, 146)); 
            }
            
        } else {
            BigIconPanel2 icon = icons.get(index);
            width = (int)icon.getPreferredSize().getWidth();
            icon.setBounds(new Rectangle(80 - (width / 2), 5, width, 146)); 
            
            if(index + 1 < icons.size()) {
                icon = icons.get(index + 1);
                width = (int)icon.getPreferredSize().getWidth();
                icon.setBounds(new Rectangle(400 - (width / 2), 5, width, 146)); 
            }
        }
        
        updateSelected();
        showScrollArrows();
    }
    
    private void updateSelected() {
        // Clearing every tile, shown or not, leaves exactly one active after the next line.
        for(BigIconPanel2 icon:icons) {
            icon.setActive(false);
        }
        icons.get(index + selected).setActive(true);
    }
    
    private void showScrollArrows() {
        // need to also determine this for x in pixels
        if(icons.size() <= ICONS_VISIBLE) {
            
        }
    }
    
    public BigIconPanel2 getActiveIcon() {
        return icons.get(index + selected);
    }
    
    public void addIcon(BigIconPanel2 icon) {
        icons.add(icon);
        reorganise();
    }
    
    public void goLeft() {
        if(selected == 0) {
            index--;
            if(index < 0) {
                index = 0;
            }
            reorganise();
        } else {
            // take care of selection status
            selected--;
            updateSelected();
        }
    }
    
    /**
     * At the right slot the window shifts by one, clamped so its last tile is the list's last;
     * with five icons, index stops at 2. Otherwise the highlight moves right, but not past the
     * final icon, so with two icons selected stops at 1.
     */
    public void goRight() {
        if(selected == (ICONS_VISIBLE - 1)) {
            index++;
            if(index > (icons.size() - ICONS_VISIBLE)){
                index = (icons.size() - ICONS_VISIBLE);
            }
            reorganise();
        } else {
            if(selected < icons.size() - 1) {
                selected++;
                updateSelected();
            }
        }
    }
    
}
