/*
 * Builds a panel for viewing and changing a switch's IP and SNMP settings, with a read-only table
 * of Ethernet counters below them. sendRequest queues the IP and SNMP queries, receiveResponse
 * stores each reply on the Switch, and refreshDisplay copies the stored values into the fields.
 * The Apply button runs setChanges, which checks the fields and queues a write only for a group
 * that differs from the switch; each write acknowledgement then triggers a fresh query. rescan
 * sends a deferred query and, every five seconds, a counter request whose reply the table reads
 * through the TableIntf methods.
 */
package Mkii;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.net.InetAddress;

public class NetConfig extends Panel implements UtilMsgReceiver, DisplayPanel, TableIntf {

    /**
     * Index in sNetConfig and tfNetData of the Ethernet MAC entry, which is filled once in the
     * constructor and never read by setChanges.
     */
    private static final int ETHMAC_OFFSET = 4;
	/**
	 * Milliseconds between the Ethernet counter requests sent from rescan.
	 */
	private static final long ETH_TIMER = 5000;
    private static String[] sNetConfig = {
        new String ("IP Address"), new String ("Netmask"), new String ("Gateway"),
        new String ("ARP Timeout (ms)"), new String ("Ethernet MAC")
    };
    private static String[] sSNMPConfig = {
        new String ("Name"), new String ("Contact"), new String ("Location"),
        new String ("Trap Address"), new String ("Read Community"),
        new String ("Write Community"), new String("Trap Community")
    };
    private static final String title = new String("Network Configuration");
    private static String retrv = new String("Retrieving network configuration");
    private static String saveNet = new String("Saving network configuration");
    private static String netCmpl = new String("Network configuration has been saved on the switch");
    private static String compl = new String("Complete");
    private static String resetSw = new String("The Network Configuration changes\n"
					       +"won't take place without\n"
					       +"resetting the switch.\n"
					       +"Reset now?");
	
    private static String invalidTrapAddress =
                        new String("Invalid trap address entered.\nChanges not applied.");

    private static String invalidGateway =
						new String("Invalid gateway address entered.\nChanges not applied.");
    
    private CheckboxGroup ipGroup = new CheckboxGroup();
    private Checkbox cbNormal = new Checkbox("Static IP Addr", ipGroup, false);
    private Checkbox cbUseBootp = new Checkbox("Set IP Addr via BOOTP", ipGroup, false);
    private Checkbox cbUseRarp = new Checkbox("Set IP Addr via RARP", ipGroup, false);
    
    private Label lbNetConfig = new Label("Network Configuration");
    private Label[] lbNetLbls = new Label[sNetConfig.length];
    private TextField[] tfNetData = new TextField[sNetConfig.length];
    
    private Checkbox cbSNMPTrapAuth = new Checkbox("SNMP Trap Authentication");
    private Label lbSNMPConfig = new Label("SNMP Configuration");
    private Label[] lbSNMPLbls = new Label[sSNMPConfig.length];
    private TextField[] tfSNMPData = new TextField[sSNMPConfig.length];

	/**
	 * Time in milliseconds after which rescan sends the next counter request; it starts at 0, so
	 * the first rescan sends one at once.
	 */
	private long ethTimer;
	private Table ethTable;
	
    private MKIIApp app;
    /**
     * Panel that the back button (toolbar type 0) returns to; it keeps the last non-null value
     * passed to screenActive.
     */
    private Container previous;
    
	private Switch netSwitch;
	
	/**
	 * Set by screenActive when the switch data has not yet arrived, so that the next rescan
	 * queries it.
	 */
	private boolean needsConfig = false;

	/**
	 * True from the start of resetSwitch until the next screenActive call; while it is true,
	 * rescan skips its offline check.
	 */
	public boolean isReset;
    
