/*
 * Represents one device found on a switch port and fills it from switch name-server replies. The
 * two-argument constructor queues two 0x33 queries, one with a 0 flag and one with a 1 flag at
 * offset 24, and receiveResponse handles each reply. Once both world-wide names have replaced
 * their -1 sentinels, receiveResponse marks the device logged in and hands it to the switch. Zone
 * membership is kept in two 256-bit maps: committed bits and a toggle overlay, whose XOR gives the
 * effective setting. The status bit flags decide the status text, icon colour and icon effect.
 */
package Mkii;

import java.awt.Color;
import java.io.Serializable;

public class NameServer implements UtilMsgReceiver, Serializable {

	/**
	 * status is a set of the ON_LOOP, LOGGED_IN and BYPASS flags, with 0 meaning offline;
	 * displayImage falls back to 8 when no company matches the port WWN.
	 */
	public int portNumber, fcAddr, portType, status, seqId, displayImage;
    public long portWWName, nodeWWName;
    /**
     * Eight 32-bit words give 256 bits, and bit j of word i marks FC-4 code i*32+j.
     */
    public int [] fc4Types = new int [8];
    public transient Switch devSwitch;
    public long switchWWName;
    public transient int hardZone;
    public transient int broadcastZone;
    /**
     * 32 bytes give 256 zone bits, with zone z at byte z/8, bit z&7.
     */
    public transient byte [] nameSvrZone;
    /**
     * Toggle overlay over nameSvrZone; a zone's effective membership is the XOR of the two bits.
     */
    public transient byte [] nameSvrTZone;
    public transient int alutEntryNumber;
    public transient int alutConfNumber;
    public transient int age;
    public transient int lpAge;
    public transient int errors;
    public String name;
    public transient Shelf shelf;
	public static final int ON_LOOP = 0x10;
	public static final int LOGGED_IN = 0x20;
	public static final int BYPASS = 0x80;
    static final public int WWN_SELECTED = 1;
    static final public int WWN_MODIFIED = 2;

	// Name Server Port codes
	private static final int [] NamePortCodes = { 0x00, 0x01, 0x02, 0x03,
	        0x81, 0x82, 0x83, 0x84, 0xFF };
	private static final String [] NamePortTypes = { "Unidentified", "N",
        "NL", "F/NL", "F", "FL", "TL", "E", "SL" };	

	// Name Server FC-4 codes
	private static final int [] NameFC4Codes = { 0x04, 0x05, 0x08, 0x09,
	        0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15,
			0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20,
		    0x21, 0x22, 0x23, 0x24, 0x25, 0x28, 0x40 };
	private static final String [] NameFC4Types = { 
	    new String("ISO/IEC 8802-2 LLC"),
	    new String("ISO/IEC 8802-2 LLC/SNAP"),
	    new String("SCSI-FCP"),
	    new String("SCSI-GPP"),
	    new String("SCSI-1"),
	    new String("SCSI-2"),
	    new String("SCSI-3"),
	    new String("SCSI-4"),
	    new String("SCSI-5"),
	    new String("SCSI-6"),
	    new String("IPI3-7"),
	    new String("IPI3-Master"),
	    new String("IPI3-Slave"),
	    new String("IPI3-Peer"),
	    new String("IPI3-?"),
	    new String("CP IPI3-Master"),
		new String("CP IPI3-Slave"),
		new String("CP IPI3-Peer"),
		new String("SBCCS-?"),
		new String("SBCCS-Channel"),
		new String("SBCCS-Ctrl Unit"),
		new String("SBCCS-?"),
		new String("SBCCS-?"),
		new String("SBCCS-?"),
		new String("SBCCS-?"),
		new String("SBCCS-?"),
		new String("FC Services"),
		new String("FC-FG"),
		new String("FC-XS"),
		new String("FC-AL"),
		new String("SNMP"),
		new String("Fabric Service"),
		new String("FutureBus"),
		new String("Hippi-FP") };

	// Remaining NameServer Displays
	static private final String offline = new String(
	    " is not connected to the fabric.");

	/**
	 * Entry 0 can never match in the bit loop because x & 0 is 0, so getStatusText handles status
	 * 0 on its own.
	 */
	private static final int [] statusFlags = { 0, ON_LOOP,
	    LOGGED_IN, BYPASS };
	private static final String[] statusText = { "offline", "on loop",
	    "logged in", "bypass" };
	
