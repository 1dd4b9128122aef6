/*
 * Shows one switch as an AWT panel: a drawn faceplate whose port boxes reflect status, MFS or
 * port-mode settings, an editable chassis-parameter area, and one interchangeable lower pane
 * (performance graphs, name-server table, trace options, memory view or a zoning table). User
 * actions build UtilMsg requests that are queued to the switch with this panel as receiver, and
 * receiveResponse dispatches each reply by command, page code or subcommand to update the Switch
 * cache and redraw. The int state holds the view selection: its low nibble names the lower pane,
 * the next nibble the port view, and a high bit marks a running flash download. The screen manager
 * calls screenActive on entry and exit and rescan on a timer, which uses absolute deadlines to
 * poll statistics, port states, the name server and the beacon. Applying edits runs
 * applyModeChanges before applySwitchChanges, because the second reads the per-port command bytes
 * the first leaves in modeCmd.
 */
package Mkii;

import com.ms.security.PolicyEngine;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import netscape.security.PrivilegeManager;

/**
 * Several listener roles meet here: menu actions, view checkboxes, presses on the canvas and on
 * graphs, and the Table callbacks for five tables (name server, memory, two zoning tables and
 * statistics), which tell their table apart by reference. Pending edits in portModes, MFSModes and
 * the text fields stay local until toolbar button 1 sends them; port-state replies overwrite the
 * pending port values only when isRefresh is set or the matching port view is shown.
 */