    NetConfig(MKIIApp app, Switch sw) {
        this.app = app;
        
		netSwitch = sw;
        
        setLayout (new GridBagLayout());
        
        lbNetConfig.setFont(MKIIApp.titleFont);
        lbSNMPConfig.setFont(MKIIApp.titleFont);
        
        lbNetConfig.setForeground(Color.black);
        lbSNMPConfig.setForeground(Color.black);
        
        // Row 0 holds the title and row 1 the three address-mode boxes in columns 0 to 2; they
        // share one CheckboxGroup, so only one of them is on.
        add(lbNetConfig,new GridBagConstraints(0,0,2,1,0,0,
						    GridBagConstraints.WEST,GridBagConstraints.NONE,
						    new Insets(0,0,20,0),0,0));
        
        cbUseBootp.setForeground(Color.black);
        cbUseBootp.setFont(MKIIApp.smallFont);
        
        cbNormal.setForeground(Color.black);
        cbNormal.setFont(MKIIApp.smallFont);
        
        cbUseRarp.setForeground(Color.black);
        cbUseRarp.setFont(MKIIApp.smallFont);
        
        add(cbNormal,new GridBagConstraints(0,1,1,1,0,0,
						 GridBagConstraints.WEST,GridBagConstraints.NONE,
						 new Insets(0,8,0,8),0,0));
        add(cbUseBootp,new GridBagConstraints(1,1,1,1,0,0,
						   GridBagConstraints.WEST,GridBagConstraints.NONE,
						   new Insets(0,8,0,8),0,0));
        add(cbUseRarp,new GridBagConstraints(2,1,1,1,0,0,
						  GridBagConstraints.WEST,GridBagConstraints.NONE,
						  new Insets(0,8,0,8),0,0));
        
        for(int i = 0;i < sNetConfig.length;i ++) {
            lbNetLbls[i] = new Label(sNetConfig[i]);
            lbNetLbls[i].setForeground(Color.black);
            
            tfNetData[i] = new TextField(20);
            tfNetData[i].setFont(MKIIApp.smallFont);
            
            // Two label and field pairs go in each row from row 2. Entry i goes to row i/2+2, with
            // its label in column (i&1)*2 and its field one column to the right. Entry 3 (ARP
            // Timeout) lands in row 3, columns 2 and 3, and the five entries use rows 2 to 4.
            add(lbNetLbls[i],new GridBagConstraints((i&1)*2,i/2+2,1,1,0,0,
							 GridBagConstraints.WEST,GridBagConstraints.NONE,
							 new Insets(0,8,0,8),0,0));
            
            add(tfNetData[i],new GridBagConstraints((i&1)*2+1,i/2+2,1,1,0,0,
							 GridBagConstraints.WEST,GridBagConstraints.NONE,
							 new Insets(0,8,4,0),0,0));
        }

		tfNetData[ETHMAC_OFFSET].setEditable(false);
		tfNetData[ETHMAC_OFFSET].setText(netSwitch.getMacAddress());
        
        // With five network entries this is (5-1)/2+5 = 7: the SNMP title goes in row 5, the trap
        // box in row 6 and the SNMP pairs start in row 7, below the last network row 4.
        int yOffset = (sNetConfig.length-1)/2+5;
        add(lbSNMPConfig,new GridBagConstraints(0,yOffset-2,2,1,0,0,
						     GridBagConstraints.WEST,GridBagConstraints.NONE,
						     new Insets(30,0,20,0),0,0));
        
        cbSNMPTrapAuth.setForeground(Color.black);
        cbSNMPTrapAuth.setFont(MKIIApp.smallFont);
        add(cbSNMPTrapAuth,new GridBagConstraints(0,yOffset-1,2,1,0,0,
						       GridBagConstraints.WEST,GridBagConstraints.NONE,
						       new Insets(0,8,0,8),0,0));

        for(int i = 0;i < sSNMPConfig.length;i ++) {
            lbSNMPLbls[i] = new Label(sSNMPConfig[i]);
            lbSNMPLbls[i].setForeground(Color.black);
            
            tfSNMPData[i] = new TextField(20);
            tfSNMPData[i].setFont(MKIIApp.smallFont);
            
            add(lbSNMPLbls[i],new GridBagConstraints((i&1)*2,i/2+yOffset,1,1,0,0,
							  GridBagConstraints.WEST,GridBagConstraints.NONE,
							  new Insets(0,8,0,8),0,0));
            
            add(tfSNMPData[i],new GridBagConstraints((i&1)*2+1,i/2+yOffset,1,1,0,0,
							  GridBagConstraints.WEST,GridBagConstraints.NONE,
							  new Insets(0,8,0,8),0,0));
			// Entries 4 to 6 are the three Community fields; they are shown but disabled, and
			// setChanges never reads them.
			if (i >= 4 && i <= 6) {
				lbSNMPLbls[i].setEnabled(false);
				tfSNMPData[i].setEnabled(false);
			}
        }

		ethTable = new Table (this, MKIIApp.boldFont, MKIIApp.smallFont, MKIIApp.smallFont);
        // The seven SNMP entries use rows 7 to 10, so the table goes in row 7+3+1 = 11. It spans
        // all four columns with weights of 1, so it takes the spare space.
        yOffset += sSNMPConfig.length/ 2 + 1;
		add (ethTable, new GridBagConstraints (0, yOffset, 4, 1, 1., 1.,
											 GridBagConstraints.WEST, GridBagConstraints.BOTH,
											 new Insets(10,0,0,0), 0, 0));
    }

