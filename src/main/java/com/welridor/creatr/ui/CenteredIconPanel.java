/*
 * A selectable button panel that paints an image near the top and, at indicatorOffsetY, an active
 * or not-active indicator, both centred across the preferred width. Each constructor loads its
 * images through ResourceHandler and scales them before anything is painted, mostly to half their
 * pixel size. The array form stores same-sized variants that setImage switches between. Fields are
 * protected so that subclasses can reuse the loaded images and offsets. setActive marks focus, and
 * doAction forwards enter presses to the handler.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.util.ResourceHandler;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

public class CenteredIconPanel extends JPanel {
    /**
     * Variants filled only by the array constructors, all scaled to the first file's size.
     */
    protected Image[] images;
    protected Image image;
    protected Image activeImage;
    protected Image notActiveImage;
    private String panelText;
    protected boolean active = false;
    protected  int indicatorOffsetY;
    protected int height;
    protected int imgWidth;
    protected int imgHeight;
    protected int activeImgWidth;
    protected int notActiveImgWidth;
    protected static final int IMAGE_OFFSET_X = 2;
    protected static final int IMAGE_OFFSET_Y = 2;
    private ActionHandler actionHandler;

    public CenteredIconPanel(String[] imageFiles, int
            indicatorY, int height) throws IOException {
        super();
        indicatorOffsetY = indicatorY;
        this.height = height;

        // The first file's halved size, for example 180 by 120 becoming 90 by 60, is applied to
        // every variant.
        BufferedImage img = ResourceHandler.getImage(imageFiles[0]);
        imgWidth = img.getWidth()/2;
        imgHeight = img.getHeight()/2;


        images = new Image[imageFiles.length];
        for (int i = 0; i < images.length; i++) {
            // Index 0 reuses the first image already read, so each file is read only once.
            if (i > 0) {
                img = ResourceHandler.getImage(imageFiles[i]);
            }
            images[i] = img.getScaledInstance(imgWidth, imgHeight,
                    Image.SCALE_SMOOTH);
        }

        this.image = images[0];

        img = ResourceHandler.getImage(UIConstants.ACTIVE_IMG_FILE);
        activeImgWidth = img.getWidth()/2;
        activeImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        img = ResourceHandler.getImage(UIConstants.NOT_ACTIVE_IMG_FILE);
        notActiveImgWidth = img.getWidth()/2;
        notActiveImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        setBackground(UIConstants.BACKGROUND_COLOR);
        setPreferredSize(new Dimension(imgWidth + 2* IMAGE_OFFSET_X, height));
    }


    public CenteredIconPanel(String imgFile, int indicatorOffsetY, int height)
            throws IOException {
        super();
        this.indicatorOffsetY = indicatorOffsetY;
        this.height = height;

        // Only the width is kept, because painting needs nothing else from the main image.
        BufferedImage img = ResourceHandler.getImage(imgFile);
        this.imgWidth = img.getWidth()/2;
        image = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        img = ResourceHandler.getImage(UIConstants.ACTIVE_IMG_FILE);
        activeImgWidth = img.getWidth()/2;
        activeImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        img = ResourceHandler.getImage(UIConstants.NOT_ACTIVE_IMG_FILE);
        notActiveImgWidth = img.getWidth()/2;
        notActiveImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);
        setBackground(UIConstants.BACKGROUND_COLOR);
        setPreferredSize(new Dimension(imgWidth + 2* IMAGE_OFFSET_X, height));
    }

    public CenteredIconPanel(String imgFile, int indicatorOffsetY, float scale) throws IOException {
        super();
        this.indicatorOffsetY = indicatorOffsetY;

        BufferedImage img = ResourceHandler.getImage(imgFile);
        // The main image uses the given factor with rounding instead of halving; the indicators
        // are still halved.
        imgHeight = Math.round(img.getHeight() * scale);
        imgWidth = Math.round(img.getWidth() * scale);
        image = img.getScaledInstance(imgWidth,
                imgHeight, Image.SCALE_SMOOTH);

        img = ResourceHandler.getImage(UIConstants.ACTIVE_IMG_FILE);
        activeImgWidth = img.getWidth()/2;
        activeImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        img = ResourceHandler.getImage(UIConstants.NOT_ACTIVE_IMG_FILE);
        notActiveImgWidth = img.getWidth()/2;
        notActiveImage = img.getScaledInstance(img.getWidth()/2,
                img.getHeight()/2,
                Image.SCALE_SMOOTH);

        setBackground(UIConstants.BACKGROUND_COLOR);
        setPreferredSize(new Dimension(imgWidth + 2* IMAGE_OFFSET_X, height));
    }

    public CenteredIconPanel(String imgFile) throws IOException {
        // Defaults: indicator offset 116 and panel height 132.
        this(imgFile, 116, 132);
    }

    public CenteredIconPanel(String[] imgFiles) throws IOException {
        this(imgFiles, 116, 132);
    }


    /**
     * setActionHandler must have been called; otherwise this throws a NullPointerException.
     */
    public void doAction() {
        actionHandler.doAction();
    }

    /**
     * Repaints so that the indicator change shows at once.
     */
    public void setActive (boolean active) {
        this.active = active;
        repaint();
    }

    public boolean isActive () {
        return active;
    }

    public String getPanelText () {
        return panelText;
    }

    public void setPanelText (String panelText) {
        this.panelText = panelText;
    }

    /**
     * Ignores indexes outside the array; this relies on images being filled, which only the array
     * constructors do.
     */
    public void setImage (int idx) {
        if (idx < 0 || idx >= images.length) {
            return;
        }
        this.image = images[idx];
        repaint();
    }

    public ActionHandler getActionHandler () {
        return actionHandler;
    }

    public void setActionHandler (ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        // Centred as (preferred width - image width) / 2. With the preferred width set to image
        // width plus 4, this gives 2, unless the preferred size is changed later, as
        // CalibrationPanel does.
        g.drawImage(image, (getPreferredSize().width - imgWidth)/2,
                           IMAGE_OFFSET_Y,
                    null);
        if (active) {
            // Each indicator is centred by its own halved width, so the two images may differ in
            // size.
            g.drawImage(activeImage, (getPreferredSize().width - activeImgWidth)/2,
                    indicatorOffsetY,
                    null);
        } else {
            g.drawImage(notActiveImage, (getPreferredSize().width - notActiveImgWidth)/2,
                        indicatorOffsetY,
                        null);
        }

    }
}
