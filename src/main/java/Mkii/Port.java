/*
 * Shows one port of a switch as an AWT panel: a drawn port image, a statistics table with a
 * throughput graph, and either a list of loop devices with control buttons or a TL translation
 * table, plus loopback testing driven from an icon. The application calls screenActive when the
 * panel is shown or hidden, and then calls rescan repeatedly with a time value. rescan queues
 * UtilMsg requests to the switch as each timer falls due, and the answers come back through
 * receiveResponse, which stores them on the Switch and refreshes the tables. Each Table pulls its
 * cells back through the TableIntf callbacks, which read name-server entries and the per-port TL
 * arrays. Test state is shared across iconBoxClicked, startTest, rescan, monitorPortTesting and
 * testLog through the testStatus, testTimer and testDone fields.
 */
package Mkii;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;

/**
 * Acts as the model for three Table instances (loop devices, statistics, TL translations) and
 * tells them apart by object identity; any table that is neither loopTable nor infoTable is
 * answered as the TL table. The same object also receives switch replies, icon clicks, name-server
 * completions and error callbacks for the port it shows.
 */
public class Port extends Panel implements UtilMsgReceiver,
        DisplayPanel, ActionListener, TableIntf,
        NsUpdateIntf, IconBoxIntf, TopoListener {
    private static final int INFO_WIDTH = 750;
    private static final int INFO_HEIGHT = 100;
    private static final int GRAPHWIDTH = 300;
    private static final int GRAPHHEIGHT = 150;
    protected static final int INFO_COLS = 4;
    private static final int PORT_WIDTH = 350;
    protected static final int PORT_PWIDTH = 50;
    protected static final int PORT_TSTART = 140;
    protected static final int PORT_TTSTART = 190; // needs room for "switch" string
    protected static final int PORT_HEIGHT = 50;
    private static final int LOOP_WIDTH = 700;
    private static final int TOP_HEIGHT = 150;
    /**
     * Timer intervals below are in the same units as the scanDelta passed to rescan; each deadline
     * is set to scanDelta plus the interval once it has passed.
     */
    private static final long INFOTIMER = 2000;
    private static final long ALUTTIMER = 2000;
    private static final long PMODETIMER = 5000;
    private static final int TESTTIMER = 5000;
    private static final int TESTPOLL = 1000;
    private static final int ICON_WIDTH = 36;
    private static final int ALUT_HEIGHT = 26;
    private static final int DEVNUM_WIDTH = 30;
    private static final int ALPA_WIDTH = 40;
    private static final int ADDR_WIDTH = 55;
    private static final int WWN_SWIDTH = 130;
    private static final int WWN_WIDTH = 200;
    /**
     * Gap between name-server rescans in rescan; these rescans are skipped entirely while the test
     * icon is on.
     */
    private static final int NSDELAY = 100000;
    public static final long UPDATE_TIME = 2000L;
    /**
     * Time of the last activation; rescan restores the normal cursor and re-enables input once
     * more than 2000 ms have passed since then.
     */
    private long activeTime = 0L;
    /**
     * testStatus values for the test life cycle; alongside these, testStatus is 0 after the
     * dialog's Ok button and 1 after Cancel or after invalid input.
     */
    private static final int TEST_RUNNING = 9;
    private static final int TEST_OUTOFTIME = 10;
    private static final int TEST_STOP = 11;
    private static final int TEST_REPORTED = 12;
    /**
     * Values of alMode, which chooses between the loop-device view and the TL translation view for
     * loop-capable ports.
     */
    private static final int MODE_ALLOOP = 1;
    private static final int MODE_ALUT = 2;
    private static final String title = new String("Port Display");
    protected static final String UK_TEXT = new String("Unknown");
    protected static final String EMPTY_TEXT = new String(" ");
    private static final String enterStr = new String("Port Display:");
    private static final String lastPortMsg =
            new String("Next/Previous port limit reached for this switch.");
    private static final String portStatText = new String(
            "Port Statistics Inbound (green), Outbound (blue), " +
                    "Drops & misc (yellow), Errors (red)");
    private static final String alutSave =
            new String("Active TL port configuration changes have been saved.");
    private static final String alutUnavail =
            new String("TL Translations are only\n" +
                    "available for TL ports");
    private static final String resetTLMsg =
            new String("This will reset the internal\n" +
                    "translation tables within the switch\n" +
                    "but will not effect the TL configuration.\n" +
                    "Continue?");
    private static final String resetTLCmpl =
            new String("Reset completed successfully!");
    private static final String resetTLFail = new String("Reset Failed!");
    private static final String autoErr =
            new String("Private SCSI targets are\n" +
                    "automatically configured by the switch.\n" +
                    "If this port contains private\n" +
                    "initiators, turn off Target mode.");
    private static final String InvalArg = new String(
            "Invalid testing  argument entered.  Test cancelled.");
    private static final String testCancelled = new String(
            "Test cancelled.\n" +
                    "Click on 'Stop Tests' icon to remove test results window.\n");
    private static final String testInv = new String(
            "Online testing is only available for active ports.");
    private static final String testInvSize = new String(
            "Invalid frame size.  Must be value between (36 <= size <= 2148)" +
                    " bytes.");
    private static final String testInvTime = new String(
            "Testing times must be a positive number (in seconds).");
    private static final String testInvPattern = new String(
            "Testing pattern should be a hex pattern not exceeding 4 bytes.");
    private static final String testMarginal = new String(
            "Port functionality is marginal. Port errors that didn't corrupt" +
                    " test frames were detected during the test.  Check GBIC and " +
                    "device connections.\n");
    private static final String testLoc = new String(
            "Test results recorded in");
    private static final String testBusy = new String(
            "Port tests are already\n" +
                    "active.  Must terminate\n" +
                    "other tests first.");
    /**
     * The order of these labels fixes the alButtons indexes that actionPerformed dispatches on: 0
     * resets the loop, 1 sends a LIP, 2 enables all, 3 enables, 4 disables.
     */
    private static final String[] butStr = {new String("Reset Loop"),
            new String("Send LIP"),
            new String("Enable All"),
            new String("Enable"),
            new String("Disable")};
    /**
     * Column titles for the extended loop table, used on S4_2 switches or in chassis mode 1;
     * SLCols below is the three-column short form used otherwise.
     */
    private static final String[] loopCols = {new String("Type"),
            new String("##"),
            new String("Address"),
            new String("Device Name"),
            new String("Vendor"),
            new String("Type"),
            new String("Status")};
    private static final String[] SLCols = {new String("##"),
            new String("AL-PA"),
            new String("Status")};
    /**
     * The statistics table shows two label/value pairs per row, so even columns hold names and odd
     * columns hold numbers.
     */
    protected static final String[] infoCols = {new String("Statistics"),
            new String("Values"), new String("Statistics"),
            new String("Values")};
    /**
     * Labels for row 0 of the statistics table, which shows when the counters were marked and how
     * long ago that was.
     */
    private static final String[] timeCols = {new String("Counter reset at"),
            new String("Elapsed since counter reset")};
    private static final String[] alutCols = {new String("TL"),
            new String("##"),
            new String("Port"),
            new String("Address"),
            new String("ALPA"),
            new String("Switch"),
            new String("Port WWN"),
            new String("Vendor"),
            new String("Status")};
    /**
     * Added to the application's special and view menus in screenActive and removed again when the
     * panel is deactivated.
     */
    private MenuItem[] specialMenuItems = {new MenuItem("Reset Counts"),
            new MenuItem("Reset TL Mappings")};
    private MenuItem[] viewMenuItems = {new MenuItem("TL configuration"),
            new MenuItem("Loop Devices")};
    private Label lPortName = new Label("Port Name");
    private TextField tfPortName = new TextField(20);
    private static final String[] alTestCodes = { new String("not run"),
            new String("passed"), new String("failed"), new String("rejected")};
    // Online (loopback) test variables
    private IconBox ibTest;
    /**
     * Log area for test output; iconBoxClicked puts it into the grid rows otherwise used by the
     * loop or TL view.
     */
    private TextArea testReport = new TextArea();
    /**
     * Deadline checked in rescan; for an online test it is set to the end of the requested test
     * length.
     */
    private long testTimer;
    private long testPoll;
    /**
     * Counter snapshots taken before and after an online test; monitorPortTesting reports each
     * counter that rose between them.
     */
    private long[] preTestValues;
    private long[] postTestValues;
    /**
     * Set when starting a test removed the loop or TL view, so stopping rebuilds the whole layout
     * rather than just removing the log area.
     */
    private boolean removedLoop;
    private static final int TEST_SIZE = 275;
    private static final int TEST_ONLINE = 1;
    private static final int TEST_OFFLINE = 2;
    private Frame testFrame = new Frame();
    /**
     * Modal dialog, so show() in startTest blocks until Ok or Cancel sets testStatus through
     * actionPerformed.
     */
    private Dialog testDialog = new Dialog(testFrame, "Port Test Parameters",
            true);
    private Label lLoopCount = new Label("Test Length (sec)");
    private Label lFrameSz = new Label("Frame Size (36-2148)");
    private Label ltestPattern = new Label("Data Pattern (hex)");
    private TextField tfLoopCount = new TextField(10);
    private TextField tfFrameSz = new TextField(10);
    private TextField tfDataPattern = new TextField(10);
    /**
     * Remembers which field set the dialog currently holds, so startTest rebuilds it only when
     * switching between online and offline tests.
     */
    private int testType;
    private int testStatus;
    /**
     * Filled from test poll replies: testPort is the last port reporting results, and testCnt sums
     * loops plus failures, kept beside its previous value to tell whether a test is still making
     * progress.
     */
    private int testPort;
    private int testCnt;
    private int testCntPrev;
    /**
     * Number of test poll replies received; iconBoxClicked refuses to start a test before two have
     * arrived, so that testCnt and testCntPrev hold real samples.
     */
    private int testSample;
    private Checkbox cbStopOnError = new Checkbox("Stop on error");
    private CheckboxGroup cgOlMode = new CheckboxGroup();
    private Checkbox cbFibreLoop = new Checkbox("Fibre Loopback",
            cgOlMode, false);
    private Checkbox cbBypass = new Checkbox("Optical Bypass", cgOlMode, true);
    private Button bOk = new Button("Ok");
    private Button bCancel = new Button("Cancel");
    // Port drawing/display members
    private PortCanvas portCanvas;
    /**
     * Starts at -1 so that the first layoutPortDisplay call always sees a change of mode and
     * builds the panel.
     */
    protected int portMode = -1;
    // Info Display members
    private Table infoTable;
    private ScrollPane infoPane = new ScrollPane();
    private Dimension infoSize = new Dimension(INFO_WIDTH, INFO_HEIGHT);
    /**
     * True while the throughput graph is in the layout; hasPortErrors feeds samples to the graph
     * only then.
     */
    private boolean graphActive;
    /**
     * Forces isCellChanging to report every statistics cell as changed during a repaint after the
     * counters are reset.
     */
    private boolean showUpdate;
    private Graph4 infoGraph;
    // Loop Display members
    private Table loopTable;
    private ScrollPane loopPane;
    protected Button[] alButtons = new Button[butStr.length];
    // TL port data
    private Table alutTable;
    private CheckboxGroup alutCbGroup = new CheckboxGroup();
    private Checkbox alutAutoLearn = new Checkbox("Target",
            alutCbGroup, true);
    private Checkbox alutManual = new Checkbox("Initiator",
            alutCbGroup, false);
    /**
     * Number of TL table rows as assigned by getAlutRowCount; getRowCount shows 128 rows while it
     * is 0.
     */
    private int alutCnt;
    /**
     * Parallel per-port arrays from the switch: alut holds the WWNs in the translation table,
     * alutALPA the loop address mapped to each (0 means none), and alutConfig the configured WWNs,
     * where 0 marks a free slot.
     */
    private long alut[]; // Table values
    private long alutConfig[]; // Configured port WWNs, 0 = free entry
    private byte alutALPA[];
    private ScrollPane alutPane;
    /**
     * alutScan is set after an apply command is acknowledged; rescan then refreshes the TL tables
     * once alutTimer has passed.
     */
    private long alutTimer;
    private boolean alutScan;
    //fab files
    public int rtype;
    /**
     * Recording settings copied from the faceplate once per activation (when amInPort is set) and
     * handed to fab before each error callback.
     */
    public int rmode;
    public long rtimer;
    public String rfilename;
    public Fabrics fab;
    public boolean amInPort;
    public boolean isVld = true;
    /**
     * Set when the test ran out of time, so that monitorPortTesting writes a completion report
     * instead of a termination report.
     */
    private boolean testDone = false;
    protected MKIIApp app;
    /**
     * Container to return to on the back button; showPort also needs it to be a Faceplate before
     * it can step to another port.
     */
    private Container previous;
    protected Switch portSwitch;
    protected int portNumber;
    protected int alSize;
    protected int alMode;
    protected boolean isActive;
    protected boolean displayALUT;
    private long infoTimer;
    private long nsTimer;
    private long pmodeTimer;
    private Topology topology;

    // link state determination
    private int linkState = 0;
    /**
     * linkState is the value from the command 12 reply, and iconBoxClicked treats 0 as no active
     * link; until a reply arrives, rescan keeps polling for it.
     */
    private boolean linkStateRecvd = false;   // prevent flooding

    Port(MKIIApp application, Container previous,
         Switch portSwitch, Graph4 graph) {
        super();

        this.app = application;
        this.previous = previous;
        this.portSwitch = portSwitch;
        // The port shown is read from the switch's selectedPort when the panel is built, so
        // callers must set selectedPort first, as showPort does.
        portNumber = this.portSwitch.selectedPort;
        topology = this.portSwitch.topology;

        fab = new Fabrics(app);

        // Set up display before any data from switches.
        setLayout(new GridBagLayout());

        testDialog.setLayout(new GridBagLayout());

        // Loop display members
        //
        portCanvas = new PortCanvas(this, PORT_WIDTH, PORT_HEIGHT);

        // The icon's on/off state is the test switch: turning it on starts a test and turning it
        // off stops it, through iconBoxClicked.
        ibTest = new IconBox(app.getImage(MKIIApp.IMG_STOPTST),
                app.getImage(MKIIApp.IMG_STARTTST), 0);
        ibTest.addIconBoxListener(this);

        testReport.setFont(app.smallFont);
        testReport.setEditable(false);

        alMode = MODE_ALLOOP;

        loopTable = new Table(this, app.boldFont, app.smallFont,
                app.largeFont);
        loopPane = new ScrollPane();
        app.adjustScrollPane(loopPane);
        loopPane.add(loopTable);

        alutTable = new Table(this, app.boldFont, app.smallFont,
                app.largeFont);
        alutPane = new ScrollPane();
        app.adjustScrollPane(alutPane);
        alutPane.add(alutTable);
        alutTable.setRowHeight(ALUT_HEIGHT);
        alutTable.setColumnWidth(0, ICON_WIDTH);       // Graphics column
        alutTable.setColumnWidth(1, DEVNUM_WIDTH);   // Alut Mapped device number
        alutTable.setColumnWidth(2, ALPA_WIDTH);        // Port assigned
        alutTable.setColumnWidth(3, ADDR_WIDTH);        // Fibre Channel address
        alutTable.setColumnWidth(4, ALPA_WIDTH);        // AL PA
        alutTable.setColumnWidth(6, WWN_SWIDTH);

        // Extended loop format: an icon column and a full-width name column come first, and rows
        // are tall enough for the icons.
        if (portSwitch.isS4_2() || (portSwitch.getChassisMode() == 1)) {
            loopTable.setRowHeight(ALUT_HEIGHT);
            loopTable.setColumnWidth(0, ICON_WIDTH);      // Icon column
            loopTable.setColumnWidth(1, DEVNUM_WIDTH);      // Device number
            loopTable.setColumnWidth(2, ADDR_WIDTH);
            loopTable.setColumnWidth(3, WWN_WIDTH);
        } else {
            loopTable.setColumnWidth(0, DEVNUM_WIDTH);
            loopTable.setColumnWidth(1, ADDR_WIDTH);
        }

        infoTable = new Table(this, app.boldFont, app.smallFont,
                app.smallFont);
        app.adjustScrollPane(infoPane);
        infoPane.add(infoTable);

        this.infoGraph = graph;

        for (int i = 0; i < butStr.length; i++) {
            alButtons[i] = new Button(butStr[i]);
            alButtons[i].addActionListener(this);
            alButtons[i].setEnabled(app.checkPrivs(false));
            // Enable and Disable start greyed out; processClick turns them on only when a device
            // row is selected.
            if (i > 2) {
                alButtons[i].setEnabled(false);
            }
            // For VENDOR_SUN, Reset Loop, Enable and Disable stay disabled. actionPerformed also
            // refuses loop reset for this vendor.
            if (app.getVendor() == MKIIApp.VENDOR_SUN &&
                    (i == 0 || i > 2)) {
                // For VENDOR_SUN the Reset Loop, Enable and Disable buttons also stay disabled
                // regardless of privileges.
                alButtons[i].setEnabled(false);
            }
        }

        testDialog.setLocation(app.centerScreen.width,
                app.centerScreen.height);
        testDialog.setSize(TEST_SIZE, TEST_SIZE);
        bOk.addActionListener(this);
        bCancel.addActionListener(this);

        for (int i = 0; i < specialMenuItems.length; i++) {
            specialMenuItems[i].addActionListener(this);
        }
        for (int i = 0; i < viewMenuItems.length; i++) {
            viewMenuItems[i].addActionListener(this);
        }
        // Disable based on vendor types
        //
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
            viewMenuItems[0].setEnabled(false);
        }
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
            specialMenuItems[1].setEnabled(false);
        }
        // The loop view is the default, so its menu item starts disabled and only the TL view can
        // be chosen.
        viewMenuItems[1].setEnabled(false);
        // Set up initial display (based on port link mode)
        //
        layoutPortDisplay(false);
    }

    /**
     * Dispatches by event source. The menu items and dialog buttons are wired here too, so the
     * order of the identity checks does not matter.
     */
    public void actionPerformed(ActionEvent ae) {
        Object r = ae.getSource();

        // While the busy cursor from screenActive is on, every action is ignored; rescan clears
        // the flag after 2000 ms.
        if (app.busyCursorSet) {
            return;
        }
        if (r == alButtons[0]) {
            // No loop reset for this vendor
            if (app.getVendor() == MKIIApp.VENDOR_SUN) {
                return;
            }
            sendReinit(true);
        } else if (r == alButtons[1]) {
            sendReinit(false);
        } else if (r == alButtons[2]) {
            devEnableAll();
        } else if (r == alButtons[3]) {
            devEnableDisable(true);
        } else if (r == alButtons[4]) {
            devEnableDisable(false);
        } else if (r == specialMenuItems[0]) {
            // Marks the counters as reset, then repaints the table with showUpdate forcing every
            // cell to redraw, since the values drop without a nonzero delta.
            portSwitch.portStatMark(portNumber);
            showUpdate = true;
            infoTable.showValues();
            showUpdate = false;
        } else if (r == specialMenuItems[1]) {
            if (app.showMsg(resetTLMsg, MKIIApp.MSG_YNC) == MKIIApp.MSG_YES) {
                // Sends command 111 with the port number at payload byte 20; receiveResponse
                // reports success or failure when the reply comes back.
                UtilMsg msg = new UtilMsg((byte) 48, 111, 4);

                ((byte[]) msg.getMsgData())[20] = (byte) portNumber;
                msg.queueMsg(portSwitch, this);
            }
        } else if (r == viewMenuItems[0]) {
            // The TL view is offered only when the port type is 5; switching to it rebuilds the
            // layout and requests the tables and zoning for all switches.
            if (portSwitch.getPortType(portNumber) == 5) {
                viewMenuItems[0].setEnabled(false);
                viewMenuItems[1].setEnabled(true);
                alMode = MODE_ALUT;
                layoutPortDisplay(true);
                getALUTTables(true);
            } else {
                app.showMsg(alutUnavail, MKIIApp.MSG_INFO);
            }
        } else if (r == viewMenuItems[1]) {
            viewMenuItems[0].setEnabled(true);
            viewMenuItems[1].setEnabled(false);
            if (app.getVendor() == MKIIApp.VENDOR_SUN) {
                viewMenuItems[0].setEnabled(false);
            }
            alMode = MODE_ALLOOP;
            layoutPortDisplay(true);
        } else if (r == bOk) {
            testDialog.setVisible(false);
            testStatus = 0;
        } else if (r == bCancel) {
            testDialog.setVisible(false);
            testStatus = 1;
        }
    }

    /**
     * Builds a 260-byte payload with the port at byte 20, the target flag at byte 24, and each
     * configured WWN as an 8-byte value from byte 32 (slot 3 lands at 32 + 3*8 = 56). Command 108
     * follows; its reply makes rescan reload the tables.
     */
    private void applyALUT() {
        if (alut == null) {
            return;
        }

        // Auto-learn is true exactly when the Target radio button is selected.
        boolean autoLearn = (alutCbGroup.getSelectedCheckbox() !=
                alutAutoLearn) ? false : true;
        boolean learnMode = portSwitch.getALUTAutoLearning(portNumber);
        UtilMsg msg = new UtilMsg((byte) 48, 103, 260);
        byte[] msgData = msg.getMsgData();

        msgData[20] = (byte) portNumber;
        msgData[24] = (byte) (autoLearn ? 1 : 0);
        for (int i = 0; i < alutConfig.length; i++) {
            // Moving from manual to target mode clears every configured slot before it is encoded,
            // so the switch receives an empty list.
            if (autoLearn && !learnMode) {
                alutConfig[i] = 0L;
            }
            UtilMsg.encodeLong(alutConfig[i], msgData, 32 + (i * 8));
        }
        msg.queueMsg(portSwitch, this);
        msg = new UtilMsg((byte) 48, 108, 4);
        ((byte[]) msg.getMsgData())[20] = (byte) portNumber;
        msg.queueMsg(portSwitch, this);
        app.showStatus(alutSave, Color.green);
    }

    private void devEnableAll() {
        UtilMsg msg = new UtilMsg((byte) 48, 90, 4);

        ((byte[]) msg.getMsgData())[20] = (byte) portNumber;
        msg.queueMsg(portSwitch, this);
    }

    /**
     * Selected rows are mapped to device entries with getNSEntry, and one command is sent per
     * device carrying its FC address at byte 20; rows without a device are skipped.
     */
    private void devEnableDisable(boolean enable) {
        int rows[] = loopTable.getSelectedRows();
        if (rows.length <= 0) {
            return;
        }
        int msgCmd;

        if (enable) {
            // Enabling every device on the loop collapses into a single enable-all command.
            if (rows.length == alSize) {
                devEnableAll();
                return;
            }
            msgCmd = 89;
        } else {
            msgCmd = 88;
        }
        for (int i = 0; i < rows.length; i++) {
            UtilMsg msg = new UtilMsg((byte) 48, msgCmd, 4);
            byte byteArray[] = msg.getMsgData();
            NameServer currentNS = getNSEntry(rows[i]);

            if (currentNS != null) {
                UtilMsg.encodeInt(currentNS.fcAddr, byteArray, 20);
                msg.queueMsg(portSwitch, this);
            }
        }
    }

    /**
     * Returns the first device, on any switch with stageType 0, whose alutEntryNumber equals the
     * row index. These numbers are assigned by getAlutRowCount, so rows only resolve after a
     * name-server pass has counted them; null means no match.
     */
    private NameServer getALUTEntry(int alutEntry) {
        for (int i = 0; true; i++) {
            Switch currentSwitch = topology.getSwitchAt(i);
            if (currentSwitch == null) {
                return null;
            }
            if (currentSwitch.stageType != 0) {
                continue;
            }
            for (int j = 0; true; j++) {
                NameServer currentNS = currentSwitch.nameServerGetAt(j);
                if (currentNS == null) {
                    break;
                }
                if (currentNS.alutEntryNumber == alutEntry) {
                    return currentNS;
                }
            }
        }
    }

    /**
     * Asks for the learning mode (command 104 if portMode is 5, otherwise 105) and, in mode 5,
     * also for the table itself (110). With full set it also requests zoning from every switch and
     * starts an idle name-server scan on each; the loop reads the field through this.topology.
     */
    private void getALUTTables(boolean full) {
        Topology topology = portSwitch.topology;

        UtilMsg msg = new UtilMsg((byte) 48,
                portMode == 5 ? 104 : 105, 4);
        ((byte[]) msg.getMsgData())[20] = (byte) portNumber;
        msg.queueMsg(portSwitch, this);
        if (portMode == 5) {
            msg = new UtilMsg((byte) 48, 110, 4);
            ((byte[]) msg.getMsgData())[20] = (byte) portNumber;
            msg.queueMsg(portSwitch, this);
        }
        if (full == false) {
            return;
        }
        for (int x = 0; true; x++) {
            Switch currentSwitch = this.topology.getSwitchAt(x);
            if (currentSwitch == null) {
                break;
            }
            msg = new UtilMsg((byte) 48, 38, 0);
            msg.queueMsg(currentSwitch, this);
            msg = new UtilMsg((byte) 48, 42, 0);
            msg.queueMsg(currentSwitch, this);

            // Hardzoning
            if (currentSwitch.zoningMode == 1) {
                msg = new UtilMsg((byte) 48, 60, 12);
                msg.queueMsg(currentSwitch, this);
            } else {
                msg = new UtilMsg((byte) 48, 45, 8);
                msg.queueMsg(currentSwitch, this);
            }
            if (currentSwitch.nameServerScanIdle(false)) {
                currentSwitch.nameServerScan(this);
            }
        }
    }

    /**
     * Numbers the devices that may be mapped into this port's TL table: not this port itself, in
     * the same hard zone as the port, with a nonzero port WWN, and inside the port's name-server
     * zone. With five devices of which the second, third and fifth qualify, they get 0, 1 and 2,
     * the rest get -1, and 3 is returned.
     */
    private int getAlutRowCount() {
        int zoneNum = portSwitch.getDeviceZone(0, portNumber);
        int count = 0;

        for (int i = 0; true; i++) {
            Switch currentSwitch = topology.getSwitchAt(i);

            if (currentSwitch == null) {
                break;
            }
            if (currentSwitch.stageType != 0) {
                continue;
            }
            for (int j = 0; true; j++) {
                NameServer currentNS = currentSwitch.nameServerGetAt(j);

                if (currentNS == null) {
                    break;
                }
                if ((currentSwitch != portSwitch ||
                        currentNS.portNumber != portNumber) &&
                        zoneNum == currentNS.hardZone &&
                        currentNS.portWWName != 0 &&
                        portSwitch.inDeviceNsZone(currentNS, portNumber)) {
                    currentNS.alutEntryNumber = count++;
                } else {
                    currentNS.alutEntryNumber = -1;
                }
            }
        }
        return count;
    }

    /**
     * Returning null marks an icon column (column 0 of the extended loop table and of the TL
     * table); every other column is text, as UK_TEXT is a String.
     */
    public Class getColumnClass(Table table, int col) {
        if (table == loopTable) {
            if (portSwitch.isS4_2() || (portSwitch.getChassisMode() == 1)) {
                if (col == 0) {      // Icon column
                    return null;
                } else {
                    return UK_TEXT.getClass();
                }
            }
            return UK_TEXT.getClass();
        } else if (table == infoTable) {
            return UK_TEXT.getClass();
        }
        if (col == 0) {      // Initiator column
            return null;
        }
        return UK_TEXT.getClass();
    }

    /**
     * Gives 7 or 3 loop columns depending on format, 4 statistics columns, and 9 TL columns.
     */
    public int getColumnCount(Table table) {
        if (table == loopTable) {
            if (portSwitch.isS4_2() || (portSwitch.getChassisMode() == 1)) {
                return loopCols.length;
            } else {
                return SLCols.length;
            }
        } else if (table == infoTable) {
            return INFO_COLS;
        }
        return alutCols.length;
    }

    public String getColumnName(Table table, int col) {
        if (table == loopTable) {
            if (portSwitch.isS4_2() || (portSwitch.getChassisMode() == 1)) {
                return loopCols[col];
            } else {
                return SLCols[col];
            }
        } else if (table == infoTable) {
            return infoCols[col];
        }
        return alutCols[col];
    }

    public String getIconText(IconBox iconBox, int col,
                              boolean selected) {
        return "";
    }

    /**
     * Returns the (row+1)-th device on this switch attached to this port, counting down nsCnt on
     * each match. For row 2, the third matching entry is returned; null if fewer devices exist.
     */
    private NameServer getNSEntry(int row) {
        int nsCnt = row + 1;

        for (int i = 0; true; i++) {
            NameServer currentNS = portSwitch.nameServerGetAt(i);

            if (currentNS == null) {
                break;
            }
            if (currentNS.portNumber == portNumber) {
                if (--nsCnt != 0) {
                    continue;
                }
                return currentNS;
            }
        }
        return null;
    }

    public int getRowCount(Table table) {
        if (table == loopTable) {
            // When no devices have been counted yet, 128 empty rows are shown.
            return (alSize > 0) ? alSize : 128;
        } else if (table == infoTable) {
            if (portSwitch.isS4_2()) {
                return 8;
            } else {
                // Two counters per row, rounded up, plus row 0 for the reset times; with 21
                // descriptions this gives 10 + 1 + 1 = 12 rows.
                return ((Switch.portStatDesc.length / 2) +
                        (Switch.portStatDesc.length & 1) + 1);
            }
        }
        return (alutCnt > 0) ? alutCnt : 128;
    }

    public Object getValueAt(Table table, int row, int col) {
        if (table == loopTable) {
            // In both loop formats, a row with no device shows blanks or no image.
            NameServer currentNS = getNSEntry(row);

            if (portSwitch.isS4_2() ||
                    (portSwitch.getChassisMode() == 1)) {
                //
                // Extended loop table format
                //
                if (col == 0) {      // Icon column
                    if (currentNS == null) {
                        return null;
                    } else {
                        return app.getImage(currentNS.displayImage, currentNS.getIconEffect());
                    }
                } else if (currentNS == null) {
                    return EMPTY_TEXT;
                } else if (col == 1) {      // AL map number
                    return Integer.toString(row + 1);
                } else if (col == 2) {      // Address
                    return Integer.toHexString(currentNS.fcAddr);
                } else if (col == 3) {      // Port name (if available) or port WWN
                    // When the device name is just its vendor's company name, the port WWN in hex
                    // is shown instead, as it says more.
                    WWNConvert company = app.getCompany(currentNS.portWWName);
                    if ((company != null) && currentNS.name.equals(company.company)) {
                        return Long.toHexString(currentNS.portWWName);
                    } else {
                        return currentNS.name;
                    }
                } else if (col == 4) {      // Device vendor name (if available)
                    WWNConvert company = app.getCompany(currentNS.portWWName);
                    return (company == null) ? EMPTY_TEXT : company.company;
                } else if (col == 5) {      // Device type
                    String fc4Text = currentNS.getFC4Text(false);
                    return (fc4Text == null) ? UK_TEXT : fc4Text;
                } else if (col == 6) {      // Status
                    return currentNS.getStatusText();
                }
            } else {
                //
                // Short loop table format
                //
                if (currentNS == null) {
                    return EMPTY_TEXT;
                } else if (col == 0) {
                    return Integer.toString(row + 1);
                }
                if (col == 1) {
                    // The short format keeps only the low byte of the FC address, which is the
                    // loop address.
                    return Integer.toHexString(currentNS.fcAddr & 0xff);
                } else {
                    return currentNS.getStatusText();
                }
            }
            return UK_TEXT;
        } else if (table == infoTable) {
            // Maps a cell to a counter index: row 0 uses only col/2 (0 or 1), and later rows take
            // two counters each, so row 3, column 2 gives (3-1)*2 + 1 = 5.
            int addrIdx = (row == 0) ? col / 2 : ((row - 1) * 2) + (col / 2);
            String cols[] = (row == 0) ? timeCols : Switch.portStatDesc;
            // Even columns are labels, taken from timeCols for row 0 and from the counter
            // descriptions otherwise.
            if ((col & 1) == 0) {
                // Indexes past the description list show as blank cells.
                if (addrIdx >= Switch.portStatDesc.length) {
                    return EMPTY_TEXT;
                }
                return cols[addrIdx];
            }
            if (portSwitch.portStats == null) {
                return null;
            }
            // Row 0 values: column 1 shows the mark time as a date and column 3 the elapsed time;
            // a mark time of 0 means the counters were never reset.
            if (row == 0) {
                long markTime = portSwitch.getPortMarkTime(portNumber);
                if (markTime == 0) {
                    return "N/A";
                }
                long presentTime = System.currentTimeMillis();
                Date date = new Date(markTime);

                return addrIdx == 0 ? date.toString() :
                        MKIIApp.getDeltaTime(presentTime - markTime);
            }
            if (addrIdx > Switch.portStatDesc.length) {
                return EMPTY_TEXT;
            }
            // Counter values are shown relative to the last mark, as returned by portStatMarked.
            return new String(String.valueOf(portSwitch.portStatMarked(portNumber,
                    addrIdx)));
        }

        // TL table rows come from the numbering done by getAlutRowCount; a row with no matching
        // device yields null for every column.
        NameServer rowEntry = getALUTEntry(row);

        if (rowEntry == null) {
            return null;
        }
        // The icon shows an active translation (WWN in the table with a nonzero ALPA) ahead of a
        // configured-only entry.
        if (col == 0) {
            if (alut != null) {
                for (int i = 0; i < alut.length; i++) {
                    if (alut[i] == rowEntry.portWWName &&
                            alutALPA[i] != 0) {
                        return app.getImage(MKIIApp.IMG_TRANSLATE);
                    }
                }
            }
            if (alutConfig != null) {
                for (int i = 0; i < alutConfig.length; i++) {
                    if (alutConfig[i] == rowEntry.portWWName) {
                        return app.getImage(MKIIApp.IMG_TLCONF);
                    }
                }
                return null;
            }
            return null;
        } else if (col == 1) {          // AL Map number
            return Integer.toString(row + 1);
        } else if (col == 2) {          // Port
            return Integer.toString(rowEntry.portNumber + 1);
        } else if (col == 3) {          // Port Address
            return Integer.toHexString(rowEntry.fcAddr);
        } else if (col == 4) {          // ALPA # (Loop mapped address)
            // Shows the loop address the switch assigned to this WWN, or a blank when it is absent
            // or 0.
            if (alut != null) {
                for (int j = 0; j < alut.length; j++) {
                    if (alut[j] == rowEntry.portWWName) {
                        if (alutALPA[j] == 0) {
                            return EMPTY_TEXT;
                        }
                        return Integer.toHexString(alutALPA[j] & 0xff);
                    }
                }
            }
            return EMPTY_TEXT;
        } else if (col == 5) {          // Switch
            return rowEntry.devSwitch.getName();
        } else if (col == 6) {          // Port WWN
            return Long.toHexString(rowEntry.portWWName);
        } else if (col == 7) {          // Company (if available)
            WWNConvert company = app.getCompany(rowEntry.portWWName);
            return (company == null) ? EMPTY_TEXT : company.company;
        } else if (col == 8) {          // Status
            return rowEntry.getStatusText();
        }
        return UK_TEXT;
    }

    /**
     * Called with a port's error counts on each statistics scan. Counters 0 and 1 are read as
     * receive and transmit throughput deltas and fed to the graph. The table is repainted only
     * when something changed or a mark exists, and the errors are then passed to fab (except for
     * VENDOR_SUN).
     */
    public void hasPortErrors(Switch portSwitch, int portNumber, long rxErrors,
                              long txErrors) {
        long rxTput = portSwitch.portStatDelta(portNumber, 0);
        long txTput = portSwitch.portStatDelta(portNumber, 1);

        if (graphActive == true) {
            infoGraph.addData(rxTput, txTput, rxErrors, txErrors);
        }
        if ((rxErrors + txErrors) != 0 ||
                this.portSwitch.getPortMarkTime(portNumber) != 0 ||
                rxTput != 0 || txTput != 0) {
            infoTable.showValues();
        }

        // Pass the errors on to the fabric view
        //
        if (app.getVendor() != MKIIApp.VENDOR_SUN) {
            // The faceplate's recording settings are copied once after each activation and reused
            // on later calls.
            if (amInPort == true) {
                Faceplate face = portSwitch.faceplate;
                rtype = face.RTYPE;
                rmode = face.RMODE;
                rtimer = face.RTIMER;
                rfilename = face.FPFILENAME;
                amInPort = false;
            }
            fab.tmpRT = rtype;
            fab.tmpRM = rmode;
            fab.FabRecTimer = rtimer;
            fab.tmpFabFileName = rfilename;
            fab.hasPortErrors(portSwitch, portNumber, rxErrors, txErrors);
        }
    }

    public void hasSwitchErrors(Switch portSwitch, long errors) {
    }

    /**
     * Turning the icon on runs the checks and then starts a test; turning it off stops it. It is
     * also called with a null event to force a stop, which skips writing the log.
     */
    public void iconBoxClicked(MouseEvent me, boolean itemState) {
        if (app.busyCursorSet) {
            return;
        }

        // For VENDOR_SUN, users without privileges cannot toggle testing at all.
        if ((app.getVendor() == MKIIApp.VENDOR_SUN) &&
                (!app.checkPrivs(true))) {
            ibTest.setState(false);
            return;
        }
        if (itemState == true) {
            if (testSample < 2) {
                ibTest.setState(false);
                return;
            }
            // When another port has test counters that changed between the last two polls, a test
            // is treated as running there and this one is refused.
            if (testPort != portNumber && testCnt != testCntPrev) {
                app.showMsg(testBusy + (testPort + 1) + "?", MKIIApp.MSG_INFO);
                return;
            }
            testStatus = 0;

            // A test needs a known link state that is nonzero; until the command 12 reply arrives
            // the user is asked to refresh.
            if (linkState == 0 && linkStateRecvd) {
                app.showStatus(testInv, Color.red);
                ibTest.setState(false);
                return;
            }
            if (!linkStateRecvd) {
                app.showStatus("The link state has not been determined yet.\n" +
                        "Click the 'REFRESH' button.", Color.red);
                ibTest.setState(false);
                return;
            }
            // Only one of the loop or TL views can be present; whichever it is gets removed so the
            // log area can use its grid rows 3 to 9.
            if (this.isAncestorOf(loopPane) == true) {
                removedLoop = true;
                remove(loopPane);
                for (int i = 0; i < butStr.length; i++) {
                    remove(alButtons[i]);
                }
            } else if (this.isAncestorOf(alutPane) == true) {
                removedLoop = true;
                remove(alutPane);
                remove(alutAutoLearn);
            }
            if (isAncestorOf(testReport) == false) {
                add(testReport, new GridBagConstraints(0, 3, 4, 7, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                doLayout();
                infoPane.validate();
                infoPane.repaint();
            }
            // When startTest refuses (cancel or invalid input), the icon is reset and this method
            // is called again with a null event to undo the layout change.
            if (startTest(true) == false) {
                ibTest.setState(false);
                iconBoxClicked(null, false);
            }
        } else {
            // A null event marks a forced stop; testStatus 1 means the dialog was cancelled, so no
            // log is fetched in either case.
            if (me == null || testStatus == 1) {    //cancel selected
                if (me == null) {
                    testStatus = TEST_STOP;
                }
            } else {
                // A user stop marks the test as stopped unless the results were already reported,
                // and asks for the switch log; testLog does nothing once results are reported.
                if (testStatus != TEST_REPORTED) {
                    testStatus = TEST_STOP;
                }
                testLog(null);
            }
            // The full rebuild brings back the loop or TL view that was removed when the test
            // started.
            if (removedLoop == true) {
                layoutPortDisplay(true);
            } else {
                remove(testReport);
                doLayout();
                infoPane.validate();
                infoPane.repaint();
            }
        }
    }

    /**
     * Tells the table which cells to redraw. Row 0 of the statistics table always changes because
     * of the elapsed time; value cells change when their delta is nonzero, and every cell changes
     * when there are no stats or showUpdate is set. In the TL table only the icon and ALPA columns
     * change.
     */
    public boolean isCellChanging(Table table, int row, int col) {
        boolean notChg = true;

        if (table == infoTable) {
            int addrIdx;

            if (row == 0) {
                return true;
            }
            addrIdx = ((row - 1) * 2) + (col / 2);
            if (((col % 2) == 1 &&
                    portSwitch.portStatDelta(portNumber, addrIdx) != 0) ||
                    portSwitch.portStats == null || showUpdate) {
                notChg = true;
            } else {
                notChg = false;
            }
        } else if (table == alutTable) {
            return (col == 0 || col == 4);
        }
        return notChg;
    }

    public boolean isCellEditable(Table table, int row, int col) {
        return false;
    }

    /**
     * Rebuilds the panel when the operational mode has changed or when forced. Grid rows: 0 holds
     * the port image, name and test icon; 1 the statistics; 2 the graph; 3 to 9 the loop or TL
     * view.
     */
    private void layoutPortDisplay(boolean inPortAlready) {
        int opMode = portSwitch.getABSPortOperationalMode(portNumber);

        // A forced rebuild is needed after view switches and tests because the mode itself has not
        // changed.
        if (opMode != portMode || inPortAlready) {
            int loopPort = 0;

            portMode = opMode;
            // loop capable port modes
            if ((opMode == 2) || (opMode == 4) || (opMode == 5)) {
                // Modes 2, 4 and 5 are treated as loop capable and get the device list.
                loopPort = 1;
            }
            this.removeAll();
            this.invalidate();
            graphActive = false;

            //
            // Common display for all port modes
            //
            add(portCanvas, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(lPortName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(tfPortName, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(ibTest, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            infoPane.setSize(infoSize);
            add(infoPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.3,
                    GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            //
            // Throughput graph
            //
            if (opMode != 15 && opMode != 10) {
                // Modes 15 and 10 get no throughput graph, and graphActive stays false so no
                // samples are added.
                graphActive = true;
                String ptext = tfPortName.getText() != null ?
                        tfPortName.getText() : "Port " + (portNumber + 1) + " ";
                ptext += portSwitch.getShortPortText(opMode);
                infoGraph.setTitle(ptext);
                add(infoGraph, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            // Common panel (Loop/Alut) Panel display
            //
            if ((loopPort != 0) && (alMode == MODE_ALLOOP)) {
                // Display loop port devices and control buttons
                //
                add(loopPane, new GridBagConstraints(0, 3, 3, 7, 1.0, 0.8,
                        GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                // Only the first button gets a 10 pixel top gap; the later buttons stack directly
                // below it.
                int buttonDelta = 10;
                for (int i = 0; i < butStr.length; i++) {
                    add(alButtons[i], new GridBagConstraints(3, 3 + i, 1, 1, 0.0, 0.0,
                            GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(buttonDelta, 0, 0, 0), 0, 0));
                    buttonDelta = 0;
                }
                loopPane.validate();
                loopPane.repaint();
            } else if ((loopPort != 0) || (alMode == MODE_ALUT)) {
                // Reached for a loop port in TL mode, or for any other port once the TL view has
                // been chosen.
                add(alutPane, new GridBagConstraints(0, 3, 3, 7, 1.0, 0.8,
                        GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                add(alutAutoLearn, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(alutManual, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                alutPane.repaint();
                alutPane.validate();
            }
            validate();
            portCanvas.repaint();
        }
    }

    /**
     * Appends the text through app.truncateTextArea and moves the caret to the end so the newest
     * output is visible; any exception from the text area is swallowed.
     */
    public void logit(String text) {
        if (text == null) {
            return;
        }
        try {
            app.truncateTextArea(testReport, text);
            int len = testReport.getText().length();
            if (len > 0) {
                testReport.setCaretPosition(len);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Handles replies to the test poll. Byte 20 is the first port and byte 21 the count; a nonzero
     * byte at 28+i means port i has results, with loops at 44+4i and failures at 108+4i. With
     * start 16 and i = 3 (port 19), these are read at 56 and 120.
     */
    private void monitorPortTesting(UtilMsg msg) {
        byte[] recvMsgArray = msg.getRecvMsgData();
        int startPort = recvMsgArray[20];
        int reqPorts = recvMsgArray[21];
        long testFailed;
        int portRspid;

        testCntPrev = testCnt;
        testCnt = 0;
        for (int i = 0; i < reqPorts; i++) {
            if (recvMsgArray[28 + i] == 0) {
                continue;
            }
            portRspid = startPort + i;
            testPort = portRspid;
            testCnt += UtilMsg.decodeInt(recvMsgArray, 44 + i * 4);
            testCnt += UtilMsg.decodeInt(recvMsgArray, 108 + i * 4);
        }
        testSample++;

        // A report is written once, either after time ran out or after a stop before completion;
        // testStatus then becomes TEST_REPORTED so it is not repeated.
        if (((testStatus == TEST_OUTOFTIME) && (testDone == true)) ||
                ((testStatus == TEST_STOP) && (testDone == false))) {
            String log = "Switch [" + portSwitch.getName() + "] Port " +
                    (portNumber + 1) + " online test ";

            log += (testStatus == TEST_OUTOFTIME) ? "completed.\n" :
                    "terminated.\n";
            logit(MKIIApp.getDateTimeNow() + log);
            app.writeLog(log);
            testStatus = TEST_REPORTED;
            // Delays the Tests complete message in rescan until a later pass.
            testTimer = testPoll + TESTTIMER;
            int testResult = UtilMsg.decodeInt(recvMsgArray, 24);
            log = "Switch [" + portSwitch.getName() + "] Port " +
                    (portNumber + 1) + " Test results:\n";
            for (int i = 0; i < reqPorts; i++) {
                if (recvMsgArray[28 + i] == 0) {
                    if (startPort + i == portNumber) {
                        log += "\tPort " + (startPort + i + 1) +
                                ":  No results were recorded.\n" +
                                "\t(Possible causes may be that a loop back plug is not installed,\n" +
                                "\ta bad ISL, or bad ethernet.)\n";
                    }
                } else {
                    long testLoops;
                    long testFailures;

                    testLoops = UtilMsg.decodeInt(recvMsgArray, 44 + i * 4);
                    testFailures = UtilMsg.decodeInt(recvMsgArray, 108 + i * 4);
                    log += "\tPort " + (startPort + i + 1) +
                            " Test Loops " + testLoops +
                            ", Failures Detected " + testFailures + "\n";
                    if (testLoops == testFailures &&
                            portSwitch.getABSPortOperationalMode(portNumber) == 1) {
                        log += "\tFailure may be a result of this port not supporting " +
                                "loop back test functionality.\n";
                    }
                }
            }
            // Adds up the rise in each port counter from index 2 upward between the snapshots; any
            // rise is listed and counted toward a marginal result.
            testFailed = 0;
            postTestValues = portSwitch.portStatGetCurrent(portNumber);
            // With the NoTOV option only counters 8, 9, 16 and 30 are compared.
            for (int i = 2; preTestValues != null && i < postTestValues.length; i++) {
                // With the NoTOV option only the selected counters are reported.
                //
                if (app.getOptionValue("NoTOV") &&
                        i != 16 && i != 8 && i != 30 && i != 9) {
                    continue;
                }
                long arrayVal = postTestValues[i] - preTestValues[i];
                if (arrayVal > 0) {
                    testFailed += arrayVal;
                    log += "\t" + arrayVal + " " +
                            Switch.portStatDesc[i] + " detected during test.\n";
                }
            }
            // The switch reported a clean result but counters rose, so the marginal warning goes
            // before the report.
            if ((testResult == 0) && (testFailed > 0)) {
                log = testMarginal + log;
            }
            logit(MKIIApp.getDateTimeNow() + log);
            app.writeLog(log);
        }
        // Once the icon is off, the out-of-time flag is cleared for the next test.
        if (ibTest.getState() == false) {
            testDone = false;
        }
    }

    /**
     * Called after a name-server scan: counts this port's devices into alSize, which drives the
     * loop row count and the Enable All shortcut, then repaints the active view.
     */
    public void nameServerComplete(Switch scannedSwitch) {
        NameServer currentNS;

        alSize = 0;
        for (int i = 0; true; i++) {
            currentNS = portSwitch.nameServerGetAt(i);
            if (currentNS == null) {
                break;
            }
            if (currentNS.portNumber == portNumber) {
                alSize++;
            }
        }
        if (alMode == MODE_ALLOOP) {
            if (loopTable != null) {
                loopTable.showValues();
            }
        } else if (alutTable != null) {
            int newAlutCnt = getAlutRowCount();

            // The TL pane is only revalidated when the row count changed, so scrollbars follow the
            // new table size.
            if (newAlutCnt != alutCnt) {
                alutCnt = newAlutCnt;
                alutPane.validate();
            }
            alutTable.showValues();
        }
    }

    public void processClick(Table table, MouseEvent me, int row,
                             int col) {
        // A click on a real device row, with privileges, enables the Enable and Disable buttons;
        // clicking past the devices disables them.
        if (table == loopTable) {
            boolean enable = (row >= 0 && row < alSize &&
                    app.checkPrivs(false)) ? true : false;

            if (app.getVendor() != MKIIApp.VENDOR_SUN) {
                alButtons[3].setEnabled(enable);
                alButtons[4].setEnabled(enable);
            }
        } else if (table == alutTable) {
            // In Target mode the switch fills the table itself, so manual edits are refused.
            if (alutCbGroup.getSelectedCheckbox() == alutAutoLearn) {
                app.showMsg(autoErr, MKIIApp.MSG_ERROR);
                return;
            }
            NameServer rowEntry = getALUTEntry(row);

            // alutConfig is null until the switch has answered the ALUT request
            if (rowEntry == null || alutConfig == null) {
                return;
            }
            // A click toggles the device: a WWN already configured frees its slot, otherwise the
            // WWN goes into the first free slot; in both cases its mapped ALPA is cleared. When no
            // slot is free, nothing changes. Edits stay local until toolbar button 1 calls
            // applyALUT.
            boolean done = false;
            for (int i = 0; i < alutConfig.length; i++) {
                if (alutConfig[i] == rowEntry.portWWName) {
                    alutConfig[i] = 0L;
                    for (int j = 0; j < alut.length; j++) {
                        if (alut[j] == rowEntry.portWWName) {
                            alutALPA[j] = 0;
                            break;
                        }
                    }
                    done = true;
                    break;
                }
            }
            for (int i = 0; !done && i < alutConfig.length; i++) {
                if (alutConfig[i] != 0L) {
                    continue;
                }
                alutConfig[i] = rowEntry.portWWName;
                for (int j = 0; j < alut.length; j++) {
                    if (alut[j] != rowEntry.portWWName) {
                        continue;
                    }
                    alutALPA[j] = 0;
                    break;
                }
                done = true;
            }
            table.showValues();
        }
    }

    /**
     * Routes each reply by command or extended command code; the listed branches are exclusive.
     */
    public void receiveResponse(UtilMsg msg) {
        byte cmd = msg.getRspCommand();
        byte extCmd = msg.getRspExtCommand();
        Switch rcvdSwitch = msg.getSwitch();

        portSwitch.setState(Switch.SWITCH_ACTIVE);
        if (cmd == -1 ||
                msg.switchInvalid() == true) {
            portSwitch.topology.timeoutSwitch(msg);
        } else if (cmd == 19) {
            // Reply to the port request sent by sendRequest; the port image is redrawn from the
            // saved state.
            portSwitch.saveFCSelectPort(msg);
            portCanvas.repaint();
        } else if (cmd == 12) {
            // The link state is an int at offset 56 of the reply; receiving it stops the polling
            // in rescan.
            linkState = UtilMsg.decodeInt(msg.getRecvMsgData(), 56);
            linkStateRecvd = true;
        } else if (extCmd == 80) {
            portSwitch.saveAllPortsStates(msg);
        } else if (extCmd == 16) {
            // Saves one chunk of topology and asks for the next; scanTopology lays out again once
            // the switch reports the topology as complete.
            portSwitch.saveTopology(msg);
            scanTopology(false);
        } else if (extCmd == 90 || extCmd == 89 || extCmd == 88 ||
                extCmd == 91) {
            // Device enable, disable and reinit replies trigger a name-server rescan so the status
            // column reflects the change.
            if (portSwitch.nameServerScanIdle(false)) {
                portSwitch.nameServerScan(this);
            }
        } else if (extCmd == 10) {
            monitorPortTesting(msg);
        } else if (extCmd == 9) {
            testLog(msg);
        } else if (extCmd == 104 ||
                extCmd == 105) {
            // Learning mode replies update the radio buttons and reload all three TL arrays from
            // the switch.
            portSwitch.saveALUTLearning(msg);
            boolean learnMode = portSwitch.getALUTAutoLearning(portNumber);
            alutCbGroup.setSelectedCheckbox(learnMode ? alutAutoLearn : alutManual);
            alut = portSwitch.getALUT(portNumber, false);
            alutConfig = portSwitch.getALUT(portNumber, true);
            alutALPA = portSwitch.getAlutALPA(portNumber);
            alutTable.showValues();
        } else if (extCmd == 110) {
            portSwitch.saveALUT(msg);
            alut = portSwitch.getALUT(portNumber, false);
            alutALPA = portSwitch.getAlutALPA(portNumber);
            alutTable.showValues();
        } else if (extCmd == 108) {
            // Reply to the apply command from applyALUT: the TL refresh in rescan is pushed back
            // one ALUTTIMER and then armed.
            alutTimer += ALUTTIMER;
            alutScan = true;
        } else if (extCmd == 38 ||
                extCmd == 42 ||
                extCmd == 60 ||
                extCmd == 45) {
            rcvdSwitch.saveZone(msg, extCmd);
        } else if (extCmd == 111) {
            // A set status flag means the reset of the TL mappings failed.
            if (msg.getRspStatusFlag()) {
                app.showStatus(resetTLFail, Color.red);
            } else {
                app.showStatus(resetTLCmpl, Color.yellow);
            }
        }
    }

    /**
     * Periodic driver. Each deadline is acted on once scanDelta passes it and is then pushed
     * forward; with infoTimer 0 and scanDelta 10000, stats are scanned and the next scan is due
     * after 12000. startTest sets testTimer from System.currentTimeMillis, so that comparison
     * assumes scanDelta uses the same clock.
     */
    public void rescan(long scanDelta) {
        fab.lastTimer = scanDelta;
        // Runs even when the panel is inactive, so the busy cursor set by screenActive is always
        // cleared after 2000 ms.
        if (System.currentTimeMillis() - activeTime > 2000L) {
            app.toolBar.setCursor(MKIIApp.defaultCursor);
            infoPane.setCursor(MKIIApp.defaultCursor);
            loopPane.setCursor(MKIIApp.defaultCursor);
            portCanvas.setCursor(MKIIApp.defaultCursor);
            app.mainFrame.setCursor(MKIIApp.defaultCursor);
            app.setMenusEnabled(true);
            ibTest.setEnabled(true);
            app.busyCursorSet = false;
        }
        if (isActive == false) {
            return;
        }
        if (infoTimer < scanDelta) {
            portSwitch.topology.scanPortStats(portSwitch, portNumber,
                    true);
            infoTimer = scanDelta + INFOTIMER;
        }
        // For VENDOR_SUN, losing the fabric network switch shows the offline message and clears
        // the topology; a NullPointerException from the clearing is ignored.
        if (app.getVendor() == MKIIApp.VENDOR_SUN) {
            Topology appTopo = MKIIApp.getAppTopology(0);
            if (appTopo.getFabricNetSwitch() == null) {
                app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
                try {
                    app.clearTopology(appTopo);
                } catch (NullPointerException npe) {
                }
            }
        }
        if (nsTimer < scanDelta && (ibTest.getState() == false)) {
            nsTimer = NSDELAY + scanDelta;
            // The TL view needs devices from every switch with stageType 0, while the loop view
            // needs only this switch; busy scans are left running.
            if (alMode == MODE_ALUT) {
                for (int i = 0; true; i++) {
                    Switch currentSwitch = topology.getSwitchAt(i);
                    if (currentSwitch == null) {
                        break;
                    }
                    if (currentSwitch.stageType != 0) {
                        continue;
                    }
                    if (currentSwitch.nameServerScanIdle(false) == false) {
                        continue;
                    }
                    currentSwitch.nameServerScan(this);
                }
            } else if (portSwitch.nameServerScanIdle(false)) {
                portSwitch.nameServerScan(this);
            }
        }
        if (pmodeTimer < scanDelta && (ibTest.getState() == false)) {
            pmodeTimer = scanDelta + PMODETIMER;
            sendRequest();
        }
        if (testTimer < scanDelta) {
            testTimer = scanDelta;
            if (ibTest.getState()) {
                // When the test time ends, the test is marked out of time, the stop and log
                // requests are sent, and the next check is delayed by TESTTIMER.
                if (testStatus == TEST_RUNNING) {
                    testDone = true;
                    testStatus = TEST_OUTOFTIME;
                    testLog(null);
                    testTimer += TESTTIMER;
                } else if (testStatus == TEST_REPORTED && isVld == true) {
                    // Shown once per completed test, and only when the last parameters were valid;
                    // testStatus 0 keeps it from repeating.
                    app.showMsg(" Tests complete.\n  Click 'Stop Tests' to return  \n from loop back tests. ",
                            MKIIApp.MSG_INFO);
                    testStatus = 0;
                }
            }
        }
        if (testPoll < scanDelta) {
            testPoll = scanDelta + TESTPOLL;
            // The test poll runs every TESTPOLL whether or not a test is active, so testCnt and
            // testSample stay current; byte 20 selects the group of 16 ports that holds this port.
            UtilMsg msg = new UtilMsg((byte) 49, 10, 4);
            ((byte[]) msg.getMsgData())[20] = (byte) (portNumber / 16);
            msg.queueMsg(portSwitch, this);
        }
        // Reload only the learning mode and table, without the zoning and name-server work that
        // getALUTTables(true) does.
        if (alutTimer < scanDelta) {
            alutTimer = scanDelta;
            if (alutScan == true) {
                alutScan = false;
                getALUTTables(false);
            }
        }
        // Poll the link state until it is known.
        //
        if (!linkStateRecvd) {
            UtilMsg msg = new UtilMsg((byte) 12, 4);
            byte[] bytes = (byte[]) msg.getMsgData();
            UtilMsg.encodeInt(portNumber, bytes, 16);
            msg.queueMsg(portSwitch, this);
        }
    }

    /**
     * Called with true from sendRequest to restart the topology fetch at port 0. receiveResponse
     * calls it with false after saving each chunk, so requests repeat until hasTopology is true,
     * and the layout is then checked for a port mode change.
     */
    private void scanTopology(boolean fromSendRequest) {
        if (fromSendRequest) {
            portSwitch.startPort = 0;
            portSwitch.hasTopology = false;
        }
        if (portSwitch.hasTopology == false) {
            UtilMsg msg = new UtilMsg((byte) 48, 16, 4);
            ((byte[]) msg.getMsgData())[20] = (byte) portSwitch.startPort;
            msg.queueMsg(portSwitch, this);
        } else {
            layoutPortDisplay(false);
        }
    }

    /**
     * isParent true activates the panel: busy cursor and disabled menus until rescan clears them,
     * a link state request, toolbar buttons, menus and the graph. False deactivates it: menus are
     * removed, the graph title is set, input is restored and the link state is forgotten.
     */
    public void screenActive(Container fromContainer, boolean isParent) {
        amInPort = true;
        isActive = isParent;
        if (isActive) {
            activeTime = System.currentTimeMillis();
            ibTest.setEnabled(false);
            app.busyCursorSet = true;
            app.toolBar.setCursor(MKIIApp.busyCursor);
            infoPane.setCursor(MKIIApp.busyCursor);
            loopPane.setCursor(MKIIApp.busyCursor);
            portCanvas.setCursor(MKIIApp.busyCursor);
            app.mainFrame.setCursor(MKIIApp.busyCursor);
            app.setMenusEnabled(false);
            UtilMsg msg = new UtilMsg((byte) 12, 4);
            byte[] bytes = (byte[]) msg.getMsgData();
            UtilMsg.encodeInt(portNumber, bytes, 16);
            msg.queueMsg(portSwitch, this);
            // Not used further in this method.
            boolean directFromFaceplate = (fromContainer instanceof Faceplate);
            app.showStatus(enterStr, Color.white);
            if (fromContainer != null) {
                this.previous = fromContainer;
            }
            app.activateButton(0, true);
            app.activateButton(1, true);
            app.activateButton(5, true);
            app.activateButton(7, true);
            app.activateButton(8, true);

            // Of the application's view menu items, only the first two are touched: the first is
            // disabled and the second enabled.
            int count = app.viewMenu.getItemCount();
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    app.viewMenu.getItem(i).setEnabled(false);
                } else if (i == 1) {
                    app.viewMenu.getItem(i).setEnabled(true);
                }
            }
            app.toolBar.setTitle(Port.title);
            // Zero deadlines make the next rescan send the port and topology requests at once.
            pmodeTimer = 0L;
            portSwitch.topology.setTopoListener(this);

            for (int i = 0; i < specialMenuItems.length; i++) {
                app.specialMenu.add(specialMenuItems[i]);
            }
            for (int i = 0; i < viewMenuItems.length; i++) {
                app.viewMenu.add(viewMenuItems[i]);
            }
            app.setFabricOpenMenuEnabled(false);
            // A port without a name shows and stores Port n (counting from 1), so later saving and
            // the graph title have a value.
            tfPortName.setText((portSwitch.portName[portNumber] == null) ?
                    "Port " + (portNumber + 1) : portSwitch.portName[portNumber]);
            if (portSwitch.portName[portNumber] == null) {
                String pname = "Port " + (portNumber + 1);
                portSwitch.portName[portNumber] = pname;
            }
            // Show the throughput graph
            int opMode = portSwitch.getABSPortOperationalMode(portNumber);
            // Adds the graph even if layoutPortDisplay already placed it, so it is back in row 2
            // after another panel used it.
            if (opMode != 15 && opMode != 10) {
                invalidate();
                graphActive = true;
                add(infoGraph, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                validate();
            }
        } else {
            app.specialMenu.removeAll();
            app.resetViewMenu();
            int opMode = portSwitch.getABSPortOperationalMode(portNumber);
            String ptext = portSwitch.portName[portNumber] != null ?
                    "#" + (portNumber + 1) + " " + portSwitch.portName[portNumber] :
                    "Port " + (portNumber + 1) + " ";
            ptext += " " + portSwitch.getShortPortText(opMode);
            infoGraph.setTitle(ptext);
            app.toolBar.setCursor(MKIIApp.defaultCursor);
            infoPane.setCursor(MKIIApp.defaultCursor);
            loopPane.setCursor(MKIIApp.defaultCursor);
            portCanvas.setCursor(MKIIApp.defaultCursor);
            app.mainFrame.setCursor(MKIIApp.defaultCursor);
            app.setMenusEnabled(true);
            ibTest.setEnabled(true);
            app.busyCursorSet = false;

            // Cleared so the next activation asks for the link state again before any test is
            // allowed.
            linkState = 0;
            linkStateRecvd = false;
        }
    }

    /**
     * Sends command 91 with the port at byte 20, byte 21 set to 1 for Reset Loop and 0 for Send
     * LIP, and byte 22 set to 0xff.
     */
    private void sendReinit(boolean resetMode) {
        UtilMsg msg = new UtilMsg((byte) 48, 91, 4);
        byte byteArray[] = msg.getMsgData();

        byteArray[20] = (byte) portNumber;
        byteArray[21] = (byte) (resetMode ? 1 : 0);
        byteArray[22] = (byte) -1;
        msg.queueMsg(portSwitch, this);
    }

    /**
     * Asks for this port's state, sends an extra test poll for group 0 while testing, asks for all
     * port states, and restarts the topology fetch.
     */
    private void sendRequest() {
        UtilMsg msg = new UtilMsg((byte) 19, 4);
        byte byteArray[] = msg.getMsgData();

        UtilMsg.encodeInt(portNumber, byteArray, 16);
        msg.queueMsg(portSwitch, this);
        if (ibTest.getState() == true) {
            msg = new UtilMsg((byte) 49, 10, 4);
            UtilMsg.encodeShort(0, msg.getMsgData(), 20);
            msg.queueMsg(portSwitch, this);
        }
        msg = new UtilMsg((byte) 48, 80, 0);
        msg.queueMsg(portSwitch, this);
        scanTopology(true);
    }

    public boolean setValueAt(Table table, Object obj, int row, int col) {
        return false;
    }

    /**
     * Steps from the current port in the given direction and stops at the first port whose GBIC
     * code is below 0x07. From port 4 going forward, with ports 5 and 6 at 0x07 or higher and port
     * 7 lower, port 7 is shown; running off either end shows lastPortMsg. Panels are created on
     * first use and kept in portList.
     */
    private void showPort(int increment) {
        int maxPorts = portSwitch.totalPorts;

        if (!(previous instanceof Faceplate)) {
            return;
        }
        Faceplate face = (Faceplate) previous;

        int i;
        for (i = portNumber + increment; i < maxPorts && i >= 0;
             i += increment) {
            if (portSwitch.getGBICCode(i) < 0x07) {
                break;
            }
        }
        if (i >= 0 && i < portSwitch.totalPorts) {
            // Set before construction because the Port constructor reads selectedPort to choose
            // its port.
            portSwitch.selectedPort = i;
            if (portSwitch.portList[i] == null) {
                portSwitch.portList[i] = new Port(app, previous,
                        portSwitch, face.getGraphAt(i));
            }
            app.showBypassPanel(previous, portSwitch.portList[i]);
        } else {
            app.showStatus(lastPortMsg, Color.red);
        }

    }

    private boolean startTest(boolean showDialog) {
        // Reset here; the online checks set it false on bad input so rescan does not later claim
        // the test is complete.
        isVld = true;
        UtilMsg msg = new UtilMsg((byte) 49, 1, 0);
        msg.queueMsg(portSwitch, this);
        // Mode 9 gets the offline test (fibre loopback or optical bypass); every other mode gets
        // the online frame test.
        if (portMode == 9) {
            // Rebuild the dialog only when the test type changes
            //
            if (testType != TEST_OFFLINE) {
                testType = TEST_OFFLINE;
                testDialog.removeAll();
                testDialog.add(cbFibreLoop, new GridBagConstraints(0,
                        0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(cbBypass, new GridBagConstraints(0, 1,
                        2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(cbStopOnError, new GridBagConstraints(0,
                        2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(lLoopCount, new GridBagConstraints(0, 3,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(tfLoopCount, new GridBagConstraints(1, 3,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(bOk, new GridBagConstraints(0, 5, 1, 1,
                        1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(bCancel, new GridBagConstraints(1, 5,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            // show() blocks on the modal dialog until Ok or Cancel; a cancel is logged and the
            // icon is turned off again.
            if (showDialog) {
                testDialog.show();
                app.mainFrame.requestFocus();
                if (testStatus == 1) {
                    logit(testCancelled);
                    ibTest.setState(false);
                    iconBoxClicked(null, false);
                    return false;
                }
            }
            int opMode;
            String logString;

            // The test command is 7 for fibre loopback and 6 for bypass; command 8 is queued
            // before it.
            if (cbFibreLoop.getState() == true) {
                opMode = 7;
                logString = MKIIApp.getDateTimeNow() +
                        " Fibre port loopback test started\n";
            } else {
                opMode = 6;
                logString = MKIIApp.getDateTimeNow() + " GBIC bypass test started\n";
            }
            logit(logString);
            msg = new UtilMsg((byte) 49, 8, 0);
            msg.queueMsg(portSwitch, this);
            msg = new UtilMsg((byte) 49, opMode, 8);
            byte[] msgData = (byte[]) msg.getMsgData();
            msgData[20] = (byte) portNumber;
            msgData[21] = (byte) (cbStopOnError.getState() ? 1 : 0);
            int testLength;
            // The length goes into the command at offset 24 with the port at byte 20 and
            // stop-on-error at byte 21; unparsable text cancels the test.
            try {
                // The offline test length is parsed as decimal seconds, as the online length is.
                testLength = Integer.parseInt(tfLoopCount.getText());
            } catch (Exception e) {
                app.showStatus(InvalArg, Color.red);
                return false;
            }
            UtilMsg.encodeInt(testLength, msgData, 24);
            msg.queueMsg(portSwitch, this);
        } else {
            // Rebuild the dialog only when the test type changes
            //
            if (testType != TEST_ONLINE) {
                testType = TEST_ONLINE;
                testDialog.removeAll();
                testDialog.add(cbStopOnError, new GridBagConstraints(0,
                        0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(lLoopCount, new GridBagConstraints(0, 1,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(tfLoopCount, new GridBagConstraints(1, 1,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(lFrameSz, new GridBagConstraints(0, 2,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(tfFrameSz, new GridBagConstraints(1, 2,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(ltestPattern, new GridBagConstraints(0, 3,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(tfDataPattern, new GridBagConstraints(1,
                        3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                testDialog.add(bOk, new GridBagConstraints(0, 4, 1, 1,
                        1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 25, 0));
                testDialog.add(bCancel, new GridBagConstraints(1, 4,
                        1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            if (showDialog) {
                testDialog.show();
                app.mainFrame.requestFocus();
                if (testStatus == 1) {
                    logit(testCancelled);
                    ibTest.setState(false);
                    iconBoxClicked(null, false);
                    return false;
                }
            }
            int testLength;

            // Length must be a non-negative decimal number of seconds.
            try {
                testLength = Integer.parseInt(tfLoopCount.getText());
                if (testLength < 0) {
                    app.showStatus(testInvTime, Color.red);
                    testStatus = 1;
                    return false;
                }
            } catch (Exception nfe) {
                app.showStatus(testInvTime, Color.red);
                testStatus = 1;
                isVld = false;
                return false;
            }
            int frameSize;

            // Frame size must be 36 to 2148 inclusive, so 2148 passes and 2149 is rejected.
            try {
                frameSize = Integer.parseInt(tfFrameSz.getText());
                if (frameSize < 36 || frameSize > 2148) {
                    app.showStatus(testInvSize, Color.red);
                    testStatus = 1;
                    return false;
                }
            } catch (Exception nfe) {
                app.showStatus(testInvSize, Color.red);
                testStatus = 1;
                isVld = false;
                return false;
            }
            boolean invPattern = false;
            long dataPattern;

            // The pattern is hex text that must fit in 4 bytes: ffffffff is accepted, while
            // 100000000 exceeds 0xffffffff and is rejected, as is empty or non-hex text.
            try {
                dataPattern = Long.parseLong(tfDataPattern.getText(), 16);
            } catch (Exception nfe) {
                dataPattern = 0L;
                invPattern = true;
            }
            if (invPattern || (dataPattern > 0xffffffffL)) {
                app.showStatus(testInvPattern, Color.red);
                testStatus = 1;
                isVld = false;
                return false;
            }
            String logStr = "Switch [" + portSwitch.getName() + "] Port " +
                    (portNumber + 1);
            logStr += " Begin " + testLength + " second ";
            logStr += "online test, frame size = " + frameSize + ", bit ";
            logStr += "pattern 0x" + Long.toHexString(dataPattern) + ".\n";
            logStr += "\t" + testLoc + app.defDir + "Weblog.gui\n";
            logit(MKIIApp.getDateTimeNow() + logStr);
            app.writeLog(logStr);
            // Baseline for the counter comparison that monitorPortTesting does after the test.
            preTestValues = portSwitch.portStatGetCurrent(portNumber);
            msg = new UtilMsg((byte) 49, 8, 0);
            msg.queueMsg(portSwitch, this);
            // Online test command 13: port at byte 20, bytes 21 and 22 set to 1, stop-on-error at
            // byte 23, frame size at 24, pattern at 28 and 0xffffffff at 32.
            msg = new UtilMsg((byte) 49, 13, 16);
            byte[] msgInts = (byte[]) msg.getMsgData();
            msgInts[20] = (byte) portNumber;
            msgInts[21] = 1;
            msgInts[22] = 1;
            msgInts[23] = (byte) (cbStopOnError.getState() ? 1 : 0);
            UtilMsg.encodeUnsignedInt(dataPattern, msgInts, 28);
            UtilMsg.encodeInt(frameSize, msgInts, 24);
            UtilMsg.encodeUnsignedInt(0xffffffffL, msgInts, 32);
            msg.queueMsg(portSwitch, this);
            // Deadline for rescan to end the test; a 30 second length ends it 30000 ms from now.
            testTimer = System.currentTimeMillis() + testLength * 1000;
        }
        testStatus = TEST_RUNNING;
        return true;
    }

    /**
     * With null, asks the switch to stop testing and to send the test log for this port's group of
     * 16, unless results were already reported. With a command 9 reply, formats the log entries
     * into the report.
     */
    private void testLog(UtilMsg msg) {
        if (msg == null) {
            if (testStatus == TEST_REPORTED) {
                return;
            }
            UtilMsg m = new UtilMsg((byte) 49, 1, 0);
            m.queueMsg(portSwitch, this);
            msg = new UtilMsg((byte) 49, 9, 4);
            ((byte[]) msg.getMsgData())[20] = (byte) (portNumber / 16);
            msg.queueMsg(portSwitch, this);
        } else {
            if (msg.getRspExtCommand() == 9) {
                byte[] recvMsgArray = msg.getRecvMsgData();

                // Entries start at offset 24, 28 bytes each, so the second entry starts at 52; the
                // entry count is the short at offset 22.
                int logCount = UtilMsg.decodeShort(recvMsgArray, 22);
                int pwinPort = UtilMsg.decodeShort(recvMsgArray, 20);
                String logString = new String();
                int idx = 24;

                for (int i = 0; i < logCount; i++) {
                    // Each 28 byte entry: three code bytes, one filler byte, six ints
                    byte code = recvMsgArray[idx++];
                    byte faultCode = recvMsgArray[idx++];
                    byte portNum = recvMsgArray[idx++];

                    idx += 1;
                    int portAddr = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;
                    int testFailed = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;
                    int loopFlags = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;
                    int recvd = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;
                    int expected = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;
                    int timestamp = UtilMsg.decodeInt(recvMsgArray, idx);
                    idx += 4;

                    logString += "Code " + code + " Fault Code " + faultCode;
                    logString += " PortNum " + portNum + " PortAddr " + portAddr;
                    logString += " TestFailed " + testFailed + " Loopback Flags ";
                    logString += loopFlags + " Recv'd Data ";
                    logString += Integer.toHexString(recvd) + " Expected ";
                    logString += Integer.toHexString(expected) + " timestamp ";
                    logString += timestamp + "\n";
                }
                logit(logString);
            }
        }
    }

    /**
     * Toolbar dispatch: 0 goes back, 1 applies the TL settings and port name, 5 refreshes, 7 and 8
     * step to the previous or next port. Leaving the port is refused while a test runs.
     */
    public void toolbarButtons(int button) {

        if (app.busyCursorSet) {
            return;
        }

        if (button == 0) {
            if (ibTest.getState() == true) {
                app.showMsg("Must stop loopback testing\nbefore continuing", MKIIApp.MSG_INFO);
                return;
            }
            app.showPreviousPanel(previous);
        } else if (button == 1) {
            int opMode = portSwitch.getState();

            // In switch states 2 and 7 the user must confirm before applying.
            if (opMode == 2 || opMode == 7) {
                if (app.showMsg(Faceplate.swDown, MKIIApp.MSG_YNC) != MKIIApp.MSG_YES) {
                    return;
                }
            }
            if (app.checkPrivs(true)) {
                applyALUT();
                portSwitch.portName[portNumber] = tfPortName.getText();
            }
        } else if (button == 5) {
            tfPortName.setText(portSwitch.portName[portNumber]);
            // Zeroed deadlines make the next rescan fetch the name-server and port data at once.
            nsTimer = 0L;
            pmodeTimer = 0L;
            getALUTTables(true);
        } else if (button == 7) {
            if (ibTest.getState() == true) {
                app.showMsg("Must stop loopback testing\nbefore continuing", MKIIApp.MSG_INFO);
                return;
            }
            showPort(-1);
        } else if (button == 8) {
            if (ibTest.getState() == true) {
                app.showMsg("Must stop loopback testing\nbefore continuing", MKIIApp.MSG_INFO);
                return;
            }
            showPort(1);
        }
    }

    /**
     * Draws the port heading: label, the hex value from getrPort, a module image chosen by
     * operational state, a mode image, and the attached device's WWN and vendor. Any exception
     * while painting is swallowed, so a partly drawn image is left as is.
     */
    static class PortCanvas extends Component {
        private final Port port;
        Dimension imageSize;
        Dimension displaySize;
        FontMetrics zfontMet;
        FontMetrics ofontMet;

        PortCanvas(Port dp, int width, int height) {
            this.port = dp;
            imageSize = new Dimension(width, height);
        }

        public Dimension getMinimumSize() {
            return imageSize;
        }

        public Dimension getPreferredSize() {
            return imageSize;
        }

        public void paint(Graphics graphics) {
            try {
                if (graphics == null) {
                    return;
                }
                graphics.setFont(port.app.smallFont);
                // Font metrics are cached on the first paint and reused for later line positions.
                if (ofontMet == null) {
                    ofontMet = graphics.getFontMetrics();
                }
                graphics.drawString("Port " + (port.portNumber + 1), 0,
                        ofontMet.getHeight());
                graphics.drawString(Integer.toHexString(
                        port.portSwitch.getrPort(port.portNumber)), 0,
                        ofontMet.getHeight() * 2 + 15 + 2);
                int currentGBICCode = port.portSwitch.getGBICCode(port.portNumber);
                int mdefCode = MKIIApp.ModDefConvert(currentGBICCode);
                // An unknown module code stops drawing after the label and the getrPort value.
                if (mdefCode == -1) {
                    return;
                }
                int portOperationalState = port.portSwitch.getPortOperationalState(port.portNumber);
                // Image variant by operational state: state 3 uses 3, state 1 uses 0, state 2 uses
                // 2, and any other state uses 1.
                int offset = (portOperationalState == 3) ?
                        3 : (portOperationalState == 1) ?
                        0 :
                        (portOperationalState == 2) ?
                                2 : 1;
                graphics.drawImage(port.app.getImage(mdefCode, offset), 0,
                        ofontMet.getHeight() + 2, this);
                int imgIdx;

                // Mode image index: modes up to 5 use 32 + mode (mode 2 gives 34), modes 9 and 10
                // give 38 and 39, mode 15 gives 40, and other modes give 65 for ports divisible by
                // 4 and 66 otherwise.
                if (port.portMode <= 5) {
                    imgIdx = 32 + port.portMode;
                } else if (port.portMode >= 9 &&
                        port.portMode <= 10) {
                    imgIdx = 38 + (port.portMode - 9);
                } else if (port.portMode == 15) {
                    imgIdx = 40;
                } else {
                    imgIdx = ((port.portNumber & 3) != 0) ?
                            66 :
                            65;
                }
                // Mode 12 has no image; an orange box labelled Unknown is drawn in its place.
                if (port.portMode != 12) {
                    graphics.drawImage(port.app.getImage(imgIdx), PORT_PWIDTH, 0, this);
                } else {
                    graphics.setColor(Color.orange);
                    graphics.fillRect(PORT_PWIDTH, 15, PORT_PWIDTH - 9, 15);
                    graphics.setColor(Color.black);
                    graphics.setFont(port.app.smallFont);
                    graphics.drawString("Unknown", PORT_PWIDTH, 15 +
                            graphics.getFontMetrics().getHeight());
                }
                // Port WWN and vendor of the attached device
                if (port.portMode == 3 ||
                        port.portMode == 1) {
                    // Modes 1 and 3 also show the vendor image (index 8 when the vendor is
                    // unknown) and the port WWN, with the vendor name on the next line when known.
                    int fontSize = graphics.getFont().getSize();
                    long portWWN = port.portSwitch.getPortWWN(port.portNumber);
                    WWNConvert company = port.app.getCompany(portWWN);
                    imgIdx = (company == null) ? 8 : company.graphicsImage;
                    graphics.drawImage(port.app.getImage(imgIdx, MKIIApp.IMG_ONLINE),
                            PORT_TSTART, 0, this);
                    graphics.drawString("Port WWN: " + Long.toHexString(portWWN),
                            PORT_TTSTART, fontSize * 2);
                    if (company != null) {
                        graphics.drawString(company.company, PORT_TTSTART, 3 * fontSize);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

}