	/**
	 * Every column holds String values, the class of the first SNMP label.
	 */
	public Class getColumnClass(Table table, int column) {
		return sSNMPConfig[0].getClass();
	}

	/**
	 * Four columns: a counter name and its value, twice in each row.
	 */
	public int getColumnCount (Table table) {
		return 4;
	}
    
	public String getColumnName (Table table, int column) {
		return column == 0 ? "Ethernet Statistics" : " ";
	}
	
	/**
	 * Each row shows two counters, so the row count is half the number of counter names.
	 */
	public int getRowCount (Table table) {
		return Switch.switchEthStats.length / 2;
	}
	
	/**
	 * Even columns give the name and odd columns the current value of counter row*2+column/2. For
	 * row 3, columns 0 and 1 show counter 6, and columns 2 and 3 show counter 7.
	 */
	public Object getValueAt(Table table, int row, int column) {
		Object obj;
		if ((column & 1) == 0) {
			obj = Switch.switchEthStats[row * 2 + column / 2];
		} else {
			obj = String.valueOf (netSwitch.getEthCounter(row * 2 + column / 2));
		}
		return obj;		
	}
    
	/**
	 * Returns true for an empty string; setChanges then relies on Integer.parseInt to reject it,
	 * and likewise a digit string too large for an int.
	 */
	private boolean isAllDigit(String arpTimeout) {
		for(int i = 0;i < arpTimeout.length();i ++)
			if(!Character.isDigit(arpTimeout.charAt(i)))
				return false;
		return true;
	}
    
	public boolean isCellChanging (Table table, int row, int col) {
		return true;
	}

	public boolean isCellEditable(Table table, int row, int col) {
		return false;
	}

	public void processClick(Table table, MouseEvent event,int row, int column) {}
        
	/**
	 * Handles the replies to the messages this panel queues. Any reply marks the switch active
	 * before its command byte is checked; a command not tested below has no further effect.
	 */
	public void receiveResponse (UtilMsg rsp) {
		byte command = rsp.getRspCommand();
        netSwitch.setState(Switch.SWITCH_ACTIVE);
		// A command byte of 0xFF or an invalid switch hands the reply to the topology's timeout
		// handling instead of the display.
		if (command == (byte)0xFF || rsp.switchInvalid()) {
            netSwitch.topology.timeoutSwitch(rsp);
		}
		else if(command == (byte)0x84) {
			netSwitch.saveNetInfo(rsp);
			refreshDisplay();
			app.showStatus(compl,Color.white);
		}
		else if(command == (byte) 0x86) {
			netSwitch.saveSNMPInfo(rsp);
			refreshDisplay();
		}
		else if(command == (byte)0x85 || command == (byte)0x87 || command == (byte)0x88 ||
		   command == (byte)0x89) {
			// These acknowledge a write, including the 0x85 and 0x87 messages from setChanges;
			// querying again reloads the fields with what the switch now holds.
			sendRequest();
			app.showStatus(netCmpl,Color.green);
		}
		else if (command == 0x10) {
			netSwitch.saveEthMsg(rsp);
			ethTable.showValues ();
		}
	}
    
