/*
 * Displays a print in progress. The screen has the file name, a hand-drawn rounded progress bar
 * with a percentage label, play/pause and stop icons, a status line and the heater panel. A caller
 * supplies the PrintJob through setPrintJob and pushes progress through setProgress. setProgress
 * turns a count into a clamped percent, lets the frame refresh, moves the label and writes the
 * remaining time. Forward and backward move the selection between play and stop. Enter either
 * stops the job and returns home or toggles pause, swapping the play icon's image. Temperature
 * callbacks only forward to the heater panel and repaint it.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.MainControl;
import com.welridor.creatr.control.PrintJob;
import com.welridor.creatr.control.PrintListener;
import com.welridor.creatr.control.TemperatureListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jssc.SerialPortException;

import org.apache.commons.vfs2.FileObject;
import org.apache.log4j.Logger;

public class PrintPanel extends JPanel implements ControlListener,
        TemperatureListener {

    static Logger logger = Logger.getLogger(PrintPanel.class);

    private UIFrame frame;
    // heater panels
    private HeaterMainPanel heaterMainPanel;
    // playback panels
    private PrintProgressPanel printProgressPanel;
    private BigIconPanel2 playIcon;
    private BigIconPanel2 stopIcon;

    private JLabel bottomTextLabel;

    /**
     * Percent from 0 to 100, read by both the label placement and the bar painting. These three
     * values are displayed until setProgress, setGCodeFile and setETA replace them.
     */
    private int progress = 30;
    private String printText = "Testfile.gcode";
    private String bottomText = "Time remaining: 10h 49m";

    private static final int ARC_WIDTH = 25;
    private static final int ARC_HEIGHT = 30;

    /**
     * The outer rounded rectangle sits at (20,41) and measures 442×62. The background fill is
     * inset by one LINE_THICKNESS and the progress fill by two. A full progress fill is therefore
     * 442 - 4*2 = 434 px wide.
     */
    private static final int X_OFFSET = 20;
    private static final int X_LENGTH = 442;
    private static final int Y_OFFSET = 41;
    private static final int Y_LENGTH = 62;
    private static final int LINE_THICKNESS = 2;

    /**
     * With these offsets, the right-aligned label's right edge falls at progressLength - 22 in
     * panel coordinates.
     */
    private static final int X_OFFSET_LABEL = -180;
    private static final int Y_OFFSET_LABEL = 25;
    private static final int LENGTH_OFFSET_LABEL = -24;
    private static final int PROGRESS_TEXT_Y_OFFSET = 92;

    // name text offset
    private static final int TEXT_X_OFFSET = 14;
    private static final int TEXT_Y_OFFSET = 13;

    private static final int BUTTONS_OFFSET = 105;

    /**
     * Triangle vertices (86,105), (86,156) and (134,130); the stop shape mirrors the play shape's
     * left edge from the right side of the screen.
     */
    private static final int[] PLAY_BUTTON_X = { 86, 86, 134 };
    private static final int[] PLAY_BUTTON_Y = { BUTTONS_OFFSET,
            BUTTONS_OFFSET + 51, BUTTONS_OFFSET + 25 };

    private static final int STOP_BUTTON_RIGHT_OFFSET = UIConstants.SCREEN_WIDTH - PLAY_BUTTON_X[0];
    private static final int[] STOP_BUTTON_X = { STOP_BUTTON_RIGHT_OFFSET - 67,
            STOP_BUTTON_RIGHT_OFFSET, STOP_BUTTON_RIGHT_OFFSET,
            STOP_BUTTON_RIGHT_OFFSET - 67 };
    private static final int[] STOP_BUTTON_Y = { BUTTONS_OFFSET,
            BUTTONS_OFFSET, BUTTONS_OFFSET + 51, BUTTONS_OFFSET + 51 };

    private static final int ACTIVE_OFFSET_Y = BUTTONS_OFFSET + 77;
    private static final int ACTIVE_OFFSET_X1 = (PLAY_BUTTON_X[1] + PLAY_BUTTON_X[2]) / 2;
    private static final int ACTIVE_OFFSET_X2 = STOP_BUTTON_RIGHT_OFFSET - 34;
    private static final int ACTIVE_SIZE = 12;

    private static final int TEXT2_Y_OFFSET = 225;

    /**
     * Uses UTC so that a millisecond count would format as hours, minutes and seconds without a
     * local-zone shift.
     */
    private DateFormat etaFormat;

    /**
     * Returns false both when no job has been set and when the job reports that it is not running.
     */
    public boolean printRunning() {
        if (job == null) {
            return false;
        }
        if (job.isRunning()) {
            return true;
        }
        return false;
    }

    public PrintPanel(UIFrame frame) throws IOException {

        this.frame = frame;

        etaFormat = new SimpleDateFormat("HH:mm:ss");
        etaFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Main Panel
        setLayout(new BorderLayout());

        heaterMainPanel = new HeaterMainPanel();
        add(heaterMainPanel, BorderLayout.SOUTH);

        // playback panel
        JPanel progPanel = new JPanel();
        progPanel.setLayout(new BorderLayout());

        printProgressPanel = new PrintProgressPanel();
        progPanel.add(printProgressPanel, BorderLayout.CENTER);

        // Image 0 is play and image 1 is pause; setImage(1) is used while the job is running.
        playIcon = new BigIconPanel2(new String[] { UIConstants.PLAY_IMG_FILE,
                UIConstants.PAUSE_IMG_FILE }, 65, 80);

        stopIcon = new BigIconPanel2(UIConstants.STOP_IMG_FILE, 65, 80);

        bottomTextLabel = new JLabel(bottomText, JLabel.CENTER);
        bottomTextLabel.setFont(UIConstants.textLargerFont);
        bottomTextLabel.setForeground(UIConstants.TEXT_COLOR);
        bottomTextLabel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 50));

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(null);
        bottomPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 136));
        bottomPanel.setBackground(UIConstants.BACKGROUND_COLOR);

        bottomPanel.add(playIcon);
        bottomPanel.add(stopIcon);
        bottomPanel.add(bottomTextLabel);

        int width = (int) playIcon.getPreferredSize().getWidth();
        // Centres the play icon at x=120 and the stop icon at x=360; an icon 65 px wide starts at
        // x=88 or x=328.
        playIcon.setBounds(new Rectangle(120 - width / 2, 10, width, 80));
        width = (int) stopIcon.getPreferredSize().getWidth();
        stopIcon.setBounds(new Rectangle(360 - width / 2, 10, width, 80));

        bottomTextLabel.setBounds(new Rectangle(0, 90, UIConstants.SCREEN_WIDTH, 50));

        progPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(progPanel, BorderLayout.CENTER);
        // Play starts selected, so the first enter toggles pause rather than stopping.
        playIcon.setActive(true);

    }

    private class PrintProgressPanel extends JPanel {

        private JLabel nameLabel;
        private JLabel progressLabel;

        public PrintProgressPanel() {

            setLayout(null);

            nameLabel = new JLabel(printText);
            nameLabel.setFont(UIConstants.textLargerFont);
            nameLabel.setForeground(UIConstants.TEXT_COLOR);
            add(nameLabel);
            nameLabel.setBounds(TEXT_X_OFFSET, TEXT_Y_OFFSET,
                    UIConstants.SCREEN_WIDTH - TEXT_X_OFFSET, 24);

            progressLabel = new JLabel(progress + "%", JLabel.RIGHT);
            progressLabel.setFont(UIConstants.progressFont);
            progressLabel.setForeground(UIConstants.TEXT_COLOR);
            add(progressLabel);

            // With progress 30, the bar is (442-8)*30/100 = 130, so the label width is
            // 130+180+2-24 = 288 and its right edge is at -180+288 = 108.
            int progressLength = (X_LENGTH - 4 * LINE_THICKNESS) * progress
                    / 100;
            progressLabel.setBounds(X_OFFSET_LABEL, Y_OFFSET_LABEL,
                    progressLength - X_OFFSET_LABEL + LINE_THICKNESS
                            + LENGTH_OFFSET_LABEL, PROGRESS_TEXT_Y_OFFSET);
        }

        public void updateProgress() {
            logger.debug("UpdateProgress: " + progress);

            // size label to the bar if progress is more than 40, otherwise
            // keep a fixed width
            int progressLength = 0;
            // At progress 40 the formula gives 434*40/100 = 173, so switching to the fixed 173 at
            // or below 40 does not make the label jump.
            if (progress > 40) {
                progressLength = (X_LENGTH - 4 * LINE_THICKNESS) * progress
                        / 100;
            } else {
                progressLength = 173;
            }
            progressLabel.setBounds(X_OFFSET_LABEL, Y_OFFSET_LABEL,
                    progressLength - X_OFFSET_LABEL + LINE_THICKNESS
                            + LENGTH_OFFSET_LABEL, PROGRESS_TEXT_Y_OFFSET);
            progressLabel.setText(progress + "%");
            updateUI();
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            super.setBackground(UIConstants.BACKGROUND_COLOR);

            // paint progress bar
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g.setColor(UIConstants.ACTIVE_COLOR);
            g.fillRoundRect(X_OFFSET, Y_OFFSET, X_LENGTH, Y_LENGTH, ARC_WIDTH,
                    ARC_HEIGHT);
            g.setColor(UIConstants.BACKGROUND_COLOR);
            g.fillRoundRect(X_OFFSET + LINE_THICKNESS, Y_OFFSET
                    + LINE_THICKNESS, X_LENGTH - 2 * LINE_THICKNESS, Y_LENGTH
                    - 2 * LINE_THICKNESS, ARC_WIDTH, ARC_HEIGHT);
            g.setColor(UIConstants.PROGRESS_COLOR);
            // Uses the same formula as the label. At 100 the fill spans x=24 to 458, inside the
            // inner rectangle, which ends at 460.
            int progressLength = (X_LENGTH - 4 * LINE_THICKNESS) * progress
                    / 100;
            g.fillRoundRect(X_OFFSET + 2 * LINE_THICKNESS, Y_OFFSET
                    + 2 * LINE_THICKNESS, progressLength, Y_LENGTH - 4
                    * LINE_THICKNESS, ARC_WIDTH, ARC_HEIGHT);
        }
    }

    public void setProgress(int progress, int max, long timeLeft) {
        // Integer percent: 45 of 300 gives 4500/300 = 15, clamped to 0..100. A max of 0 throws
        // ArithmeticException, and progress*100 overflows int once progress is above about 21
        // million.
        this.progress = Math.min(100, Math.max(0, progress * 100 / max));

        logger.debug("setProgress: " + progress + "/" + max);
        // The frame is null when the panel runs from main.
        if (frame != null) {
            frame.updatePanel();
        }
        // The percent is stored before updateProgress reads it for the label and bar.
        printProgressPanel.updateProgress();
        setETA(timeLeft);
    }

    public void setFilename(String filename) {
        printProgressPanel.nameLabel.setText(filename);
    }

    private PrintJob job = null;

    public void setETA(long millisETA) {

        // For example, 3,723,000 ms gives 1 hour and (3,723,000-3,600,000)/60,000 = 2 minutes,
        // shown as "1h 2m"; seconds are dropped.
        long hours = millisETA / 3600000;
        long min = (millisETA - hours * 3600000) / 60000;
        setStatusText("Time remaining: " + hours + "h " + min + "m");
    }

    private void setStatusText(String text) {
        bottomTextLabel.setText(text);
    }

    // ControlListener

    @Override
    public void forwardAction() {

        // Only moves from play to stop; if stop is already selected, nothing changes.
        if (playIcon.isActive()) {
            playIcon.setActive(false);
            stopIcon.setActive(true);
        }

    }

    @Override
    public void backwardAction() {

        if (stopIcon.isActive()) {
            stopIcon.setActive(false);
            playIcon.setActive(true);
        }
    }

    @Override
    public void enterAction() {
        // The stop branch stops the job if one is present, returns to the home screen and clears
        // job, so printRunning reports false afterwards.
        if (stopIcon.isActive()) {
            if (job != null) {
                job.stop();
            }
            frame.showHome();
            job = null;
        } else {
            // toggle pause of the running job
            if (job != null) {
                // pause() is used as a toggle. The image is then chosen from the resulting state:
                // paused shows play (0) and running shows pause (1).
                job.pause();

                if (job.isPaused()) {
                    playIcon.setImage(0);
                } else {
                    playIcon.setImage(1);
                }
            }

        }
    }

    public void setGCodeFile(FileObject fileObject) {
        // Only the base name is shown; the path is dropped.
        printText = fileObject.getName().getBaseName();
        printProgressPanel.nameLabel.setText(printText);
    }

    @Override
    public void setTemperature(int extr1, int extr2, int bed) {
        // Unlike the home screen, this panel keeps no temperature state; readings are only
        // forwarded and repainted.
        heaterMainPanel.setTemperature(extr1, extr2, bed);
        heaterMainPanel.repaint();
    }

    @Override
    public void setTargetTemperature(int extr1, int extr2, int bed) {
        heaterMainPanel.setTargetTemperature(extr1, extr2, bed);
        heaterMainPanel.repaint();

    }

    @Override
    public void setTargetTempExt1(int t) {
        heaterMainPanel.setTargetTempExt1(t);
        heaterMainPanel.repaint();

    }

    @Override
    public void setTargetTempExt2(int t) {
        heaterMainPanel.setTargetTempExt2(t);
        heaterMainPanel.repaint();

    }

    @Override
    public void setTargetTempBed(int t) {
        heaterMainPanel.setTargetTempBed(t);
        heaterMainPanel.repaint();

    }

    /**
     * job must not be null because it is dereferenced at once; the image is chosen by the same
     * rule as in enterAction.
     */
    public void setPrintJob(PrintJob job) {
        this.job = job;
        if (!job.isPaused()) {
            playIcon.setImage(1);
        } else {
            playIcon.setImage(0);
        }
    }

    @Override
    public void setTemperatureExt1(int t) {
        heaterMainPanel.setTemperatureExt1(t);
        heaterMainPanel.repaint();
    }

    @Override
    public void setTemperatureExt2(int t) {
        heaterMainPanel.setTemperatureExt2(t);
        heaterMainPanel.repaint();

    }

    @Override
    public void setTemperatureBed(int t) {
        heaterMainPanel.setTemperatureBed(t);
        heaterMainPanel.repaint();

    }

    public void setStatus(int status) {
        // PRINTING and any unlisted value leave the current status text unchanged.
        switch (status) {

        case PrintListener.PRINT_STATUS_PREPARING:
            setStatusText("Preparing to print");
            break;
        case PrintListener.PRINT_STATUS_HEATING:
            setStatusText("Heating up");
            break;
        case PrintListener.PRINT_STATUS_PAUSED:
            setStatusText("Printing paused");
            break;
        case PrintListener.PRINT_STATUS_STOPPED:
            setStatusText("Printing stopped");
            break;
        case PrintListener.PRINT_STATUS_FINISHED:
            setStatusText("Print finished");
            break;
        case PrintListener.PRINT_STATUS_ERROR:
            setStatusText("Error occured");
            break;
        default:
            break;
        }
    }

    /**
     * UIFrame subclass that does nothing but pass a MainControl to UIFrame's constructor.
     */
    static class TestFrame extends UIFrame {
        public TestFrame(MainControl mainControl) throws Exception {
            super(mainControl);
        }
    }

    public static void main(String[] args) throws IOException,
            SerialPortException {

        try {

            JFrame frame = new JFrame();
            frame.setSize(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
            PrintPanel printPanel = new PrintPanel(null);
            frame.add(printPanel);
            frame.setVisible(true);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            // Shows 20% and an ETA of 100 ms, which displays as "0h 0m".
            printPanel.setProgress(20, 100, 100);

        } catch (Exception e) {
            // Any failure while building the window is logged rather than rethrown.
            logger.fatal("Error running MainControl.", e);
        }
    }

}
