/*
 * A selectable button panel: it paints a raster image at a small fixed offset and, further down at
 * indicatorOffsetY, one of two indicator images chosen by the active flag. Each constructor loads
 * every image through ResourceHandler and scales it before anything is painted, mostly to half its
 * pixel size. The array form keeps several same-sized variants, and setImage switches between
 * them. Enter presses reach an ActionHandler through doAction.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.util.ResourceHandler;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

public class BigIconPanel2 extends JPanel {
    /**
     * Variants for setImage, all scaled to the first file's size; this stays null when the panel
     * is built from a single file.
     */
    private Image[] images;
    private Image image;
    private Image activeImage;
    private Image notActiveImage;
    private String panelText;
    private boolean active = false;
    private int indicatorOffsetY;
    private int height;
    private int imgWidth;
    private int imgHeight;
    private int activeImgWidth;
    private int notActiveImgWidth;
    private static final int IMAGE_OFFSET_X = 2;
    private static final int IMAGE_OFFSET_Y = 2;
    private ActionHandler actionHandler;

    public BigIconPanel2 (String[] imageFiles, int indicatorY, int height) throws IOException {
        super();
        indicatorOffsetY = indicatorY;
        this.height = height;

        // The first file fixes the size for every variant. For example, a 200 by 160 source makes
        // all of them 100 by 80, even if later files have other sizes.
        BufferedImage img = ResourceHandler.getImage(imageFiles[0]);
        imgWidth = img.getWidth()/2;
        imgHeight = img.getHeight()/2;


        images = new Image[imageFiles.length];
        for (int i = 0; i < images.length; i++) {
            // Index 0 reuses the image already read for sizing, so each file is read only once.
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
        // Width example: a 100-pixel-wide scaled image gives a preferred width of 104, which
        // leaves the 2-pixel offset on each side.
        setPreferredSize(new Dimension(imgWidth + 2* IMAGE_OFFSET_X, height));
    }


    /**
     * Only the width of the main image is recorded here; imgHeight stays 0, and painting does not
     * use it.
     */
    public BigIconPanel2(String imgFile, int indicatorOffsetY, int height) throws IOException {
        super();
        this.indicatorOffsetY = indicatorOffsetY;
        this.height = height;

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

    /**
     * Scaled form: sizes are rounded, e.g. 201 px at 0.5f gives Math.round(100.5f) = 101. The
     * height reaches to the bottom of the indicator.
     */
    public BigIconPanel2 (String imgFile, int indicatorOffsetY, float scale) throws IOException {
        super();
        this.indicatorOffsetY = indicatorOffsetY;

        BufferedImage img = ResourceHandler.getImage(imgFile);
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
        // img holds the not-active indicator at this point, so its halved height is the one added
        // to the offset.
        height = indicatorOffsetY + img.getHeight()/2;

        setBackground(UIConstants.BACKGROUND_COLOR);
        setPreferredSize(new Dimension(imgWidth + 2* IMAGE_OFFSET_X, height));
    }

    public BigIconPanel2 (String imgFile) throws IOException {
        // Defaults: the indicator is drawn 116 pixels down in a panel 132 pixels high.
        this(imgFile, 116, 132);
    }

    public BigIconPanel2 (String[] imgFiles) throws IOException {
        this(imgFiles, 116, 132);
    }


    /**
     * setActionHandler must be called first; with no handler set, this call throws a
     * NullPointerException.
     */
    public void doAction() {
        actionHandler.doAction();
    }

    /**
     * Repaints so the indicator swap shows at once.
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
     * Single-file panels and out-of-range indexes are ignored without any error.
     */
    public void setImage (int idx) {
        if (images == null || idx < 0 || idx >= images.length) {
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
        // The main image is left-aligned at the fixed offset, while the indicator below is
        // centred.
        g.drawImage(image, IMAGE_OFFSET_X, IMAGE_OFFSET_Y, null);
        if (active) {
            // Centred on the preferred width, not the actual width: (104 - 40) / 2 = 32 for a
            // 40-pixel indicator in a 104-pixel panel.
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