	/**
	 * Fills in only the groups the switch has data for, so before the first reply the fields keep
	 * whatever text they held.
	 */
	private void refreshDisplay () {
		if (netSwitch.hasIp) {
			tfNetData[0].setText(netSwitch.ipAddress.getHostAddress());
			tfNetData[1].setText(Switch.ipConvert(netSwitch.ipNetmask));
			tfNetData[3].setText(Integer.toString(netSwitch.ipArpTMO));
        
			// ipDoBootp 1 selects BOOTP, 2 selects RARP and any other value selects static;
			// setChanges encodes the boxes with the same numbers.
			if(netSwitch.ipDoBootp == 1)
				cbUseBootp.setState(true);
			else if(netSwitch.ipDoBootp == 2)
				cbUseRarp.setState(true);
			else
				cbNormal.setState(true);
        
			// A switch with no gateway shows 0.0.0.0.
			if(netSwitch.ipGateway == null)
				tfNetData[2].setText("0.0.0.0");
			else
				tfNetData[2].setText(netSwitch.ipGateway.getHostAddress());
		}
        
		if (netSwitch.hasSNMP) {
			tfSNMPData[0].setText(netSwitch.getName());
			tfSNMPData[1].setText(netSwitch.getContact());
			tfSNMPData[2].setText(netSwitch.snmpLocation);
			cbSNMPTrapAuth.setState(netSwitch.ipDoTrapAuth != 0);
			// The trap address is shown by host name; when there is no trap address, the field
			// keeps its old text.
			if (netSwitch.snmpTrapAddress != null)
				tfSNMPData[3].setText(netSwitch.snmpTrapAddress.getHostName());
		}
	}
    
	/**
	 * Does three separate jobs on each call: the deferred configuration query, the offline check
	 * for VENDOR_SUN, and the five-second counter request.
	 */
	public void rescan(long curTime) {
		// Clearing the flag first makes the query go out once; it is skipped when both groups have
		// arrived in the meantime.
		if (needsConfig && (!netSwitch.hasIp || !netSwitch.hasSNMP)) {
			needsConfig = false;
			sendRequest();
		}
		// For this vendor, when topology 0 has no fabric switch, an error is shown and the
		// topology is cleared; a NullPointerException from the clearing is ignored. isReset keeps
		// this check off from the start of a reset until the panel is next activated.
		if (!isReset && app.getVendor() == MKIIApp.VENDOR_SUN) {
			Topology topo = MKIIApp.getAppTopology(0);
			if (topo.getFabricNetSwitch() == null) {
				app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
				try {
					app.clearTopology(topo);
				} catch (NullPointerException e) {}
			}
		}
		// Example: with ethTimer at 10000, a call at 10001 sends the request and sets the next
		// time to 15001.
		if (ethTimer < curTime) {
			ethTimer = curTime + ETH_TIMER;
			new UtilMsg ((byte)0x10, 0).queueMsg(netSwitch, this);
		}
    }

    /**
     * Sends the reset command with no receiver, then blocks the calling thread, not the event
     * thread, for 15 seconds with input disabled, repainting every 100 ms.
     */
    private void resetSwitch() {
		long now = 0;
		// Set before the reset message is queued, so rescan's offline check stays off for the
		// whole wait.
		isReset = true;
		new UtilMsg((byte)15, 0,0,0).queueMsg(netSwitch, null);
		setBusyCursorEnabled(true);
		app.showStatus("Resetting switch (please wait)...", Color.yellow);
		
		now = System.currentTimeMillis();
		try {
			while(System.currentTimeMillis() - now < 15000) {
				repaint();
				Thread.sleep(100);
			}
		}
		catch(InterruptedException e) {}
        
		setBusyCursorEnabled(false);
		app.showStatus("...switch reset completed.", Color.white);		
    }

	/**
	 * Called on both activation and deactivation, and both clear isReset.
	 */
	public void screenActive(Container previous, boolean active) {
		isReset = false;
		if (active) {
			// A null previous keeps the earlier back target.
			if (previous != null)
				this.previous = previous;
			// Buttons 0, 1, 5 and 3 are the ones toolbarButtons handles: back, setChanges,
			// sendRequest and refreshDisplay.
			app.activateButton(0,true);
			app.activateButton(1,true);
			app.activateButton(5,true);
			app.activateButton(3, true);
			app.toolBar.setTitle(title);
			// Only menu items 0 and 1 are enabled, and bounding the loop by the item count avoids
			// asking for an item that doesn't exist.
			int count = app.viewMenu.getItemCount();
			for (int i = 0; i < count; i ++) {
				if (i == 0 || i == 1) {
					app.viewMenu.getItem(i).setEnabled(true);
				}
			}
			
			app.setFabricOpenMenuEnabled(false);
			// When the data is already loaded, the fields are filled now; otherwise the query is
			// left to the next rescan.
			if (netSwitch.hasIp && netSwitch.hasSNMP)
				refreshDisplay();
			else
				needsConfig = true;
		} else {
			// Deactivation turns off buttons 0 to 8, including the four turned on above.
			for (int i = 0; i <= 8; i ++) {
				app.activateButton(i, false);
			}
		}
		app.showStatus(null, Color.white);
	}
	