    /**
     * Appends the text of every set flag followed by a space, so status 0x30 yields "on loop
     * logged in " with a trailing space.
     */
    public String getStatusText() {
        if (status == 0) return statusText[0];
        
        String s = new String();
        for (int i = 0; i < statusFlags.length; i++)
            if ((status & statusFlags[i]) != 0)
                s = s.concat(statusText[i]).concat(" ");
        return s;
	}
    
    public String getName() { return name; }
    
	/**
	 * Linear lookup; any code not in the table maps to "Unidentified".
	 */
	public String getPortType() {		
		for (int i = 0; i < NamePortCodes.length; i++)
			if (NamePortCodes[i] == portType) return NamePortTypes[i];
		return NamePortTypes[0];
	}

	/**
	 * With the codes ascending, x = 6 reaches 0x08 > 6 and returns null without scanning the rest.
	 */
	private String getFC4String(int x) {
	    for (int i = 0; i < NameFC4Codes.length; i++) {
	        if (x == NameFC4Codes[i]) return NameFC4Types[i];
	        else if (x < NameFC4Codes[i]) return null;
	    }
	    return null;
	}

	/**
	 * Walks all 256 bitmap bits in code order, so word 0 bit 8 gives code 8, "SCSI-FCP". Unknown
	 * codes are skipped, names are joined with no separator, and null comes back when no known
	 * code is set.
	 */
	public String getFC4Text(boolean firstOnly) {
	    String s = null;
	    String t;
	    for (int i = 0; i < 8; i++) {
	        for (int j = 0; j < 32; j++) {
	            if ((fc4Types[i] & (1 << j)) == 0) continue;
	            t = getFC4String(i*32 + j);
	            if (t == null) continue;
	            if (firstOnly) return t;
		        if (s == null) s = new String();
	            s = new StringBuffer(s).append(t).toString();
	        }
	    }
	    return s;
	}
	
    public void receiveResponse(UtilMsg msg) {
        byte cmd = msg.getRspCommand();
        byte[] rsp = msg.getRecvMsgData();
        
        msg.getRspExtCommand(); 
		msg.getRecvMsgLength();
		Switch sw = msg.getSwitch();
		WWNConvert company;

        // A 0xFF response command is treated as a timeout and reported to the topology before the
        // reject.
        if (cmd == (byte) 0xFF) {
            sw.topology.timeoutSwitch(msg);
            sw.nameServerReject();
			return;
		}
        if (msg.getRspStatusFlag()) {
            sw.nameServerReject();
			return;
		}
        // The 0x33 reply carries a flag at offset 24. A nonzero flag brings the node WWN and the
        // FC-4 bitmap at bytes 320 to 351; a zero flag brings the port type, the 24-bit address
        // and the port WWN.
        if (cmd == 0x33) {
            int flag = UtilMsg.decodeShort(rsp, 24);
            portNumber = (int)rsp[27];
			// A nonzero byte 21 in the reply is handled as a reject.
			int x = (int)rsp[21];
			if (x != 0) {
			    sw.nameServerReject();
			    return;
			}
       	    if (flag != 0) {
		        nodeWWName = UtilMsg.decodeLong(rsp, 28);

				for (int i = 0; i < 8; i++)
                    fc4Types[i] = UtilMsg.decodeInt(rsp, 320 + (i * 4)); 
			} else {
				portType = (int)rsp[28];
         	    fcAddr = UtilMsg.decodeInt24(rsp, 29);
			    portWWName = UtilMsg.decodeLong(rsp, 32);
                // The port WWN picks the display name and image: the company name if known,
                // otherwise the WWN in hex with image 8.
                company = sw.topology.app.getCompany(portWWName);
                if (company != null) {
                    name = company.company;
                    displayImage = company.graphicsImage;
                }
                else {
                    name = Long.toHexString(portWWName);
                    displayImage = 8;
                }
            }
            // Each reply fills only one WWN, so the save happens on whichever reply arrives
            // second, once neither WWN is still the -1 sentinel.
            if (nodeWWName != -1 && portWWName != -1) {
				status = LOGGED_IN;
				sw.nameServerSave(this);
			}
        }
    }

