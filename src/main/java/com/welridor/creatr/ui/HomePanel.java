/*
 * Builds the home screen and drives it from forward, backward and enter calls and from temperature
 * callbacks. A scrolling row of big icons fills the centre. A text panel below it shows the active
 * icon's caption, and the heater panel sits at the bottom. Every temperature setter forwards the
 * reading to the heater panel and stores it in one of two three-slot arrays. It then recomputes
 * which of the four preheat images to show. Enter runs the active icon's ActionHandler, which
 * calls a single UIFrame method.
 */
package com.welridor.creatr.ui;

import com.welridor.creatr.control.TemperatureListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class HomePanel extends JPanel implements ControlListener, TemperatureListener {

    private UIFrame frame;
    // heater main panel
    private HeaterMainPanel heaterMainPanel;
    // heater panels
    private HeaterPanel2 leftExtrPanel;
    private HeaterPanel2 rightExtrPanel;
    private HeaterPanel2 printBedPanel;
    // big picture panels
    private BigIconPanel2 preheatPanel;
    private BigIconPanel2 filamentspoolPanel;
    private BigIconPanel2 homingPanel;
    private BigIconPanel2 usbPanel;
    private BigIconPanel2 connectPanel;
    private BigIconPanel2 infoPanel;
    private BigIconPanel2 calibrationPanel;
    // Text
    private TextPanel textPanel;

    /**
     * Slot 0 is extruder 1, slot 1 is extruder 2 and slot 2 is the bed, as the setters write them.
     * Both arrays start at zero, so before any callback isCool holds for every part.
     */
    private int[] currentTemperature = new int[3];
    private int[] targetTemperature = new int[3];

    /**
     * Indexes into the four-name array given to preheatPanel, in the same order as those file
     * names.
     */
    private static final int PREHEAT_COOL_IDX = 0;
    private static final int PREHEAT_HEATING_IDX = 1;
    private static final int PREHEAT_HOT_IDX = 2;
    private static final int PREHEAT_COOLING_IDX = 3;

    private ScrollPanel midPanel;

    /**
     * A part at or below 38 degrees counts as cool; only parts above it can make isCooling true.
     */
    private static final int COOL_TEMP = 38;

    /**
     * Create a new home panel with the scrollable menu icons
     * 
     * @param frame
     *            The contained frame
     * @throws IOException
     *             Is thrown if the icon images cannot be loaded.
     */
    public HomePanel(UIFrame frame) throws IOException {

        this.frame = frame;

        // Top Panel

        super.setBackground(UIConstants.BACKGROUND_COLOR);

        leftExtrPanel = new HeaterPanel2(UIConstants.LEFT_EXTRUDER_FILE);
        rightExtrPanel = new HeaterPanel2(UIConstants.RIGHT_EXTRUDER_FILE);
        printBedPanel = new HeaterPanel2(UIConstants.BED_FILE);

        JPanel topPanel = new JPanel();
        topPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        topPanel.setLayout(null);
        topPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 32));

        topPanel.add(leftExtrPanel);
        topPanel.add(printBedPanel);
        topPanel.add(rightExtrPanel);

        int width = (int) leftExtrPanel.getPreferredSize().getWidth();
        // The left extruder panel starts at x=5; the bed panel is centred within the first 200 px
        // (a width of 60 gives x=70); the right extruder panel ends at x=475.
        leftExtrPanel.setBounds(new Rectangle(5, 242, width, 28));

        width = (int) printBedPanel.getPreferredSize().getWidth();
        printBedPanel.setBounds(new Rectangle((200 - width) / 2, 242, width, 28));

        width = (int) rightExtrPanel.getPreferredSize().getWidth();
        rightExtrPanel.setBounds(new Rectangle(475 - width, 242, width, 28));

        // Middle panel.

        preheatPanel = new BigIconPanel2(new String[] {
                UIConstants.PREHEAT_FILE,
                UIConstants.PRE_HEATING_FILE,
                UIConstants.PRE_HOT_FILE,
                UIConstants.PRE_COOLING_FILE
        });
        preheatPanel.setPanelText(UIConstants.TEXT_PREHEAT);
        // preheatAction is an instance field initialiser, which Java runs before this constructor
        // body, so it is already set here even though it is declared further down; the same holds
        // for the other handlers.
        preheatPanel.setActionHandler(preheatAction);

        filamentspoolPanel = new BigIconPanel2(UIConstants.SPOOL_FILE);
        filamentspoolPanel.setPanelText(UIConstants.TEXT_SPOOL);
        filamentspoolPanel.setActionHandler(spoolAction);

        usbPanel = new BigIconPanel2(UIConstants.USB_FILE);
        usbPanel.setPanelText(UIConstants.TEXT_USB);
        usbPanel.setActionHandler(usbPanelAction);

        homingPanel = new BigIconPanel2(UIConstants.HOMING_FILE);
        homingPanel.setPanelText(UIConstants.TEXT_HOMING);
        homingPanel.setActionHandler(homingAction);

        connectPanel = new BigIconPanel2(UIConstants.CONNECT_FILE);
        connectPanel.setPanelText(UIConstants.TEXT_CONNECT);
        connectPanel.setActionHandler(connectAction);

        infoPanel = new BigIconPanel2(UIConstants.INFO_FILE);
        infoPanel.setPanelText(UIConstants.TEXT_INFO);
        infoPanel.setActionHandler(infoAction);

        calibrationPanel = new BigIconPanel2(UIConstants.CALIBRATION_FILE);
        calibrationPanel.setPanelText(UIConstants.TEXT_CALIBRATION);
        calibrationPanel.setActionHandler(calibrationAction);

        midPanel = new ScrollPanel();
        midPanel.addIcon(preheatPanel);
        midPanel.addIcon(filamentspoolPanel);
        midPanel.addIcon(usbPanel);
        midPanel.addIcon(homingPanel);
        midPanel.addIcon(calibrationPanel);
        midPanel.addIcon(connectPanel);
        midPanel.addIcon(infoPanel);

        // Main Panel
        setLayout(new BorderLayout(0, 0));

        // wrapper stacks textPanel above heaterMainPanel in this panel's SOUTH region, while
        // midPanel takes the centre.
        heaterMainPanel = new HeaterMainPanel();
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(heaterMainPanel, BorderLayout.SOUTH);

        add(midPanel, BorderLayout.CENTER);
        textPanel = new TextPanel();
        textPanel.setPreferredSize(new Dimension(UIConstants.SCREEN_WIDTH, 90));
        wrapper.add(textPanel, BorderLayout.NORTH);
        // Sets the caption for the initially active icon so the text matches before any
        // navigation.
        textPanel.setText(this.midPanel.getActiveIcon().getPanelText());
        add(wrapper, BorderLayout.SOUTH);
    }

    /**
     * Updates only the left heater display; it does not touch currentTemperature or the preheat
     * image.
     */
    public void setLeftExtruderTemperature(int v) {
        leftExtrPanel.setTemperature(v);
    }

    @Override
    public void forwardAction() {

        // The caption is refreshed after scrolling so that it follows the newly active icon.
        midPanel.goRight();
        textPanel.setText(this.midPanel.getActiveIcon().getPanelText());
    }

    @Override
    public void backwardAction() {

        midPanel.goLeft();

        textPanel.setText(this.midPanel.getActiveIcon().getPanelText());
    }

    @Override
    public void enterAction() {
        // Runs whichever handler was set on the active icon in the constructor.
        midPanel.getActiveIcon().doAction();
    }

    @Override
    public void setTemperature(int extr1, int extr2, int bed) {
        // The state is stored before analyseTemperature runs, so the image reflects these
        // readings; each single-part setter below follows the same order for one slot.
        heaterMainPanel.setTemperature(extr1, extr2, bed);

        currentTemperature[0] = extr1;
        currentTemperature[1] = extr2;
        currentTemperature[2] = bed;
        analyseTemperature();
    }

    @Override
    public void setTargetTemperature(int extr1, int extr2, int bed) {
        heaterMainPanel.setTargetTemperature(extr1, extr2, bed);
        targetTemperature[0] = extr1;
        targetTemperature[1] = extr2;
        targetTemperature[2] = bed;
        analyseTemperature();
    }

    @Override
    public void setTargetTempExt1(int t) {
        heaterMainPanel.setTargetTempExt1(t);
        targetTemperature[0] = t;
        analyseTemperature();
    }

    @Override
    public void setTargetTempExt2(int t) {
        heaterMainPanel.setTargetTempExt2(t);
        targetTemperature[1] = t;
        analyseTemperature();
    }

    @Override
    public void setTargetTempBed(int t) {
        heaterMainPanel.setTargetTempBed(t);
        targetTemperature[2] = t;
        analyseTemperature();
    }

    /**
     * Heating is checked first, so it wins over cooling. With targets {200,0,60} and readings
     * {25,120,58}, the image is heating, although extruder 2 would count as cooling. The hot image
     * shows only when no part is heating or cooling and at least one part is above 38.
     */
    private void analyseTemperature() {
        if (isHeating()) {
            preheatPanel.setImage(PREHEAT_HEATING_IDX);
        } else if (isCooling()) {
            preheatPanel.setImage(PREHEAT_COOLING_IDX);
        } else if (isCool()) {
            preheatPanel.setImage(PREHEAT_COOL_IDX);
        } else { // HOT
            preheatPanel.setImage(PREHEAT_HOT_IDX);
        }
    }

    // at least one extruder or bed is set to a higher temperature
    private boolean isHeating() {
        for (int i = 0; i < 3; i++) {
            // Allows 5 degrees of slack: a target of 200 with a reading of 196 differs by 4, so it
            // is not heating.
            if ((targetTemperature[i] - currentTemperature[i] > 5)) {
                return true;
            }
        }
        return false;
    }

    // all parts are cool
    private boolean isCool() {
        for (int i = 0; i < 3; i++) {
            // A reading of exactly 38 still counts as cool.
            if (currentTemperature[i] > COOL_TEMP) {
                return false;
            }
        }
        return true;
    }

    // at least one extruder or bed is cooling to a lower temperature
    private boolean isCooling() {
        for (int i = 0; i < 3; i++) {
            // Both conditions must hold. A reading of 50 with target 0 is cooling. A reading of 30
            // with target 0 is not cooling because it is at or below 38, so it falls through to
            // isCool.
            if (currentTemperature[i] > COOL_TEMP
                    && currentTemperature[i] > targetTemperature[i] + 5) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTemperatureExt1(int t) {
        this.heaterMainPanel.setTemperatureExt1(t);
        this.currentTemperature[0] = t;
        analyseTemperature();
    }

    @Override
    public void setTemperatureExt2(int t) {
        this.heaterMainPanel.setTemperatureExt2(t);
        this.currentTemperature[1] = t;
        analyseTemperature();
    }

    @Override
    public void setTemperatureBed(int t) {
        this.heaterMainPanel.setTemperatureBed(t);
        this.currentTemperature[2] = t;
        analyseTemperature();
    }

    // ActionHandlers for the Home icons
    ActionHandler preheatAction = new ActionHandler() {

        // Acts as a toggle. Any target above zero leads to cooldown, and all targets at zero or
        // below lead to preheat. At startup every target is zero, so the first press preheats.
        @Override
        public void doAction() {
            // check if any part has non zero temperature
            for (int i = 0; i < targetTemperature.length; i++) {
                if (targetTemperature[i] > 0) {
                    frame.doCooldown();
                    return;
                }
            }
            frame.doPreheat();
        }
    };

    /**
     * This handler and each one below it forwards to exactly one UIFrame method.
     */
    ActionHandler spoolAction = new ActionHandler() {

        @Override
        public void doAction() {
            frame.showSpool();
        }
    };

    ActionHandler usbPanelAction = new ActionHandler() {
        @Override
        public void doAction() {
            frame.showUSB();
        }
    };

    ActionHandler homingAction = new ActionHandler() {
        @Override
        public void doAction() {
            frame.doHoming();
        }
    };

    ActionHandler connectAction = new ActionHandler() {
        @Override
        public void doAction() {
            frame.doConnect();
        }
    };

    ActionHandler infoAction = new ActionHandler() {
        @Override
        public void doAction() {
            frame.showVersionInfo();
        }
    };

    ActionHandler calibrationAction = new ActionHandler() {
        @Override
        public void doAction() {
            frame.showCalibration();
        }
    };

    /**
     * Shows the panel in a plain window with no UIFrame behind it, passing null as the frame.
     */
    public static void main(String args[]) {

        try {

            JFrame frame = new JFrame();
            frame.setSize(UIConstants.SCREEN_WIDTH, UIConstants.SCREEN_HEIGHT);
            frame.add(new HomePanel(null));
            frame.setVisible(true);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        } catch (Exception e) {
            // Failures during construction, such as an IOException while loading icon images, are
            // printed rather than rethrown.
            e.printStackTrace();
        }
    }
}