	/**
	 * Queues both queries; their replies arrive in receiveResponse, which stores them and fills in
	 * the fields.
	 */
	private void sendRequest() {
		app.showStatus(retrv,Color.white);
		new UtilMsg((byte)0x84, 0).queueMsg(netSwitch, this);		/* IP query */
		new UtilMsg ((byte)0x86, 0).queueMsg (netSwitch, this); /* SNMP query */
	}
    
	/**
	 * Sets the app's busy flag, both cursors, the menus and this panel's inputs together, so one
	 * call with false undoes one call with true.
	 */
	private void setBusyCursorEnabled(boolean set) {
		if (set) {
			app.busyCursorSet = true;
			app.toolBar.setCursor(MKIIApp.busyCursor);
			app.mainFrame.setCursor(MKIIApp.busyCursor);
			app.setMenusEnabled(false);
			setInputFieldsEnabled(false);
		} else {
			app.busyCursorSet = false;
			app.toolBar.setCursor(MKIIApp.defaultCursor);
			app.mainFrame.setCursor(MKIIApp.defaultCursor);
			app.setMenusEnabled(true);
			setInputFieldsEnabled(true);
		}	
	}
    
	/**
	 * Reads and checks every field before queuing anything, so each early return leaves the switch
	 * unchanged. It then sends an SNMP write and an IP write, each only when its values differ
	 * from those stored on the switch.
	 */
	private void setChanges() {
		boolean configChanged = false;
        
		String arpTimeout = tfNetData[3].getText();
		int tmoValue;
		try {
			// An empty field passes this check and then fails in parseInt, which gives the second
			// message.
			if (!isAllDigit(arpTimeout)) {
				app.showMsg("Invalid character found in ARP timeout", MKIIApp.MSG_INFO);
				return;
			}
			tmoValue = Integer.parseInt(tfNetData[3].getText());            
		} catch (NumberFormatException ex) {
			app.showMsg("Invalid ARP timeout value.", MKIIApp.MSG_INFO);
			return;
		}
        
		// The current values as ints, the baseline for the IP comparison below.
		int ipIp = Switch.inetToIp(netSwitch.ipAddress);
		int ipGw = Switch.inetToIp(netSwitch.ipGateway);
		int newIp = ipIp, newNetmask = netSwitch.ipNetmask, newGw;

		// An IP address or netmask that doesn't resolve keeps the switch's current value, with no
		// message.
		InetAddress newAddr = app.getAddrByName(tfNetData[0].getText());
		if (newAddr != null)
			newIp = Switch.inetToIp(newAddr);

		newAddr = app.getAddrByName(tfNetData[1].getText());
		if (newAddr != null)
			newNetmask = Switch.inetToIp(newAddr); 

		String sGateway = tfNetData[2].getText();
		newAddr = app.getAddrByName(sGateway);
		// Unlike the IP address and netmask, a gateway or trap address that doesn't resolve stops
		// the whole apply.
		if (newAddr == null) {
			app.showMsg (invalidGateway, MKIIApp.MSG_ERROR);
			return;
		} else
			newGw = Switch.inetToIp(newAddr);
		
		String sTrapAddress = tfSNMPData[3].getText();
		newAddr = app.getAddrByName(sTrapAddress);
		if (newAddr == null) {
			app.showMsg (invalidTrapAddress, MKIIApp.MSG_ERROR);
			return;
		}
		int trapAddr = Switch.inetToIp(newAddr); 
		// 0 is static, 1 is BOOTP and 2 is RARP, the same coding that refreshDisplay reads back.
		int doBootp = 0;
		if (cbUseBootp.getState())
			doBootp = 1;
		else if (cbUseRarp.getState())
			doBootp = 2;
        int trapAuth = (cbSNMPTrapAuth.getState() ? 1 : 0);
		// The SNMP write goes out when the name, contact, location, trap authentication or trap
		// address differs from the stored values.
		if(!tfSNMPData[0].getText().equals(netSwitch.getName()) ||
		   !tfSNMPData[1].getText().equals(netSwitch.getContact()) ||
		   !tfSNMPData[2].getText().equals(netSwitch.snmpLocation) ||
           trapAuth != netSwitch.ipDoTrapAuth ||
		   trapAddr != netSwitch.snmpTrapAddr) {
			// The name and contact are stored on the shelf before the switch replies.
			UtilMsg msg = new UtilMsg((byte)0x87,200);
			byte data[] = msg.getMsgData();
			netSwitch.shelf.name = tfSNMPData[0].getText();
			netSwitch.shelf.contact = tfSNMPData[1].getText();
			// The strings are encoded with a length of 64 at offsets 16, 80 and 144, back to back,
			// followed by the two ints at 208 and 212.
			UtilMsg.encodeString (netSwitch.shelf.name, data, 16, 64);
			UtilMsg.encodeString (netSwitch.shelf.contact, data, 80, 64);
			UtilMsg.encodeString (tfSNMPData[2].getText(), data, 144, 64);
            UtilMsg.encodeInt (trapAuth, data, 208);
			UtilMsg.encodeInt (trapAddr, data, 212);
			// Its acknowledgement makes receiveResponse query both groups again.
			msg.queueMsg(netSwitch, this);
			netSwitch.shelf.name = tfSNMPData[0].getText();
			configChanged = true;
		}

		// The IP write covers the address, netmask, gateway, ARP timeout and address mode; a
		// change to any one of them sends all five.
		if (ipIp != newIp || netSwitch.ipNetmask != newNetmask || 
		    ipGw != newGw || netSwitch.ipArpTMO != tmoValue
            || netSwitch.ipDoBootp != doBootp) {
			UtilMsg msg = new UtilMsg ((byte)0x85, 24);
			byte data[] = msg.getMsgData();
			UtilMsg.encodeInt (newIp, data, 16);
			UtilMsg.encodeInt (newNetmask, data, 20);
			UtilMsg.encodeInt (newGw, data, 28);
            UtilMsg.encodeInt (doBootp, data, 32);
			UtilMsg.encodeInt (tmoValue, data, 36);
			msg.queueMsg(netSwitch, this);
			configChanged = true;				
			// The new IP settings take effect only after a reset; a Yes starts the reset, which
			// waits on its own thread so that the window is still drawn.
			int answer = app.showMsg (resetSw, MKIIApp.MSG_YNC);
            
			if (answer == MKIIApp.MSG_YES) {
				new Thread() { public void run() { resetSwitch(); } }.start();
			}
		}
        
		// The status and the log entry are written once, even when both messages were queued.
		if (configChanged) {
			app.showStatus(saveNet,Color.green);
			app.writeLog (new StringBuffer("Network modified on switch [").append(netSwitch.getName()).append("]").toString());
		}
	}
    