    /**
     * Both requests differ only in the short at offset 24 (0 and 1); the port number goes at
     * offset 28.
     */
    public NameServer (Switch swtch, int port) {
        UtilMsg msg = new UtilMsg((byte)0x33, 16);
        byte [] buff = msg.getMsgData();
        UtilMsg.encodeInt(2, buff, 16);
        UtilMsg.encodeShort(0, buff, 24);
        UtilMsg.encodeInt(port, buff, 28);
        UtilMsg msg1 = new UtilMsg((byte)0x33, 16);
        buff = msg1.getMsgData();
        UtilMsg.encodeInt(2, buff, 16);
        UtilMsg.encodeShort(1, buff, 24);
        UtilMsg.encodeInt(port, buff, 28);
        
        // The sentinels are set before queuing, since receiveResponse tests them to know when both
        // replies are in.
        portWWName = nodeWWName = -1;
        seqId = -1;
        this.devSwitch = swtch;     
        msg.queueMsg(devSwitch, this);
        msg1.queueMsg(devSwitch, this);
    }
    
    /**
     * Builds a device from values already known, without queries. On port type 4 only the low
     * address byte goes into the name: fcAddr 0x0112E8 gives "Device e8", and any other type gives
     * "Device 112e8".
     */
    public NameServer (Switch swtch, int port, int fcAddr, int portType,
    long portWWN, long nodeWWN, int status, int seqID) {
        WWNConvert company;
        
        this.devSwitch = swtch;
        this.switchWWName = devSwitch.getWWName();        
        this.portNumber = port;
        this.fcAddr = fcAddr;
        this.portType = portType;
        this.portWWName = portWWN;
        this.nodeWWName = nodeWWN;
        this.status = status;
        this.seqId = seqID;
        
        company = devSwitch.topology.app.getCompany(portWWName);
        if (company != null)
            displayImage = company.graphicsImage;
        else
            displayImage = 8;
            
        if (devSwitch.getPortType(portNumber) == 4) {
            name = new StringBuffer("Device ")
                .append(Integer.toHexString(fcAddr & 0xFF)).toString();
        }
        else
            name = new StringBuffer("Device ")
                .append (Integer.toHexString(fcAddr)).toString();
    }
    
    /**
     * A device known only by WWN; portNumber -1 makes the icon methods show it grey-blue with
     * effect 2.
     */
    public NameServer (Switch swtch, long portWWN) {
        WWNConvert company;
        
        this.devSwitch = swtch;
        this.portNumber = -1;
        this.portWWName = portWWN;
        
        company = devSwitch.topology.app.getCompany(portWWName);
        if (company != null) {
            name = company.company;
            displayImage = company.graphicsImage;
        }
        else {
            name = Long.toHexString(portWWName);
            displayImage = 8; 
        }
    }

    public boolean isLoop () {
        // Codes 0x02 and 0x83, which the table labels NL and TL.
        return (portType == 0x02 || portType == 0x83);
    }
    
	/**
	 * Compares only the committed bitmaps, ignoring toggles, and indexes ns.nameSvrZone up to this
	 * object's length.
	 */
	public boolean shareNsZones(NameServer ns) {
		if (nameSvrZone != null && ns.nameSvrZone != null) {
			int i;
			for (i = 0; i < nameSvrZone.length; i++)
			    if ((nameSvrZone[i] & ns.nameSvrZone[i]) != 0) return true;
		}
		return false;
	}

    /**
     * For zone >= 0, returns bit 0 for the committed bit and bit 1 for the toggle bit, so zone 10
     * tests byte 1 with mask 0x04. A negative zone returns 1 only when every effective bit is
     * clear.
     */
    public int getDeviceNsZone (int zone) {
        if (nameSvrZone == null) {
            return 0;
        }
        if (zone < 0) {
            int i;
            byte[] b = getModifiedNsZones (true);
            for (i = 0; i < b.length; i++) {
                if ((int) b[i] != 0) {
                    return 0;
                }
            }
            return 1;
        }
        int i = zone / 8;
        byte temp = (byte) (1 << (zone & 7));
        int j = ((nameSvrZone[i] & temp) != 0 ? 1 : 0);
        if (nameSvrTZone != null) {
            j |= ((nameSvrTZone[i] & temp) != 0 ? 2 : 0);
        }
        return j;
    }