public class Faceplate extends Panel implements UtilMsgReceiver, DisplayPanel,
        ActionListener, TableIntf, ItemListener, NsUpdateIntf,
        ComponentListener, MouseListener, TopoListener {

    /**
     * Draws the switch faceplate picture, a centered title and one 41 by 15 pixel box per port.
     * Ports alternate between two rows: an even index goes on the row at (x0, y0), an odd one on
     * the row at (x1, y1), and each pair moves sp pixels to the right, so the click test in
     * mousePressed must use the same numbers.
     */
    class FaceCanvas extends Component
    {
        private Faceplate owner;
        Dimension imageSize;
        FontMetrics fontMet, sFontMet;
        /**
         * Counter bumped by each drawBeacon call; its lowest bit picks between painting the beacon
         * image and erasing it, so successive calls make the beacon blink.
         */
        int beacon;
        /**
         * Port-row geometry and beacon position, fixed by the constructor from the port count.
         */
        int x0, x1, y0, y1, sp, beaconX, beaconY;
        
        public FaceCanvas(Faceplate owner, int w, int h) {
            this.owner = owner;
            beacon = 0;
            imageSize = new Dimension(w, h);
            // An 8-port chassis uses one geometry and any other count uses the 16-port one;
            // mousePressed keeps its own copy of these numbers, so a change here must be made
            // there too.
            if (owner.faceSwitch.totalPorts == 8) {
            	x0 = 268;
            	y0 = 33;
            	sp = 79;
            	x1 = 307;
            	y1 = 11;
            	beaconX = FPX8_BEACON;
            	beaconY = FPY8_BEACON;
            } else {
            	x0 = 36;
            	y0 = 78;
            	sp = 65;
            	x1 = 66;
            	y1 = 59;
            	beaconX = FPX16_BEACON;
            	beaconY = FPY16_BEACON;
            }
        }

        /**
         * Called from rescan every BEACONTIMER while bit 0x40 of the switch event state is set.
         * Example: the first call makes beacon 1 and draws the image at (beaconX, beaconY), the
         * second makes 2 and paints a light-gray 9 by 9 square over it. It returns early when
         * getGraphics yields null, which AWT does for a component that is not yet displayable.
         */
        public void drawBeacon() {
	    Graphics g = this.getGraphics();
	    if (g == null) {
		return;
	    }

            beacon++;
            if ((beacon & 0x01) == 1) {
                g.drawImage(owner.app.getImage(MKIIApp.IMG_BEACON), 
			    beaconX, beaconY, this);
            } else {
                g.setColor(Color.lightGray);
                g.fillRect(beaconX, beaconY, 9, 9);
            }
	    // The context was obtained by getGraphics in this method, so it is released here.
	    g.dispose();
        }

        /**
         * Both sizes are the fixed image size given to the constructor (600 by 125 in this panel),
         * so layout managers neither grow nor shrink the canvas.
         */
        public Dimension getMinimumSize() {
            return(imageSize);
        }

        public Dimension getPreferredSize() {
            return(imageSize);
        }

        /**
         * Paints background, title and ports in that order. Any exception is swallowed, so a
         * failure in one step leaves the later steps undrawn without any error shown.
         */
        public void paint(Graphics g) {
            long wwName;
	    int slot;
            String title;

	    try {
            	if (g == null) return;

            	// fontMet is cached from the bold font on the first paint and reused afterwards,
            	// including by paintPorts for its label width test.
            	g.setFont(MKIIApp.boldFont);
            	if (fontMet == null) {
                	fontMet = g.getFontMetrics();
            	}
            	g.setColor(Color.black);
	    	// Background image index 16 for a 16-port switch and 17 for any other count.
	    	slot = (owner.faceSwitch.totalPorts == 16) ? 16 : 17;
	        g.drawImage(owner.app.getImage(slot), 0, 0, this);

            	wwName = owner.faceSwitch.getWWName();
            	owner.faceSwitch.getChassisAddr();
	    	title = owner.faceSwitch.topology.getName() 
			+ " Switch " 
			+ Long.toHexString(wwName)
			+ " : "
			+ owner.faceSwitch.getName();
            	// Centers the title: with a 600-pixel image and a 200-pixel title, x is 200. The
            	// baseline sits descent plus one pixel above the bottom edge so descenders stay
            	// inside the image.
            	int x = (imageSize.width - fontMet.stringWidth(title)) 
								/ 2;
            	int y = fontMet.getDescent() + 1;
            	g.drawString(title, x, imageSize.height - y);
            	paintPorts(g);
	    } catch (Exception e) {}
        }

        /**
         * Draws every port box in one of three styles chosen by the port-view bits of owner.state:
         * status, MFS mode or configured mode. When g is null (calls made outside paint), it takes
         * its own graphics context and disposes it at the end; a passed-in context belongs to the
         * caller and is left open.
         */
        public void paintPorts(Graphics g) {
            int x, y, colors;
            int portBits = owner.state & FP_PORTMASK;
	    int gCode;
	    String name = new String();
	    Graphics gr = g;

	    if (gr == null) {
		gr = getGraphics();
	    }
            if (fontMet == null) {
                fontMet = gr.getFontMetrics();
            }
	    // Switch state 2 forces the failed color onto every port in the status view, whatever each
	    // port reports.
	    int op = owner.faceSwitch.getState();
	    for (int i = 0; i < owner.faceSwitch.totalPorts; i++) {
		// Example on a 16-port switch: port 4 is even, so x = 36 + 65 * 2 = 166 and y = 78; port 5
		// is odd, so x = 66 + 130 = 196 and y = 59.
		x = ((i&1) == 0) ? x0 : x1;
		x += (sp * (i/2));
		y = ((i & 1) == 0) ? y0 : y1;
		// The status view needs chassis status data; without it this port also fails the MFS and
		// configuration tests below, so nothing is drawn for it.
		if (portBits == FP_PORTSTAT
			&& owner.faceSwitch.hasChassisStatus) {
		    gCode = owner.faceSwitch.getGBICCode(i);
		    // modDef of -1 means no image exists for this module code, so a colored box with a
		    // text label is drawn instead of a picture.
		    int modDef = MKIIApp.ModDefConvert(gCode);
		    // Color precedence: the selected port wins (4), then operational state 3 shows testing
		    // (3), states other than 4 and 5 show online (0) only when logged in, and 4 or 5 show
		    // failed (1). The selected port only changes color; its label keeps the default text.
		    colors = 2; // inactive by default
		    name = " Inactive";
		    int s = owner.faceSwitch.getPortOperationalState(i);
		    if (owner.faceSwitch.selectedPort == i) {
			colors = 4;
		    } else if (s == 3) {
			colors = 3;
		    	name = " Testing";
		    } else if (s != 4 && s != 5) {
		    	if (owner.faceSwitch.isPortLogin(i) == true) {
			    colors = 0;
		    	    name = " Online";
		    	}
		    } else {
			colors = 1;
		    	name = " Failed";
		    }
		   if (op == 2) {
			colors = 1;
		   }
		   if (modDef != -1) {
		   	gr.drawImage(owner.app.getImage(modDef, colors), x, y, this);
		   } else {
			gr.setColor(new Color(MKIIApp.effectFilter[colors]));
			gr.fillRect(x, y, 41, 15);
			gr.setColor(Color.blue);
			gr.setFont(MKIIApp.smallFont);
			// The font is chosen by whether one fixed menu label, measured with the cached
			// fontMet, overflows the 41-pixel box, so every port gets the same font.
			if ((fontMet.stringWidth(
				owner.portMenuModes[5].getLabel()) > 41)){
			    gr.setFont(MKIIApp.toosmallFont);
			}
            	        // sFontMet is taken once, from whichever small font is current the first
            	        // time, and then reused for the label line height.
            	        if (sFontMet == null) {
                	    sFontMet = gr.getFontMetrics();
            		}
			gr.drawString(name, x, y + sFontMet.getHeight());
		   }
		} else if (portBits == FP_PORTMFS) {
		    // MFS view: color comes from portColors indexed by the pending mode. Modes 2 and 3
		    // share the MIN-I label, and 4 or anything above 5 shows Unknown.
		    gr.setColor(portColors[owner.MFSModes[i]]);
		    gr.fillRect(x, y, 41, 15);
		    gr.setColor(Color.black);
		    if (owner.MFSModes[i] == 0) {
			name = " Normal";
	            } else if (owner.MFSModes[i] == 1) {
		    	name = " NON-I";
		    } else if (owner.MFSModes[i] == 2 
				|| owner.MFSModes[i] == 3) {
		    	name = " MIN-I";
		    } else if (owner.MFSModes[i] == 5) {
		    	name = "Frame-L";
		    } else {
		        name = "Unknown";
		    }	
		    gr.setFont(MKIIApp.smallFont);
		    if ((fontMet.stringWidth(
				owner.portMenuModes[5].getLabel()) > 41)){
            		gr.setFont(MKIIApp.toosmallFont);
		    }
            	    if (sFontMet == null) {
                	sFontMet = gr.getFontMetrics();
            	    }
		    gr.drawString(name, x, y + sFontMet.getHeight());
		} else if (portBits == FP_PORTCONF) {
		    // unaligned ports in extended credit mode are shown as donors
		    if ( ( (i&0x03) !=0 ) && owner.portModes[i]==6) {
			// Example: port 5 in mode 6 has (5 & 3) = 1, so it is drawn gray as Donor; port 4 in
			// mode 6 is group-aligned and shows its own mode text in its mode color.
			name = "Donor";
		   	gr.setColor(Color.gray);
		    }
		    else {
			name = owner.faceSwitch.getShortPortText(
					owner.portModes[i]);
		        gr.setColor(portColors[owner.portModes[i]]);
			// Records the last non-donor mode.
			owner.prevPortModes[i]=owner.portModes[i];
		    }
		    gr.fillRect(x, y, 41, 15);
		    gr.setColor(Color.black);
		    gr.setFont(MKIIApp.smallFont);
		    if ((fontMet.stringWidth(
				owner.portMenuModes[5].getLabel()) > 41)){
			gr.setFont(MKIIApp.toosmallFont);
		    }
            	    if (sFontMet == null) {
                	sFontMet = gr.getFontMetrics();
            	    }
		    gr.drawString(name, x + 3, y + sFontMet.getHeight());
		}
	    }
	    if (g == null) {
		gr.dispose();
	    }
        }
    }

    private static final int FACETIMER = 10000; // refresh faceplate every 10 s.
    private static final int GRAPHTIMER = 2000; // refresh graph every 2 s.
    private static final int RESETTIMER = 5000;
    private static final int BEACONTIMER = 500; // refresh beacon every 1/2 s.
    /**
     * Name-server rescans are spaced 20 s apart and run only while that pane is shown and no flash
     * download runs.
     */
    private static final int NSTIMER = 20000;
    private static final int INFOWIDTH = 140;
    private static final int INFOHEIGHT = 100;
    private static final int GRAPHWIDTH = 190;
    private static final int GRAPHHEIGHT = 100;
    /**
     * Graphs per row in the performance pane; addGraphs derives grid column and row from it.
     */
    private static final int GRAPHPERROW = 4;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 30;
    /**
     * Largest flash chunk, in bytes, sent in one message by sendFlash.
     */
    private static final int FLASH_DATA_LEN = 256;
    /**
     * Upper bound on memory-view elements per request and reply; memData is sized to it and both
     * the typed length and the reply length are clamped to it.
     */
    private static final int MEM_MAXENTRIES = 250;
    private static final int MEM_HEIGHT = 50;
    /**
     * Top-left corners of the 20-pixel square that opens network configuration on a double-click;
     * the 8-port pair is used when chassisType is 2.
     */
    private static final int ETH8_X = 231;
    private static final int ETH8_Y = 5;
    private static final int ETH16_X = 513;
    private static final int ETH16_Y = 12;
    private static final int ETH_SIZE = 20;
    /**
     * Beacon positions used by FaceCanvas for the 16-port and 8-port geometries.
     */
    protected static final int FPX16_BEACON = 37;
    protected static final int FPY16_BEACON = 62;
    protected static final int FPX8_BEACON = 210;
    protected static final int FPY8_BEACON = 32;
    /**
     * Columns of the statistics table: a description and a value, twice per row.
     */
    private static final int STATS_COLS = 4;

    /**
     * Graph slots allocated in the constructor; graphs are indexed by port number.
     */
    private static final int MAX_GRAPHS = 16;

    /**
     * The low nibble (FP_MASK) names the one lower pane shown; values 1 to 5 also index
     * faceplateViewItems as value minus 1. A zoning table leaves this nibble at zero.
     */
    private static final int FP_PERFMON = 0x01;
    private static final int FP_NAMESVR = 0x02;
    private static final int FP_TRACE   = 0x03;
    private static final int FP_SYSLOG  = 0x04;
    private static final int FP_MEM     = 0x05;
    private static final int FP_MASK    = 0x0f;
    /**
     * The second nibble (FP_PORTMASK) names the port view drawn on the canvas; these three values
     * match view items 5, 6 and 7.
     */
    private static final int FP_PORTSTAT = 0x10;
    private static final int FP_PORTCONF = 0x20;
    private static final int FP_PORTMFS  = 0x30;
    private static final int FP_PORTMASK = 0xf0;
    /**
     * Set for the whole of a flash download and tested on its own, apart from both nibbles; it
     * blocks a second download and a reset, and pauses face and name-server polling.
     */
    private static final int FP_FLASH    = 0x10000000;

    /**
     * Trace words requested per trace-dump message.
     */
    private static final int TR_MAXENTRIES = 128;

    /**
     * Indexed by port mode in the configuration view and by MFS mode in the MFS view, so it covers
     * values 0 to 15.
     */
    protected Color portColors[] = {
	Color.white, 	Color.gray, 	Color.cyan, 	Color.magenta, 
	Color.green,	Color.pink, 	Color.orange, 	Color.blue,
	Color.lightGray,Color.yellow,	Color.red,	Color.gray,
	new Color(0xdc, 0xa0, 0xa0),
	new Color(0xa0, 0xff, 0xa0),
	new Color(0xff, 0xa0, 0xa0),
	new Color(0xa0, 0xa0, 0xff)
    };

    /**
     * Menu index i stands for port mode i + 1 for i below 2 and i + 2 from there on, so mode 3 has
     * no entry: F-Port is 1, Fabric 2, SL-Port 4, up to Offline 10. actionPerformed and
     * mousePressed both use this mapping.
     */
    private MenuItem portMenuModes[] = {
	new MenuItem("F-Port"),
	new MenuItem("Fabric"),
	new MenuItem("SL-Port"),
	new MenuItem("TL-Port"),
	new MenuItem("F-Ext16"),
	new MenuItem("F-Ext24"),
	new MenuItem("F-Ext32"),
	new MenuItem("Test"),
	new MenuItem("Offline")
    };

    /**
     * Right-click menu enable flags by menu index, used when the switch is isS4_2.
     */
    private boolean mkiiPortEnables[] = {
	// F_P	Fabric	SL_P	TL_P	SPARE	SPARE	SPARE	TEST	OFFLINE
	true,	true,	false,	false,	false,	false,	false,	true,	true
    };
    private boolean sbPortEnables[] = {
	// F_P	Fabric	SL_P	TL_P	SPARE	SPARE	SPARE	TEST	OFFLINE
	true,	true,	true,	true,	false,	false,	false,	true,	true
    };
    /**
     * Right-click menu enable flags used when the chassis mode is not 1; this table enables only
     * SL-Port, Test and Offline.
     */
    private boolean hubPortEnables[] = {
	// F_P	Fabric	SL_P	TL_P	SPARE	SPARE	SPARE	TEST	OFFLINE
	false,	false,	true,	false,	false,	false,	false,	true,	true
    };

    /**
     * Popup shown over the canvas on a right-click; menuPort remembers which port it was opened
     * for, because the later menu action event carries no port.
     */
    private PopupMenu modesMenu = new PopupMenu();
    private int menuPort;

    private static final String title = new String(
    "Switch Faceplate Display");
    private static final String enterStr = new String(
    "Faceplate Display: click ports to select -or- double click to enter");
    private static final String warnStr = new String(
    "Changing the administration mode\ncould make the switch inoperable!\nAre you sure you want to do this?");
    private static final String chassisIdErr = new String(
    "Chassis ID cannot conflict\nwith an existing chassis in the fabric.\nCorrect these values and APPLY again.");
    private static final String zeroIdsErr = new String(
    "Fabric ID & Chassis ID cannot both\nbe zero.\nCorrect these values and APPLY again.");
    private static final String idRangeErr = new String(
    "Fabric ID must be < 16.\nand\nchassis ID must be < 64.\nBoth must be >= 0.\nCorrect these values and APPLY again.");
    private static final String paramErr = new String(
    "An invalid value was detected\nin your parameter configuration.\nOriginal values restored.");
    private static final String flashTMO = new String(
    "The switch has stopped responding\nor has returned a check condition.\nCheck your network connection to the switch.\nRetry download?");
    private static final String flashLoadFail = new String(
    "The switch has stopped responding\nor has returned a check condition.\nCheck your network connection to the switch.\nRetry the flash download.");
    private static final String flashComplete = new String(
    "Flash download complete.\nYou must now reset the switch\nfor your changes to take effect.\nReset now?");
    private static final String flashFERR = new String(
    "Not a valid Flashfile\nfor this switch!\nDownload aborted.");
    private static final String flashVERR = new String(
    "Loading 3.02.xx firmware\nrequires a change to hub mode.\nDo you wish to continue?");
    private static final String flashReset = new String(
    "You cannot reset the switch\nwhile a flash load is in progress.");
    private static final String traceERR1 = new String(
    "Error opening destination file for writing.\nOperation cancelled!");
    private static final String traceERR2 = new String(
    "An IO error has occurred.\nTrace maybe corrupt.");
    private static final String traceComplete = new String("Trace saved.");
    private static final String noEthErr = new String(
    "Network configuration is only available\nto switches with active\nethernet connections.");
    private static final String invalErr = new String(
    "Invalid parameters in request.\nOperation cancelled.");
    private static final String resetWarn = new String(
    "Resetting the switch will\ndisrupt traffic.  Are you sure\nyou want to do this?");
    private static final String saveStr = new String(
    "Your port changes have been\napplied to the switch.  Do you\nwant to save these changes in\nnon-volatile memory?");
    private static final String savedStr = new String(
    "Your port changes have been\nsaved to the non-volatile memory.");
    private static final String notSavedStr = new String(
    "Your port changes have NOT been\nsaved to the non-volatile memory.");
    private static final String chasSave = new String(
    "The new chassis configuration has been saved to the switch.");
    private static final String chasReqSent = new String(
    "The chassis configuration request has been sent to the switch.");
    private static final String lastSwitchMsg = new String(
    "Next/Previous switch limit reached for this fabric.");
    private static final String pendMsg = new String(
    "The changes made are pending\non the switch.  They will take effect\nthe next time the switch is\nreconfigured (which will disrupt\ntraffic).\nWould you like to reconfigure now?"
    );
    private static final String okToReconfMsg = new String(
    "The changes you about to make \nrequire you to reconfigure the switch \n(which will disrupt traffic). Would you like to\nproceed?"
    );
    private static final String restoreSavedMsg = new String(
    "This will replace the current\nswitch configuration with what's\nstored on the switch.\nThis will disrupt traffic. The switch\nwill need to be reset. Are you\n sure you want to do\nthis now?"
    );
    private static final String restoreDefaultMsg = new String(
    "This will replace the current\nswitch configuration with the\ndefault values.\nThis will disrupt traffic. The switch\n will need to be reset. Are you\n sure you want to do\nthis now?"
    );
    private static final String portZero = new String(
    "All port statistics values\nfor ACTIVE ports have\nbeen set to zero.");
    private static final String resetQ = new String(
    "Changing Chassis Type\n(Hub<=>Fabric) requires a save\nto NV-RAM and a switch reset\n to take effect.\nDo you still wish to\nchange Chassis Type?"
    );
    private static final String resetStmt = new String(
    "Your configuration changes require\na reset to take effect. Switch reset\nrecommended before you continue.");
    private static final String offline = new String(
    "Switch is not responding to requests.  Verify network connection and hit REFRESH.");
    private static final String invExt = new String(
    "You cannot extend credits over an active T-Port connection.");
    private static final String modeError = new String(
    "An error was received while\nchanging the port configurations.  Please\nverify your configuration.");
    private static final String modError = new String(
    "An error has occurred while\nchanging switch configuration parameters.\nPlease verify your configuration.");
    private static final String donorError = new String(
    "Donor ports are unavailable for reconfiguration.  You must turn off extended credits first.");
    private static final String modWarn = new String(
    "Modifying switch parameters may disrupt\nSAN traffic. Do you want to continue?");
    private static final String bkClrWrn = new String(
    "This will remove the backup\nzoning information from this switch.\nAre you sure you want to clear this?");
    private static final String defaultErr = new String(
    "Fabric has more than one Switch: \nConfiguration operation cannot be applied.");

    private static final String resetStartMsg = 
			"Resetting switch (please wait)...";
    private static final String resetDoneMsg = "...switch reset completed.";
    private static final String resetInfoMsg = "Switch has been reset";
    private static final String flashStartMsg = "Loading flash (please wait)...";
    private static final String flashDoneMsg = "...flash load completed.";

    public static final String swDown = new String(
	"Switch has reported communications errors.\nYou changes will most likely not take effect.\nTry anyway?");

    private static final String saveCheckBoxNVMStr = new String(
	"Save changes in non-volatile memory?");

    /**
     * Static, so one reference is shared by every Faceplate; each flash start replaces it with a
     * new thread.
     */
    private static FlashDownloadThread flashDownloadThread = null;

    /**
     * Index 0 to 4 are the lower panes (index = FP_ value minus 1), 5 to 7 the port views, 8 and 9
     * the two zoning tables; itemStateChanged tells them apart by reference.
     */
    private CheckboxMenuItem faceplateViewItems[] = {
	new CheckboxMenuItem("Performance"),
	new CheckboxMenuItem("Node Name"),
	new CheckboxMenuItem("Trace Log"),
	new CheckboxMenuItem("System Log"),
	new CheckboxMenuItem("Memory Map"),
	new CheckboxMenuItem("Port States"),
	new CheckboxMenuItem("Port Tuning"),
	new CheckboxMenuItem("Port Modes"),
	new CheckboxMenuItem("WWName Group Zoning"),
	new CheckboxMenuItem("Port Group Zoning")
    };

    /**
     * actionPerformed dispatches on these by index: 0 flash, 1 beacon, 2 and 3 restore saved or
     * default, 4 zero counts, 5 clear zoning backup, 6 reset.
     */
    private MenuItem specialMenuItems[] = {
	new MenuItem("Update flash"),
	new MenuItem("Toggle Beacon"),
	new MenuItem("Restore Saved Config"),
	new MenuItem("Default Config"),
	new MenuItem("Zero Port Counts"),
	new MenuItem("Clear Zoning Backup"),
	new MenuItem("Reset")
    };

    // -------------------------------------- trace frame variables

    private Panel tracePanel;
    /**
     * Trace pane and its panel are created on the first traceInit and reused afterwards.
     */
    private ScrollPane tracePane;
    private static final String sTraceButtons[] = {
	new String("Get Flags"),
	new String("Set Flags"),
	new String("Clear Trace Buffer"),
	new String("Retrieve Trace & Save")
    };
    /**
     * The last option is kept locally in faceSwitch.debugMode; setTraceOptions leaves it out of
     * the flag mask it sends.
     */
    private static final String sTraceOptions[] = {
	new String("Enable"),
	new String("Serial Port"),
	new String("Broadcast"),
	new String("Received"),
	new String("Transmit"),
	new String("Class 1"),
	new String("Port link events"),
	new String("Error events"),
	new String("Frame buffer"),
	new String("Port state events"),
	new String("AL init"),
	new String("CPU"),
	new String("System"),
	new String("Time gathering"),
	new String("2ms Timestamp"),
	new String(".1ms Timestamp"),
	new String("Utility Msg Trace"), // local debug mode, not a switch flag
    };
    /**
     * Both arrays hold nulls until traceInit fills them, which is why actionPerformed and
     * showTraceOptions test element 0 first.
     */
    private Checkbox[] cbTraceOptions = new Checkbox[sTraceOptions.length];
    private Button[] bTraceButtons = new Button[sTraceButtons.length];
    /**
     * Open from the save dialog in saveTraceMsg until a trace-dump reply with its status flag set
     * closes it.
     */
    private FileOutputStream trFile;
    private static final String traceFilter = new String("trc");

    // ------------------------------------- name server frame variables

    private static final String sNameSvrCols[] = {
        new String("Dev #"),
        new String("Port"),
        new String("Address"),
	new String("Type"),
	new String("Port & Node WWN"),
	new String("Vendor"),
	new String("FC-4 Types")
    };

    /**
     * Columns used for the name-server table when the switch is not isS4_2 and its chassis mode is
     * not 1.
     */
    protected static final String sNameSvrSLCols[] = {
        new String("Dev #"),
        new String("Port"),
        new String("AL-PA"),
    };

    protected int nameSvrRows;
    protected Table nsTable;
    private ScrollPane nsPane;
    private long nsTimer;

    private static final String wwnZoneCols[] = {
        new String("Dev "),
        new String("Port "),
        new String("WWName "),
	new String("Vendor "),
	new String("List of Zones ")
    };
    protected Table wwnZoneTable;
    private ScrollPane wwnZonePane;
    /**
     * Zoning-pane flags read by panelStateChange when no FP_MASK pane is shown: a false inWWN
     * removes the WWN table, else a false inPort removes the port table. itemStateChanged inverts
     * both on every event, and screenActive sets them before forcing the performance pane.
     */
    private boolean inWWN;
    private boolean inPort;
    private static final String portZoneCols[] = {
        new String("List #"),
        new String("Port# / Port Name"),
	new String("Port Type"),
	new String("List of Zones")
    };
    protected Table portZoneTable;
    private ScrollPane portZonePane;

    /**
     * Parallel rows of the port-zone table, one per port that belongs to at least one zone;
     * rebuilt each time that view is chosen.
     */
    private String  portNames[], portTypes[], portZones[];


    // ------------------------------------- memory panel variables

    private Choice cbMemSize;
    /**
     * The memory-view choices are created by memInit, so they are null before the memory pane is
     * first shown.
     */
    private Choice cbMemRW;
    private Label lMemLabels[] = {
        new Label("Start Address"),
        new Label("Length")
    };
    private TextField tfMemTFs[] = {
        new TextField(10),
        new TextField(10)
    };

    /**
     * memSize is the choice index 0, 1 or 2 for byte, word or dword, so an element is 1 << memSize
     * bytes; memType 0 reads and 1 writes.
     */
    protected long memAddr;
    protected int memLength, memType, memSize;
    /**
     * MEM_MAXENTRIES slots allocated by memInit; read replies and cell edits fill it.
     */
    protected long memData[];
    protected Table memTable;
    private ScrollPane memPane;
    private Panel memPanel;

    // ------------------------------------- flash variables
    public byte[] flashData;
    /**
     * flashDp is the offset of the next chunk to send, flashSeqNo the next chunk number and
     * flashDL the length of the last chunk sent.
     */
    public int flashDp, flashSeqNo, flashDL;
    private String flashFilter = new String("fls");
    public String flashFileName;


    // ------------------------------------- window stuff

    private static final int STATS_WIDTH = 70;
    private static final int STATSTIMER = 10000; // update stats every 10s
    /**
     * Absolute deadline for the next switch-statistics poll.
     */
    private long statsTimer;
    private Table statsTable;
    private ScrollPane statsPane;
    /**
     * Set when a reset is requested and cleared by screenActive; while false, rescan for
     * VENDOR_SUN checks that the fabric still has a reachable switch.
     */
    public boolean isReset;
    /**
     * ARP timeout value sent in the network settings of a VENDOR_SUN default restore.
     */
    private static int ipArpTMO1 = 30000;

    private Panel graphPanel = new Panel();
    private Panel graphTitlePanel = new Panel();
    /**
     * Indexed by port number; graphActive marks which graphs are laid out in graphPanel.
     */
    private Graph4 portGraphs[];
    private boolean graphActive[];
    private ScrollPane graphPane = new ScrollPane();
    private long graphTimer;

    private static final int CONTINUOUS_TEST = 3;

    private FaceCanvas faceCanvas;
    private Panel propPanel = new Panel();
    /**
     * Chassis status text, replaced by download progress from rescan while a flash load runs.
     */
    private TextArea switchInfo = new TextArea("", 8, 22, 
					TextArea.SCROLLBARS_NONE);

    private Image locked;
    private Image unlocked;

    // parameters view items
    private Label lFabricID = new Label("Fabric ID", Label.LEFT);
    private Label lChassisId = new Label("Chassis ID");
    private Label lStageType = new Label("Stage Type", Label.LEFT);
    private Label lAdminMode = new Label("Admin Mode", Label.LEFT);
    private Label lRTTOV = new Label("R_T_TOV", Label.LEFT);
    private Label lEDTOV = new Label("E_D_TOV", Label.LEFT);
    private Label lRATOV = new Label("R_A_TOV", Label.LEFT);
    private Choice cbStageType = new Choice();
    private Choice cbAdminMode = new Choice();
    private TextField tfFabricID = new TextField(4);
    private TextField tfChassisNum = new TextField(4);
    private TextField tfRTTOV = new TextField(4);
    private TextField tfEDTOV = new TextField(4);
    private TextField tfRATOV = new TextField(4);

    /**
     * Absolute deadlines compared against the timer passed to rescan: once the timer passes one,
     * the work runs and the deadline moves ahead by the matching interval.
     */
    private long faceTimer, beaconTimer;
    /**
     * Per-port command bytes built by applyModeChanges and read by applySwitchChanges; a nonzero
     * byte overrides that port's admin state. toolbarButtons clears it before and after an apply.
     */
    private byte modeCmd[] = null;

    /**
     * Pending MFS mode per port, edited by clicks; null until mfsInit first runs.
     */
    protected int MFSModes[];

    /**
     * Indexed by MFS mode for the status-bar text shown on each click; entry 4 is not reached by
     * the click cycle, which skips that value.
     */
    protected final String MFSTexts[] = {
	new String("Normal operation - No Multi Frame Sequence ordering"),
	new String("NON-I - Interleaved Sequences not allowed (suggested for Tachyon IP)"),
	new String("MIN-I - Interleaved Sequences minimized but allowed (suggested for QLogic SCSI)"),
	new String("MIN-I - Interleaved Sequences minimized but allowed (suggested for QLogic SCSI)"),
	new String("??"),
	new String("FRAME-L Limits frames transmitted per loop open (suggested for Adaptec/JNI)")
    };

    /**
     * portModes holds the pending mode per port and is null until modeInit; prevPortModes gets the
     * last non-donor mode drawn for each port.
     */
    protected int portModes[];
    protected int prevPortModes[];

    // ------------------------------------- fabric information
    public int RTYPE;
    /**
     * Recording settings copied into fabrics before each port-error callback is forwarded, for
     * vendors other than VENDOR_SUN.
     */
    public int RMODE;
    public long RTIMER;
    public String FPFILENAME; // fabric file name
    public boolean flsDnldSuccess;
    public Fabrics fabrics;
    
    public Switch flsDnldSw;

    // ------------------------------------- beginning of code
    private MKIIApp app;
    /**
     * The switch this panel shows; each request is queued to it and its cached values feed every
     * view.
     */
    private Switch faceSwitch;
    private Container previous;
    protected Container thisComponent;
    /**
     * isActive mirrors screenActive; isRefresh asks the next parameter reply to overwrite the edit
     * fields; resetTopology means the topology view must be rebuilt once the switch answers or
     * times out.
     */
    protected boolean isActive, isRefresh, resetTopology, awtFixed;
    /**
     * Starts on the performance pane with the port status view.
     */
    protected int state = FP_PERFMON | FP_PORTSTAT;

    /**
     * activeTime and updateComplete drive the busy cursor: rescan releases it once UPDATE_TIME has
     * passed since activeTime.
     */
    private long activeTime = 0;
    public static final long UPDATE_TIME = 5000;
    public static final long RESET_WAIT_TIME = 15000;
    private boolean updateComplete = true;
    private boolean needsReset = false;
    private boolean sunSLPortModeFlag = false;
    private boolean stageTypeCBAdded = false;

    /**
     * First three hex digits of flashRev after dropping one leading letter, kept as text and as a
     * number.
     */
    private String flashVerStr;
    private int flashVerNum;
    public boolean saveChangesToNVM = true;

    /**
     * Counter used only to give each download thread a distinct name.
     */
    private static int nextThreadNum = 0;

    /**
     * Last name-server row count seen; a change sets nsPaneRefreshNeeded so rescan revalidates the
     * scroll pane.
     */
    private int currNSSize = 0;
    private boolean nsPaneRefreshNeeded = false;
    /**
     * Set by applySwitchChanges to keep toolbarButtons from sending the reconfigure request.
     */
    private boolean cancelReconfig = false;
    /**
     * Set from outside this class to make the next copyActiveParams run even when isRefresh is
     * false.
     */
    public boolean changedByBinding = false;

    /**
     * Builds the whole layout once: propPanel on row 0 with the canvas, status text and parameter
     * fields, the graph title labels on row 1 and the graph scroll pane on row 2, which later view
     * changes swap for other panes. Vendor and option flags decide which controls are disabled and
     * which stage types are offered. isRefresh is set at the end so the first
     * chassis-configuration reply fills the fields.
     */
    Faceplate(MKIIApp app, Switch swt) {
	Dimension preferred = new Dimension(INFOWIDTH, INFOHEIGHT);

	this.app = app;

	fabrics = new Fabrics(this.app);
        faceSwitch = swt;
        awtFixed = false;

	thisComponent = this;

	// The statistics table is built only when isS4_2 is false. statsTable stays null otherwise, and
	// hasSwitchErrors leaves it alone.
	if (!faceSwitch.isS4_2()) {
            statsTable = new Table(this, MKIIApp.boldFont, MKIIApp.smallFont,
                MKIIApp.smallFont);
	    statsTable.setColumnWidth(1, STATS_WIDTH);
	    statsTable.setColumnWidth(3, STATS_WIDTH);

	    statsPane = new ScrollPane();
	    app.adjustScrollPane(statsPane);
	    statsPane.add(statsTable);
        }

        // The NoTOV option makes the three timeout fields read-only; setInputFieldsEnabled honors
        // the same option when it re-enables fields.
        if ( app.getOptionValue("NoTOV") ) {
            tfRTTOV.setEditable(false);
            tfEDTOV.setEditable(false);
            tfRATOV.setEditable(false);
        }

        if(app.getVendor() == MKIIApp.VENDOR_SUN) {
             lRTTOV.setEnabled(false);
             lEDTOV.setEnabled(false);
             lRATOV.setEnabled(false);
             tfFabricID.setEnabled(false);
             lFabricID.setEnabled(false);
          
        }

	faceCanvas = new FaceCanvas(this, 600, 125);
	setLayout(new GridBagLayout());
        propPanel.setLayout(new GridBagLayout());
	propPanel.add(faceCanvas,
		new GridBagConstraints(0, 0,
		5, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE,
		new Insets(0, 10, 10, 0), 0, 0));
	switchInfo.setFont(MKIIApp.smallFont);
	switchInfo.setText(faceSwitch.getChassisStatus());
        switchInfo.setEditable(false);
	
        propPanel.add(switchInfo, new GridBagConstraints(
                5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, 
		GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        cbStageType.setFont(MKIIApp.smallFont);

	// The order of these items matters: applySwitchChanges and copyActiveParams use the selected
	// index as the stage type number.
	if(app.getVendor() != MKIIApp.VENDOR_SUN) {
		cbStageType.addItem("FLS - IO Transfer");
                cbStageType.addItem("FLS - Cross-Connect");
		if(!faceSwitch.isS4_2()) {
		    cbStageType.addItem("SL - Private Loop");
		}
        } else {
	       cbStageType.addItem("FLS - IO Transfer");
               cbStageType.addItem("SL Zoning");
               cbStageType.addItem("HUB [single zone]");
        }

        cbAdminMode.setFont(MKIIApp.smallFont);
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
	       cbAdminMode.addItem("online");
               cbAdminMode.addItem("offline");
        } else {
		    cbAdminMode.addItem("online");
		    cbAdminMode.addItem("offline");
		    cbAdminMode.addItem("self-test");
        }

        // Example: flashRev 0x30412 gives "30412", so flashVerStr is "304" and flashVerNum 304;
        // hex text starting with a letter, such as "a3031", loses that letter first and gives
        // "303".
        if(faceSwitch.flashRev > 0){
           String ver = Integer.toHexString(faceSwitch.flashRev);
	   if(Character.isLetter(ver.charAt(0))) {
		ver = ver.substring(1);
	   }
	   flashVerStr = ver.substring(0,3);
	   flashVerNum = (Integer.parseInt(flashVerStr));
	} else {
	   flashVerStr = "000";
	   flashVerNum = 0;
	}
        int vendor = app.getVendor();
        
	faceCanvas.add(modesMenu);
	int gap, i;
	// Adds each mode to the popup with this panel as listener. For VENDOR_SUN items 4 to 7 are
	// disabled, and items 0, 1 and 3 are disabled when chassis mode 1 has the SL zoning flag set
	// or the version is "303".
	for (i = 0; i < portMenuModes.length; i++) {
		modesMenu.add(portMenuModes[i]);
		portMenuModes[i].addActionListener(this);
		if(vendor == MKIIApp.VENDOR_SUN) {
		   // For VENDOR_SUN, the menu items F-Ext16 through Test are always disabled.
		   if (i >= 4 && i <= 7) {
		       portMenuModes[i].setEnabled(false);
		   }

		   int slzone = faceSwitch.getChassisMode();
		   if (slzone == 1) {
			int cMode = faceSwitch.getSLZoningFlag();
			if ( (cMode == 1)|| (flashVerStr.equals("303"))) { 
			   portMenuModes[0].setEnabled(false);
			   portMenuModes[1].setEnabled(false);
			   portMenuModes[3].setEnabled(false);
			} else {
			   portMenuModes[0].setEnabled(true);
			   portMenuModes[1].setEnabled(true);
			   portMenuModes[3].setEnabled(true);
			}
		   } else {
			portMenuModes[0].setEnabled(true);
			portMenuModes[1].setEnabled(true);
			portMenuModes[3].setEnabled(true);
		   }

		   // Offline (item 8) is disabled for version "303".
		   if (i == 8) {
		 	if(flashVerStr.equals("303")) {
			  portMenuModes[i].setEnabled(false);
		 	}
		   }
	        }
	}	
	// The loop leaves i at the menu length, 9, which becomes the inset around every parameter
	// control.
	gap = i;
	propPanel.add(lFabricID, new GridBagConstraints(0, 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
		new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(tfFabricID, new GridBagConstraints(1, 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
		new Insets(0, gap, 0, gap), 0, 0));

	propPanel.add(lChassisId, new GridBagConstraints(0, 3, 1, 1, 
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
		new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(tfChassisNum, new GridBagConstraints(1, 3, 1, 1, 
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
		new Insets(0, gap, 0, gap), 0, 0));
	
        if (app.getVendor() != MKIIApp.VENDOR_SUN) {
	    // The stage-type row appears only when the HubOnly option is off and the chassis mode is 1
	    // or 2; for VENDOR_SUN topoFlashHubOnly must also be false. stageTypeCBAdded records the
	    // outcome so screenActive can add or remove the row later.
	    if (!app.getOptionValue("HubOnly") && (faceSwitch.getChassisMode() == 1
		    || faceSwitch.getChassisMode() == 2)) {
		propPanel.add(lStageType, new GridBagConstraints(
			0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
                propPanel.add(cbStageType, new GridBagConstraints(
			1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
	      stageTypeCBAdded = true;
	    } else {
	      stageTypeCBAdded = false;
	    }
        } else if (!app.getOptionValue("HubOnly") && !faceSwitch.topology.topoFlashHubOnly
		&& (faceSwitch.getChassisMode() == 1
		    || faceSwitch.getChassisMode() == 2)) {
	    propPanel.add(lStageType, new GridBagConstraints(
			0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
            propPanel.add(cbStageType, new GridBagConstraints(
			1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
	    stageTypeCBAdded = true;
	} else {
	    stageTypeCBAdded = false;
	}

	propPanel.add(lAdminMode, new GridBagConstraints(
		0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
        propPanel.add(cbAdminMode, new GridBagConstraints(
		1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));

	propPanel.add(lRTTOV, new GridBagConstraints(
		2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
	new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(tfRTTOV, new GridBagConstraints(
		3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));

	propPanel.add(lEDTOV, new GridBagConstraints(
		2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
	new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(tfEDTOV, new GridBagConstraints(
		3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(lRATOV, new GridBagConstraints(
		2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
	new Insets(0, gap, 0, gap), 0, 0));
	propPanel.add(tfRATOV, new GridBagConstraints(
		3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, gap, 0, gap), 0, 0));

	// The statistics pane is added only when the constructor built it above.
	if (!faceSwitch.isS4_2()) {
	    propPanel.add(statsPane, new GridBagConstraints(
			4, 2, 2, 4, 1.0, 1.0, 
			GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, gap, 0, gap), 0, 0));
	}
	add(propPanel, new GridBagConstraints(
		0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		new Insets(0, gap, 0, gap), 0, 0));

	graphPanel.setLayout(new GridBagLayout());
	graphTitlePanel.setLayout(new GridLayout(1, 4));

        app.adjustScrollPane(graphPane);
        graphPane.addComponentListener(this);
	graphPane.add(graphPanel);

	// Labels: add to page
	Component framesInLabel, framesOutLabel, framesDroppedLabel, errorsLabel;

	framesInLabel = new Label("Frames In");	
	framesOutLabel = new Label("Frames Out");	
	framesDroppedLabel = new Label("Frames Dropped");	
	errorsLabel = new Label("Errors");

	framesInLabel.setForeground(Color.green);
	framesOutLabel.setForeground(Color.blue);
	framesDroppedLabel.setForeground(Color.yellow);
	errorsLabel.setForeground(Color.red);

	graphTitlePanel.add(framesInLabel, null);
	graphTitlePanel.add(framesOutLabel, null);
	graphTitlePanel.add(framesDroppedLabel, null);
	graphTitlePanel.add(errorsLabel, null);

	// set up graph panel
	portGraphs = new Graph4[MAX_GRAPHS];
	graphActive = new boolean[MAX_GRAPHS];

	// A graph is made for all MAX_GRAPHS slots regardless of port count; each listens for presses
	// so mousePressed can open that port's panel.
	for (int k = 0; k < MAX_GRAPHS; k++) {
            portGraphs[k] = new Graph4(GRAPHWIDTH, GRAPHHEIGHT);
            portGraphs[k].addMouseListener(this);
	    graphActive[k] = false;
	}
	add(graphTitlePanel,
                    		new GridBagConstraints(0, 1,
                                1, 1, 0.0, 0.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 0));
	add(graphPane,
                    		new GridBagConstraints(0, 2,
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 80));

	faceCanvas.addMouseListener(this);

	// Checks the items matching the initial state: Performance (FP_PERFMON - 1) and Port States
	// (5).
	faceplateViewItems[FP_PERFMON-1].setState(true);
	faceplateViewItems[5].setState(true);
	faceplateViewItems[3].setEnabled(false); // disabled by default
	specialMenuItems[1].setEnabled(true);	// enable beacon toggle
	int j;
	for (j = 0; j < faceplateViewItems.length; j++) {
	    faceplateViewItems[j].addItemListener(this);
	}
	for (j = 0; j < specialMenuItems.length; j++) {
	    specialMenuItems[j].addActionListener(this);
	}
	// For VENDOR_SUN the Node Name view and both zoning views are disabled.
	if (app.getVendor() == MKIIApp.VENDOR_SUN){
	    faceplateViewItems[FP_NAMESVR-1].setEnabled(false);
            faceplateViewItems[8].setEnabled(false);
            faceplateViewItems[9].setEnabled(false);
	}
	isRefresh = true;
    }

    /**
     * Handles special-menu items, trace buttons and port-mode popup items, matched by reference.
     * Every action is ignored while the busy cursor is set, and most actions that change the
     * switch first require checkPrivs.
     */
    public void actionPerformed(ActionEvent ae) {
        Object component;
        UtilMsg msg;
        int vendor ;
        component = ae.getSource();

	if(app.busyCursorSet) {
	    return;
	}

	// Flash is refused while FP_FLASH is set. flsDnldfromTpl is cleared so flashDownload asks for
	// a file, and the work runs on its own thread because flashDownload blocks in wait until the
	// download ends.
	if (component == specialMenuItems[0]) { // flash
	    if (!app.checkPrivs(true)) {
		return;
	    }
	    if (!((state & FP_FLASH) == 0)) {
		return;
	    }
	    faceSwitch.topology.flsDnldfromTpl = false;
            // enters on flash thread.
	    flashDownloadThread = 
            new FlashDownloadThread(this);
	    flashDownloadThread.start();
	} else if (component == specialMenuItems[1]) { // beacon test
	    if (!app.checkPrivs(true)) {
		return;
	    }
	    // Beacon toggle: bit 0x40 (64) of the event state is flipped locally at once, and command
	    // 21 or 20 is sent to match; a reply to 21 repaints the canvas, and rescan blinks the
	    // beacon while the bit is set.
	    int status = faceSwitch.getEventState();
	    if ((status & 0x40) != 0) {
		faceSwitch.clearEventState(64);
		msg = new UtilMsg((byte)21, 0);
	    } else {
		faceSwitch.setEventState(64);
            	msg = new UtilMsg((byte)20, 0);
	    }
            msg.queueMsg(faceSwitch, this);
	} else if (component == specialMenuItems[2] // restore saved settings
		|| component == specialMenuItems[3]) { // restore default settings
            if (!app.checkPrivs(true)) {
	        return;
            }
	    // Both restores are refused when the topology holds more than one switch.
	    if (faceSwitch.topology.getSwitchCount() > 1) {
		app.showMsg(defaultErr, MKIIApp.MSG_INFO);
		return;
	    }
	    if (app.showMsg((component==specialMenuItems[3])? restoreDefaultMsg
				: restoreSavedMsg, MKIIApp.MSG_YNC)
			== MKIIApp.MSG_YES) {
		// The first request carries byte 20 set to 1 for the default config and 0 for the saved
		// one; a subcommand 7 request follows it.
		msg = new UtilMsg((byte)48, 0x08, 0x04);
		msg.getMsgData()[20] = (byte)((component==specialMenuItems[3])?1:0);
		msg.queueMsg(faceSwitch, this);
		msg = new UtilMsg((byte)48, 7, 0x0);
        	msg.queueMsg(faceSwitch, this);

		vendor = app.getVendor();
		// A VENDOR_SUN default restore also resends the current IP address, netmask, gateway, ARP
		// enable value 2 and ARP timeout at data offsets 16, 20, 28, 32 and 36, then lets the
		// topology reset the switch with mode changes.
		if (vendor == MKIIApp.VENDOR_SUN && component==specialMenuItems[3]) {
		   int iPv4Addr = Switch.inetToIp(
			app.getAddrByName(faceSwitch.netAddr.getHostAddress()));
		   int iPv4Subnet = faceSwitch.ipNetmask;
		   String gatewayAddr = faceSwitch.ipGateway.getHostAddress();
		   int iPv4Gateway = Switch.inetToIp(app.getAddrByName(gatewayAddr));
		   int arpTMO = ipArpTMO1;
		   int enableArp = 2;

		   msg = new UtilMsg((byte)-123, 24);
		   byte msgData[] = msg.getMsgData();
         	   UtilMsg.encodeInt(iPv4Addr, msgData, 16); 
         	   UtilMsg.encodeInt(iPv4Subnet, msgData, 20); 
         	   UtilMsg.encodeInt(iPv4Gateway, msgData, 28); 
         	   UtilMsg.encodeInt(enableArp, msgData, 32); 
         	   UtilMsg.encodeInt(arpTMO, msgData, 36); 
        	   msg.queueMsg(faceSwitch, this);

                   faceSwitch.topology.swResetWithModeChanges(1);
		}
		else {
            	   // Other cases send subcommand 9 and reset through resetSwitch, with isRefresh
            	   // set so the fields are reloaded afterwards.
            	   new UtilMsg((byte)48, 9, 0x00, 0x00).queueMsg(faceSwitch, this);
		   isRefresh = true;
		   resetSwitch();
		}
	    }
        } else if (component == specialMenuItems[4]) { // port stat counts reset
	    // Marks port statistics through portStatMark(-1) and tells the user that active-port
	    // counts are now zero.
	    faceSwitch.portStatMark(-1);
	    app.showMsg(portZero, MKIIApp.MSG_INFO);
	} else if (component == specialMenuItems[5]) { // clear zoning backup
            if (!app.checkPrivs(true)) {
	        return;
            }
	    if (app.showMsg(bkClrWrn, MKIIApp.MSG_YNC)
			== MKIIApp.MSG_YES) {
            	msg = new UtilMsg((byte)48, 10, 0);
            	msg.queueMsg(faceSwitch, this);
	    }
        } else if ( component == specialMenuItems[6] ) {
            if (!app.checkPrivs(true)) {
	        return;
            }
	    // isReset is set before the flash check, so it stays true even when the reset is refused
	    // or declined.
	    isReset = true;
            if ( (state & FP_FLASH) != 0 ) {
                app.showMsg( flashReset, MKIIApp.MSG_ERROR );
                return;
            }
            if ( app.showMsg( resetWarn, MKIIApp.MSG_YNC ) == MKIIApp.MSG_YES ) {
                resetSwitch();
            }
	} else if (bTraceButtons[0] != null && 
		(component == bTraceButtons[0]
	    || component == bTraceButtons[1]
	    || component == bTraceButtons[2]
	    || component == bTraceButtons[3])) {
	    if (component == bTraceButtons[0]) {
		msg = new UtilMsg((byte)11, 0);
		msg.queueMsg(faceSwitch, this);
	    } else if (component == bTraceButtons[1]) {
	        if (!app.checkPrivs(true)) {
	            return;
                }
		setTraceOptions(false);
	    } else if (component == bTraceButtons[2]) {
	        if (!app.checkPrivs(true)) {
	            return;
                }
		setTraceOptions(true);
	    } else if (component == bTraceButtons[3]) {
		saveTraceMsg(null);
	    }
	} else {
	    // check if a mode selection was chosen.
	    for (int i = 0; i < portMenuModes.length; i++) {
		// Popup mode chosen for menuPort. Example: item 4 (F-Ext16) becomes mode 6. If
		// verifyPortExtension returns another mode, nothing changes; outside VENDOR_SUN it may
		// also rewrite neighbouring ports in the same group of four.
		if (component == portMenuModes[i]) {
		    int mode = (i > 1) ? i + 2 : i + 1;  // by pass any spare ports

		    vendor = app.getVendor();
		    if(vendor != MKIIApp.VENDOR_SUN) {
                             if (verifyPortExtension(menuPort, mode, true) != mode) {
                                 app.showStatus(invExt, Color.red);
                                 return;
                             }
                             portModes[menuPort] = mode;
		    }
		    else { 
                             if (verifyPortExtension(menuPort, mode, false) != mode) {
                                 app.showStatus("You cannot transition an existing T-Port" 
					+ " to an SL or TL Port",Color.red);
                                 return;
                             }  
                             portModes[menuPort] = mode;
			}	

		    // The choice stays pending in portModes until applied; only the configuration view
		    // redraws at once.
		    if ((state & FP_PORTMASK) == FP_PORTCONF) {
                        faceCanvas.paintPorts(null);
                    }
		    return;
		}
	    }
	}
    }

    // ------------------------------------------------------------
    // Add a graph panel if needed
    // ------------------------------------------------------------
    private void addGraphs(boolean force) {

	// Decides which ports get a graph and lays them out four per row. Without force, a port counts
	// as active when logged in or in operational mode 9; newly active ports get a title, and any
	// change triggers a relayout. force skips that scan and relays out the current graphActive
	// flags.
	boolean reformat = false;

	if (!force) {
	    for (int i = 0; i < faceSwitch.totalPorts; i++) {
                int s = faceSwitch.getABSPortOperationalMode(i);
	        if (!faceSwitch.isPortLogin(i) && s != 9) {
		    if (graphActive[i]) {
		        reformat = true;
	            }
	            graphActive[i] = false;
	        } else if (!graphActive[i]) {
	            reformat = true;
		    graphActive[i] = true;
		    int link = faceSwitch.getrLink(i);
		    String name;
		    if (faceSwitch.portName[i] != null) {
			// Example: port index 2 named "disk" with remote link 0x10 gets "#3 disk" plus the
			// short mode text plus " > 10".
			name = "#" + (i+1) + " " +  faceSwitch.portName[i];
		    } else {
		    	name = "Port " + (i+1) + " ";
		    }
		    name += faceSwitch.getShortPortText(s);
		    if (link != 0) {
			name += " > " + Integer.toHexString(link);
		    }
		    portGraphs[i].setTitle(name);
		}
	    }
	}
	if (reformat == true || force) {
	    invalidate();
	    graphPanel.removeAll();
	    int pos = 0;
	    for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    	if (graphActive[i]) {
		    portGraphs[i].setSize(GRAPHWIDTH, GRAPHHEIGHT);
            	    // Grid position comes from the running count of shown graphs: the sixth (pos
            	    // 5) sits at column 1, row 1. Only column 0 gets a 10-pixel left inset.
            	    graphPanel.add(portGraphs[i],
                    		new GridBagConstraints((pos % GRAPHPERROW), 
						(pos / GRAPHPERROW),
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, (pos%GRAPHPERROW)==0? 10:0, 
								0, 0), 0, 0));
		    pos++;
		}
	    }
	    validate();
	}
    }

    /**
     * Sends subcommand 94 with the port at byte 20 and the mode at byte 21 for every port whose
     * pending MFS mode differs from the switch, updating the local cache right away rather than on
     * the reply. msg ends non-null only if at least one was sent, so subcommand 7 follows at most
     * once, and only when saving to NVM.
     */
    private void applyMFSChanges() {
	UtilMsg msg = null;
	byte msgData[];

	if (MFSModes == null) {
	    return;
	}

	for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    if (faceSwitch.getPortMFS(i) != MFSModes[i]) {
	    	msg = new UtilMsg((byte)48, 94, 4);
	    	msgData = msg.getMsgData();
	    	msgData[20] = (byte)i;
	    	msgData[21] = (byte)(MFSModes[i]);  // mode command
	        faceSwitch.setPortMFS(i, MFSModes[i]);
		msg.queueMsg(faceSwitch, this);
	    }
	}
	if (msg != null && saveChangesToNVM) {
	    new UtilMsg((byte)48, 7, 0x0).
                        queueMsg(faceSwitch, this);
	}
    }

    // ------------------------------------------------------------
    // Send a memory read/write request built from the memory panel fields
    // ------------------------------------------------------------
    private void applyMemoryRequest() {
	// Reads the memory-view inputs and sends one read or write request. Address and length are
	// hexadecimal; any parse failure shows invalErr and sends nothing. A length above
	// MEM_MAXENTRIES is cut to it and written back, so 1f4 becomes fa.
	try {
	    memSize = cbMemSize.getSelectedIndex();
	    memType = cbMemRW.getSelectedIndex();
	    memAddr = Long.parseLong(tfMemTFs[0].getText(), 16);
	    memLength = Integer.parseInt(tfMemTFs[1].getText(), 16);

	    if (memLength > MEM_MAXENTRIES) {
		memLength = MEM_MAXENTRIES;
		tfMemTFs[1].setText(Integer.toHexString(memLength));
	    }
	} catch (Exception e) {
	    app.showMsg( invalErr, MKIIApp.MSG_ERROR );
	    return;
	}
	// Commits a cell still being edited so its value is in memData before the write payload is
	// built.
	memTable.completeEdit();

        // Request type is memType * 3 + memSize + 1: reads are 1 to 3 and writes 4 to 6, the same
        // ranges receiveResponse treats as memory data and as plain acknowledgements. Example:
        // write word is 1 * 3 + 1 + 1 = 5.
        byte requestType = (byte)(memType * 3 + memSize + 1);

	int msgSize = 8;
	// A write carries its data too: ten words make 8 + 10 * 2 = 28 bytes.
	if (memType == 1) {
	    msgSize += (memLength * (1 << memSize));
	}
	UtilMsg msg = new UtilMsg(requestType, msgSize);
        byte msgData[] = msg.getMsgData();
	UtilMsg.encodeUnsignedInt(memAddr, msgData, 16);
	UtilMsg.encodeInt(memLength, msgData, 20);

	// overwrite data only if an update.
	if (memType == 1) {
	    // Values go from byte 24 on, each 1, 2 or 4 bytes wide by memSize.
	    for (int i = 0; i < memLength; i++) {
	        if (memSize == 0) {
		    msgData[24+i] = (byte)memData[i];
	        } else if (memSize == 1) {
		    UtilMsg.encodeShort((int)memData[i], msgData, 24+(i*2));
		} else if (memSize == 2) {
		    UtilMsg.encodeUnsignedInt(memData[i], msgData, 24+(i*4));
		}
	    }
	}

        msg.queueMsg(faceSwitch, this);
    }

    // ------------------------------------------------------------
    // Apply the port modes selected on the faceplate.
    // if a value has been changed, send the appropriate message
    // ------------------------------------------------------------
    private boolean applyModeChanges() {

	// Sends the pending port modes and returns true only when a change needs a reconfigure and the
	// changes were also saved to NVM; declining the reconfigure prompt returns false with nothing
	// sent. A first pass looks for a T-port moving to mode 10, and a second pass sends the
	// per-port requests and fills modeCmd.
	int offsetChanges = 0;
	UtilMsg msg = null;
	byte msgData[];
	boolean resetRequired = false;

	if (portModes == null) {
	    return(false);
	}

	// check if stage type was changed.

        if(app.getVendor() == MKIIApp.VENDOR_SUN) {
	    // VENDOR_SUN only: choosing stage index 0 when it differs from the current type marks every
	    // port to be reset to SL mode after the apply.
	    byte oldType = (byte)(faceSwitch.getChassisMode() & 0xff);
	    if (oldType == 1) {
		oldType = (byte)faceSwitch.ccStageType;
	    }
	    byte newType = (byte)cbStageType.getSelectedIndex();
	    if (newType == 1) {
		newType = 2;
	    }
	    if (newType == 0 && newType != oldType) {
	        sunSLPortModeFlag = true;
	    }
        }

	int oldType, newType;
	// The loop stops at the first port found needing a reconfigure: type 3 going to mode 10 maps
	// to command 2.
	for (int i = 0; !resetRequired && i < faceSwitch.totalPorts; i++) {
	    oldType = faceSwitch.getPortType(i);
	    newType = portModes[i];
	    if (oldType != newType) {
		if (oldType == 3) { // T Port
		    byte mod = (byte)((newType==10)? 2 :
				(newType==9)? 3 : 1);
		    if (mod == 2) {
			resetRequired = true;
		    }
		}
	    }
	}
	if (resetRequired) {
	    if (app.showMsg(okToReconfMsg, MKIIApp.MSG_YNC) != 
		MKIIApp.MSG_YES) {
		return(false);
	    }
	}

	modeCmd = new byte[faceSwitch.totalPorts];

	for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    modeCmd[i] = 0;
	    oldType = faceSwitch.getPortType(i);
	    newType = portModes[i];
	    if (oldType != newType) {
		offsetChanges = 1;
        	// Modes 1, 6, 7 and 8 send subcommand 92 and modes 2, 4 and 5 send 93, both with the
        	// port at byte 20; other modes skip this step.
        	if (newType == 1  ||   
		    newType==6 || newType==7 || newType==8) {
        	    msg = new UtilMsg((byte)48, 92, 4);
		    msgData = msg.getMsgData();
		    msgData[20] = (byte)(i);  // port number
		    msg.queueMsg(faceSwitch, this);

		} else if (newType == 2 || newType == 4 || newType == 5) { 
        	    msg = new UtilMsg((byte)48, 93, 4);
		    msgData = msg.getMsgData();
		    msgData[20] = (byte)i;  // port number
		    msg.queueMsg(faceSwitch, this);
		}

		// source routing here.
		int srcType = 1;
		// For switches other than isS4_2 and any mode but 10, subcommand 99 follows with a routing
		// type at byte 21: 6 for mode 6 on a port off a group-of-four boundary, 4 or 5 for those
		// modes, else 1. Example: port 5 set to mode 6 gives 6.
		if (faceSwitch.isS4_2() != true) {
		    if (newType != 10) {
			     msg = new UtilMsg((byte)48, 99, 4);
			     msgData = msg.getMsgData();
			     msgData[20] = (byte)(i); // port number
			     if ((newType==6)&&((i&0x03) != 0)){
				     srcType = 6;
			     } else if (newType == 4){
				     srcType = 4;
			     } else if (newType == 5){
			 	     srcType = 5;
			     }

			     msgData[21] = (byte)srcType;  //sr mode.

			     msg.queueMsg(faceSwitch, this);
		    }

		    // VENDOR_SUN mode 5 also sends subcommand 103 with byte 24 set and 31 zeroed 8-byte
		    // values from byte 32, then subcommand 108 for the same port.
		    if(app.getVendor() == MKIIApp.VENDOR_SUN && newType == 5) {
			 msg = new UtilMsg((byte)48, 103, 256+4);
			 msgData = msg.getMsgData();
			 msgData[20] = (byte)i; // port number
			 msgData[24] = 0x01; // always set
			 for (int j = 0; j < 31; j++) {
			    UtilMsg.encodeLong(0, msgData, 32+(j*8));
			 }
			 msg.queueMsg(faceSwitch, this); 
			 msg = new UtilMsg((byte)48, 108, 4);
			 msgData = msg.getMsgData();
			 msgData[20] = (byte)i; // port number
			 msg.queueMsg(faceSwitch, this);
		    }
	        }

		// Command byte: 2 for mode 10, 3 for mode 9, 1 otherwise. It is sent with subcommand 84,
		// or 85 when a reconfigure is required, and kept in modeCmd for applySwitchChanges.
		modeCmd[i] = (byte)((newType==10)? 2 :
                                        (newType==9)? 3 : 1);

		if (srcType == 6) {
			modeCmd[i] = 1;
		}

		if (!resetRequired) {
        	    msg = new UtilMsg((byte)48, 84, 4);
		} else {
		    msg = new UtilMsg((byte)48, 85, 4);
		}
		msgData = msg.getMsgData();
		msgData[20] = (byte)i;
		msgData[21] = modeCmd[i];
	        msg.queueMsg(faceSwitch, this);
	    }
	}
	// With at least one change and saving on, subcommand 102 (not on isS4_2) and then 6, or 7 when
	// a reconfigure is required, are sent. With saving off the result is false even when a
	// reconfigure was required.
	if (offsetChanges != 0 && saveChangesToNVM) {
	    if (faceSwitch.isS4_2() != true) {
		msg = new UtilMsg((byte)48, 102, 0);
                msg.queueMsg(faceSwitch, this);
	    }
	    if (!resetRequired) {
        	msg = new UtilMsg((byte)48, 6, 0x0);
	    } else {
        	msg = new UtilMsg((byte)48, 7, 0x0);
	    }
	    msg.queueMsg(faceSwitch, this);
	    return(resetRequired);
	}
	return(false);
    }

    // ------------------------------------------------------------
    // Apply parameters from the editable external chassis configuration.
    // if a value has been changed, send the appropriate message
    // ------------------------------------------------------------
    private boolean applySwitchChanges(boolean modePending) {

        // Validates and sends the chassis parameters, returning whether a fabric-wide reconfigure
        // is wanted. Switches without chassis params return false at once. A declined prompt
        // returns false before the chassis message is queued, though pending MFS changes may
        // already have been sent; a non-numeric field ends in paramErr.
        if (!faceSwitch.hasChassisParams) {
	    return(false);
	}

	boolean safeToApply = true;
	boolean issueBroadcast = false;
	UtilMsg msg = null;
	UtilMsg mSave = null;
	UtilMsg mMode = null;
	byte msgData[];

	try {
	    // Current stage type: the low byte of the chassis mode, or ccStageType when that mode is 1
	    // without SL zoning; an unknown -1 counts as unchanged.
	    byte oldType = (byte)(faceSwitch.getChassisMode() & 0xff);
	    if (oldType == 1 && faceSwitch.getSLZoningFlag() == 0) {
		oldType = (byte)faceSwitch.ccStageType;
	    }
            // Byte.parseByte rejects anything above 127, which lands in the NumberFormatException
            // handler; values that parse are then range-checked: chassis 0 to 63, fabric 0 to 15,
            // and not both zero.
            byte newNum = Byte.parseByte(tfChassisNum.getText());
            byte newFab = Byte.parseByte(tfFabricID.getText());
	    byte newType = (byte)cbStageType.getSelectedIndex();
	    if (oldType == (byte)-1) {
		oldType = newType;
	    }

	    // Admin mode is the choice index plus 1, the inverse of the mapping in copyActiveParams.
	    byte mode = (byte)(cbAdminMode.getSelectedIndex()+1);
	    int type = 1;
	    int rt = Integer.parseInt(tfRTTOV.getText());
	    int at = Integer.parseInt(tfRATOV.getText());
	    int et = Integer.parseInt(tfEDTOV.getText());

	    if (newNum == 0 && newFab == 0) {
		app.showMsg(zeroIdsErr, MKIIApp.MSG_ERROR);
		return(false);
	    }
	    if (newNum > 63 || newNum < 0
		|| newFab > 15 || newFab < 0) {
		app.showMsg(idRangeErr, MKIIApp.MSG_ERROR);
		return(false);
	    }


	    // make sure new chassis id does not conflict w/ existing switch.

	    Topology topo = MKIIApp.getAppTopology(0);
	    Switch sTmp;

	    // Another switch in the first topology already using the new chassis number blocks the
	    // apply.
	    for (int j = 0; (sTmp = topo.getSwitchAt(j)) != null; j++) {
		if (sTmp != faceSwitch) { // another switch in network
		    if (sTmp.chassisNum == newNum) {
		        safeToApply = false;
		        break;
		    }
		}
	    }
	    if (!safeToApply) {
		app.showMsg( chassisIdErr, MKIIApp.MSG_ERROR );
		return(false);
	    }

	    if (faceSwitch.chassisNum != newNum) {
		app.switchChassisIdChange = true;
	    }

	    // Pending MFS edits are sent first if any port differs.
	    if (MFSModes != null) {
	        for (int i = 0; i < faceSwitch.totalPorts; i++) {
	            if (MFSModes[i] != faceSwitch.getPortMFS(i)) {
			applyMFSChanges();
			break;
	            }
	        }
	    }

	    // Any change to chassis number, fabric ID, stage type or admin mode needs a broadcast
	    // reconfigure; an admin-mode change is confirmed first and also flags a topology reset.
	    if (newNum != faceSwitch.ccChassisNum
		|| newFab != faceSwitch.ccFabricId
		|| newType != oldType
		|| mode != faceSwitch.ccAdminMode) {
		issueBroadcast = true;
            } 

	    if (mode != faceSwitch.ccAdminMode) {
		if (app.showMsg(warnStr, MKIIApp.MSG_YNC)
			!= MKIIApp.MSG_YES) {
		    return(false);
		}
		resetTopology = true;
	    }

            // VENDOR_SUN: a mode change is found by comparing the selected stage index with the
            // current chassis mode and, for versions other than "303", the SL zoning flag. When
            // confirmed, subcommand 57 gets byte 20 = 2 for index 2 else 1, and byte 21 = 1 for
            // index 1 else 0.
            if (app.getVendor() == MKIIApp.VENDOR_SUN) {
		 boolean modeChanged = false;
		 byte selType = (byte)cbStageType.getSelectedIndex();
		 byte curMode = (byte)(faceSwitch.getChassisMode() & 0xff);

		 byte slZoningMode = (byte)(faceSwitch.getSLZoningFlag() & 0xff);

                 if(flashVerStr.equals("303")) {
		     if( (curMode==2) && (selType != 2) ) {
			modeChanged = true;
		     } 
		     else if((curMode==1) && (selType != 1)) {
			modeChanged = true;
		     }
		 } else {
		     if( (curMode==2) && (selType != 2) ) {
			modeChanged = true;
		     } 
		     else if((curMode==1) && (slZoningMode==1) && (selType != 1)) {
			modeChanged = true;
		     } 
		     else if((curMode==1) && (slZoningMode==0) && (selType != 0)) {
			modeChanged = true;
		     }
		 }

		if (modeChanged) {
		   if (app.showMsg(resetQ, MKIIApp.MSG_YNC)
			!= MKIIApp.MSG_YES) {
			  return(false);
		   }
		   needsReset = true;
                   mMode = new UtilMsg((byte)48, 57, 4);
                   msgData = mMode.getMsgData();
                   msgData[20] = (selType==2)? (byte)2 :(byte)1;
                   msgData[21] = (byte)((selType==1)? 1:0);
                }
	    } else {
	       // Other vendors treat any stage-type change as a mode change needing an NVM save and a
	       // reset, with byte 20 = 2 for index 2 and 1 otherwise.
	       if ( newType != oldType ) {
		    if (app.showMsg(resetQ, MKIIApp.MSG_YNC)
			!= MKIIApp.MSG_YES) {
			return(false);
		    }
		    needsReset = true;
	    	    mMode = new UtilMsg((byte)48, 57, 4);
		    msgData = mMode.getMsgData();
		    msgData[20] = (newType == 2)? (byte) 2 : (byte) 1;
	        }
	    }

	    // Broadcast changes use subcommand 5 with save subcommand 7; otherwise 4 with save 6. With
	    // no broadcast but port changes pending a reconfigure, cancelReconfig keeps toolbarButtons
	    // from sending its reconfigure request.
	    if (issueBroadcast) {
		resetTopology = true;
                mSave = new UtilMsg((byte)48, 7, 0x0);
                msg = new UtilMsg((byte)48, 5,
                                faceSwitch.totalPorts+20 );                   
	    } else {
		if (modePending) {
		    cancelReconfig = true;
		}
                mSave = new UtilMsg((byte)48, 6, 0x0);
                msg = new UtilMsg((byte)48, 4,
                                faceSwitch.totalPorts+20);
	    }

            // The toolbar stays disabled until receiveResponse re-enables it on the reply to
            // subcommand 5 or on a timeout.
            if (resetTopology && isActive) {
                app.toggleToolbar(false);
            }

	    if (msg != null) {
	        msgData = msg.getMsgData();
	        // Layout: byte 20 port count, 21 type 1, 22 chassis number, 23 stage type (0 for
	        // VENDOR_SUN, and index 2 also sent as 0), 24 fabric ID, 25 admin mode, then R_T_TOV
	        // at 28, R_A_TOV at 32, E_D_TOV at 36 and one admin byte per port from 40.
	        msgData[20] = (byte)(faceSwitch.totalPorts);  // may change ports
	        msgData[21] = (byte)type;
	        msgData[22] = newNum;
                if (app.getVendor() == MKIIApp.VENDOR_SUN) {
                    msgData[23] = 0;
                } else {
                    msgData[23] = (byte)((newType==2)?0:newType); //check for crossconnect
                }
	        msgData[24] = newFab;
	        msgData[25] = mode;
                UtilMsg.encodeInt(rt, msgData, 28);
        	UtilMsg.encodeInt(at, msgData, 32);
        	UtilMsg.encodeInt(et, msgData, 36);

		int sz = faceSwitch.totalPorts;
		int spos = 40;
		// Each port keeps its active admin state unless modeCmd holds a nonzero command for it.
		// Example: 16 ports fill bytes 40 to 55.
		for (int i = 0; i < sz; i++) {
        	    msgData[spos+i] = (byte)
			faceSwitch.getPortActiveAdminState(i);
		    if (modeCmd != null && modeCmd[i] != 0) {
			msgData[spos+i] = modeCmd[i];
		    }
		}
	        msg.queueMsg(faceSwitch, this);
		if (saveChangesToNVM) {
	            mSave.queueMsg(faceSwitch, this);	  
		}
	    }

	    // The mode message goes after the parameters. Without one, a broadcast not tied to pending
	    // port changes is confirmed with pendMsg, and a no turns the broadcast off.
	    if (mMode != null) {
		mMode.queueMsg(faceSwitch, this);
            } else if (issueBroadcast && !modePending) {
		if (app.showMsg(pendMsg, MKIIApp.MSG_YNC)
			!= MKIIApp.MSG_YES) {

		    issueBroadcast = false;
		}
	    }

	    if (msg != null) {
		app.showStatus(chasReqSent, Color.white);
	    }
	    // Pushes the next performance poll back by one interval.
	    graphTimer += GRAPHTIMER;
	    return(issueBroadcast);

	} catch (NumberFormatException e2) {
	    app.showMsg( paramErr, MKIIApp.MSG_INFO );
	}
	return(issueBroadcast);
    }


    // --------------------------------------------------------------
    // on component resize change spacing of graphing area.
    // --------------------------------------------------------------
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    /**
     * Graph pane resizes put every port's graph back to its fixed size before relayout, so the
     * grid keeps GRAPHWIDTH by GRAPHHEIGHT cells.
     */
    public void componentResized(ComponentEvent e) {
	graphPane.invalidate();
	for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    portGraphs[i].setSize(GRAPHWIDTH, GRAPHHEIGHT);
	}
	graphPane.validate();
    }
    public void componentShown(ComponentEvent e) {}

//   --------------------------------------------------------------
//    copy the active parameter variables into the selection fields.
//    --------------------------------------------------------------
    private void copyActiveParams() {
// Copies the switch's cached chassis values into the edit fields once per refresh request: both
// flags are cleared first, so later replies leave user edits alone until isRefresh or
// changedByBinding is set again.
if (isRefresh || changedByBinding) {
	isRefresh = false;
	changedByBinding = false;
	if (faceSwitch.hasChassisParams) {
	    tfChassisNum.setText(Byte.toString(faceSwitch.ccChassisNum));
	    tfFabricID.setText(Byte.toString(faceSwitch.ccFabricId));
	    // Admin mode is stored 1-based and the choice is 0-based.
	    cbAdminMode.select(faceSwitch.ccAdminMode-1);
	    tfRTTOV.setText(Integer.toString(faceSwitch.ccRTTOV));
	    tfRATOV.setText(Integer.toString(faceSwitch.ccRATOV));
	    tfEDTOV.setText(Integer.toString(faceSwitch.ccEDTOV));
            if (app.getVendor() != MKIIApp.VENDOR_SUN) {
		// Stage index 2 is forced for chassis mode 2; otherwise ccStageType selects the item.
		cbStageType.select((faceSwitch.getChassisMode()==2)? 2 : faceSwitch.ccStageType);
            } else {
		// VENDOR_SUN maps chassis mode 2 to index 2, mode 1 with SL zoning to 1 and the rest to 0;
		// version "303" offers only 2 or 1. In SL zoning the Node Name view is disabled.
		if(flashVerStr.equals("303")) {
			if( faceSwitch.getChassisMode() == 2) {
				cbStageType.select(2);
			} else {
			  cbStageType.select(1);
			  faceplateViewItems[1].setEnabled(false);
		        }
		} else {
		   cbStageType.select(
		      (faceSwitch.getChassisMode()==2)? 2 :
			(faceSwitch.getChassisMode()==1) && 
		 	 	(faceSwitch.getSLZoningFlag() == 1)? 1 : 0);
		   if( (faceSwitch.getChassisMode() == 1) &&
	  		  (faceSwitch.getSLZoningFlag() == 1)) {
		   	faceplateViewItems[1].setEnabled(false);
		   } else {
			faceplateViewItems[1].setEnabled(true);
		   }
	         }
	    }
	}
      }
}

    // ----------------------------------------------------------------
    // PUBLIC flash download switch code
    // ----------------------------------------------------------------
    public void flashDownload() {
	// Runs on FlashDownloadThread: picks and reads the flash file, checks it, may ask to switch to
	// hub mode, then sends the first chunk and waits while sendFlash carries the rest. Early exits
	// for a missing, unreadable or failing file set flsDnldSuccess to false.
	File flashFile;
	FileInputStream fis;

        // VENDOR_SUN downloads started from the topology use the topology's file path; all others
        // ask with a load dialog filtered on fls.
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
            if (faceSwitch.topology.flsDnldfromTpl) {
	    	flashFile = faceSwitch.topology.flsFilePath;
            } else {
		flashFile = app.getFile(flashFilter, FileDialog.LOAD);
	    }
	} else {
	    flashFile = app.getFile(flashFilter, FileDialog.LOAD);
	}
	if (flashFile == null) {
	    flsDnldSuccess = false;
	    return;
	}
	try {
	    // File-access privileges are requested through PrivilegeManager and PolicyEngine before
	    // opening the file; any exception in this block reports flashFERR.
	    PrivilegeManager.enablePrivilege ("UniversalFileAccess");
            PolicyEngine.assertPermission(0);
	    fis = new FileInputStream(flashFile);
	    if (!flashFile.exists() || !flashFile.isFile() || !flashFile.canRead()) {
		fis.close();
		flsDnldSuccess = false;
		app.showMsg(flashFERR, MKIIApp.MSG_INFO);
		return;
	    }
	    // The whole file is read with one read call into a buffer of the file's length.
	    flashData = new byte[(int)flashFile.length()];
	    flashFileName = flashFile.getName();
	   	
	    fis.read(flashData);
	    fis.close();
	} catch (FileNotFoundException ex) {
	    flsDnldSuccess = false;
	    app.showMsg( flashFERR, MKIIApp.MSG_ERROR );
	    return;
	} catch (Exception ex) {
	    flsDnldSuccess = false;
	    app.showMsg( flashFERR, MKIIApp.MSG_ERROR );
		ex.printStackTrace();
	    return;
	}
	
	// Check flash.  Slightly different algorithm for IP and FC parts,
	// also allow for 16 port flash.
	int num0 = 0xaa;
	int num1 = 0xcc;
	int chk;

	// isS4_2 uses the unsigned byte sum modulo 256: bytes 0xff and 0x02 give 257 & 0xff = 1.
	if (faceSwitch.isS4_2()) {
	    int sum = 0;
	    for (int i = 0; i < flashData.length; i++) {
		sum += (flashData[i]<0)? flashData[i]+256 : flashData[i];
	    }
	    chk = sum & 0xff;
	} else {
	    chk = 0;
	    // Pairs bytes into 16-bit little-endian words and rotates the running sum right by one bit
	    // each step. The last byte of a file with an odd length is a word with a zero high byte.
	    for (int i = 0; i < flashData.length; i+=2) {
            	// Example: data {0x01, 0x00} gives sum 1, then chk = (1 & 1) << 15 | 1 >> 1 =
            	// 0x8000.
            	int sum = (chk + ((flashData[i]) & 0xff
                	| (i+1 < flashData.length ? flashData[i+1] << 8 : 0) & 0xff00)) & 0xffff;
            	chk = (sum & 1) << 15 | sum >> 1;
            }
	    // The result must equal one of two fixed values; a 16-port switch on this path uses a
	    // different pair.
	    if (faceSwitch.totalPorts == 16) {
		num0 = 0x0a16;
		num1 = 0x0c16;
	    }
	}

	if (chk != num0 && chk != num1) {
	    flsDnldSuccess = false;
            app.showMsg( flashFERR, MKIIApp.MSG_INFO );
	    return;
	}
	// Topology downloads for VENDOR_SUN read the version from the file tail: the byte at length -
	// 5 as hex, leading letters dropped, times 100 plus the byte at length - 4. Example: 0x03 and
	// 4 give 304. Only 303 or 304 pass, and 304 is required when the topology counts more than one
	// switch.
	if (app.getVendor() == MKIIApp.VENDOR_SUN 
		&& faceSwitch.topology.flsDnldfromTpl) {
	    int flsSize = flashData.length;
	    String hexVer = Integer.toHexString(flashData[flsSize-5]);
	    byte flsVerNum = flashData[flsSize-4];
	    byte flsGk = flashData[flsSize-3];	
	    byte partNum = flashData[flsSize-7];

	    // strip leading hex letters, e.g. "e5" -> "5"
	    while (Character.isLetter(hexVer.charAt(0))) {
		hexVer = hexVer.substring(1);
	    }

	    int flsFWVerNum = Byte.parseByte(hexVer)*100+flsVerNum;

	    if (faceSwitch.topology.flsDnldfromTpl) {
		if (flsFWVerNum < 303 || flsFWVerNum > 304) {
		    flsDnldSuccess = false;
		    app.showMsg( flashFERR, MKIIApp.MSG_INFO );
		    return;
		}
		if (faceSwitch.topology.swCnt > 1 && flsFWVerNum != 304) {
		    flsDnldSuccess = false;
		    app.showMsg( flashFERR, MKIIApp.MSG_INFO );
		    return;
		}
            }
	}
	
	// Manual VENDOR_SUN downloads look at the low nibble of the byte at length - 5 and the byte at
	// length - 4; the pair 3 and 2 on a switch not in chassis mode 2 asks to change to hub mode
	// (subcommand 57, byte 20 = 2), and a no stops the download.
	if (app.getVendor() == MKIIApp.VENDOR_SUN) {
	    int flsVer = 0;
	    if (!faceSwitch.topology.flsDnldfromTpl) {
	    	int flsSize = flashData.length;
	    	flsVer = flashData[flsSize-5] & 0x0f;
	    	int flsRev = flashData[flsSize-4];
            if ((flsVer == 3) && (flsRev == 2)) {
	    	    if(faceSwitch.getChassisMode() != 2) {  // apply hub mode
                    if (app.showMsg(flashVERR, MKIIApp.MSG_YNC)
                            == MKIIApp.MSG_YES) {
            	        UtilMsg msg = new UtilMsg((byte)48, 57, 4);
            	        byte msgData[] = msg.getMsgData();
            	        msgData[20] = (byte)2;
			        msg.queueMsg(faceSwitch, this);
			} else {
			   return;
		        }
		    }
	        }
            }
	}
	
	setBusyCursorEnabled(true);
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
            if (!faceSwitch.topology.flsDnldfromTpl) {
	        app.showStatus(flashStartMsg, Color.yellow);
            }
        } else {
	    app.showStatus(flashStartMsg, Color.yellow);
        }

	// From here FP_FLASH blocks another download and a reset; Default Config stays disabled until
	// sendFlash ends the run.
	state |= FP_FLASH;
	specialMenuItems[3].setEnabled(false);
	flsDnldSuccess = false;
	flashDp = 0;
	flashSeqNo = 0;
	repaint();
	// Sends chunk 0; each later chunk is sent from receiveResponse on the reply to the one before.
	sendFlash(null);
	// Blocks the download thread until sendFlash calls notifyAll, after the last chunk (success
	// set) or after a failure (FP_FLASH cleared), unless that came before the wait. The two catch
	// blocks swallow an interrupt or a monitor error, and the method then returns early.
	synchronized (this) { 
	    // until flash completes, don't return.
	    try {
		repaint();
	        while ((state & FP_FLASH) != 0 && !flsDnldSuccess) wait();
	    } catch (InterruptedException ite) {
	    } catch (IllegalMonitorStateException imse) {}
	}
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public java.lang.Class getColumnClass(Table t, int col) {
        // Every column of every table is reported as String.
        return(sNameSvrCols[0].getClass());
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public int getColumnCount(Table t) {
        // Name-server columns: 7 when isS4_2 or chassis mode 1, else 3. The memory table has an
        // address column plus 8 value columns; the statistics table shows two description-value
        // pairs per row.
        if (t == nsTable) {
	    if (faceSwitch.isS4_2() || faceSwitch.getChassisMode() == 1) {
                return(sNameSvrCols.length);
	    } else {
                return(sNameSvrSLCols.length);
	    }
        } else if (t == memTable) {
            return(9);
	} else if (t == wwnZoneTable) {
            return(wwnZoneCols.length);
	} else if (t == portZoneTable) {
            return(portZoneCols.length);
	} else {
	    return(STATS_COLS);
	}
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public String getColumnName(Table t, int col) {
        if (t == nsTable) {
	    if (faceSwitch.isS4_2() || faceSwitch.getChassisMode() == 1){
                return(sNameSvrCols[col]);
	    } else {
                return(sNameSvrSLCols[col]);
	    }
        } else if (t == memTable) {
	    // Memory headers are byte offsets within a line. Example: word size (stride 2) at memAddr
	    // 0x1004 gives "4", "6" and so on up to "12" for column 8 (2 * 7 + 4 = 18).
	    int stride = (memSize == 0)? 1: (memSize == 1)? 2: 4;
	    return(col==0? new String("Address") :
		Long.toHexString(stride*(col-1)+(memAddr&0x0f)));
	} else if (t == wwnZoneTable) {
            return(wwnZoneCols[col]);
	} else if (t == portZoneTable) {
            return(portZoneCols[col]);
	} else {
	    return(col==0? new String("Switch Statistics") : new String(" "));
	}
    }

    public Graph4 getGraphAt(int port) {
	return(portGraphs[port]);
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public int getRowCount(Table t) {
        if (t == nsTable) {
	    return(faceSwitch.nameServerOnlineSize());
        } else if (t == memTable) {
	    // Eight values per memory row, rounded up: length 20 gives 3 rows.
	    return((memLength + 7) / 8);
	} else if (t == wwnZoneTable) {
	    return(faceSwitch.nameServerOnlineSize());
	} else if (t == portZoneTable) {
	    return(portNames.length);
	} else {
	// return size() of stats array even if it hasn't been created yet
	// so auto sizing doesn't get messed up if we come back to screen
	// before an update.
	   return(faceSwitch.switchStats == null? 15: 
			(faceSwitch.switchStats.length+1)/2);
	}
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public java.lang.Object getValueAt(Table t, int row, int col) {
	// Supplies one cell per table, choosing the table by reference; a missing name-server entry
	// yields null.
	String s = new String();
        NameServer nsTmp;

        if (t == nsTable) {
	    nsTmp = faceSwitch.nameServerGetOnlineAt(row);
	    if (nsTmp == null) {
		return(null);
	    }
	    if (col == 0) {
		return(Integer.toString(row+1));
	    } else if (faceSwitch.isS4_2() || faceSwitch.getChassisMode() == 1){
		if (col == 1) {
	    	    return(new String
		    	(String.valueOf(nsTmp.portNumber+1)));
		} else if (col == 2) {
	    	    return(Integer.toHexString(nsTmp.fcAddr));
		} else if (col == 3) {
		    return(nsTmp.getPortType());
        	} else if (col == 4) {
		    // A zero port WWN shows blanks instead of the port and node pair.
		    if (nsTmp.portWWName != 0) {
            	        return(Long.toHexString(nsTmp.portWWName) 
			+ " " + Long.toHexString(nsTmp.nodeWWName));
		    }
		    return("   ");
		} else if (col == 5) {
                    WWNConvert wwnTmp = app.getCompany(nsTmp.nodeWWName);
                    return( wwnTmp == null ? null : wwnTmp.company);
                } else if (col == 6) {
		    return(nsTmp.getFC4Text(false));
		}
		return(nsTmp.getFC4Text(false));
	    } else {
		if (col == 1) {
        	    return(String.valueOf(nsTmp.portNumber+1));
		} else {
                    // The short layout shows only the low byte of the address.
                    return(Integer.toHexString(nsTmp.fcAddr & 0xff));
		}
	    }
        } else if (t == memTable) {
	    long address;
	    int digits = 0;
	    if (col == 0) {
		// Address column: memAddr plus row times eight elements. Example: dword size, row 2 gives
		// memAddr + 64.
		int stride = (memSize == 2)? 4 : (memSize == 1)? 2 : 1;
		address = memAddr + (row * (stride * 8));
	    } else {
	        // Values are zero-padded to 2, 4 or 8 hex digits by element size; slots past
	        // MEM_MAXENTRIES show empty text.
	        digits = (memSize == 0)? 2 : (memSize == 1)? 4 : 8;
		int offset = (row * 8) + (col - 1);
		if (offset >= MEM_MAXENTRIES) {
		    return("");
		}
		address = memData[offset];
	    }
	    String digit = Long.toHexString(address);
	    while (digit.length() < digits) {
		digit = "0" + digit;
	    }
	    return(digit);
        } else if (t == wwnZoneTable) {
	    nsTmp = faceSwitch.nameServerGetOnlineAt(row);
	    if (nsTmp == null) {
		return(null);
	    }

	    if (col == 0) {
		return(Integer.toString(row+1));
	    } else if (col == 1) {
		return(new String
		    (String.valueOf(nsTmp.portNumber+1)));
	    } else if (col == 2) {
		return(Long.toHexString(nsTmp.nodeWWName));
	    } else if (col == 3) {
                WWNConvert wwnTmp = app.getCompany(nsTmp.nodeWWName);
                return( wwnTmp == null ? null : wwnTmp.company);
	    } else if (col == 4) {
		// list of zones this device is a member of
		faceSwitch.topology.getZone();
		int sizeVar = faceSwitch.topology.getZone().getZoneSize(2);
		String wwnZoneStr = null;

		// Lists 1-based zone numbers whose entry has bit 0 set: zones 0 and 2 give "1,3", and none
		// gives "n/a".
		for (int zCnt = 0; zCnt < sizeVar; zCnt++) {
		    if ((nsTmp.getDeviceNsZone(zCnt) & 1) != 0) {
			if (wwnZoneStr != null) {
			    wwnZoneStr += ("," + (zCnt+1));
			} else {
			   wwnZoneStr = Integer.toString(zCnt+1);
			}
		    }
		}
                return(wwnZoneStr!=null?wwnZoneStr:"n/a");
	    }
	    return(null);
	} else if (t == portZoneTable) {
	        if (col == 0) {
			return(Integer.toString(row+1));
	    	} else if (col == 1) {
			return(portNames[row]);
	    	} else if (col == 2) {
			return(portTypes[row]);
		} else if (col == 3) {
			return(portZones[row]);
		}
	    	return(null);
	} else {
	      // Statistics are laid out two per row: index = row * 2 + col / 2, with even columns for
	      // descriptions and odd ones for values. Example: row 3, col 3 is the value of stat 7.
	      // With an odd count such as 29, row 14's right pair would be index 29 and is left blank.
	      int index = ((row * 2) + (col/2));
              if (faceSwitch.switchStats != null &&
		          faceSwitch.switchStats.length % 2 == 1 && 
		          faceSwitch.switchStats.length / 2 == row
		    && (col/2) >= 1) {
                 return(null);
              }
              return(col % 2 == 0? faceSwitch.getStatDescription(index) : 
                faceSwitch.switchStats == null? null :
                    Long.toString(faceSwitch.switchStats[index]));
	}
    }

    // -----------------------------------------------------------------
    // get port error statistics from switch.
    // -----------------------------------------------------------------
    public void hasPortErrors(Switch sw, int portNum, long xmt, long rcv) {
	// Callback from the port-statistics scan: an active graph gets the deltas of counters 0 and 1
	// along with the transmit and receive values; otherwise the graph panel is only repainted. For
	// vendors other than VENDOR_SUN the call is forwarded to fabrics with the recording settings
	// copied first.
	long newRT = 0, newTimer = 0;

	if (graphActive[portNum]) {
	  long delta = faceSwitch.portStatDelta(portNum, 0);
	  long deltaErrors = faceSwitch.portStatDelta(portNum, 1);
          portGraphs[portNum].addData(delta, deltaErrors , xmt, rcv);
        } else { // graph not active.
	    graphPanel.repaint();
        }
	if (app.getVendor() != MKIIApp.VENDOR_SUN) {
            fabrics.tmpRT = RTYPE;
            fabrics.tmpRM = RMODE;
            fabrics.FabRecTimer = RTIMER;
            fabrics.tmpFabFileName = FPFILENAME;
            fabrics.hasPortErrors(sw, portNum, xmt, rcv);
        }
    }

    // -----------------------------------------------------------------
    // get switch error statistics from switch.
    // -----------------------------------------------------------------
    public void hasSwitchErrors(Switch sw, long errors) {
	// The statistics table is refreshed only on a nonzero error value and only when it was built.
	if (errors != 0 && statsTable != null) {
	    statsTable.showValues();
	}
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public boolean isCellChanging(Table t, int row, int col) {
        // Tables are told that every cell may have changed, so each refresh redraws all of them.
        return(true);
    }

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public boolean isCellEditable(Table t, int row, int col) {
	// Only memory value cells are editable; setValueAt takes the edit.
	if (t == memTable) {
	    return(col != 0);
        }
	return(false);
    }

    // -----------------------------------------------------
    // code to handle panel transitions
    // -----------------------------------------------------
    public void itemStateChanged(ItemEvent e) {
        // View-menu handler. AWT unchecks a checkbox item clicked a second time, so each branch
        // re-checks its own item. Lower-pane items first call panelStateChange to remove the
        // current pane, then add their own; port-view items change the port bits and redraw the
        // canvas.
        int panelBits, portBits;
	Object component;

	panelBits = state & FP_MASK;
	portBits = state & FP_PORTMASK;
	component = e.getSource();
	Dimension s = app.getSize();
	// Both zoning flags are inverted on every event, so flags set when a zoning table was shown
	// now point at that table for the panelStateChange a new pane will call.
	inWWN = (inWWN? false : true);
	inPort = (inPort? false : true);

	if (component == faceplateViewItems[FP_PERFMON-1]) {
	    faceplateViewItems[FP_PERFMON-1].setState(true);

	    // Choosing the pane already shown does nothing.
	    if(panelBits == FP_PERFMON) {
		   return;
            }

	    panelStateChange();
	    state |= FP_PERFMON;
	    add(graphTitlePanel,
			new GridBagConstraints(0, 1, 
				1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(0,0,0,0), 0, 0));
	    add(graphPane, 
					new GridBagConstraints(0, 2,
                    1, 1, 1.0, 1.0,
                    GridBagConstraints.NORTH, 
					GridBagConstraints.BOTH,
                    new Insets(0,0,0,0), 0, 80));
	    validate();
	    repaint();
      } else if (component == faceplateViewItems[FP_NAMESVR-1]) {
	    faceplateViewItems[FP_NAMESVR-1].setState(true);
	    if(panelBits != FP_NAMESVR) {
		nameSvrInit();
	    } 
	} else if (component == faceplateViewItems[FP_TRACE-1]) { 
	    // Trace and memory panes need privileges; without them the item is unchecked again.
	    if (!app.checkPrivs(true)) {
		faceplateViewItems[FP_TRACE-1].setState(false);
		return;
	    }
	    if(panelBits == FP_TRACE) {
		faceplateViewItems[FP_TRACE-1].setState(true);
		return;
	    }
	    traceInit();
	} else if (component == faceplateViewItems[FP_MEM-1]) {
	    if (!app.checkPrivs(true)) {
		faceplateViewItems[FP_MEM-1].setState(false);
		return;
	    }
	   if(panelBits == FP_MEM) {
		faceplateViewItems[FP_MEM-1].setState(true);
		return;
	    }
	    memInit();
	} else if (component == faceplateViewItems[5]) {
	    faceplateViewItems[5].setState(true);
	    if (portBits != FP_PORTSTAT) {
		portStateChange(5);
	    	// Only the port bits change, so the lower pane stays as it is.
	    	state = (state & ~FP_PORTMASK) | FP_PORTSTAT;
            	faceCanvas.paintPorts(null);
	    }
	} else if (component == faceplateViewItems[6]) {
	    faceplateViewItems[6].setState(true);
	    if (portBits != FP_PORTMFS) {
		mfsInit(false);
	    }
	} else if (component == faceplateViewItems[7]) {
	    faceplateViewItems[7].setState(true);
	    if (portBits != FP_PORTCONF) {
		modeInit(false, true);
	    }
        } else if ( component == faceplateViewItems[8] ) {
	  // Zoning tables need zone data loaded by a visit to the zone screen and the matching group
	  // type.
	  Zone z = faceSwitch.topology.getZone();
	  if (!z.isZoneVisited || !z.wwngrp) {
	  	app.showStatus("To get Zoning information, visit ZONE screen at least once..", Color.yellow);
	  	faceplateViewItems[8].setState(false);
          	return;
	  }
          // Set so that the panelStateChange inside wwnZoneInit removes the port table; the
          // inversion at the top of the next event then points the flags at the WWN table.
          inWWN = true;
	  inPort = false;
	  wwnZoneInit();
          faceplateViewItems[8].setState(true);
       } else if( component == faceplateViewItems[9]) {
	  Zone z = faceSwitch.topology.getZone();
	  if (!z.isZoneVisited || !z.portgrp) {
	  	app.showStatus("To get Zoning information, visit ZONE screen at least once..", Color.yellow);
	  	faceplateViewItems[9].setState(false);
          	return;
          }
	  int sizeVar = faceSwitch.topology.getZone().getZoneSize(2);

          // Builds a comma list of 1-based zones per port: a port in zones 0 and 3 gets "1,4", and
          // a port in none gets an empty string.
          int sz = faceSwitch.totalPorts;
	  String portZoneStr[] = new String[sz];
	  StringBuffer pTmp = new StringBuffer();
	  
	  for (int i = 0; i < sz; i++) {
              for (int j = 0; j < sizeVar; j++) {
		  if (faceSwitch.getPortZone(2, j,i) == 1) {
			if (pTmp.length() == 0) {
			   pTmp.append(j+1);
			} else {
		           pTmp.append(",").append(j+1);
			}
		  }
              }
	      if (pTmp != null) {
	         portZoneStr[i] = new String(pTmp.toString());
	      } else {
	         portZoneStr[i] = null;
	      }
	      pTmp = new StringBuffer();
          }

	  // Counts ports with any zone, then packs the name, short type text and zone list of those
	  // ports into the three parallel arrays in port order.
	  int valid_sz = 0;
	  for(int tt, k = 0; k < portZoneStr.length; k++) {
              tt = portZoneStr[k].length();
	      if (tt != 0) {
		 valid_sz++;
	      }
	  }

	  if (valid_sz > 0) {
          	portNames = new String[valid_sz];
          	portTypes = new String [valid_sz];
          	portZones = new String [valid_sz];
	  	} else {
          	portNames = new String[0];
          	portTypes = new String [0];
          	portZones = new String [0];
          }
	   int portTmp = 0;
          for(int m = 0; m < portZoneStr.length; m++) {
              if(portZoneStr[m].length() != 0) {
                 portNames[portTmp] = faceSwitch.getPortName(m);

		 int portType = faceSwitch.getPortType(m);
		 portTypes[portTmp] = faceSwitch.getShortPortText(portType);

		 portZones[portTmp] = portZoneStr[m];
                 portTmp++;
              }
          }

	   	inPort = true;
	  	inWWN = false;
		  portZoneInit();
          faceplateViewItems[9].setState(true);
       }
    }
   
    // -----------------------------------------------------------
    // initialize a memory scan
    // -----------------------------------------------------------
    private void memInit() {
	// Shows the memory pane, building its controls on the first call: start address and length
	// default to 0, and memData gets MEM_MAXENTRIES slots.
	panelStateChange();
	state |= FP_MEM;
	if (memPanel == null) {
	    memPanel = new Panel();
	    memPanel.setLayout(new GridBagLayout());

            memTable = new Table(this, MKIIApp.boldFont,
                MKIIApp.smallFont, MKIIApp.smallFont);
            memPane = new ScrollPane();
            app.adjustScrollPane(memPane);
            memPane.add(memTable);
	    tfMemTFs[0].setText("0");
	    tfMemTFs[1].setText("0");

	    memData = new long[MEM_MAXENTRIES];

	    cbMemSize = new Choice();
	    cbMemSize.setFont(MKIIApp.smallFont);
	    cbMemSize.addItem("Byte");
	    cbMemSize.addItem("Word");
	    cbMemSize.addItem("DWord");
	    cbMemRW = new Choice();
	    cbMemRW.setFont(MKIIApp.smallFont);
	    cbMemRW.addItem("Read");
	    cbMemRW.addItem("Write");
	    memPanel.add(cbMemSize, 
		new GridBagConstraints(0, 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.SOUTH,
		GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 10, 0));
	    memPanel.add(cbMemRW, 
		new GridBagConstraints(1, 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.SOUTH,
		GridBagConstraints.NONE, new Insets(0, 10, 0, 70), 15, 0));

            memPanel.add(memPane, 
		new GridBagConstraints(0, 0, 7, 1, 
		    1.0, 1.0, GridBagConstraints.NORTH, 
		GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            for (int i = 0; i < 2; i++) {
	        memPanel.add(lMemLabels[i], new GridBagConstraints(
		    2+(i*2), 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 10), 0, 0));
	        memPanel.add(tfMemTFs[i], new GridBagConstraints(
		    3+(i*2), 2, 1, 1, 
		0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
		    new Insets(0, 0, 0, 40), 0, 0));
	    }
	}
        add(memPanel, new GridBagConstraints(
		0, 2, 1, 1, 1.0, 1.0,
		GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 80));
	validate();
	repaint();
    }

    // ------------------------------------------------------------
    // port mfs statics.  desired values set by local button presses.
    // ------------------------------------------------------------
    private void mfsInit(boolean useActive) {
	// Switches the canvas to the MFS view. The first call allocates MFSModes and forces a copy
	// from the switch; later calls with useActive false keep the user's pending edits.
	state = (state & ~FP_PORTMASK) | FP_PORTMFS;
	if (MFSModes == null) {
	    MFSModes = new int[faceSwitch.totalPorts];
	    useActive = true;
	}
	if (useActive) {
	    for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    	MFSModes[i] = faceSwitch.getPortMFS(i);
	    }
	}
	// The canvas is drawn at once only while the screen is active; otherwise the next paint shows
	// the new view.
	portStateChange(6);
	if (isActive) {
            faceCanvas.paintPorts(null);
	}
    }

    // ------------------------------------------------------------
    // port mode statics.  desired values set by local button presses.
    // ------------------------------------------------------------
    private void modeInit(boolean useActive, boolean startFlag) {

	// With startFlag the canvas switches to the configuration view; without it only the values are
	// refreshed. The first call allocates both mode arrays and forces a copy of the current port
	// types.
	if (startFlag) {
	    state = (state & ~FP_PORTMASK) | FP_PORTCONF;
	}
	if (portModes == null) {
	    portModes = new int[faceSwitch.totalPorts];
            prevPortModes = new int[faceSwitch.totalPorts];
	    useActive = true;
	}
	if (useActive) {
	    for (int i = 0; i < faceSwitch.totalPorts; i++) {
	    	portModes[i] = faceSwitch.getPortType(i);
	    }
	}
	if (startFlag) {
	    portStateChange(7);
	}
	// repaint rather than paintPorts, so the whole faceplate is redrawn on the next paint cycle.
	faceCanvas.repaint();
    }

    // -----------------------------------------------------------
    // DisplayPanel listeners
    // -----------------------------------------------------------
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    // ---------------------------------------------------------------
    // port selection, port mode/MFS changes and port mode menu
    // ---------------------------------------------------------------
    public void mousePressed(MouseEvent e) {
	// Handles presses on the canvas and on port graphs while the screen is active and not busy. A
	// double-click on the network icon opens network configuration; otherwise the press is mapped
	// to a port, and a right-click opens the mode menu while a left-click acts by the current port
	// view.
	Object component = e.getSource();
	int x = e.getX();
	int y = e.getY();

	if (!isActive) {
	    return;
	}
	if (app.busyCursorSet) {
	    return;
	}
	if (component == faceCanvas) {
	    // what display are we in?

	    int portBits = state & FP_PORTMASK;

	    int x1 = x;
	    int y1 = y;
	    int firstX, firstY, bump, secondX, secondY;
	    // Same geometry as FaceCanvas, chosen the other way round: 16 ports get the 16-port
	    // numbers, any other count the 8-port ones.
	    if (faceSwitch.totalPorts == 16) {
		firstX = 36;
		secondX = 66;
		bump = 65;
		firstY = 78;
		secondY = 59;
	    } else {
		firstX = 268;
		secondX = 307;
		bump = 79;
		firstY = 33;
		secondY = 11;
	    }

	    int clickCount = e.getClickCount();
	    if (clickCount > 1) {
                int mbX, mbY;

                // The icon is a 20-pixel square with its corner at ETH8 or ETH16 depending on
                // chassisType. isS4_2 switches without a source IP show noEthErr instead of the
                // network panel.
                if (faceSwitch.chassisType == 2) {
                    mbX = x-ETH8_X;
                    mbY = y-ETH8_Y;
                } else {
                    mbX = x-ETH16_X;
                    mbY = y-ETH16_Y;
                }
                if (mbX >= 0 && mbX <= ETH_SIZE
                    && mbY >= 0 && mbY <= ETH_SIZE) {
                    if (!faceSwitch.isSourceIp() && faceSwitch.isS4_2()) {
                        app.showMsg(noEthErr, MKIIApp.MSG_INFO);
                    } else {
                        if (faceSwitch.netConfig == null) {
                            faceSwitch.netConfig = new NetConfig(app, faceSwitch);
                        }
                        app.showZoomedPanel(faceSwitch.netConfig);
                    }
                    return;
                }
	    }

	    int thisRow = 0;
	    // Row by height: within 15 pixels below firstY is the even row, below secondY the odd row;
	    // anything else is ignored.
	    if (y1 >= firstY && y1 <= firstY+15) { // hack '15'
		thisRow = 0;
		x1 = x1 - firstX;
	    } else if (y1 >= secondY && y1 <= secondY+15) {
		thisRow = 1;
		x1 = x1 - secondX;
	    } else {
		return;
	    }
	    faceSwitch.selectedPort = -1;
	    int selected = -1, port = -1;
	    // Column by repeated subtraction of the pitch until the offset lands in a 41-pixel box.
	    // Example on 16 ports, x = 170 on the even row: 134, then 69, then 4, which matches at i =
	    // 2, so port 4.
	    for (int i = 0; i < faceSwitch.totalPorts/2; i++) {
		if (x1 >= 0 && x1 <= 41)
		{
			// found spot
			port = (i*2)+(thisRow == 1? 1 : 0);
			break;
		}
		x1 = x1 - bump;
	    }

	    // check if mouse3 was clicked, in which case show menu.
	    if ((e.isMetaDown() || e.getButton() == MouseEvent.BUTTON3) && port >= 0) {
	    	// Right-click: the menu opens unless the port is mode 3 on an isS4_2 switch (others
	    	// map 3 to 2 first) or a donor (mode 6 off a group-of-four boundary). The current
	    	// mode's item is starred: mode 6 gives menu index 4, "*F-Ext16". Items are enabled
	    	// from a fixed table or, for chassis mode 1 off isS4_2, by asking verifyPortExtension
	    	// without changing neighbours.
	    	if (portModes == null) {
	            modeInit(true, false);
	    	}
		int o = portModes[port];
		if (o == 3 && !faceSwitch.isS4_2()) {
		    o = 2;
                }

		if( (o != 3 ) &&
			((o != 6)|| ((port & 0x03) == 0x00)) ) {

		    int tmpPort = o >= 4? o-2 : o - 1;

		    menuPort = port; // save to reference later
		    boolean configArray[] = null;

		    if (faceSwitch.isS4_2()) {
			configArray = mkiiPortEnables;
		    } else if (faceSwitch.getChassisMode() != 1) {
			configArray = hubPortEnables;
		    } else {
			configArray = null; // enable ports by default
		    }

		    	int vendor = app.getVendor();
		     	for (int i = 0; i < portMenuModes.length; i++) {
				String label = portMenuModes[i].getLabel();
                                if (label.charAt(0) == '*') {
                                    label = label.substring(1);
                                }
				if(tmpPort == i)
                                    label = "*" + label;

                                portMenuModes[i].setLabel(label);
		    		int value = i>=2 ? i+2 : i+1;

		    		portMenuModes[i].setEnabled(configArray != null?
					configArray[i]:
			 		verifyPortExtension(port, value, false) == value);
		    		if(vendor == MKIIApp.VENDOR_SUN) {
		       		   if ((i >= 4) && (i <= 7)) {
		           		portMenuModes[i].setEnabled(false);
		       		   }

		       		   int slzone = faceSwitch.getChassisMode();
		       		   if (slzone == 1) {
		       			int cMode = faceSwitch.getSLZoningFlag();
		       			if ( (cMode == 1)|| (flashVerStr.equals("303"))) { 
		       			   portMenuModes[0].setEnabled(false); 
		       			   portMenuModes[1].setEnabled(false);
		       			   portMenuModes[3].setEnabled(false);
		       			} else {
		           		   portMenuModes[0].setEnabled(true);
		           		   portMenuModes[1].setEnabled(true);
		           		   portMenuModes[3].setEnabled(true);
		       			}
		       		   } else {	
		               	     portMenuModes[0].setEnabled(true);
		               	     portMenuModes[1].setEnabled(true);
		               	     portMenuModes[3].setEnabled(true);
		       		   }
		       		   if (faceSwitch.getPortType(port) == 3) {
		           		portMenuModes[3].setEnabled(false);
		                   }
           			   if (i == 8) {
                		      if(faceSwitch.flashRev > 0) {
		 			    String ver = Integer.toHexString(faceSwitch.flashRev);
                   			    if (Character.isLetter(ver.charAt(0))) {
                                	         ver = ver.substring(1);
                           		    }
                      			    String v = ver.substring(0,3);
                            		    if(v.equals("303")) {
                          			  portMenuModes[i].setEnabled(false);
                 			    }
		       			    }
				        }
                                    }  
                            }  

		    	modesMenu.show(faceCanvas, x, y);
		}
		return;
	    }

	    if (port >= 0) {
		// Status view: a port is selected only if its module code is below 7; otherwise the
		// selection is cleared.
		if (portBits == FP_PORTSTAT) {
		    // port is selected!
		    selected = (faceSwitch.getGBICCode(port) < 7)? port : -1;
		    faceSwitch.selectedPort = selected;
		} else if (portBits == FP_PORTMFS) {
		    // MFS cycle: 8-port switches step 0, 1, 3, 5, 0 and 16-port switches 0, 1, 2, 5, 0;
		    // the status bar shows the text for the new mode.
		    int o = MFSModes[port];
		    o++;
		    MFSModes[port] = o;
		    if (o == 2 && faceSwitch.totalPorts == 8) { // skip value 2
			MFSModes[port]++;
		    } else if (o == 3 && faceSwitch.totalPorts == 16 || o == 4) { // skip to 5
			MFSModes[port] = 5;
		    } else if (o > 5) { // back to beginning
			MFSModes[port] = 0;
		    }
	            app.showStatus(MFSTexts[MFSModes[port]], Color.white);
		} else if (portBits == FP_PORTCONF) {
		    // Ports in mode 3 on isS4_2 or in mode 15 cannot be changed; the status bar shows
		    // their type instead.
		    int o = portModes[port];
		    if (o == 3 && faceSwitch.isS4_2()
		    	|| o == 15) {
			app.showStatus(faceSwitch.getPortTypeText(o), Color.red);
			return;
		    }

		    // Each click moves a port to the next mode the switch allows. The allowed sequence
		    // depends on isS4_2, the chassis mode, and, for VENDOR_SUN, the chassis mode and
		    // firmware.
		    if (app.getVendor() != MKIIApp.VENDOR_SUN) {
		        // isS4_2 steps up and wraps 11 to 1, jumping to 9 from 3, or from 2 on ports 2 and
		        // 3 of each group of four on a 16-port switch. Chassis mode 1 wraps 11 to 1 and
		        // skips 3; a T-port skips 4 and 5 to 6; off-boundary ports jump 6 to 9 and refuse
		        // if already a donor, while boundary ports go through verifyPortExtension with
		        // neighbour updates. Other chassis modes cycle 4, 9, 10.
		        o++;
		        if (faceSwitch.isS4_2()) {
		            if (o == 11) {
		                o = 1;
		            }
			    if (o == 3
				|| o == 2 && faceSwitch.totalPorts == 16
				&& (port % 4) > 1) {
			       o = 9;
		            }
		        } else if (faceSwitch.getChassisMode() == 1) {
                            if (o == 11) {
                                o = 1;
                            }
                            if (o == 3) {
                                o++;
                            }
                            if (faceSwitch.getPortType(port) == 3) {
                                if (o == 4 || o == 5) {
                                    o = 6;
                                }
                            }
			    if ((port & 0x03) != 0x00) {
				if (o == 6) {
				    o = 9;
				}
				else if (portModes[port]==6) { // donor ports cannot be changed
				     	app.showStatus(donorError, Color.red);
					    return;
                                }
                            } else {
                                o = verifyPortExtension(port, o, true);
                            }
		        } else {
                            if (o == 11) {
                                o = 4;
                            }
                            if (o == 5) {
                                o = 9;
                            }
			    if (o < 4) {
				o = 4;
			    }
		        }
		    } else {
			// VENDOR_SUN: chassis mode 2, and mode 1 with SL zoning on version "304", toggle
			// between 4 and 10; mode 1 on "303" keeps the mode. Otherwise 1 goes to 2, then 4, 5,
			// 10 and back to 1; a port whose switch type is 3 goes from 2 or 4 straight to 10, and
			// "303" firmware uses 1 where 10 would be.
			o = portModes[port]; 
			if(faceSwitch.getChassisMode() == 2) {
				o = (o == 4)? 10 : 4;
			} else if (faceSwitch.getChassisMode() == 1 
				&& (faceSwitch.getSLZoningFlag() == 1) 
				&& (flashVerStr.equals("304"))) {
		
			    o = (o == 4)? 10 : 4;
			} else if (faceSwitch.getChassisMode() == 1 
					&& (flashVerStr.equals("303"))) {
			    if (o == 4) {
				o = 4;
			    }
			} else {
			   String ver = Integer.toHexString(faceSwitch.flashRev);
			   if (Character.isLetter(ver.charAt(0))) {
                                ver = ver.substring(1);
                    	   }
			   String v = ver.substring(0,3);
			   int op = faceSwitch.getPortType(port);
			   if (o == 1) {
				o = 2;
			   } else if (o == 2) {
				if( op == 3) {
				    if (v.equals("303")) {
				    	o = 1;
				     }
				     else {
				        o = 10;
				     }
				}
				else {
                                    o = 4;
				}
			   } else if (o == 4) {
				if(op == 3) {
				    if (v.equals("303")) {
					o = 1;
				    }
				    else {
                                        o = 10;
				    }
                              	}
                                else {
                                        o = 5;
                                }
			   } else if (o == 5) {
				if (v.equals("303")) {
					o = 1;
				 }
				 else {
				  o = 10;
				  }
			   } else if(o == 10) {
				o = 1;
		           } else {
				o = 2;
		           }
			 }
		    }
	            app.showStatus(faceSwitch.getPortTypeText(o), Color.white);
		    portModes[port] = o;
		}
		x1 = x1 - bump;
	    }
	    // Redraws the ports after any press that reached a port row; a double-click on a selected
	    // port then opens its port panel.
	    faceCanvas.paintPorts(null);

	    // if a port was selected and double clicked open the port panel.
	    if (selected != -1 && clickCount > 1) {
		toolbarButtons(2);
	    }
	} else {
	    // A press on a graph selects that port and opens its panel.
	    for (int i = 0; i < faceSwitch.totalPorts; i++) {
	        if (component == portGraphs[i]) {
		    faceSwitch.selectedPort = i;
	            toolbarButtons(2);
		    break;
		}
	    }
	}
    }
    public void mouseReleased(MouseEvent e) {}

    // -----------------------------------------------------
    // code to handle name server updates
    // -----------------------------------------------------
    public void nameServerComplete(Switch sw) {
	// repaint table.  will auto repaint panel
	if (nsTable != null) {
	    // Called when a name-server scan ends; the table is refreshed and a change in row count is
	    // noted so rescan can revalidate the scroll pane.
	    nsTable.showValues();
        // Refresh the scroll pane if the size of the NS changes.
        int size = getRowCount(nsTable);
        if (size != currNSSize) {
            currNSSize = size;
            nsPaneRefreshNeeded = true;
        }

	}
    }

    // -----------------------------------------------------------
    // initialize a name server scan
    // -----------------------------------------------------------
    private void nameSvrInit() {
	// Shows the name-server pane, building it once; nsTimer 0 makes the next rescan start a scan
	// at once. Column widths are set only for chassis mode 1.
	panelStateChange();
	state |= FP_NAMESVR;
	if (nsTable == null) {
	    nsTimer = 0; // update timer to force new request.
	    nsTable = new Table(this, MKIIApp.boldFont,
		MKIIApp.smallFont, MKIIApp.smallFont);
            nsPane = new ScrollPane();
            app.adjustScrollPane(nsPane);
            nsPane.add(nsTable);

	    if(faceSwitch.getChassisMode() == 1) {
	        nsTable.setColumnWidth(0, 30);
	        nsTable.setColumnWidth(1, 30);
	        nsTable.setColumnWidth(2, 60);
	        nsTable.setColumnWidth(3, 30);
		nsTable.setColumnWidth(4, 250);
	    } 
        }
	add(nsPane,
                    	new GridBagConstraints(0, 2,
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 80));
	validate();
	nsTable.repaint();
    }

    // ---------------------------------------------------------------
    // remove previous panel and clear its view menu check.
    // ---------------------------------------------------------------
    private void panelStateChange() { // update the state
	// Removes whichever lower pane is shown and unchecks its item, clearing the FP_MASK bits. A
	// zoning table sets no bits, so with the nibble at zero the inWWN and inPort flags choose
	// which zoning pane to remove; the NullPointerException catches cover a zoning pane never
	// built.
	int tmpState = state & FP_MASK;
	state &= ~FP_MASK;
	if (tmpState == FP_PERFMON) {
	    remove(graphPane);
	    remove(graphTitlePanel);
	    faceplateViewItems[FP_PERFMON-1].setState(false);
	} else if (tmpState == FP_NAMESVR) {
	    remove(nsPane);
	    faceplateViewItems[FP_NAMESVR-1].setState(false);
	} else if (tmpState == FP_TRACE) {
	    remove(tracePane);
	    faceplateViewItems[FP_TRACE-1].setState(false);
	} else if (tmpState == FP_MEM) {
	    remove(memPanel);
	    faceplateViewItems[FP_MEM-1].setState(false);
	}
	else if (!inWWN) {
	   try {
	    	remove(wwnZonePane);
            faceplateViewItems[8].setState(false);
	  } catch (NullPointerException e) {}
        }
	else if (!inPort) {
	   try {
            remove(portZonePane);
        faceplateViewItems[9].setState(false);
           } catch (NullPointerException e) {}
        }
	invalidate();
    }

    // ---------------------------------------------------------------
    // change the checkbox items display
    // ---------------------------------------------------------------
    private void portStateChange(int item) {
	// Makes items 5 to 7 behave like radio buttons: only the given item stays checked.
	for (int j = 5; j < 8; j++) {
	    if (j != item) {
                faceplateViewItems[j].setState(false);
	    }
        }
	faceplateViewItems[item].setState(true);
    }

    /**
     * Shows the port-zone table built from portNames, which itemStateChanged must fill first; an
     * empty list also shows a status message.
     */
    private void portZoneInit() {
        panelStateChange();

        if(portZoneTable == null) {
           portZoneTable = new Table(this, MKIIApp.boldFont,
                MKIIApp.smallFont, MKIIApp.smallFont);
            portZonePane = new ScrollPane();
            app.adjustScrollPane(portZonePane);
            portZonePane.add(portZoneTable);

            if(faceSwitch.getChassisMode() == 1) {
            portZoneTable.setColumnWidth(0, 55);
            }
         }

        add(portZonePane,
                        new GridBagConstraints(0, 2,
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 0));
        validate();
        portZoneTable.repaint();

	if (portNames.length == 0) {
		app.showStatus("No Port Zoning Membership available...",Color.yellow);
	}
    }//end of portZoneInit()

    // -----------------------------------------------------
    // TableIntf code
    // -----------------------------------------------------
    public void processClick(Table t, MouseEvent e, int row, int col) {
	// no menu options from users
    }

    // ----------------------------------------------------
    // utility message listener
    // ----------------------------------------------------
    public void receiveResponse(UtilMsg msg) {
        // Single reply handler for every request this panel queues. The switch is marked active
        // first, then the reply is matched by command, then page code, then subcommand, so the
        // order of the tests decides where values overlap.
        byte rspCommand = msg.getRspCommand();
	byte rspSubCommand = msg.getRspExtCommand();
        int rspPageCode = msg.getRspExtCommand1();
        boolean status = msg.getRspStatusFlag();

	faceSwitch.setState(Switch.SWITCH_ACTIVE);  // if any byte processed set active.
	// A timeout or an invalid switch: the topology records the timeout, a running flash download
	// is aborted through sendFlash, and a pending topology reset re-enables the toolbar and clears
	// the topology.
	if (rspCommand == -1 || msg.switchInvalid()) {
	    faceSwitch.topology.timeoutSwitch(msg);

	    if ((state & FP_FLASH) != 0) {
		sendFlash(msg);
	    }

	    if (isActive) {
	        faceCanvas.repaint();
            }

	    // reset panel and restore topology panel
	    if (resetTopology) {
                if (isActive) {
                    app.toggleToolbar(true);
                }
		resetTopology = false;
		app.clearTopology(faceSwitch.topology);
	    }

	} else if (rspCommand == 18) {
	    // Chassis status reply to sendRequest: saved, shown and the ports redrawn.
	    faceSwitch.saveChassisStatusInfo(msg);
	    switchInfo.setText(faceSwitch.getChassisStatus());
	    if (isActive) {
		faceCanvas.paintPorts(null);
	    }
	} else if (rspCommand == 14) {
	    // Flash chunk acknowledgement; sendFlash sends the next chunk or finishes the run.
	    sendFlash(msg);
            if (faceSwitch.topology.flsDnldfromTpl && flsDnldSuccess) {
                return;
	     }

	} else if (rspCommand == 7) {
	    faceSwitch.saveVersion(msg);
	    switchInfo.setText(faceSwitch.getChassisStatus());

	} else if (rspCommand == 11) {
	    faceSwitch.saveTraceOpts(msg);
	    showTraceOptions();

	} else if (rspCommand == 9) {
            if (isActive){
	    	saveTraceMsg(msg);
            }
	} else if (rspCommand >= 1
		&& rspCommand <= 3) {
            // Memory reads (types 1 to 3) fill the memory table; writes (4 to 6) need nothing.
            if (isActive){
	    	saveMemoryData(msg);
	    }
	} else if (rspCommand >= 4
		&& rspCommand <= 6) {
	    // no action
	} else if (rspCommand == 21) {
	    faceCanvas.repaint();
	} else if (rspPageCode == 516) {
            faceSwitch.saveSNMPconfg(msg);
	    switchInfo.setText(faceSwitch.getChassisStatus());

	} else if (rspSubCommand == 80) {
	    // Port-state reply: graphs are updated, then pending MFS and mode values are reloaded when
	    // a refresh is asked for or that view is shown. state is saved and restored around this
	    // because mfsInit switches the view bits.
	    faceSwitch.saveAllPortsStates(msg);
	    if (!isActive) {
		return;
	    }

	    addGraphs(false);
	    int sTmp = state;
	    // modes cached, user probably wants current settings.
	    // copy current values to all selections
	    if ((isRefresh && MFSModes != null)
		|| (state & FP_PORTMASK) == FP_PORTMFS) {
		mfsInit(true);
	    }
	    if ((isRefresh && portModes != null)
		|| (state & FP_PORTMASK) == FP_PORTCONF) {
		modeInit(true, false);
	    }
	    state = sTmp;
	    if ((state & FP_PORTMASK) == FP_PORTSTAT) {
                portStateChange(5);
	    } else if ((state & FP_PORTMASK) == FP_PORTMFS) {
                portStateChange(6);
            } else if ((state & FP_PORTMASK) == FP_PORTCONF) {
                portStateChange(7);
	    }
            faceCanvas.paintPorts(null);

	} else if (rspSubCommand == 1) {
	    // Chassis configuration reply; the fields change only when copyActiveParams finds a
	    // refresh pending.
	    faceSwitch.saveChassisConfiguration(msg);
	    if (!isActive) {
		return;
	    }

	    copyActiveParams();
	} else if (rspSubCommand == 5) {
	    // Reply to the broadcast parameter message: errors are reported, and a pending topology
	    // reset gets its toolbar back.
	    if (status) {
		app.showStatus(modError, Color.red);
	    }
	    if (resetTopology && isActive) {
		app.toggleToolbar(true);
	    }
	} else if (rspSubCommand == 9  
		|| rspSubCommand == 4 ) {
	    if (status) {
		app.showStatus(modError, Color.red);
	    }
        } else if (rspSubCommand == 84) {
	    // A successful per-port mode reply triggers a full refresh so the canvas matches the
	    // switch.
	    if (status) {
	    	app.showStatus(modeError, Color.red);
	    } else {
		
	    	if (isActive) {
		// refreshed so the ui is now consistent after port change.
	    	    app.showStatus(chasSave, Color.cyan);
	    	    sendRequest();
	     	}
	    }
	} else if (rspSubCommand == 56) {
            faceSwitch.saveChassisMode(msg);

	} else if (rspSubCommand == 57) {
	    if (status) {
		app.showStatus(modError, Color.red);
	    } else {
		// A successful chassis mode change sets app.pauseForStatus.
		app.pauseForStatus = true;
	    }
	} else if (rspSubCommand == 99
		|| rspSubCommand == 93
		|| rspSubCommand == 92
		|| rspSubCommand == 84) {
	    if (status) {
		app.showStatus(modeError, Color.red);
	    }
	}
    }

    // -----------------------------------------------------------------
    // called by screen manager to start screen timing routines going.
    // -----------------------------------------------------------------
    public void rescan(long timer) {
	// Timer-driven poller called by the screen manager; does nothing while inactive. Each job has
	// an absolute deadline: with timer 100000 and graphTimer 99000 the port statistics are polled
	// and the next poll is due at 102000.
	Topology topo;
	if (!isActive) {
	    return;
	}

	long now = System.currentTimeMillis();
	fabrics.lastTimer = timer;

    	// Releases the busy cursor, and for VENDOR_SUN resyncs the stage choice, once UPDATE_TIME
    	// has passed since activeTime.
    	if (!updateComplete && (now - activeTime) > UPDATE_TIME) {
	       if(app.getVendor() == MKIIApp.VENDOR_SUN) {
		 if(flashVerStr.equals("303")){
                     if(faceSwitch.getChassisMode() == 2) {
                         cbStageType.select(2);
                     } else {
                         cbStageType.select(1);
			 faceplateViewItems[1].setEnabled(false);
		     }
		 } else {
		     cbStageType.select(
		        (faceSwitch.getChassisMode()==2)? 2 :
			  (faceSwitch.getChassisMode()==1) && 
		   	  (faceSwitch.getSLZoningFlag() == 1) ? 1 : 0);
		     if( (faceSwitch.getChassisMode() == 1) &&
		  	  (faceSwitch.getSLZoningFlag() == 1)) {
			   faceplateViewItems[1].setEnabled(false);
		     } else {
			 faceplateViewItems[1].setEnabled(true);
		     }
		 } 
	       }
	       setBusyCursorEnabled(false);
	       updateComplete = true;
	}

	// VENDOR_SUN only, and not after a reset request: a topology without a reachable fabric switch
	// shows the offline message and is cleared.
	if (!isReset && app.getVendor() == MKIIApp.VENDOR_SUN) {
		topo = MKIIApp.getAppTopology(0);
		Switch fabSw = topo.getFabricNetSwitch();
		if (fabSw == null) {
                    app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
		    try {
                    	app.clearTopology(topo);
		    	isRefresh = true;
                    } catch (NullPointerException np) {}
		} 
	}	
 
	if (statsTimer < timer) {
	    statsTimer = timer + STATSTIMER;
	    faceSwitch.topology.scanSwitchStats( faceSwitch);
	}

	if (graphTimer < timer) {
	    graphTimer = timer + GRAPHTIMER;
	    // Port statistics are polled only while the performance pane is shown.
	    if ((state & FP_MASK) == FP_PERFMON) {
	        faceSwitch.topology.scanPortStats(faceSwitch, true); 
	    }
	}

	if (app.getVendor() != MKIIApp.VENDOR_SUN) {
	    // Face data is refreshed every FACETIMER when a refresh is pending or the status view is
	    // shown without a download; for other vendors the first topology's Head must also be null.
	    if (faceTimer < timer && MKIIApp.getAppTopology(0).Head == null
		&& (isRefresh || ((state & FP_PORTMASK) == FP_PORTSTAT
		    && (state & FP_FLASH) != FP_FLASH))) {
	    	sendRequest();
	    	faceTimer = timer + FACETIMER;
	    }
        } else {
   	    if (faceTimer < timer 
		&& (isRefresh || ((state & FP_PORTMASK) == FP_PORTSTAT
		    && (state & FP_FLASH) != FP_FLASH))) {
	    	sendRequest();
	    	faceTimer = timer + FACETIMER;
	    }
        }
	if ((state & FP_MASK) == FP_NAMESVR
		&& (state & FP_FLASH) != FP_FLASH
		&& nsTimer < timer) {
	    // A new name-server scan starts only if none is running.
	    if (faceSwitch.nameServerScanIdle(false)) {
	        faceSwitch.nameServerScan(this);
	    }
            nsTimer = timer + NSTIMER;
	}

	if (beaconTimer < timer) {
	    beaconTimer = timer + BEACONTIMER;
	    int beaconStatus = faceSwitch.getEventState();
	    if ((beaconStatus & 0x40) != 0) {
	        faceCanvas.drawBeacon();
	    }
	    // Download progress. Example: 5120 of 20480 bytes shows 25%.
	    if ((state & FP_FLASH) != 0) {
	        switchInfo.setText("Flash Download Progress\n"
		    + "File:\t" + flashFileName + "\n"
		    + "Position:\t" + flashDp + "\n"
		    + "Total:\t" + flashData.length + "\n"
	    	    + "Cmpl:\t" + ((flashDp*100)/(flashData.length))
		    + "%");
	    }
	}
        // If the size of the NS changed and we're looking at it, the scroll
        // pane will need refreshed, since otherwise the original size is used.
        if ((state & FP_MASK) == FP_NAMESVR && nsPaneRefreshNeeded) {
            // Revalidating makes the pane pick up the new table size.
            nsPaneRefreshNeeded = false;
            nsPane.invalidate();
            nsPane.validate();
        }
    }

    // --------------------------------------------------------------
    //  reset the switch.
    // --------------------------------------------------------------
    private void resetSwitch() {
        // Queues the reset command with no receiver, so no reply comes back here. activeTime is
        // set 10 s ahead, so rescan keeps the busy cursor for at least 15 s (10 s plus
        // UPDATE_TIME), and isRefresh makes the next replies reload the fields.
        isReset = true;
        (new UtilMsg((byte)15, 0, 0, 0)).queueMsg
				(faceSwitch, null);
        app.showStatus(resetStartMsg, Color.yellow);
	activeTime = System.currentTimeMillis() + 10000;
	setBusyCursorEnabled(true);
	updateComplete = false;
	isRefresh = true;
    }

    // ----------------------------------------------------------------
    // copy memory data to local pane
    // ----------------------------------------------------------------
    private void saveMemoryData(UtilMsg msg) {
	// Fills memData from a read reply after clearing it. Element count is the received length
	// minus 24 and 4, divided by the element size: 68 bytes of dwords give (68 - 28) / 4 = 10. The
	// count is capped at MEM_MAXENTRIES and written back to the length field in hex.
	byte msgData[] = msg.getRecvMsgData();
	for (int i = 0; i < MEM_MAXENTRIES; i++) {
	    memData[i] = 0;
	}
	memLength = (msg.getRecvMsgLength() - 24 - 4) / (1 << memSize);
	// override the default filter length
	if (memLength > MEM_MAXENTRIES) {
	    memLength = MEM_MAXENTRIES;
	}
	for (int i = 0; i < memLength; i++) {
	 	memData[i] = (memSize == 0)?
	    		msgData[24+i] & 0xff :
			(memSize == 2)? UtilMsg.decodeUnsignedInt(msgData, 24+(i*4)) 
			: UtilMsg.decodeUnsignedShort(msgData, 24+(i*2));
	}
	tfMemTFs[1].setText(Integer.toHexString(memLength));
	int size = memLength / 8 + 1;
	memTable.repaint();
    }

    // ----------------------------------------------------------------
    // save_trace call, set up request data buffer
    // ----------------------------------------------------------------
    private void saveTraceMsg(UtilMsg msg) {
	// Two roles. Called with null, it asks for a file, opens it and requests the dump from
	// position 0. Called with a reply, it writes each 16-bit word from byte 20 on as a hex line,
	// and the next request starts at the reply's position plus its count; a reply with the status
	// flag set closes the file instead. Example: position 128 with 128 words asks next for 256.
	int val;
	if (msg != null) {
	    byte msgData[] = msg.getRecvMsgData();
	    int buffPos = UtilMsg.decodeShort(msgData, 18);
	    val = UtilMsg.decodeShort(msgData, 16) + buffPos;
	    for (int i = 0; i < buffPos; i++) {
		String hex = 
		    Integer.toHexString(
		    UtilMsg.decodeUnsignedShort(msgData, 20+(i*2)));
		try {
		    trFile.write(hex.getBytes());
		    trFile.write('\n');
		} catch (IOException io) {
		    app.showMsg( traceERR2, MKIIApp.MSG_ERROR );
		}
	    }
            if (msg.getRspStatusFlag()) {
		try {
		    trFile.close();
	            app.showMsg( traceComplete, MKIIApp.MSG_INFO );
		} catch (IOException io) {
	            app.showMsg( traceERR2, MKIIApp.MSG_ERROR );
		}
		return;
	    }
	} else {
	    File traceFile = app.getFile(traceFilter, FileDialog.SAVE);
	    if (traceFile == null) {
	        return;
	    }
            try {
	        PrivilegeManager.enablePrivilege("UniversalFileAccess");
                PolicyEngine.assertPermission(0);
	        trFile = new FileOutputStream(traceFile);
    		if (!traceFile.canWrite()) {
	            app.showMsg( traceERR1, MKIIApp.MSG_ERROR );
		    return;
		}
	    } catch (Exception e) {
	        app.showMsg( traceERR1, MKIIApp.MSG_ERROR );
		e.printStackTrace();
		return;
	    }
	    val = 0;
	}
	// Each request asks for up to TR_MAXENTRIES words starting at val.
	UtilMsg dump = new UtilMsg((byte)9, 4);
	byte msgData[] = dump.getMsgData();
	UtilMsg.encodeShort(val, msgData, 16);
	UtilMsg.encodeShort(TR_MAXENTRIES, msgData, 18);

	dump.queueMsg(faceSwitch, this);
    }

    // ---------------------------------------------------------------
    // screen manager code: runs on entry/exit from screen.
    // ---------------------------------------------------------------
    public void screenActive(Container agent, boolean active) {
	// Runs when the screen is entered or left. Entering clears the port selection, shows busy
	// until rescan releases it, adds the view and special menus, enables toolbar buttons 0 to 8
	// except 6 (4 only in normal topology mode), lays out all graphs and requests fresh data.
	// Leaving strips the menus and releases the busy cursor.
	this.isReset = false;
	isActive = active;
	int i;
	faceSwitch.selectedPort = -1;  // de-select any high lighted port
	
	if (app.getVendor() != MKIIApp.VENDOR_SUN) {
	 try {
	    // Other vendors: if another pane was left showing, reset to the performance pane. The
	    // zoning flags are set so panelStateChange removes a zoning table if one is shown.
	    if (!faceplateViewItems[0].getState()) {
		if (faceplateViewItems[8].getState()) {
			inWWN = false;
			inPort = true;
		} else {
			inWWN = true;
			inPort = false;
		}
		for (i = 0; i < faceplateViewItems.length; i++) {
			faceplateViewItems[i].setState(false);
		}
		faceplateViewItems[0].setState(true);
        	panelStateChange();
        	state |= FP_PERFMON;
        	add(graphTitlePanel,
                        	new GridBagConstraints(0, 1,
                                	1, 1, 0.0, 0.0,
                                	GridBagConstraints.NORTH,
                                	GridBagConstraints.BOTH,
                                	new Insets(0,0,0,0), 0, 0));
        	add(graphPane,
                        	new GridBagConstraints(0, 2,
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 80));
        	validate();
		repaint();    
	    }
	 } catch (NullPointerException npe) {}
	 // Only the zoning view matching the switch zoning mode stays enabled.
	 if(faceSwitch.zoningMode == 0) {
	    faceplateViewItems[8].setEnabled(false);
	    faceplateViewItems[9].setEnabled(true);
	 } else {
            faceplateViewItems[9].setEnabled(false);
            faceplateViewItems[8].setEnabled(true);
	 }
	}
	if (active) {
	    activeTime = System.currentTimeMillis();
	    setBusyCursorEnabled(true);   	
	    updateComplete = false;
	    app.showStatus(enterStr, Color.white);
	    if (agent != null) {
	        previous = agent;
	    }
	    faceSwitch.topology.setTopoListener(this);

            for (i = 0; i <= 8; i++) {
		app.activateButton(i, i != 6);
	    }

	    if (faceSwitch.topology.isNormalMode) {
                    app.activateButton(4, true);
	    } else {
                app.activateButton(4, false);
	    }
	    addGraphs(true);	
	    app.toolBar.setTitle(title);

	    if (faceSwitch.isS4_2()) {
		faceplateViewItems[6].setEnabled(false);
	    }
	    // Separators go after item 4 (the panes) and after item 7 (the port views), before the two
	    // zoning items.
	    for (i = 0; i < faceplateViewItems.length; i++) {
		app.viewMenu.add(faceplateViewItems[i]);
		if (i == 4) {
		    app.viewMenu.addSeparator();
		}
		if (i == faceplateViewItems.length-3) {
		    app.viewMenu.addSeparator();
		}
	    }
	    for (i = 0; i < specialMenuItems.length; i++) {
		app.specialMenu.add(specialMenuItems[i]);
	    }
	    app.setFabricOpenMenuEnabled(false);
	    
	    if(app.getVendor() == MKIIApp.VENDOR_SUN) {
		specialMenuItems[5].setEnabled(false);	
                if(faceSwitch.flashRev > 0){
	   	    String ver = Integer.toHexString(faceSwitch.flashRev);
	    	    if(Character.isLetter(ver.charAt(0))) {
			ver = ver.substring(1);
            	     }
		     flashVerStr = ver.substring(0,3);
		     flashVerNum = (Integer.parseInt(flashVerStr));
                } else {
	   	    flashVerStr = "000";
		    flashVerNum = 0;
		}

		// VENDOR_SUN adds or removes the stage-type row as topoFlashHubOnly changes; the insets
		// reuse i, which the menu loop left at the special-menu length, 7.
		if (!faceSwitch.topology.topoFlashHubOnly && !stageTypeCBAdded) {
			invalidate();
	    		propPanel.add(lStageType, new GridBagConstraints(
				0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, i, 0, i), 0, 0));
                    		propPanel.add(cbStageType, new GridBagConstraints(
				1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, i, 0, i), 0, 0));
	    		stageTypeCBAdded = true;
			if(flashVerStr.equals("303")) {
                     	    if(faceSwitch.getChassisMode() == 2) {
                         	cbStageType.select(2);
                     	    } else {
                         	cbStageType.select(1);
		         	faceplateViewItems[1].setEnabled(false);
		     	    }
		 	} else {
                     	   cbStageType.select(
                      		(faceSwitch.getChassisMode()==2)? 2 :
                        	(faceSwitch.getChassisMode()==1) && 
				(faceSwitch.getSLZoningFlag() == 1) ? 1 : 0);
		 	    if( (faceSwitch.getChassisMode() == 1) &&
				(faceSwitch.getSLZoningFlag() == 1) ) {
				faceplateViewItems[1].setEnabled(false);
			    } else {
				faceplateViewItems[1].setEnabled(true);
			    }
		 	} 
			validate();
		} 

		if (faceSwitch.topology.topoFlashHubOnly && stageTypeCBAdded) {
			invalidate();
	    		propPanel.remove(lStageType);
	    		propPanel.remove(cbStageType);
	    		stageTypeCBAdded = false;
			validate();
		} 
           }	
	   if(app.getVendor() == MKIIApp.VENDOR_SUN) {
		 if(flashVerStr.equals("303")){
                     if(faceSwitch.getChassisMode() == 2) {
                         cbStageType.select(2);
                     } else {
                         cbStageType.select(1);
			 faceplateViewItems[1].setEnabled(false);
		     }
		 } else {
		     cbStageType.select(
		        (faceSwitch.getChassisMode()==2)? 2 :
			  (faceSwitch.getChassisMode()==1) && 
		   	  (faceSwitch.getSLZoningFlag() == 1) ? 1 : 0);
		     if( (faceSwitch.getChassisMode() == 1) &&
		  	  (faceSwitch.getSLZoningFlag() == 1)) {
			   faceplateViewItems[1].setEnabled(false);
		     } else {
			 faceplateViewItems[1].setEnabled(true);
		     }
		 } 
		 // For VENDOR_SUN the stage choice is shown but disabled; setInputFieldsEnabled does not
		 // re-enable it for that vendor.
		 lStageType.setEnabled(false);
                 cbStageType.setEnabled(false);
	    }
	    sendRequest();
	} else { // deactivate
	    app.specialMenu.removeAll();
	    app.resetViewMenu();	
	    setBusyCursorEnabled(false);
	    updateComplete = true;
	}
    }

    // ----------------------------------------------------------------
    // send flash download switch msgs.  called from here and update
    // ----------------------------------------------------------------
    public void sendFlash(UtilMsg msg) {
	// Drives the chunked flash download. null starts over at offset 0. A failure reply aborts,
	// clears FP_FLASH and wakes the waiting thread; a nonzero status restarts from offset 0; a
	// reply after the last chunk marks success, wakes the thread and offers a reset. Otherwise the
	// next chunk is sent.
	UtilMsg flsMsg;

	faceSwitch.topology.updateStats( System.currentTimeMillis() );

	if (msg == null) {
            if (app.getVendor() == MKIIApp.VENDOR_SUN) {
		if(!faceSwitch.topology.flsDnldfromTpl) {
	    	    app.showStatus(flashStartMsg, Color.yellow);
		}
	    } else {
	    	app.showStatus(flashStartMsg, Color.yellow);
	    }
	    flashDp = 0;
	    flashSeqNo = 0;
        } else {
	    if (msg.getRspCommand() == -1 || msg.getRspStatusFlag()) {
	        setBusyCursorEnabled(false);
		flsDnldSuccess = false;
		specialMenuItems[3].setEnabled(true);
	        app.showStatus(flashLoadFail, Color.red);
		state &= ~FP_FLASH;
		synchronized (this) {
		    try {
		        notifyAll();
		    } catch (Exception e) {}
		}
                return;
            }
		
	    if (msg.getRspStatus() != 0) {
		flashDp = 0;
		flashSeqNo = 0;
	    } else if (flashDp >= flashData.length) {
		// Setting flsDnldSuccess before notifyAll lets the waiting loop exit; FP_FLASH is cleared
		// only after the reset prompt.
		flsDnldSuccess = true;
		specialMenuItems[3].setEnabled(true);
	        switchInfo.setText(faceSwitch.getChassisStatus());
		setBusyCursorEnabled(false);
                if (app.getVendor() == MKIIApp.VENDOR_SUN) {
                    if (faceSwitch.topology.flsDnldfromTpl) {
                	if (faceSwitch.topology.firstSwInTpl) {
	                	app.showStatus(flashDoneMsg, Color.white);
                	}
		    } else {
			app.showStatus(flashDoneMsg, Color.white);
		    }
	        } else {
		    app.showStatus(flashDoneMsg, Color.white);
	        }

                synchronized (this) {
		try {
                    notifyAll();
                } catch (IllegalMonitorStateException imse) {}
                }
                if (app.getVendor() == MKIIApp.VENDOR_SUN) {
		    if (!faceSwitch.topology.flsDnldfromTpl) {
	 	    	if (app.showMsg(flashComplete, MKIIApp.MSG_YNC)
				== MKIIApp.MSG_YES) {
	    		    resetSwitch();
		    	}
		    }
                } else {
		    if (app.showMsg(flashComplete, MKIIApp.MSG_YNC)
				== MKIIApp.MSG_YES) {
	    		resetSwitch();
		    }
                }
		state &= ~FP_FLASH;
		return;
	    } 
	}

	// continue to send flash content until an error code is returned.
        flsMsg = new UtilMsg((byte)14, FLASH_DATA_LEN + 8);
	byte flsData[] = flsMsg.getMsgData();

        // Each chunk holds up to 256 bytes, with sequence number at 16, chunk length at 18, file
        // length at 20 and data from 24. Example: a 600-byte file goes as 256, 256 and 88 bytes,
        // and the reply to the third finds flashDp = 600 and succeeds.
        flashDL = MKIIApp.MIN(FLASH_DATA_LEN, flashData.length - flashDp);
	UtilMsg.encodeShort(flashSeqNo++, flsData, 16);
	UtilMsg.encodeShort(flashDL, flsData, 18);
	UtilMsg.encodeInt(flashData.length, flsData, 20);
		
	for (int i = 0; i < flashDL; i++) {
	    flsData[24+i] = flashData[flashDp+i];
        }
	flashDp += flashDL;
	flsMsg.queueMsg(faceSwitch, this);
    }

    // -----------------------------------------------------------------
    // send screen message requests to active switch
    // -----------------------------------------------------------------
    private void sendRequest() {
	// Requests a full refresh; each reply is matched in receiveResponse: command 18 chassis
	// status, subcommand 80 port states, 56 chassis mode, 1 chassis configuration, command 7
	// version, and the request built with 516 is matched by page code.
	UtilMsg msg = new UtilMsg((byte)18, 0);
	msg.queueMsg(faceSwitch, this);
	msg = new UtilMsg((byte)48, 80, 0);
	msg.queueMsg(faceSwitch, this);
	msg = new UtilMsg((byte)48, 56, 0);
        msg.queueMsg(faceSwitch, this);
	msg = new UtilMsg((byte)48, 1, 0);
        msg.queueMsg(faceSwitch, this);
	msg = new UtilMsg((byte)7, 0);
	msg.queueMsg(faceSwitch, this);

	msg = new UtilMsg((byte)48, 516, 0);
        msg.queueMsg(faceSwitch, this);
    }

    // ----------------------------------------------------------------
    // set cursor to hour glass.
    // ----------------------------------------------------------------
    protected void setBusyCursorEnabled(boolean active) {
        // Switches the busy cursor on three components, the input fields and the menus;
        // app.busyCursorSet is the flag that makes actionPerformed, mousePressed and
        // toolbarButtons ignore input. Releasing also re-enables the first three view-menu items.
        if (active == false) {
	    app.busyCursorSet = false;
            faceCanvas.setCursor(MKIIApp.defaultCursor);
            app.toolBar.setCursor(MKIIApp.defaultCursor);
            app.mainFrame.setCursor(MKIIApp.defaultCursor);
	    setInputFieldsEnabled(true);
	    app.setMenusEnabled(true);

	    int menuComponents = app.viewMenu.getItemCount();
	    for (int n = 0; n < menuComponents; n++) {
		if (n == 0 || n == 1 || n == 2) {
		    app.viewMenu.getItem(n).setEnabled(true);
		}
	    }
        } else {
	    app.busyCursorSet = true;
            faceCanvas.setCursor(MKIIApp.busyCursor);
            app.toolBar.setCursor(MKIIApp.busyCursor);
            app.mainFrame.setCursor(MKIIApp.busyCursor);
	    setInputFieldsEnabled(false);
	    app.setMenusEnabled(false);

        }
    }

    // ----------------------------------------------------------
    // enable disable editable parameters
    // ----------------------------------------------------------
    private void setInputFieldsEnabled(boolean flag) {
	// Enabling respects NoTOV for the timeout fields and, for VENDOR_SUN, leaves fabric ID and
	// stage type as they are; disabling affects all of them.
	if (flag) {
           if ( !app.getOptionValue("NoTOV")) {
	    	tfRTTOV.setEditable(true);
	    	tfEDTOV.setEditable(true);
	    	tfRATOV.setEditable(true);
	   }

	   if(app.getVendor() != MKIIApp.VENDOR_SUN) {
	        tfFabricID.setEditable(true);
	   }
	   tfChassisNum.setEditable(true);
	   if(app.getVendor() != MKIIApp.VENDOR_SUN) {
	        cbStageType.setEnabled(true);
	   }
	   cbAdminMode.setEnabled(true);
	} else {
	    tfRTTOV.setEditable(false);
	    tfEDTOV.setEditable(false);
	    tfRATOV.setEditable(false);
	    tfFabricID.setEditable(false);
	    tfChassisNum.setEditable(false);
	    if(app.getVendor() != MKIIApp.VENDOR_SUN) {
	    	cbStageType.setEnabled(false);
	    }
	    cbAdminMode.setEnabled(false);
	}
    }

    // ----------------------------------------------------------------
    // set the options for TRSET
    // ----------------------------------------------------------------
    private void setTraceOptions(boolean clearFlag) {
	// Builds the flag mask from every option but the last through traceOptionConvert; the clear
	// request adds bit 0x20000000. The last option only sets faceSwitch.debugMode.
	UtilMsg msg = new UtilMsg((byte)10, 4);
	byte msgData[] = msg.getMsgData();
	int mask = 0;
	for (int i = 0; i < cbTraceOptions.length-1; i++) {
	    if (cbTraceOptions[i].getState()) {
		mask |= Switch.traceOptionConvert(i);
	    }
	}
	if (clearFlag) {
	    mask |= 0x20000000;
	}
	UtilMsg.encodeInt(mask, msgData, 16);

        msg.queueMsg(faceSwitch, this);
	faceSwitch.debugMode = cbTraceOptions[cbTraceOptions.length-1].getState();
    }

    // ----------------------------------------------------------------
    // modify a single memory cell.
    // ----------------------------------------------------------------
    public boolean setValueAt(Table t, Object o, int row, int col) {

	// Memory cell edit: position = row * 8 + col - 1, so row 1, col 3 is element 10. Positions at
	// or past memLength are refused; text that is not hex keeps the old value and repaints, yet
	// still reports success.
	int pos = (row * 8) + (col - 1); // ignore alignment area.
	if (pos >= memLength) {
	    return(false);
	} 
	try {
	    memData[pos] = (long)Long.parseLong((String)o, 16);
	} catch (Exception e) {
	    t.repaint(); // just repaint to nuke out bogus data.
	}
	return(true);
    }

    // ----------------------------------------------------------------
    // show new application with new active switched in.  by-pass defaults.
    // ----------------------------------------------------------------
    private void showSwitch(int inc) {
	// Steps through the topology by inc from the current switch, skipping isSwitch64 switches and
	// unplugged ones, and reports the limit when it runs off the end. The target's faceplate is
	// created on first use and reused.
	boolean selected = false;
	Topology topo = faceSwitch.topology;
	int pos = topo.getSwitchIndex(faceSwitch);
	pos += inc;
	Switch sw = null;

	while (!selected) {
	    sw = topo.getSwitchAt(pos);
	    if (sw == null) {
	    	app.showStatus(lastSwitchMsg, Color.red);
		return;
	    }
	    if (sw.isSwitch64() == false 
	        && sw.getState() != Switch.SWITCH_UNPLUGGED) {
		selected = true;
	    }
	    pos += inc;
	}
	sw.clearEventState(48);
	if (sw.faceplate == null) {
	    sw.faceplate = new Faceplate(app, sw);
	}
	app.showBypassPanel(previous, sw.faceplate);

    }

    // ----------------------------------------------------------------
    // populate trace selection panel.  passed via msg.
    // ----------------------------------------------------------------
    private void showTraceOptions() {
	// Loads the checkboxes from the switch's trace flags; before traceInit they are null and
	// nothing happens.
	if (cbTraceOptions[0] == null) {
	    return;
	}
	cbTraceOptions[cbTraceOptions.length-1].setState(faceSwitch.debugMode);
	for (int i = 0; i < cbTraceOptions.length-1; i++) {
	    cbTraceOptions[i].setState(faceSwitch.traceFlag(i));
	}
    }

    // -----------------------------------------------------------
    // toolbar button
    // -----------------------------------------------------------
    public void toolbarButtons(int button) {
	// Toolbar dispatch, ignored while busy: 0 goes back, 1 applies edits, 2 opens the selected
	// port, 3 reloads the edit state from the switch cache, 4 opens zoning, 5 forces a refresh, 7
	// and 8 step to the previous or next switch.
	UtilMsg msg;

	if (app.busyCursorSet) {
	    return;
	}

	if (button == 0) {
	    app.showPreviousPanel(previous);
	} else if (button == 3) {
	    isRefresh = true;
	    if ((state & FP_PORTMASK) == FP_PORTMFS) {
		mfsInit(true);
	    }
	    if ((state & FP_PORTMASK) == FP_PORTCONF) {
		modeInit(true, false);
	    }
	    if (isActive) {
	        copyActiveParams(); 
	    }
	} else if (button == 1) {
	    if (!app.checkPrivs(true)) {
		return;
	    }
	    needsReset = false;
            resetTopology = false;
	    int swState = faceSwitch.getState();
	    // Switch states 2 and 7 ask for confirmation before any apply.
	    if (swState == 2
		|| swState == 7) {
	        if (app.showMsg(swDown, MKIIApp.MSG_YNC)
			!= MKIIApp.MSG_YES) {
		    return;
		}
	    }
	    // In the memory pane, apply sends only the memory request.
	    if ((state & FP_MASK) == FP_MEM) {
		applyMemoryRequest();
		return;
	    }
	    if (app.showMsgWithCB( modWarn, saveCheckBoxNVMStr,
                MKIIApp.MSG_YNC, saveChangesToNVM) != MKIIApp.MSG_YES ) {
		return;
	    }
            // The checkbox in the confirmation decides whether this apply saves to NVM; it is
            // reset to true afterwards.
            saveChangesToNVM = app.msgCheckBoxState;
	    // first see if I/O stage changes are valid.
	    boolean broadcast = false;
	    // Port modes go first because applySwitchChanges reads modeCmd and takes their reconfigure
	    // result as modePending.
	    modeCmd = null;
	    if (applyModeChanges()) {
		broadcast = true;
	    }
	    if (applySwitchChanges(broadcast)) {
		broadcast = true;
	    }
	    // default is to save changes to NVM, set to false as needed,
	    //	reset variable.
	    saveChangesToNVM = true;
	    // A reconfigure request (subcommand 9) is sent when either step asked for one, unless
	    // applySwitchChanges cancelled it; the topology is cleared here unless a reset follows.
	    if (cancelReconfig) {
		cancelReconfig = false;
	    } else if (broadcast) {

		UtilMsg req = new UtilMsg((byte)48, 9, 0x0, 0x0);
        	req.queueMsg(faceSwitch, this);
		if (resetTopology && !needsReset) {
		    resetTopology = false;
        	    app.clearTopology(faceSwitch.topology);
		}
	    }

	    // A chassis mode change saves with subcommand 7 and offers an immediate reset.
	    if (needsReset) {
                resetTopology = false;
		needsReset = false;
		(new UtilMsg((byte)48, 7, 0x0)).queueMsg(faceSwitch, this);
		if (app.showMsg(
		    "Do you want to reset\nswitch now?", MKIIApp.MSG_YNC)
			== MKIIApp.MSG_YES) {
		    resetSwitch();
		}
	    }
	    modeCmd = null;

	    if (app.getVendor() == MKIIApp.VENDOR_SUN) {
                // After a VENDOR_SUN stage change to index 0, every port is sent subcommand 93 and
                // then 99 with routing type 4, followed by save subcommand 6.
                if(sunSLPortModeFlag) { //change all the port modes to SL
		    for (int j = 0; j < faceSwitch.totalPorts; j++) {
                        UtilMsg sMsg = new UtilMsg((byte)48, 93, 4);
                        byte[] data = sMsg.getMsgData();
			data[20] = (byte) j;
                        sMsg.queueMsg(faceSwitch, this);
                        UtilMsg cMsg = new UtilMsg((byte)48, 99, 4);
			byte[] cData = cMsg.getMsgData();
			cData[20] = (byte) j; 
			cData[21] = 4;
                        cMsg.queueMsg(faceSwitch, this);
		    }

        	    msg = new UtilMsg((byte)48, 6, 0);
	            msg.queueMsg(faceSwitch, this);
                    sunSLPortModeFlag = false;
                    return;
                }
	    }
	} else if (button == 2) {	
	    if (faceSwitch.getState() != Switch.SWITCH_ACTIVE) {
                app.showStatus(offline, Color.red);
		return; // port info cache meaningless
	    }
	    // The port panel is created on first use with that port's graph and reused afterwards.
	    int port = faceSwitch.selectedPort;
	    if (port != -1 && faceSwitch.portList != null &&
			port < faceSwitch.portList.length) {

                if (faceSwitch.portList[port] == null) {
                    faceSwitch.portList[port] =
                      new Port(app, this, faceSwitch, portGraphs[port]);
                }
                app.showZoomedPanel(faceSwitch.portList[port]);
            }
	} else if (button == 4) {
	    app.showZoomedPanel(faceSwitch.topology.getZone());
	} else if (button == 5) {
	    // nsTimer 0 makes the next rescan start a name-server scan.
	    isRefresh = true;
	    sendRequest();
	    nsTimer = 0;
	} else if (button == 7) {
            showSwitch(-1);
        } else if (button == 8) {
            showSwitch(1);
        }

    }

    // ---------------------------------------------------------------
    // initialize the trace scanning panel
    // ---------------------------------------------------------------
    private void traceInit() {
	// Shows the trace pane, building it once: 17 options in a six-column grid fill rows 0 to 2,
	// and the four buttons go in row 3 starting at column (6 - 4) / 2 = 1.
	int pos;

	Dimension size = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);

	panelStateChange();
	state |= FP_TRACE;
	if (tracePanel == null) {
	    tracePanel = new Panel();
	    tracePane = new ScrollPane();
            app.adjustScrollPane(tracePane);
	    tracePane.add(tracePanel);

	    tracePanel.setLayout(new GridBagLayout());
	    for (pos = 0; pos < sTraceOptions.length; pos++) {
		cbTraceOptions[pos] = new Checkbox(sTraceOptions[pos]);
		cbTraceOptions[pos].setForeground(Color.black);
		cbTraceOptions[pos].setFont(MKIIApp.smallFont);
		tracePanel.add(cbTraceOptions[pos],
		    new GridBagConstraints(
		    pos % 6, pos / 6, 1, 1, 
		    0.0, 0.0, GridBagConstraints.WEST, 
		    GridBagConstraints.NONE,
		    new Insets(2, 8, 2, 8), 0, 0));
	    }
	    int sz = sTraceButtons.length;
	    int y = (pos / 6) + 1;  // row below the options
	    int x = sz > 6 ? 0 : (6-sz)/2;    // center

	    for (int i = 0; i < sz; i++) {
	       bTraceButtons[i] = new Button(sTraceButtons[i]);
	       bTraceButtons[i].setSize(size);
	       bTraceButtons[i].addActionListener(this);
	       tracePanel.add(bTraceButtons[i],
		new GridBagConstraints(
		x+i%6, y+i/6, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(60, 8, 5, 8), 0, 0));
	    }
	}
        add(tracePane,
		new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
		GridBagConstraints.NORTH,
		GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	validate();
    }

    // ---------------------------------------------------------------
    // Restrict GUI port selection to correct extensions dependent on
    // switch type, mode, and other ports in its domain.  Returns a value
    // to use that is either the new setting or the directly
    // changeable setting.
    // ---------------------------------------------------------------
    private int verifyPortExtension(int fromPort, int refPortType, boolean syncPorts) {

        // Returns the mode a port may take instead of refPortType, and with syncPorts also
        // rewrites neighbour modes in the same group of four. Outside VENDOR_SUN, modes 6 to 8
        // extend credit over the next one to three ports of an aligned group, whose modes become 6
        // (donor).
        int cnt, portType;

        if (app.getVendor() != MKIIApp.VENDOR_SUN) {
	    // A port whose switch type is 3 asked for 4 or 5 gets 6 on a group boundary or 9 off it.
	    if ((faceSwitch.getPortType(fromPort) == 3)
		&& ((refPortType==4) 
		|| (refPortType==5)) ) {  
		refPortType = ((fromPort & 0x03) == 0x00) ? 6 : 9;
	    }

	    // check extended credit conditions.
	    if (refPortType < 6 || refPortType > 8) {
	   	// Non-extended modes: on a boundary port with syncPorts, former donor neighbours go back
	   	// to their switch type, with type 6 read as 2.
	   	if ( ((fromPort & 0x03) == 0x00) && syncPorts) {
   		    for (cnt = 1; cnt < 4; cnt++) {
    		         if (portModes[fromPort+cnt] == 6) {
        		     if ( (portType=faceSwitch.getPortType(fromPort+cnt)) == 6) {
                        	portType = 2;
             		     }
                	     portModes[fromPort+cnt] = portType;
        		 }
                    }
	         }
	    	return(refPortType);
    	    }
    	    // verify dependencies.
    	    if ((fromPort & 0x03) == 0x00) {  // aligned on port boundary
        	// Mode 6 covers 1 neighbour, 7 covers 2 and 8 covers 3. Example: port 4 to mode 7
        	// marks ports 5 and 6 as 6, unless one is mode 3, which returns 9 instead.
        	int cnt2 = refPortType - 6 + 2;  // correct for add
        	for (cnt = 1; cnt < cnt2; cnt++) {
        	    if (portModes[fromPort+cnt] == 3) {
               		return(9);
          	    }
          	    if (syncPorts) {
            		portModes[fromPort+cnt] = 6;
          	    }
        	}
        	return(refPortType);
	    }
            // isn't aligned
            return(9);
        } else {
	    // any mode is allowed except for extending a T Port.
	    if (faceSwitch.getPortType(fromPort) == 3) { 
		// For VENDOR_SUN, the only restriction is that a T-Port cannot be moved to mode 4 or 5.
		if (refPortType==4 || refPortType==5) {
			// For VENDOR_SUN a type-3 port asked for 4 or 5 gets 3, which callers see as a
			// mismatch and reject.
			refPortType = 3;
	        }
            }

	return(refPortType);
       }
    }

    // ---------------------------------------------------------------
    // WWN Name/ Port Number Zoning
    // ---------------------------------------------------------------
    private void wwnZoneInit() {

        // Shows the WWN zoning table, built once; its rows come from the online name-server
        // entries.
        panelStateChange();

	if (wwnZoneTable == null) {
	    wwnZoneTable = new Table(this, MKIIApp.boldFont,
		MKIIApp.smallFont, MKIIApp.smallFont);
            wwnZonePane = new ScrollPane();
            app.adjustScrollPane(wwnZonePane);
            wwnZonePane.add(wwnZoneTable);

	    if(faceSwitch.getChassisMode() == 1) {
		wwnZoneTable.setColumnWidth(0, 30);
		wwnZoneTable.setColumnWidth(1, 30);
		wwnZoneTable.setColumnWidth(2, 250);
	    } 
	}

	add(wwnZonePane,
                    	new GridBagConstraints(0, 2,
                                1, 1, 1.0, 1.0,
                                GridBagConstraints.NORTH,
                                GridBagConstraints.BOTH,
                                new Insets(0,0,0,0), 0, 80));
	validate();
	wwnZoneTable.repaint();
    }

    /**
     * Runs flashDownload off the event thread, since that method waits until the download ends;
     * the thread name carries a running number.
     */
    static class FlashDownloadThread extends Thread {
	private final Faceplate owner;

	FlashDownloadThread(Faceplate owner) {
	    super("Mkii.Faceplate.FlashDownloadThread - " + nextThreadNum++);
	    this.owner = owner;
	}

    	public void run() {
	    owner.flashDownload();
	}
    }
}
