/*
 * Shows the monitored fabrics as rows of a table and drives their polling, error counting and CSV
 * recording. The Table calls back through getValueAt, setValueAt, isCellEditable and processClick,
 * and every callback reads the same per-row arrays, where a row index equals the topology index.
 * Typing an address goes through setValueAt to addNewTopology, which resolves the address and
 * builds a topology with one seed switch. rescan calls sendRequest for each row to queue switch
 * messages, and receiveResponse handles the replies. hasPortErrors counts errors and, while
 * recording is on, appends rate lines to files that getRecFile opens, while toggleRecording opens
 * or closes the recording session.
 */
package Mkii;

import com.ms.security.PolicyEngine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public class Fabrics extends Panel implements UtilMsgReceiver, DisplayPanel, ActionListener,
				      TableIntf,IconBoxIntf,TopoListener {
    
    /**
     * Smallest nonzero rate, in seconds, that setValueAt accepts; for example an entry of 5 is
     * raised to 20, while 0 is kept as 0.
     */
    protected static final int MIN_TIMER = 20;

    /**
     * Used as the port and switch parts of a recording ID in getRecFile, standing for a whole
     * switch or a whole fabric; ALL_PORTS also leaves out the " Port " part of the file header.
     */
    private static final int ALL_PORTS = 0xffff;
    private static final int ALL_SWITCHES = 0xff;

    private static final int IP_WIDTH = 240;
    private static final int PAD_WIDTH = 50;
    private static final int TRAP_WIDTH = 50;
    private static final int ERR_WIDTH = 50;
    private static final int TYPE_WIDTH = 50;
    private static final int MODE_WIDTH = 40;
    private static final int RATE_WIDTH = 70;
    private static final int ICON_WIDTH = 52;
    private static final int ICON_HEIGHT = 38;

    /**
     * These values index recModes and are the values stored in recMode; processClick cycles a row
     * through them in this order.
     */
    private static final int RECORD_BY_PORT = 0;
    private static final int RECORD_BY_SWITCH = 1;
    private static final int RECORD_BY_FABRIC = 2;

    /**
     * These values index recTypes, and their order matters: the tests > REC_ERRS and < REC_ALL in
     * getRecFile and hasPortErrors pick the CSV columns.
     */
    private static final int REC_OFF = 0;
    private static final int REC_ERRS = 1;
    private static final int REC_DT_ERRS = 2;
    private static final int REC_ALL = 3;

    private static final String ipErr = new String
    	("Save Operation Failed.\n Enter IP address "+
	 " and try again");
    private static final String title = new String
    	(" Fabric");
    private static final String enterStr = new String
    	("Fabrics Display: Double click the topology icon " +
    	 "to select a fabric");
    private static final String dupStr = new String
    	("Invalid duplicate IP address entered.");
    private static final String multiStr = new String
    	("Only one IP address allowed per Fabric Topology line.");

    private static final String noScan = new String
    	("No topologies have been\n" +
	 "configured for recording.  Click\n" + 
	 "the TYPE and MODE columns\n" +
	 "for the topologies you wish\n" +
	 "to monitor then press RECORD");
    private static final String addrChgErr = new String
    	("IP Address for this fabric cannot be changed.  You " + 
	 "must delete this entry to reuse the fabric line.");

    /**
     * The array index is the table column. Entry 1 also builds the "Enter IP Address" placeholder
     * that addNewTopology treats as an empty entry.
     */
    protected static final String listCols[] = {
	new String("Status"),
	new String("IP Address"),
	new String("Fabric Name"),
	new String("Type"),
	new String("Mode"),
	new String("Rate"),
	new String("Traps"),
	new String("Errors")
    };

    /**
     * Order matters: actionPerformed dispatches by index, and screenActive leaves out the last
     * item when no record box exists, so the recording item must stay last.
     */
    private MenuItem specialMenuItems[] = {
	new MenuItem("Clear Messages"),
	new MenuItem("Clear Counters"),
	new MenuItem("Start/Stop recording")
    };

    private static final String[] recTypes = {
	new String("Off"),
	new String("Errors"),
	new String("Data+Errs"),
	new String("All")
    };

    private static final String[] recModes = {
	new String("Port"),
	new String("Switch"),
	new String("Fabric")
    };

    private static final String fabApply = new String
    	("Saves listed fabrics to disk.  NOTE: " +
	 "This does not save the system log.");
    private static final String fabZoom = new String
    	("Zooms into the topology of the selected fabric.");
    private static final String fabRefresh = new String
    	("Forces a rescan of all listed fabrics " +
	 "for errors or changes.");
    private static final String fabDelete = new String
    	("Deletes selected fabric from the list.");
    private static final String fabOffline = new String
    	("Fabric appears to be offline.  Hit REFRESH " +
	 "to verify connnection.");

    private Panel infoPanel = new Panel();
    private IconBox ibRecord;
    private IconBox ibUser;

    private Table	listTable;
    private ScrollPane	listPane = new ScrollPane();
    private TextArea	trapInfo = new TextArea("",6,10,
						TextArea.
						SCROLLBARS_VERTICAL_ONLY);

    /**
     * Per-row arrays of size LIST_ROWS; only rows 0 to numRows-1 are in use, and deleting a row in
     * toolbarButtons shifts every one of them down together.
     */
    private int		recType[] = new int[MKIIApp.LIST_ROWS];
    private int		recMode[] = new int[MKIIApp.LIST_ROWS];
    /**
     * Polling rate in seconds; 0 turns off the statistics scans in sendRequest and gives the 19 s
     * minimum interval.
     */
    public  int		recRate[] = new int[MKIIApp.LIST_ROWS];
    /**
     * Time in ms when the next full request round for the row is due; 0 marks the first request
     * and forces a full round.
     */
    private long	recTimer[] = new long[MKIIApp.LIST_ROWS];
    private int		trapCnt[] = new int[MKIIApp.LIST_ROWS];
    private long	errorCnt[] = new long[MKIIApp.LIST_ROWS];
    /**
     * Errors since the last full round; sendRequest zeroes it and getValueAt uses it to choose the
     * status icon.
     */
    private long	newErrors[] = new long[MKIIApp.LIST_ROWS];
    private long	S42PortStats[] = new long[5];

    private long	recStartTimer;
    /**
     * Open Recording entries, found by their packed ID; toggleRecording(false) closes and clears
     * them all.
     */
    private Vector	recFiles = new Vector(MKIIApp.LIST_ROWS);
    /**
     * Path of the chosen file without ".csv"; getRecFile appends "F<fabric>S<switch>P<port>.csv"
     * to it.
     */
    private String	recDirectory;
    private String	recName;

    /**
     * screenActive sets both flags to true. While they are false, getRecFile and hasPortErrors use
     * FabRecTimer, tmpRT, tmpRM and tmpFabFileName, which this class only reads, in place of its
     * own settings.
     */
    public  boolean     amInFab ;
    public  boolean     fabScreenVisited ;
    public  int         tmpRT ;
    public  int         tmpRM ;
    public  String      tmpFabFileName ;

    public  long        FabRecTimer;

    /**
     * Number of rows in use; deserialize fills them in order from 0, and setValueAt can raise it
     * to row+1.
     */
    private int		numRows;
    /**
     * Column 1 text for each row; null means nothing entered, and clearAll and delete set it to
     * "".
     */
    public String ipAddresses[] = new String[MKIIApp.LIST_ROWS];
    private MKIIApp	app;
    /**
     * Time passed to the latest rescan; the recording code uses it as "now" when it measures
     * intervals.
     */
    public  long	lastTimer;
    private boolean 	isActive;
    /**
     * Host names already used by some row; addNewTopology checks it for duplicates and the delete
     * button removes a row's names from it.
     */
    private Vector 	addrList = new Vector();

    /**
     * One CSV file opened for appending per packed ID; timer is the time of the last sample
     * written, and it starts the next interval.
     */
    class Recording {
	public int		ID;
        public FileOutputStream	file;
        public long		timer;
    }

    /**
     * Puts the user box (west) and the record box (east) in a top panel, the table in a scroll
     * pane in the middle and the read-only log at the bottom. The record box is built only when
     * the vendor is not VENDOR_SUN, and ibRecord stays null otherwise. Columns 1 and 2 keep the
     * table's default width.
     */
    Fabrics(MKIIApp app) {
	this.app = app;
	numRows = 0;
	listTable  = new Table(this, app.boldFont, 
	    app.smallFont, app.largeFont);
	app.adjustScrollPane(listPane);
	listPane.add(listTable);
	trapInfo.setEditable(false);
	trapInfo.setFont(app.smallFont);
	infoPanel.setLayout(new BorderLayout());

	ibUser = new IconBox(app.getImage(MKIIApp.IMG_USER2),
			     app.getImage(MKIIApp.IMG_USER1),
			     3);
	ibUser.setFont(app.smallFont);

	ibUser.addIconBoxListener(this);
	infoPanel.add(ibUser,"West");

	if ( app.getVendor() != MKIIApp.VENDOR_SUN )
	{
	        ibRecord = new IconBox(app.getImage(MKIIApp.IMG_STOP),
				app.getImage(MKIIApp.IMG_RECORD),
				1);
	        ibRecord.addIconBoxListener(this);
	        infoPanel.add(ibRecord,"East");
	}

	listTable.setRowHeight(ICON_HEIGHT);
	listTable.setColumnWidth(0,ICON_WIDTH);
	listTable.setColumnWidth(3,TYPE_WIDTH);
	listTable.setColumnWidth(4,MODE_WIDTH);
	listTable.setColumnWidth(5,RATE_WIDTH);
	listTable.setColumnWidth(6,TRAP_WIDTH);
	listTable.setColumnWidth(7,ERR_WIDTH);
	setLayout(new BorderLayout());
	add(infoPanel,"North");
	add(listPane,"Center");
	add(trapInfo,"South");

	for (int i = 0; i < specialMenuItems.length; i++)
	    specialMenuItems[i].addActionListener(this);
    }

    /**
     * Clear Counters zeroes the trap and error totals but not newErrors, so the status icon can
     * still show errors until the next full round.
     */
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	if (source == specialMenuItems[0])
	    trapInfo.setText("");
	else if (source == specialMenuItems[1]) {
		for (int i = 0; i < MKIIApp.LIST_ROWS; i++) {
		errorCnt[i] = trapCnt[i] = 0;
		}
	    listTable.showValues();
	} else if (source == specialMenuItems[2]) {
	    // The box takes the new state first; toggleRecording may set it back to false if no row is
	    // set to record or the file dialog is cancelled.
	    boolean newRecord = !ibRecord.getState();
	    ibRecord.setState(newRecord);
	    toggleRecording(newRecord);
	}
    }

    /**
     * Reads the row's text as words separated by spaces, resolves each word and rejects it if it
     * matches an existing topology, addrList or an earlier word in the same text. Exactly one host
     * is allowed per row. Returns true only when a seed switch was added to the row's topology.
     */
    protected boolean addNewTopology(int row) {
	int length = ipAddresses[row].length();
	String s = null;
	boolean ret = false;
	Topology newTop = null;
	newTop = MKIIApp.getAppTopology(row);
	Vector hostNames = new Vector();
	Vector hostAddrs = new Vector();
	boolean duplicate = false;
	
	if (ipAddresses[row].
	   equals(new StringBuffer("Enter ").
	   	  append(listCols[1]).toString())) {
	    ipAddresses[row] = null;
	    return false;
        }

	int i = 0;
	// Splits the text into words; for "a b" the space at i=1 gives "a" (diff 1), then i=2 is the
	// last character, so diff 0+1 gives "b".
	while ((i < length) && (ipAddresses[row].charAt(i) == ' '))
	    i++;
	int start = i;
	for ( ; i < length; i++) {
	    if  ((ipAddresses[row].charAt(i) == ' ') ||
	        (i == (length - 1))) {
		int diff = i - start;
		if (i == (length - 1))
		    diff++;
		if (diff > 0) {
		    String hostName = ipAddresses[row].substring(start,
							      start+diff);
		    
		    // Menus and toolbar buttons 1, 2, 5 and 6 are turned off with a busy cursor while
		    // getAddrByName runs, then turned back on; view menu items 1 and 2 stay off
		    // afterwards.
		    app.busyCursorSet = true;
	        	app.setMenusEnabled(false);    
		    app.activateButton(1,false);
		    app.activateButton(5,false);
	        app.activateButton(6,false);
	        app.activateButton(2,false);
		    app.toolBar.setCursor(app.busyCursor);
		    app.mainFrame.setCursor(app.busyCursor);
		    
		    app.showStatus("Attmpting to resolve IP address...please wait",Color.yellow);
		    InetAddress addr = app.getAddrByName(hostName);
		    app.toolBar.setCursor(app.defaultCursor);
		    app.mainFrame.setCursor(app.defaultCursor);
		    app.busyCursorSet = false;
		    app.setMenusEnabled(true);
		    int k;
		    int items = app.viewMenu.getItemCount();
		    for (k = 0;k<items;k++){
		        	if ((k==1)||(k==2))
		    	    app.viewMenu.getItem(k).setEnabled(false);
		    }
		    app.activateButton(1,true);
		    app.activateButton(5,true);
	        	app.activateButton(6,true);
	        	app.activateButton(2,true);
		    
		    // An address that does not resolve returns false but leaves the typed text in
		    // ipAddresses[row].
		    if (addr == null) 
		        return false;
		    
		    if (MKIIApp.locateTopologyByInet(addr) != null) {
		        duplicate = true;
		    }
		    
		    for (int j = 0;
			 (!duplicate) && (j<addrList.size());j++)
		        if (addrList.elementAt(j).
		    	equals(hostName)) {
		    	duplicate = true;
		        }
		    for (int j = 0; (!duplicate) && (j<hostNames.size());j++)
		        if (hostNames.elementAt(j).
		    	   equals(hostName)) {
		    	duplicate = true;
		        }
		    if (duplicate) {
		        app.showStatus(dupStr,Color.red);
		        ipAddresses[row] = null;
		        return false;
		    }
		    hostNames.addElement(hostName);
		    hostAddrs.addElement(addr);
		}
		start = i + 1;
	    }
	}
	boolean appSet = false;
	int hNSize = hostNames.size();
	// Every word has already been resolved by this point; two or more valid hosts still reject the
	// whole line and clear it.
	if (hNSize > 1) {
	    app.showStatus(multiStr,Color.red);
	    ipAddresses[row] = null;
	    return false;
	}
	// Given the check above, this loop runs at most once. It reuses a topology that already exists
	// for the row and creates one only if needed.
	for (i = 0; i < hNSize;i++) {
	    ((Vector) addrList).addElement((String) 
					hostNames.
				     elementAt(i));
	    if (newTop == null) {
		newTop = app.createAppTopology(row);
	    }
	    if (!appSet) {
		newTop.setSourceIpAddrs(ipAddresses[row]);
		appSet = true;
	    }

	    // Each row starts with a single seed switch for the resolved address, set offline until a
	    // response arrives.
	    Switch newSwitch = newTop.addSwitch(0x00fffffd,
						(InetAddress)
						hostAddrs.   
						elementAt(i));
	    newSwitch.setState(Switch.SWITCH_OFFLINE);	
	    newTop.setTopoListener(this);
	    
	    ret = true;
	}
        // Loads the saved layout for the row's fabric switch whenever a topology exists, even when
        // no new host was added.
        Topology topology = MKIIApp.getAppTopology(row);
        if (topology != null) {
		app.loadFabricLayout(
			topology.getFabricNetSwitch(), 
			-1);
        }

	return ret;
    }

    /**
     * Replaces all rows with one row for app.addip, building the topology directly without
     * addNewTopology's word split or duplicate checks; numRows ends as 1.
     */
    public void checkForIPAddress() {
	clearAll();
	ipAddresses[0] = app.addip;
	Topology newTop = app.createAppTopology(0);
	Switch newSwitch;
	newTop.setSourceIpAddrs(app.addip);
	newSwitch = newTop.addSwitch(0x00fffffd,
				app.getAddrByName(app.addip));
	newSwitch.setState(Switch.SWITCH_OFFLINE);
	newTop.setTopoListener(this);
        Topology otopology = MKIIApp.getAppTopology(0);
        if (otopology != null)
		app.loadFabricLayout(
			otopology.getFabricNetSwitch(), 
			-1);
	numRows = 1;
	listPane.validate();
    }
	
    /**
     * Deletes the topologies and blanks the addresses of the rows in use; the counters, recording
     * settings and timers in the other arrays are kept.
     */
    public void clearAll() {
	for (int i = 0; i < numRows; i++) {
	    ipAddresses[i] = "";
	    app.deleteAppTopology(i,false);
	}
	addrList = new Vector();
	listTable.repaint();
	numRows = 0;
    }
    
    /**
     * Adds one row at numRows with an address and rate and zero counters but creates no topology;
     * postDeserialize then hooks up listeners. A full table (numRows equal to LIST_ROWS) throws an
     * index exception.
     */
    public void deserialize(String String, int rate) {
	ipAddresses[numRows] = String;
	recRate[numRows] = rate;
	errorCnt[numRows] = 0;
	trapCnt[numRows] = 0;
	numRows++;
    }
    
    /**
     * Column 0 holds an image, so it reports null; every other column reports String through
     * enterStr.
     */
    public Class getColumnClass(Table lt,int column) {
	return column == 0?null:enterStr.getClass();
    }

    public int getColumnCount(Table lt) {
	return listCols.length;
    }

    public String getColumnName(Table lt,int column) {
	return listCols[column];
    }

    public int getFabricsSize() {
	return numRows;
    }

    /**
     * Text for an icon box. For the user box, image 0 gives the user name, 1 the security level
     * and any other value the fabric file ("default" when none is set); for the record box,
     * fabState chooses the text.
     */
    public String getIconText(IconBox ic,int imageID, boolean fabState) {
	String msg;
	if (ic == ibUser) {
	    if (imageID == 0) 
            	msg = new StringBuffer("UserName: ").
			append(app.login.name).toString();
	    else if (imageID == 1)
		msg = new StringBuffer("Security: ").
		    append(app.login.getPrivText()).toString();
	    else
		msg = new StringBuffer("Fabric File: ").
        	    append(((app.login.fabricFile == null)?
		            "default":
		            app.login.fabricFile)).
        	    toString();
	}
	else
	    msg = (fabState?"Recording....":"Press to [RECORD]");
	return msg;
    }

    /**
     * Returns the open recording for this fabric, switch and port, or opens a new file and writes
     * its header. The ID packs 8 bits of fabric, 8 of switch and 16 of port: for fabric 1, switch
     * 2, port 3 it is 16908291, and the fabric-wide ID for fabric 0 is 0x00ffffff. Returns null if
     * the file cannot be opened.
     */
    private Recording getRecFile(int fabNum, int sid, int port) {
	int recID = (fabNum << 24) | (sid << 16) | (port & 0xffff);
	Integer ID = new Integer(recID);
	Recording recording;
	String fileName = new String();
	int i,n;
	Topology topo = MKIIApp.getAppTopology(fabNum);
	Switch tswitch = topo.getSwitchAt(sid);
	Switch sysSwitch = topo.getSwitchAt(0);
	for (i = 0; (i < recFiles.size()) && 
	    (recID != ((Recording) 
		           recFiles.
		           elementAt(i)).
		           ID); i++);
	if (i >= recFiles.size()) {
	    recording = new Recording();
	    recording.ID = recID;
        // A new recording starts at lastTimer, so a sample taken in the same rescan has a 0 s
        // interval and is skipped; the first data line comes on a later pass.
        recording.timer = lastTimer;
	    if ( !amInFab ) {
		recording.timer = FabRecTimer;
		amInFab = true;
	    }
	    fileName = recDirectory + "F" + fabNum + "S" +
		sid + "P" + port + ".csv";

	    topo.TopoRecTimer = recording.timer;
	    topo.tmpTopoFileName = fileName;
	    if ( !fabScreenVisited ) {
		fileName = tmpFabFileName;
		topo.tmpTopoFileName = fileName;
	    }
	    
	    try {
	        // Append mode keeps earlier runs in the same file; a new run adds another header
	        // block.
	        recording.file = new FileOutputStream(fileName,true);  //appends to file

	    } catch (Exception e) {
		String s = new StringBuffer
		    ("Error while creating record file ").
		    append(e.toString()).toString(); 
		app.writeLog(s);
		// Nothing is stored on failure, so the next sample tries to open the file again.
		return null;
	    }
	    String s = new StringBuffer(String.valueOf(MKIIApp.getDateTimeNow())).
		append(" ").append(sysSwitch.getName()).toString();
	    if (tswitch != null) {
		s = new StringBuffer(s).
		    append(" Switch ").append(tswitch.getName()).toString();

	    }
	    // The header shows the port 1-based, while the file name keeps the 0-based number.
	    if (port != ALL_PORTS)
		s = new StringBuffer(s).append(" Port ").
		    append(port+1).toString();

	    s = new StringBuffer(s).append("\n\nElapsed (sec)").toString();
	    // Header columns: Data+Errs adds the first two stat names, All adds all of them, and every
	    // type below All ends with "Errors". For example, Data+Errs gives "Elapsed
	    // (sec),d0,d1,Errors".
	    for (n = 0; n < Switch.portStatDesc.length; n++) {
		if (recType[fabNum] > REC_ERRS) {
		    if ((n < 2) || (recType[fabNum] == REC_ALL)) {
			s = new StringBuffer(s).append(",").append(
			    Switch.portStatDesc[n]).toString(); 
		    }
		}
	    }

	    if (recType[fabNum] < REC_ALL) {
		s = new StringBuffer(s).append(",").append("Errors").toString(); 
	    }

	    s = new StringBuffer(s).append("\n").toString();
	    writeEntry(recording,s);
	    recFiles.addElement(recording);
	} else
	    recording = (Recording) recFiles.elementAt(i);
	return recording;
    }

    public int getRowCount(Table tm) {
	return 1;
    }

    /**
     * Column 0 picks the status icon: image id 4 if traps were seen, else 3 for new errors, else
     * 2; any switch that is not SWITCH_ACTIVE gives 1. A seed switch in prom mode switches to
     * image set 20 with id -1. The status line is cleared whenever the result is not 1.
     */
    public Object getValueAt(Table tm,int row, int col) {
	Object value = null;
	Topology topo = MKIIApp.getAppTopology(row);
	if (col == 0) {
	    if (topo != null) {
		int newID;
		int imageID = 15;

		if (trapCnt[row] > 0)
		    newID = 4;
		else if (newErrors[row] > 0)
		    newID = 3;
		else
		    newID = 2;

		int i = 0;
		Switch tswitch = null;

		while ((tswitch = (Switch)
			topo.getSwitchAt(i)) != null) {
		    if (tswitch.getState() != Switch.SWITCH_ACTIVE) {
			newID = 1;
			break;
		    }
		    i++;
		}
		if ((newID != 1)&&
		   ((tswitch = (Switch) topo.getSwitchAt(0)) != null)) {
		    if (tswitch.isPromMode()) {
    			imageID = 20;
    			newID = -1;
		    }
		}
		if (newID != 1)
		    app.showStatus("",Color.white);
		value = app.getImage(imageID,newID);
	    }
	} else if (col == 2) {
	    value = (topo != null ? topo.getName() : null);
	} else if (col == 1) {
	    value = ipAddresses[row];
	} else if (col == 3) {
	    value = (topo == null ? null : recTypes[recType[row]]);
	} else if (col == 4) {
	    // The mode is left blank while the type is Off.
	    value = (topo == null || recType[row] == REC_OFF ? null : recModes[recMode[row]]);
	} else if (col == 5) {
	    value = (topo == null ? null : Integer.toString(recRate[row]));
	} else if (col == 6) {
	    value = (topo==null ? null : Integer.toString(trapCnt[row]));
	} else if (col == 7) {
	    value = (topo == null ? null : Long.toString(errorCnt[row]));
	}
	return value;
    }

    /**
     * Adds the errors reported for one switch port to the row's counters and, while recording is
     * on for the row, writes one CSV line per interval. Each value is the delta divided by the
     * whole seconds since the last sample; for example 5000 over 20 s writes 250. Stats 0 and 1
     * become columns for Data+Errs, stat 2 is dropped, and stats from 3 up are added together into
     * the Errors column. For All, every stat gets a column and there is no Errors column.
     */
    public void hasPortErrors(Switch tswitch, 
			    int portNum, 
			    long errors, 
			    long dtErrors) {

	int idx = app.getTopologyIndex(tswitch.topology);
	Topology topo = tswitch.topology;
	int count;
	int n;
	long delta,switchTotal;

	topo.RECMODE = recMode[idx];
	// The topology gets the row's mode, and it gets the type only while the record box is pressed.
	topo.RECTYPE = (ibRecord.getState() ? recType[idx] : REC_OFF);

	if ( !amInFab ) {
   		      	recType = new int[1] ;
			recMode = new int[1] ;
			recType[idx] = tmpRT;
			recMode[idx] = tmpRM;
        	ibRecord.setState(true);
	} else if ( !fabScreenVisited && tmpRT == REC_OFF && recFiles.size() > 0 ) {
		// Recording stopped on the Fabrics screen: close this screen's files as Stop does.
		toggleRecording(false);
		amInFab = false;
	}

	// The sum is cast to int before it is added.
	count = (int) (errors + dtErrors);
	if (count != 0) {
	    errorCnt[idx] += count;
	    newErrors[idx] += count;
	    listTable.showValues();
	}
	
	// Recording is skipped for VENDOR_SUN, where ibRecord is never built.
	if (app.getVendor() != MKIIApp.VENDOR_SUN) {

	    if ((ibRecord.getState()) &&
    	        (recType[idx] != REC_OFF)) {
    		int sidx = topo.getSwitchIndex(tswitch);
    		int type = recType[idx];
    		// Port mode writes to one file per switch port each time this callback runs.
    		if (recMode[idx] == RECORD_BY_PORT) {
    		    long lastRecTimer;
    		    Recording recFile = getRecFile(idx,sidx, portNum);
    		    if (recFile == null) 
    			return;
    		    lastRecTimer = (lastTimer-recFile.timer)/1000 ;
    		    recFile.timer = lastTimer;
    		    topo.TopoRecTimer = recFile.timer;
    		    if (lastRecTimer > 0) {
    			writeEntry(recFile,MKIIApp.getTimeNow());
    			for (switchTotal = 0,n = 0; n < Switch.portStatDesc.length; n++) {
    			    delta = tswitch.
    				portStatDelta(portNum,n);
    			    if (((n < 2) && (type > REC_ERRS)) ||
    				(type == REC_ALL))
    				writeEntry(recFile,new StringBuffer(",").
    					   append(delta / lastRecTimer).  
    					   toString());
    			    else if (n > 2)
    				switchTotal += delta;
    			}
    			writeEntry(recFile, 
    				   (type == REC_ALL ? "\n" : 
    				    new StringBuffer(",").
    				    append(switchTotal / lastRecTimer).
    				    append("\n").toString()));
    		    }
    		} else if (recMode[idx] == RECORD_BY_SWITCH) {
    		    // Switch mode writes only when the switch's portCntr is 0.
    		    if (tswitch.portCntr != 0)
    			return;
    		    long lastRecTimer;
    		    Recording recFile = getRecFile(idx,sidx,ALL_PORTS);
    		    if (recFile == null)
    			return;
    		    lastRecTimer = (lastTimer - recFile.timer) / 1000;
    		    recFile.timer = lastTimer;
    		    topo.TopoRecTimer = recFile.timer;
    		    if (lastRecTimer > 0) {
    			writeEntry(recFile,MKIIApp.getTimeNow());
    			for (switchTotal = 0,n = 0; n < Switch.portStatDesc.length; n++) {
    			    delta = tswitch.portSwitchStatDelta(n);
    			    if ((n < 2) && (type > REC_ERRS) || 
    				(type == REC_ALL))
    				writeEntry(recFile,new StringBuffer(",").
    					   append(delta / lastRecTimer).  
    					   toString());
    			    else if (n > 2)
    				switchTotal += delta;
    			}
    			writeEntry(recFile, 
    				   (type == REC_ALL ? "\n" : 
    				    new StringBuffer(",").
    				    append(switchTotal / lastRecTimer).
    				    append("\n").toString()));
    		    }
    		}
    		else if (recMode[idx] == RECORD_BY_FABRIC) {
    		    int i;
    		    long lastRecTimer;
    		    long fabTotal;

    		    // Fabric mode waits until every switch reports a portCntr of 0, then adds each
    		    // stat across all switches into one fabric file.
    		    for (i = 0; (tswitch = (Switch) 
    			    topo.getSwitchAt(i)) 
    		  	    != null; i++) {
    
    			if (tswitch.portCntr != 0)
    			    return;
    		    }
    		    Recording recFile = getRecFile(idx,ALL_SWITCHES,ALL_PORTS);
    		    if (recFile == null)
    			return;
    		    lastRecTimer = (lastTimer - recFile.timer) / 1000;
    		    recFile.timer = lastTimer;
    		    topo.TopoRecTimer = recFile.timer;
    		    if (lastRecTimer > 0) {
    			writeEntry(recFile,MKIIApp.getTimeNow());
    			for (switchTotal = 0,n = 0; n < Switch.portStatDesc.length; n++) {
    			    for (fabTotal = 0,i = 0; 
    				 (tswitch = (Switch) topo.
    				  getSwitchAt(i)) != null; i++)
    				fabTotal += tswitch.
    				    portSwitchStatDelta(n);
    			    if (((n < 2) && (type > REC_ERRS)) ||
    				(type == REC_ALL))
    				writeEntry(recFile,new StringBuffer(",").
    					   append(fabTotal / lastRecTimer).
    					   toString());
    			    else if (n > 2)
    				switchTotal += fabTotal;
    			}
    			writeEntry(recFile, (type == REC_ALL ? "\n" : 
    					  new StringBuffer(",").
    					  append(switchTotal / lastRecTimer).
    					  append("\n").toString()));
    		    }
    		}
	    }
	}
    }

    /**
     * Adds a positive switch-level count to both counters; a NullPointerException during the
     * update is caught and the count is lost.
     */
    public void hasSwitchErrors(Switch tswitch, long count) {
	try {
	    if (count > 0) {
		int idx = app.getTopologyIndex(tswitch.topology);
		errorCnt[idx] += (int) count;
		newErrors[idx] += (int) count;
		listTable.showValues();
	    }
	} catch (NullPointerException e){ ; }
    }

    /**
     * A click on the record box starts or stops recording using the new state. A click on the user
     * box resets that box and opens the user editor only when the privilege and superuser checks
     * pass.
     */
    public void iconBoxClicked(MouseEvent e, boolean fabState) {
	if (e.getSource() == ibRecord) {
		toggleRecording(fabState);
	} else {
	    ibUser.setState(false);
	    if (app.checkPrivs(true) && app.isSuperUser(true)) {
		app.editUsers();
	    }
	}
	    
    }

    public boolean isCellChanging(Table lt,int row,int col) {
	return true;
    }

    /**
     * The address can be edited only until the row has a topology; the rate can always be edited.
     */
    public boolean isCellEditable(Table lt,int row,int column) {
	return ((column == 1)&&(MKIIApp.getAppTopology(row) == null)) || (column == 5);
    }

    /**
     * Adds the message through truncateTextArea and scrolls to the end; any exception is ignored.
     */
    public void logit(String msg) {
	if (msg == null)
	    return;
	int pos;
	try {
	    app.truncateTextArea(trapInfo,msg);
	    pos = trapInfo.getText().length();
	    if (pos > 0)
	    	trapInfo.setCaretPosition(pos);
	} catch (Exception e) {
	    ;
	}
    }
    
    public void postDeserialize() {
	ibUser.repaint();
	listTable.repaint();
	Topology top;
	// Topologies just read get this screen as their listener while it shows, as screenActive does.
	for (int i = 0; isActive && (top = MKIIApp.getAppTopology(i)) != null;i++) 
	    top.setTopoListener(this);
    }
    /**
     * Clicks on type or mode cycle the value and wrap around, so type All (3) plus one gives 4,
     * which is at least 4, so it becomes Off. These changes do nothing for VENDOR_SUN. A double
     * click on column 0 or a column above 4 acts as the Zoom button. A double click on the name
     * opens the active fabric switch's network view, creating it on first use.
     */
    public void processClick(Table lt,MouseEvent e, int row, int col) {
	Topology newTop;
	Switch tswitch;
	newTop = MKIIApp.getAppTopology(row);
	if (row < 0 || row > numRows) 
	    return;
	if (newTop == null)
	    return;
	if (col == 1) {
	    // disallow change of IP address if populated cell
	    app.showStatus(addrChgErr,Color.red);
	    return;
	} else if (col == 3) {
	    if (app.getVendor() != MKIIApp.VENDOR_SUN &&
	      (++recType[row] >= recTypes.length))
		recType[row] = REC_OFF;
	} else if (col == 4) {
	    if (app.getVendor() != MKIIApp.VENDOR_SUN &&
	      (++recMode[row] >= recModes.length))
		recMode[row] = RECORD_BY_PORT;
	} else if ((col == 0 || col > 2) && e.getClickCount() > 1) {
	    toolbarButtons(2);
	    return;
	}
	if (col == 2 && e.getClickCount() > 1) {
	    if ((tswitch = newTop.getFabricNetSwitch()) == null || 
		        (tswitch.getState() != Switch.SWITCH_ACTIVE))
		return;
	    if (tswitch != null) 
		if (tswitch.netConfig == null) 
		    tswitch.netConfig = new NetConfig(app,tswitch);
	    app.showZoomedPanel(tswitch.netConfig);
	}
    }

    /**
     * Marks the switch state as 1 before anything else. A command of -1 or an invalid switch is
     * handed to the topology as a timeout. A command 7 reply stores the version and queues the
     * follow-up requests the switch still lacks. A command 22 reply sets or clears event bit 64
     * from data byte 16.
     */
    public void receiveResponse(UtilMsg msg) {
	Switch tswitch = msg.getSwitch();
	byte command = msg.getRspCommand();
	byte extCommand = msg.getRspExtCommand();
	byte data[] = msg.getRecvMsgData();
	int tswitchState = 1;

	tswitch.setState(tswitchState);
	if ((command == -1) || msg.switchInvalid()) {
	    tswitch.topology.timeoutSwitch(msg);
	    listTable.showValues();
	    return;
	}
	if (command == 7) {
	    tswitch.saveVersion(msg);
	    if (isActive)
		listTable.showValues();

	    if (tswitch == tswitch.topology.getFabricNetSwitch()) {
		if (!tswitch.hasSNMP)
		    new UtilMsg((byte) -122, 0).
			queueMsg(tswitch,this);
	    }
	    if (!tswitch.hasChassisParams) {
		new UtilMsg((byte) 48, 1, 0).
		    queueMsg(tswitch, this);
	    }
	} else if (command == -122) {	
	    tswitch.saveSNMPInfo(msg);
	    listTable.showValues();
	} else if (command == 22) {
	    if (data[16] == (byte) 1)
		tswitch.setEventState(64);
	    else
		tswitch.clearEventState(64);
	} else if ((command == 48) && 
		(extCommand == (byte) 0x01)) {
	    tswitch.saveChassisConfiguration(msg);
	}
    }

    /**
     * Stores the time for the recording intervals, then polls every row that has a topology. While
     * userCreated is set, the user editor opens on each rescan.
     */
    public void rescan(long currTimer) {
	Topology curTop;
	lastTimer = currTimer;
	for (int i = 0; i<numRows;i++) {
	    if ((curTop = MKIIApp.getAppTopology(i)) != null) {
		sendRequest(curTop,i,currTimer);
	    }
	}
	if ( app.userCreated ) 
	    	app.editUsers();
    }
    
    /**
     * Both visit flags are set to true on show and on hide. Showing applies a pending chassis-id
     * refresh, restores menus and cursor, sets up the toolbar, adds the special menu items and
     * registers as listener on every topology. Hiding removes the special menu and commits any
     * open table edit.
     */
    public void screenActive(Container action, boolean state) {
	this.isActive = state;
	amInFab = true;
	fabScreenVisited = true;
	if (state) {
	    if (app.switchChassisIdChange) {
		app.switchChassisIdChange = false;
		updateTopology();
	    }	
	    
	    app.busyCursorSet = false;
	    app.setMenusEnabled(true);   
	    app.mainFrame.setCursor(app.defaultCursor);
	    app.toolBar.setCursor(app.defaultCursor);
	    int i;
	    int items = app.viewMenu.getItemCount();
	    for (i = 0;i<items;i++){
		if ((i==1)||(i==2))
		    app.viewMenu.getItem(i).setEnabled(false);
	    }
	    
	    listTable.clearSelection();
	    app.showStatus(enterStr,Color.white);
	    app.activateButton(1,true,fabApply);
	    app.activateButton(2,true,fabZoom);
	    app.activateButton(4,false);
	    app.activateButton(5, true,fabRefresh);
	    app.activateButton(6, true,fabDelete);
	    app.toolBar.setTitle(title);

	    // VENDOR_SUN has no record box, so the last item, Start/Stop recording, is left out for
	    // it.
	    if (app.getVendor() != MKIIApp.VENDOR_SUN){
		for (i = 0; i < specialMenuItems.length; i++)
		    app.specialMenu.add(specialMenuItems[i]);
	    }

	    else {
		for (i = 0; i < specialMenuItems.length - 1; i++)
		    app.specialMenu.add(specialMenuItems[i]);
	    }

	    app.setFabricOpenMenuEnabled(true);

	    Topology top;
	    for (i = 0; (top = MKIIApp.getAppTopology(i)) != null;i++) 
		top.setTopoListener(this);
	    
	} else {
	    app.specialMenu.removeAll();
	    listTable.completeEdit();
	}
    }
    
    /**
     * A full round is due once the row's timer has passed. It queues command 7 to each switch
     * (also on the first request) and command 22 plus stat scans to every switch. Outside a full
     * round, only switches in state 1 get command 22 and the scans. The next round comes after
     * max(rate*1000, 19000) ms: a rate of 30 gives 30000, and a rate of 0 or 10 gives 19000.
     */
    private void sendRequest(Topology aTopo, int tidx,long currTimer) {
	int j;
	boolean sendMsgs = (recTimer[tidx] < currTimer);
	boolean firstRequest = (recTimer[tidx] == 0);

	if (sendMsgs)
	    newErrors[tidx] = 0;
	for (j = 0;;j++) {   
	    Switch tswitch = aTopo.getSwitchAt(j);
	    if (tswitch == null)
		break;
	    int cstate = tswitch.getState(); 
	    if (firstRequest || sendMsgs) 
		{
		new UtilMsg((byte) 7, 0).queueMsg(tswitch,this);
		}
	    if ((cstate == 1) || sendMsgs) {
		new UtilMsg((byte) 22, 0).queueMsg(tswitch,this);
		if (recRate[tidx] > 0) {
		    tswitch.topology.scanSwitchStats(tswitch);
		    if (app.getVendor() != MKIIApp.VENDOR_SUN)
			tswitch.topology.scanPortStats(tswitch,ibRecord.getState());
		    else
			tswitch.topology.scanPortStats(tswitch,false);
		}
	    }
	} 
	if (sendMsgs) {
	    int interval = MKIIApp.MAX(recRate[tidx] * 1000,19000);
	    recTimer[tidx] = currTimer + interval;
	}
    }

    /**
     * Column 1 replaces the address and deletes any old topology for the row; column 5 parses the
     * rate, raises 1 to 19 up to 20 and keeps the old value for text that is not a number. Any row
     * that has an address but no topology is then tried again. On success, numRows grows to cover
     * the row and a command 7 request goes to the seed switch.
     */
    public boolean setValueAt(Table lt,Object value,int row,int column) {
	if (column == 1) {
	    if (ipAddresses[row] != null)
		app.deleteAppTopology(row,false);
	    ipAddresses[row] = (String) value;
	} else if (column == 5) {
	    try {
		recRate[row] = Integer.parseInt((String) value);
		if ((recRate[row] > 0) && (recRate[row] < MIN_TIMER))
		    recRate[row] = MIN_TIMER;
	    } catch (Exception e) { }
	    }

	if ((ipAddresses[row] != null) && 
	      	(MKIIApp.getAppTopology(row) == null)) {
	    if (addNewTopology(row)) {
		numRows = MKIIApp.MAX(numRows,row+1);
		listPane.validate();
		listTable.repaint();
		Switch tswitch = MKIIApp.getAppTopology(row).
		    getSwitchAt(0);
		if (tswitch == null) {
		    return true;
		}
		new UtilMsg((byte) 7, 0).queueMsg(tswitch,this);
	    }	    
	}

	return true;
    }

    /**
     * Stopping closes every recording file and logs any close error to the log area. Starting
     * needs at least one row in use whose type is not Off, and it asks for a csv file. For
     * example, choosing /data/run.csv gives the prefix /data/run, and port 4 of switch 1 of fabric
     * 0 records to /data/runF0S1P4.csv.
     */
    private void toggleRecording(boolean fabState) {
	int i;
	if (!fabState) {
	    for (i = 0; i < recFiles.size(); i++) {
		Recording recFile = (Recording) recFiles.elementAt(i);
		try {
		    recFile.file.close();
		} catch (Exception e) {
		    logit(new StringBuffer("Can't close record ").
			  append(e.toString()).
			  append("\n").toString());
		}
	    }
	    recFiles.removeAllElements();
	    return;
	}
	for (i = 0; (i < numRows) && (recType[i] == REC_OFF); i++);

	if (i == numRows) {
	    app.showMsg(noScan,MKIIApp.MSG_ERROR);
	    ibRecord.setState(false);
	    ibRecord.repaint();
	    return;
	}
	recStartTimer = lastTimer;
	// No row is recorded while the file dialog is open.
	ibRecord.setState(false);
	File file = app.getFile("csv",1);
	if (file == null) {
	    ibRecord.setState(false);
	    ibRecord.repaint();
	    return;
	}
	recDirectory = file.getPath();
	recName = file.getName();
	// The chosen name already ends in .csv; it is the prefix of every recording file.
	if (recDirectory.endsWith(".csv"))
	    recDirectory = recDirectory.substring(0, recDirectory.length() - 4);
	ibRecord.setState(true);
    }

    /**
     * Handles toolbar button ids: 2 zoom, 6 delete, 1 save, 5 refresh.
     */
    public void toolbarButtons(int id) {
	int j;
	Topology topo;
	Object cellValue;
	Switch tswitch;
	// inline kill edit	
	listTable.completeEdit();
	if (id == 2) {
	    int frow = listTable.getSelectedRow();
	    
	    if (frow < 0)
		return;
	    // Zoom goes to the first switch that is a source address and in state 1. In prom mode it
	    // opens that switch's faceplate, creating it on first use, otherwise the topology view; if
	    // there is none, the offline message is shown.
	    if ((topo = MKIIApp.getAppTopology(frow)) != null) {
		for (j = 0;;j++) {
		    tswitch = (Switch) topo.getSwitchAt(j);
		    if (tswitch == null) {				// loop thru
			break;						// no zoom
		    }
		    if ( (tswitch.isSourceIp())
			                    && 
			                    (tswitch.getState() == 
					                   1) ) {
		    	if (tswitch.isPromMode()) 
			{
			    if (tswitch.faceplate == null)
				tswitch.faceplate = new Faceplate(app,
								 tswitch);
			    app.showZoomedPanel(tswitch.faceplate);
			} 
			else
			    app.showZoomedPanel(topo);
			return;
		    }


		}
	    }
	    app.showStatus(fabOffline, Color.red);
	} else if (id == 6) {
	    int frow = listTable.getSelectedRow();
	    if (frow < 0)
		return;
	    if ((topo = MKIIApp.getAppTopology(frow)) != null) {
		app.deleteAppTopology(frow,true);
		cellValue = ipAddresses[frow];
		// Deleting shifts every per-row array down one slot and clears the last one; for example,
		// deleting row 0 of 3 moves rows 1 and 2 to 0 and 1, and numRows becomes 2.
		for (int rows = frow; rows < numRows - 1;rows++) {
		    trapCnt[rows] = trapCnt[rows+1];
		    errorCnt[rows] = errorCnt[rows+1];
		    ipAddresses[rows] = ipAddresses[rows+1];
		    recType[rows] = recType[rows+1];
		    recMode[rows] = recMode[rows+1];
		    recRate[rows] = recRate[rows+1];
		    recTimer[rows] = recTimer[rows+1];
		    newErrors[rows] = newErrors[rows+1];
		}
		numRows--;
		trapCnt[numRows] = 0;
		errorCnt[numRows] = 0;
		ipAddresses[numRows] = "";
		recType[numRows] = recMode[numRows] = recRate[numRows] = 0;
		recTimer[numRows] = newErrors[numRows] = 0;
		String cell = ((String) cellValue);
		// Splits the deleted row's address into words the same way as addNewTopology, so its host
		// names can be used again.
		int length = cell.length();
		int i = 0;
		while ((i < length) && (cell.charAt(i) == ' '))
		    i++;
		int start = i;
		for ( ; i < length; i++) {
		    if  ((cell.charAt(i) == ' ') ||
		        (i == (length - 1))) {
			int diff = i - start;
			if (i == (length - 1))
			    diff++;
			if (diff > 0) { 
			    String delString = cell.substring(start,
							 start+diff);
			    addrList.removeElement(delString);
			}
			start = i + 1;
		    }
		}
		listTable.repaint();
	    }
	}

	else if (id == 1) {
	    // Saving needs an entry in row 0 and passes only when checkPrivs allows it; the user box
	    // is resized afterwards.
	    if (ipAddresses[0] == null) {
		app.showMsg(ipErr,MKIIApp.MSG_ERROR);
		return;
	    } else {
		if ( app.checkPrivs(true) ) {
	  	   	app.saveAll(null,null,true);
		}
	    }
    	updateUserIconBoxSize();
	} else if (id == 5) {
	    // Zeroing the timers makes the next rescan do a full first-request round for every row.
	    for (int i = 0;i<numRows;i++)
		recTimer[i] = 0;
	}
    }
    /**
     * Queues command 48 to each switch of the first fabric only, with startPort 0 written to data
     * byte 20. The replies go to the topology rather than this panel, and topoMsgPending is set
     * only when queueMsg succeeds.
     */
    private void updateTopology() {
	int j;
	Topology topo;
	Switch tswitch;

	if ((topo = MKIIApp.getAppTopology(0)) == null)
	    return;

	for (j = 0;;j++) {
	    tswitch = (Switch) topo.getSwitchAt(j);
	    if (tswitch == null) 
		break;
	    
	    int switchState = tswitch.getState();
	    UtilMsg msg = new UtilMsg((byte) 48,
				      16,
				      4);
	    tswitch.startPort = 0;
	    msg.getMsgData()[20] =
		(byte) tswitch.startPort;

	    if (msg.queueMsg(tswitch, topo)) 
		tswitch.topoMsgPending = 1;
	}
    }
    public void updateUserIconBoxSize() {
	    ibUser.resetImageSize();
    }
    /**
     * Encodes with the platform default charset, asks both imported security managers for file
     * access before each write, and logs failures instead of throwing them.
     */
    private void writeEntry(Recording recFile, String entry) {
        byte[] result;
        result = entry.getBytes();
        try {
	    PrivilegeManager.enablePrivilege( "UniversalFileAccess" );
	    PolicyEngine.assertPermission( 0 );
            recFile.file.write(result);
        }
        catch(Exception e) {
            app.writeLog(new StringBuffer("Recording error ").
                  append(e.toString()).toString());
           }
    }
}