    /**
     * Creates an empty committed map if none exists. With no toggle map it returns the committed
     * array itself, or null unless initialSave. Otherwise it returns the XOR, or null when no
     * toggle byte is nonzero and initialSave is false.
     */
    public byte [] getModifiedNsZones (boolean initialSave) {
        int i, j;
        if (nameSvrZone == null) {
            nameSvrZone = new byte [32];
        }
        if (nameSvrTZone == null) {
            return initialSave ? nameSvrZone : null;
        }
        byte [] result = new byte [32];
        for (i = 0, j = 0; i < nameSvrZone.length; i++) {
            result [i] = (byte) (nameSvrZone [i]^nameSvrTZone[i]);
            if (nameSvrTZone [i] != 0) j++;
        }
        return (j <= 0 && !initialSave) ? null : result;
    }
    
    public void deleteNsZone (int startZone) {
        int i, j, k, l, originalBits, newBits;
        byte temp;
        boolean originalSetting, newSetting;
        if (nameSvrZone == null) {
            nameSvrZone = new byte [32];
        }
        if (nameSvrTZone == null) {
            nameSvrTZone = new byte [32];
        }
        // Walks zones startZone..254 and sets each zone's effective bit (zone XOR toggle) to that
        // of the next zone, shifting later zones down by one. Example: zone 9 lives in byte 1, bit
        // 1, and takes its value from zone 10, byte 1, bit 2.
        for (i = startZone; i < 255; i++) {
            j = i / 8;
            k = ((int) i + 1) / 8;
            temp = (byte) (1 << (i & 7));
            originalBits = (nameSvrZone[j]^nameSvrTZone[j]);
            newBits = (nameSvrZone[k]^nameSvrTZone[k]);
            l = 1 << ((int)i+1 & 7);
            originalSetting = ((originalBits & temp) != 0);
            newSetting = ((newBits & (byte) l) != 0);
            if (originalSetting != newSetting) {
                nameSvrTZone[j] = (byte) (nameSvrTZone[j]^temp);
            }
        }
        // Zone 255 has no successor to copy from, so its effective bit is cleared by toggling it
        // whenever it is set.
        temp = (byte) 0x80;
        if (((nameSvrZone[31]^nameSvrTZone[31]) & temp) != 0) {
            nameSvrTZone[31] = (byte) (nameSvrTZone[31]^temp);
        }
    }
      
    /**
     * Returns the highest zone with a committed or toggle bit set; 0 means zone 0 or no zone at
     * all.
     */
    public int getMaxWWNZone () {
        for (int i = 255; i >= 0; i--) {
            if (getDeviceNsZone (i) != 0) {
                return i;
            }
        }
        return 0;
    }
      
	public void toggleNsZone(int c, int zone) {
	    // A missing committed map is read as all zeros through a temporary array that is not
	    // stored.
	    byte[] buff = nameSvrZone == null ? new byte[32] : nameSvrZone;
	    if (nameSvrTZone == null) {
	        nameSvrTZone = new byte[32];
	    }
	    int j = zone / 8;
	    int i = 1 << (zone & 7);
	    byte toggled = nameSvrTZone[j];
	    byte committed = buff[j];
	    byte otherBits = (byte)(toggled & ~i);
	    // With c == 1 the toggle bit becomes the inverse of the committed bit, so the effective
	    // bit is 1; otherwise it equals the committed bit, so the effective bit is 0. Other bits
	    // in the byte are kept. Example: zone 10 with committed 0 and c == 1 sets byte 1, bit 2 of
	    // the toggle map.
	    nameSvrTZone[j] = (c == 1) ? (byte)((i & committed ^ i) | otherBits) : (byte)((i & committed) | otherBits);
	}
    
    /**
     * Restores transient state after a read; the device starts offline and the ages reset.
     */
    public void deserialize (Shelf shelf) {
     	this.shelf = shelf;
        status = 0;
        age = 0;
        lpAge = -1;
    }

    public void deserialize (Switch swtch) {
        devSwitch = swtch;
        age = 0;
        lpAge = -1;
        status = 0;
    }
    
