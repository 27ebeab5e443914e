/*
 * Holds shared values for the UI screens: colours, fonts, sizes, the 480 by 272 screen, image
 * resource paths and one-line descriptions of menu entries. Every member is a public static final
 * constant that other classes read directly, as SpoolPanel and TextPanel do.
 */
package com.welridor.creatr.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

public class UIConstants {
    
    // text colors
    public static final Color   TEXT_COLOR = Color.WHITE;
    /**
     * Colours are given as red, green and blue components, each from 0 to 255.
     */
    public static final Color   BACKGROUND_COLOR = new Color(51,51,51);
    public static final Color   ACTIVE_COLOR = new Color(111,208,61);
    public static final Color   INACTIVE_COLOR = new Color(109,110,113);
    
    // text fonts
    public static final Font    textFont = Font.decode("Agenda-16");
    /**
     * Font.decode reads the family and point size from the name-size string, so this is Agenda at
     * 20 points; if that family is not installed, Java substitutes its default Dialog font.
     */
    public static final Font    textLargerFont = Font.decode("Agenda-20");
    public static final Font    textLargerPlusFont = Font.decode("Agenda-25");
    public static final Font    textLargestFont = Font.decode("Agenda-40");
    
    // dimensions
    public static final Dimension   ICON_SIZE = new Dimension(26,26);
    /**
     * Sizes in pixels, width then height.
     */
    public static final Dimension   BIG_ICON_SIZE = new Dimension(136,136);
    public static final Dimension   INDICATOR_SIZE = new Dimension(20,20);
    
    /**
     * Used for the rules and headings drawn by TextPanel and SpoolPanel.
     */
    public static final Color LINE_COLOR = new Color(255,143,0);
    public static final int LINE_WIDTH = 4;
    /**
     * Rules are drawn from x 6, so a 300 pixel line ends at x 306.
     */
    public static final int LINE_LENGTH = 300;
    
    /**
     * An alias of LINE_COLOR, so changing the rule colour also changes this value.
     */
    public static final Color PROGRESS_COLOR = LINE_COLOR;
    public static final Font progressFont = Font.decode("Agenda-60");
    
    // dimensions
    public static final int SCREEN_WIDTH = 480;
    /**
     * SpoolPanel splits SCREEN_WIDTH into a 100 pixel left column and a 380 pixel centre, so
     * changing the width here means changing those widths to match.
     */
    public static final int SCREEN_HEIGHT = 272;    
    
    // image files
    public static final String ACTIVE_IMG_FILE = "/images/activeIcon.png";
    /**
     * Image paths begin with a slash and are passed as is to ResourceHandler.getImage, as
     * SpoolPanel does with BACK_BUTTON_IMG_FILE.
     */
    public static final String NOT_ACTIVE_IMG_FILE = "/images/notActiveIcon.png";
    
    public static final String FILAMENT_LOAD_IMG_FILE = "/images/FilamentLoadIcon.png";
    /**
     * SpoolPanel uses these two images for both columns, one file per row.
     */
    public static final String FILAMENT_UNLOAD_IMG_FILE = "/images/FilamentUnloadIcon.png";  
    
    public static final String PLAY_IMG_FILE = "/images/PlayIcon.png";
    public static final String PAUSE_IMG_FILE = "/images/PauseIcon.png";
    public static final String STOP_IMG_FILE = "/images/StopIcon.png";
    
    public static final String BACK_BUTTON_IMG_FILE = "/images/backButton.png";
    
    public static final String LEFT_EXTRUDER_FILE = "/images/leftextruder.png";
    public static final String RIGHT_EXTRUDER_FILE = "/images/rightextruder.png";
    public static final String BED_FILE = "/images/printbed.png";
    public static final String PREHEAT_FILE = "/images/preheat.png";
    public static final String PRE_HEATING_FILE = "/images/preheatHeating.png";
    public static final String PRE_HOT_FILE = "/images/preheatHot.png";
    public static final String PRE_COOLING_FILE = "/images/preheatCooling.png";
    
    public static final String SPOOL_FILE = "/images/filamentspool.png";
    public static final String USB_FILE = "/images/usb.png";
    public static final String HOMING_FILE = "/images/HOME2.png";
    public static final String HOME_FILE = "/images/HOME.png";
    public static final String CONNECT_FILE = "/images/connect.png";
    /**
     * Each TEXT_ string names an entry before the dash and describes it after the dash.
     */
    public static final String TEXT_CONNECT = "Connect - have the computer control the printer.";
    public static final String INFO_FILE = "/images/info.png";
    public static final String TEXT_INFO = "Info - display info about the system";
    public static final String LOG_FILE = "/images/copyLog.png";
    public static final String TEXT_LOG = "Log - copy the softwares logfile to the USB drive";
    
    public static final String YES_IMG_FILE = "/images/yesButton.png";
    public static final String NO_IMG_FILE = "/images/noButton.png";
    
    public static final String CALIBRATION_FILE = "/images/calibration.png";
    public static final String CAL_START_FILE = "/images/calibration_blanco.png";
    public static final String CAL_FL_FILE = "/images/calibration_front_left.png";
    public static final String CAL_FR_FILE = "/images/calibration_front_right.png";
    public static final String CAL_BL_FILE = "/images/calibration_back_left.png";
    public static final String CAL_BR_FILE = "/images/calibration_back_right.png";

    public static final String TEXT_CALIBRATION = "Calibration - calibrate the printer";
    
    public static final String FROG_FILE = "/images/WELRIDOR_FROG.png";
    
    public static final String TEXT_PREHEAT = "Preheat - preheat both the extruders and the bed";
    
    public static final String TEXT_SPOOL = "Load filament - load or unload one of the extruders with filament";
    
    public static final String TEXT_USB = "Select and print - select a gcode from the USB and start printing right away";
    
    public static final String TEXT_HOMING = "Homing - move the extruders to the start position";    
    
}