	/**
	 * Disabling covers every field, but enabling restores only the fields the constructor left on;
	 * the MAC field comes back enabled yet stays read-only.
	 */
	private void setInputFieldsEnabled(boolean set) {
		if(set) {
			for(int i = 0;i < sNetConfig.length;i ++)
				tfNetData[i].setEnabled(true);
			
			// The Community fields (4 to 6) stay disabled, as the constructor left them.
			for(int i = 0;i < 4;i ++)
				tfSNMPData[i].setEnabled(true);
            
			cbNormal.setEnabled(true);
			cbUseBootp.setEnabled(true);
			cbUseRarp.setEnabled(true);
            cbSNMPTrapAuth.setEnabled(true);
		}
		else {
			for(int i = 0;i < sNetConfig.length;i ++)
				tfNetData[i].setEnabled(false);
            
			for(int i = 0;i < sSNMPConfig.length;i ++)
				tfSNMPData[i].setEnabled(false);
            
			cbNormal.setEnabled(false);
			cbUseBootp.setEnabled(false);
			cbUseRarp.setEnabled(false);
            cbSNMPTrapAuth.setEnabled(false);
		}
	}

	/**
	 * The counter table is read-only, so every edit is refused.
	 */
	public boolean setValueAt(Table table, Object obj, int row, int column) {
		return false;
	}

	/**
	 * The types match the buttons that screenActive turns on; Apply (type 1) runs setChanges only
	 * when checkPrivs(true) passes.
	 */
	public void toolbarButtons(int type) {
		if (type == 0) {
			app.showPreviousPanel(previous);
		} else if (type == 5) {
			sendRequest();
		} else if (type == 3) {
			refreshDisplay();
		} else if (type == 1) {
			if (app.checkPrivs (true))
				setChanges();
		}
	}

}