    /**
     * A device on a shelf stays listed and raises an alert; any other device is removed from its
     * switch. The result tells the caller whether the entry was kept.
     */
    public boolean deviceOffline () {
        status = 0;
        if (shelf != null) {
            shelf.saveAlert (
                new StringBuffer(String.valueOf(name)).append(offline).toString());
        }
        else {
            devSwitch.nameServerDelete(this);
        }
        return (shelf != null);
    }

    /**
     * Refreshes hard and broadcast zones from the switch, and name-server zones only in zoning
     * mode 0. On port type 4 it copies identity from ns. When ns has a nonzero port WWN, identity,
     * port and FC-4 types are overwritten from ns, and ns.status is taken only if this one is
     * offline.
     */
    public void merge(NameServer ns) {
		WWNConvert code;

		// hard zone
		hardZone = devSwitch.getDeviceZone (0,
			portNumber);
        // broadcast zone
        broadcastZone = devSwitch.getDeviceZone (1,
            portNumber);
        if (devSwitch.zoningMode == 0) {
            if (nameSvrZone == null)
                nameSvrZone = new byte [32];
            // name server zone configuration
            devSwitch.getNsDeviceZone (nameSvrZone,
                2, portNumber);
        }
        if (devSwitch.getPortType(portNumber) == 4) {
        	portWWName = ns.portWWName;
	        fcAddr = ns.fcAddr;
	        nodeWWName = ns.nodeWWName;
    		name = new StringBuffer("Device ")
    			.append(Integer.toHexString(fcAddr & 0xFF)).toString();
    		for (int i = 0; i < 8; i++)
	            fc4Types[i] = ns.fc4Types[i];
	        
	        if (devSwitch.topology.app.getCompany(portWWName) == null)
	            displayImage = 8;
        }
        
        if (ns.portWWName != 0) {
			portType = ns.portType;
	    	fcAddr = ns.fcAddr;
	        portWWName = ns.portWWName;
	        
	        code = devSwitch.topology.app.getCompany(portWWName);
	        if (code != null)
	            displayImage = code.graphicsImage;
	        else
	            displayImage = 8;
	            
	        name = ns.name;
			nodeWWName = ns.nodeWWName;

			portNumber = ns.portNumber;
			portType = ns.portType;
	
			if (name.equals(new StringBuffer("Device ")
				.append(Integer.toHexString(fcAddr)).toString()))
	            name = ns.name;

		    for (int i = 0; i < 8; i++)
	            fc4Types[i] = ns.fc4Types[i];
		
	        if (status == 0)
	            status = ns.status;
		} else {
		    // In this branch ns.portWWName is 0, so any status from ns that differs replaces the
		    // current one.
		    if (status != ns.status && ns.portWWName == 0)
	            status = ns.status;
        }
	}            
   
	/**
	 * The checks run in priority order: detached device, errors, active (logged in, or on loop
	 * with no port WWN), bypass, plain loop, then red for offline.
	 */
	public Color getIconColor() {
	    if (portNumber < 0)
	        return new Color(102, 102, 153);
        if (errors != 0) return Color.magenta;
        if ((status & ON_LOOP) != 0 && portWWName == 0 ||
            (status & LOGGED_IN) != 0)
            return Color.green;
        else if ((status & BYPASS) != 0)
            return Color.lightGray;
        else if ((status & ON_LOOP) != 0)
            return Color.yellow;
        else
            return Color.red; 
	}

	/**
	 * Follows the same conditions as getIconColor: 0 for active, 2 for detached or bypass, 1
	 * otherwise.
	 */
	public int getIconEffect() {
        if (portNumber < 0)
            return 2;

	    if ((status & ON_LOOP) != 0 && portWWName == 0 ||
            (status & LOGGED_IN) != 0)
			return 0;
        else if ((status & BYPASS) != 0)
            return 2;
        else
            return 1;
	}
	
    /**
     * The port number is shown one-based.
     */
    public String toString() {
    	return new String(
			new StringBuffer (String.valueOf(name))
			.append ("\nPort:\t").append (portNumber+1)
        	.append ("\nSwitch:\t").append (devSwitch.getName())
    		.append ("\nAddress:\t").append (Integer.toHexString(fcAddr))
        	.append ("\nPortWWN:\t").append (Long.toHexString(portWWName))
            .toString());
    }
}
