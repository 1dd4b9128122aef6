package Mkii;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * A switch in the fabric topology.  Holds the version, port, zoning, nameserver
 * and statistics data received from the switch, and the temporary zoning copies
 * used when downloading zoning changes.
 */

public class Switch implements UtilMsgReceiver, Serializable
{
	/** Identifiers for chassis */
	public static final int DEFAULT_CHASSIS = 0x00FFFFFD;
	private static final int SWITCH_WIDTH = 64;
	private static final int SWITCH_HEIGHT = 28;
	private static final int SWITCH8_HEIGHT = 16;
	public static final int SWITCH64_HEIGHT = 79;
	public static final int SWITCH64_WIDTH = 64;
	private static final int SWITCH_BLADE_HEIGHT = 10;
	/**
	 * Equals the index of "Disconnected/removed/failed" in TPortFailures.
	 */
	private static final int LINK_FAILED = 9;

	// Used when the switch changed and the topology must be rediscovered
	private static final String badSwitch = new String(
		"SANsurfer has detected a fabric\nchange that requires topology\nrediscovery.\nReturning to fabric screen."); 
	private static final String ethErr = new String(" ethernet is offline.");
	private static final String swOffline = new String(" Switch is offline.");
	private static final String unkn = new String("Unknown");
	private static final String mkii8 = new String("MKII-8");
	private static final String mkii16 = new String("MKII-16");
	private static final String sanbox8 = new String("SANBox-8");
	private static final String sanbox16 = new String("SANBox-16");
	private static final String sanbox64 = new String("SANBox-64");
	public static final int CHASSIS_8 = 2;
	public static final int CHASSIS_16 = 0;
	public static final int CHASSIS_FIOSW = 4;
	public static final int CHASSIS_FCM = 5;

	/** Switch state */
	public static final int SWITCH_ACTIVE = 0x0001; // switch is online
	public static final int SWITCH_OFFLINE = 0x0002; // switch is currently offline
	public static final int SWITCH_INTEST = 0x0003; // switch is in test
	public static final int SWITCH_FAILED = 0x0004; // switch has failed
	public static final int SWITCH_INIT = 0x0005; // switch is being initialized
	public static final int SWITCH_LOADING = 0x0006; // switch firmware is being reloaded
	public static final int SWITCH_UNPLUGGED = 0x0007; // switch has no connection to fabric
	/**
	 * state layout: bits 0-3 hold one SWITCH_ state, bits 4-7 the event flags, bit 27 the
	 * multi-stage link flag and bit 28 the version 0 image flag.
	 */
	private static final int STATE_MASK = 0x000F;

	// Secondary states
	public static final int SWITCH_HASERRORS = 0x0010; // error condition detected
	public static final int SWITCH_HASTRAPS = 0x0020; // traps received
	public static final int SWITCH_BEACON = 0x0040; // beacon is on
	private static final int EVENT_MASK = 0x00F0;

	/** Ethernet state */
	private static final int ETHERNET_DOWN = 0;
	private static final int ETHERNET_UP = 1;
	private static final int ETHERNET_RESET = 2;

	/** Flash image state */
	private static final int SWITCH_MULTSTAGE = 0x08000000;
	private static final int SWITCH_VER0 = 0x10000000;

	/** Fabric Zone Identifiers */
	public static final int ZONE_HARD = 0;
	public static final int ZONE_BROADCAST = 1;
	public static final int ZONE_NAMESERVER = 2;
	public static final int ZONE_SEGLOOP = 3;

	/** Zone Values */
	public static final int ZONE_SETON = 1;
	public static final int ZONE_SETOFF = 2;
	public static final int ZPORT_UNSELECTED = 0;
	public static final int ZPORT_SELECTED = 1;
	public static final int ZPORT_MODIFIED = 2;
	public static final int ZPORT_UNAVAIL = 4;

	// Zoning error codes
	private static final int ZERR_TWOZONES = 1;
	private static final int ZERR_UNASSIGNED = 2;
	private static final int ZERR_BCOVERLAP = 3;
	private static final int ZERR_NSOVERLAP = 4;
	private static final int ZERR_NOSEGLOOP = 5;

	/** Segmented Loop Zone definition */
	public static final int SL_ORPHAN = 0xFFFF;

	public static final String [] zoneErrors = { new String("No Error"),
		new String("ERROR: One or more ports are included in multiple hard zones" ),
		new String ("ERROR: All ports must be one and only one Hard Zone."),
		new String ("ERROR: Broadcast zone overlaps multiple hard zones"),
		new String ("ERROR: Nameserver zone overlaps multiple hard zones"),
		new String ("ERROR: No segmented loops available.") };

	/** Port Admin State */
	private static final int PORT_ACTADM_MASK = 0x0000000F;
 	/**
 	 * portStates layout: bits 0-3 active admin, 4-7 pending admin, 8-11 operational state, 12-15
 	 * port type, bit 16 login, bit 17 loop device disable, 20-23 MFS.
 	 */
 	private static final int PORT_PENADM_MASK = 0x000000F0;
	private static final int PORT_OPSTATE_MASK = 0x00000F00;
	private static final int PORT_TYPE_MASK = 0x0000F000;
	private static final int PORT_LOGIN = 0x00010000;
	private static final int PORT_ALDIS = 0x00020000;
	private static final int PORT_MFS_MASK = 0x00F00000;

	/** Port Types */
	public static final int PMODE_FPORT = 0x0001;
	public static final int PMODE_FLPORT = 0x0002;
	public static final int PMODE_TPORT = 0x0003;
	public static final int PMODE_SLPORT = 0x0004; // segmented loop
	public static final int PMODE_TLPORT = 0x0005; // translated loop
	/**
	 * Has the same value as PMODE_EXT16, so the text lookups resolve 6 to the F-Ext16 entry.
	 */
	public static final int PMODE_DONOR = 0x0006;
	public static final int PMODE_EXT16 = 0x0006; // extended credit 16 credits
	public static final int PMODE_EXT24 = 0x0007; // extended credit 24 credits
	public static final int PMODE_EXT32 = 0x0008; // extended credit 32 credits
	public static final int PMODE_TESTING = 0x0009; // in offline testing
	public static final int PMODE_OFFLINE = 0x000A; // offline, non-operational
	public static final int PMODE_END = 0x000B;
	public static final int PMODE_UNKNOWN = 0x000C;
	public static final int PMODE_FAILED = 0x000F; // failed port

	/** Port mode text */
	private static final IndexText [] portModeText = {
		new IndexText(PMODE_FPORT, new String("F-Port"),
			new String("F-Port forces point-to-point connection to the switch")),

		new IndexText( PMODE_FLPORT, new String("Fabric"),
			new String("FL-Mode: Full Fabric F/FL/T connections to the switch")),

		new IndexText(PMODE_TPORT, new String("T-Port"),
			new String("T-Port.  Port is being used as a switch-to-switch link")),

		new IndexText(PMODE_SLPORT, new String("SL-Port"),
			new String("SL-Port.  Segmented private loop")),

		new IndexText(PMODE_TLPORT, new String("TL-Port"),
			new String("TL-Port.  Translated loop (private <-> public)")),

		new IndexText(PMODE_EXT16, new String("F-Ext16"),
			new String("Extended Credit F-Port connection (16 Credits)")),

		new IndexText(PMODE_EXT24, new String("F-Ext24"),
			new String("Extended Credit F-Port connection (24 Credits)")),

		new IndexText(PMODE_EXT32, new String("F-Ext32"),
			new String("Extended Credit F-Port connection (32 Credits)")),

		new IndexText(PMODE_TESTING, new String("Testing"),
			new String("Testing sets the port up for running offline tests.")),

		new IndexText(PMODE_OFFLINE, new String("Offline"),
			new String("Offline.  Non-operational mode")),

		new IndexText(PMODE_FAILED, new String("Failed"),
			new String("Failed!  Port has failed self-diagnostics")),

		new IndexText(PMODE_UNKNOWN, new String("Unknown"),
			new String("Currently unable to get port mode from switch"))

	};

	/** T Port Fail Reason Text */
	private static final String [] TPortFailures = { new String ("Online"),
		new String ("R_A_TOV mismatch on neighbor switch."),
		new String ("E_D_TOV mismatch on neighbor switch."),
		new String ("R_T_TOV mismatch on neighbor switch."),
		new String ("Zoning method mismatch (port/WWN/ALPA) on neighbor switch."),
		new String ("WWN backup mismatch on neighbor switch."),
		new String ("Duplicate chassis ID on neighbor switch."),
		new String ("Unassigned chassis number on neighbor switch (temporary?)"),
		new String ("Hard zone mismatch on neighbor switch."), new String ("Disconnected/removed/failed") };

	// Used in alerts to inform user that a device is not connected.
	private static final String offline = new String(" is not connected to the fabric.");

	/** Port operational states */
	public static final int PORT_ONLINE = 0x0001; // Port is online
	public static final int PORT_OFFLINE = 0x0002; // Port is currently offline
	public static final int PORT_TESTING = 0x0003; // Port is being tested offline
	public static final int PORT_FAILURE = 0x0004; // Online test failed
	public static final int PORT_FLAGGED = 0x0005; // Port is flagged

	/** Supported Modes */
	public static final int MODE_NORMAL = 0x0001; // switched connection
	public static final int MODE_HUB = 0x0002; // private loop

	/** Zoning Methods */
	public static final int ZONE_BY_PORT = 0x0000;
	public static final int ZONE_BY_WWN = 0x0001;
	public static final int ZONE_BY_ALPA = 0x0002;

	/** port stats list */
	public static final String [] portStatDesc = { new String("In frames"), new String("Out frames"),
		new String("Discarded frames"), new String("Busy frames"), new String("Reject frames"),
		new String("Link failures"), new String("Sync losses 100ms"), new String("Protocol errors"),
		new String("Invalid tx words recv"), new String("CRC errors"), new String("Delimiter errors"),
		new String("Address ID errors"), new String("Link reset in"), new String("Link reset out"),
		new String("OLS in"), new String("OLS out"), new String("LIP Total Received"),
		new String("LIP F7F7"), new String("LIP F8F7"), new String("LIP F7 AL_PS"),
		new String("LIP F8 AL_PS"), new String("LIP AL_PD AL_PS"), new String("AL Init Errors"),
		new String("AL Init Attempts"), new String("LIF Flow Cntrl Errors"), new String("Short Frame Errors"),
		new String("Long Frame Errors"), new String("Smoothing Overflow Errors"), new String("Loss of Signal"),
		new String("Laser Faults"), new String("Sync Loss"), new String("LISM Failed"),
		new String("Reserved"), new String("Retry LIPs"), new String("LOF Timeout ELS"),
		new String("LOF Timeouts"), new String("LIP during Init"), new String("OPN Returns") };

	/** Packet Loss network reliability */
	private static final float WEIGHT = 0.80f;
	private static final float CUTOFF = 0.700f;
	private float netReliability = 1.0f;

	// Minimum time between switch offline or unplugged status warnings.
	private static final long WARNING_PAUSE_TIME = 2000;

	////////////// These are real generic for all devices /////////////
	private int state;
	public transient Shelf shelf; // parent

	private transient Dimension iconSize;
	/** Ordered list of devices in a loop */
	public int zoneOrder;

	/** Port name list */
	public String [] portName;
	/** Topology window selected port */
	public transient int selectedPort = -1;

	/** number of errors flagged and displayed */
	public transient int errors;

	/** list of ports */
	public transient Port [] portList;

	/** topology browser assigned to this device */
	public transient Topology topology;

	public transient long currentErrors;
	public transient long pendingErrors;

	public transient Faceplate faceplate;

	// debugging mode
	public transient boolean debugMode;

	private transient boolean commErr;

	// number of pending version messages sent.
	public transient int versMsgPending;
	public transient boolean hasVersion;
	///////////// end device specific stuff /////////////

	public transient int flashRev;
	public transient int promHwVer;
	public transient int promSwVer;
	private transient int flashSwVer;
	public int chassisType;
	public transient int stageType;
	public transient int fabricId; 
	private transient int vrModuleAddr; // a zero address indicates the switch is in prom mode
	public transient int vrSysConfig;
	private transient byte [] vrMacAddr;
	private long WWName;
	private String chassisName;
	public transient long cfgWWName; // configured WWN for switch

	public transient boolean hasTopology; // gotten topology
	public transient int topoMsgPending;
	public int totalPorts; // number of ports on the chassis
	public transient int chassisNum;
	public transient int startPort;
	public transient int rpStageType;
	public transient int rPort0Addr;

	private int chassisAddr;

	private byte [] linkChassisNum; // remote chassis numbers
	private byte [] linkStageType;
	private byte [] linkFailure;
	private int [] rPortAddr;
	private int [] rLinkAddr;
	private transient int [] linkStatus;
	private long [] linkSwitch;

	public boolean pwScanned;


	public transient boolean hasZoningMode;
	public transient byte chassisMode;
	public transient byte zoningMode;
	public transient byte slZoningFlag;

	public transient boolean hasChassisStatus; // chassis status received
	public transient boolean csPowerFail;
	public transient boolean csInOrder;
	public transient byte csOverheat;
	public transient int csBoardTemp;
	public transient boolean csHasFan1;
	public transient boolean csHasFan2;
	public transient boolean csFan1Fail;
	public transient boolean csFan2Fail;
	private transient byte [] csGBics; // gbics inside port 

	// Temporary fields used for SNMP configuration
	public int tmpSysUpTime;
	public String tmpSysDescr;
	public String tmpSysObjectID;
	public String tmpConUnitSn;

	public transient boolean hasPortStates;
	private transient int [] portStates; // array of port states.

	/** Port service parameters - received with FC select port */
	private transient int [] spBBCredit;
	private transient int [] spBBSize;
	private transient long [] spPortWWN;
	private transient long [] spNodeWWN;
	private transient int [] spC3RecvSize;
	private transient int [] spC3Credit;
	private transient int [] spC3SeqNo;

	// chassis configuration parameters
	public transient boolean hasChassisParams;
	public transient byte ccChassisLocked;
	public transient byte ccChassisNum;
	public transient byte ccStageType;
	public transient byte ccFabricId;
	public transient byte ccAdminMode;
	public transient int ccRTTOV;
	public transient int ccRATOV;
	public transient int ccEDTOV;


	/** switch zones - retrieved from fabric. */
	private byte [] [] znHard;
	private byte [] [] znBrdCast;
	private byte [] [] znNameSvr;
	private int [] znSegLoop;

	/** temporary copies used in downloading dialogs */
	private transient byte [] [] znTHard;
	private transient byte [] [] znTBrdCast;
	private transient byte [] [] znTNameSvr;
	private transient int [] znTSegLoop;
	private transient int [] zoneOffsets;
	private transient int [] zoneMax;
	public transient int [] zoneMsgs = new int [4];
	private transient int wwnBackupStat;

	/** For fabric/zone screen - public copies */
	public transient byte [] [] znPubHard;
	public transient byte [] [] znPubBrdCast;
	public transient byte [] [] znPubNameSvr;
	public transient int [] znPubSegLoop;
	public transient byte [] [] znPubTHard;
	public transient byte [] [] znPubTBrdCast;
	public transient byte [] [] znPubTNameSvr;
	public transient int [] znPubTSegLoop;

	/** nameserver info
	 * The NameServerList is the list of devices connected to the switch.
	 */
	private transient Vector nsList = new Vector(); // nameserverlist
	private transient Vector wwnList = new Vector(); // list of devices that may no longer be in the nameserver
	public transient int nsAge;

	private transient NameServer nsCurrent; // current nameserver scan
	private transient NsUpdateIntf nsListener;
	private transient boolean nsRunning = false;

	/** ALUT tables */
	private transient long [] [] alutWWNConf;
	private transient long [] [] alutWWN;
	private transient byte [] [] alutALPA;
	private transient boolean [] alutAutoLearn;

	public transient boolean hasIp;
	public transient boolean hasSNMP;
	public boolean hasEthernet;
	public transient InetAddress netAddr;
	public transient InetAddress ipAddress;
	public transient InetAddress ipGateway;
	public transient InetAddress snmpTrapAddress;
	public transient int ipNetmask;
	public transient int ipArpTMO;
	public transient int ipDoTrapAuth;
	public transient int ipDoBootp;
	public transient int snmpTrapAddr;
	public transient NetConfig netConfig;
	public transient String snmpLocation;
	private int ipAddr;

	// ethernet state
	private int ethernetState;

	/** Ethernet interface stats */
	public static String [] switchEthStats = {new String("Received Msg"),
		new String("Transmitted Msg"), new String("Overrun Errors"),
		new String("Length Errors"), new String("Checksum Errors"), new String("Timeouts") };
	private transient long [] ieStats;
	private static int [] trBits = new int [16];
	static
	{
		// Maps a trace option index to a trace bit number. Bit 8 is skipped, so index 8 maps to
		// bit 9.
		trBits[1] = 1;
		trBits[2] = 2;
		trBits[3] = 3;
		trBits[4] = 4;
		trBits[5] = 5;
		trBits[6] = 6;
		trBits[7] = 7;
		trBits[8] = 9;
		trBits[9] = 10;
		trBits[10] = 11;
		trBits[11] = 12;
		trBits[12] = 13;
		trBits[13] = 25;
		trBits[14] = 30;
		trBits[15] = 31;
	}

	/** Trace control */
	public transient int trTraceCtrl;

	/** switch stats list */
	public static final String [] switchStatDesc = { new String("Out of buffers"),
		new String("Out of s-Buffers"),
		new String("Switch resets"),
		new String("Intr low Bufs"),
		new String("COF Parity"),
		new String("COF CRC"),
		new String("Frame bus Errs"),
		new String("Internal Parity"),
		new String("Parity Err Switch Resets"),
	};

	public transient int ssNumAsics;
	public transient int ssPortsPerAsic;
	public transient long [] [] portStats; // portCount X number of stats
	public transient long [] switchStats; // stats queried by internal stats query
	public transient long [] statsCopy; // copy of stats for comparing over a period of time
	public transient long [] [] portStatsPrev;
	private transient long [] portMarkTime;
	private transient long [] [] portStatsMarked;
	public transient int portCntr;
	public transient int [] portStatCntr;
	public transient int gdbSeqNo; // debug sequence number
	private transient long warningPause = 0;

	/** Constructor */
	public Switch(	Topology topology, int chassisAddr)
	{
		this.chassisAddr = chassisAddr;
		this.netAddr = null;
		this.topology = topology;
		setState(SWITCH_ACTIVE);
	}

	/** Clear a flagged event state */
	public void clearEventState( int state) { this.state &= ~state; }

	/** Clear the IP state */
	public void clearIp() { hasEthernet = false; }

	// clear/reset the ip state.
	public void clearIpState() { ethernetState = ETHERNET_UP; }

	/** Clear flagged port state */
	public void clearPortState(int port)
	{
		if( portStates == null) return;

		portStates[port] &= ~PORT_OPSTATE_MASK;
	}

	/** Clear removed device list */
	public void clearRemovedDeviceList() { wwnList.removeAllElements(); }

	/** Clear downloaded zone information */
	public void clearZone(int type, int zone)
	{
		byte [] [] zt;
		if( type == ZONE_SEGLOOP)
		{
			// Ports of this loop become orphans in the pending copy only.
			for( int i = 0; i < totalPorts; i++)
				if( znTSegLoop[i] == zone) znTSegLoop[i] = SL_ORPHAN;
			return;
		}

		if( type == ZONE_NAMESERVER && zoningMode == 1)
		{
			NameServer nd;
			for( int devCount = 0; (nd = nameServerGetAllAt( devCount)) != null; devCount++)
				nd.toggleNsZone( type, zone);
			return;
		}

		// Clear the pending changes of this zone
		zt = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: znTNameSvr;
		if( zt == null)
			 return;

		// Zeroing the pending change makes the zone equal to its committed membership again.
		MKIIApp.zeroMemory( zt[zone], 0, zt[zone].length);
	}

	/** Clear downloaded zone type */
	public void clearZoneType( int type)
	{
		int maxZones = 0;

		switch( type)
		{
			case ZONE_HARD:
				maxZones = znHard.length;
				break;

			case ZONE_BROADCAST:
				maxZones = znBrdCast.length;
				break;

			case ZONE_NAMESERVER:
				maxZones = znNameSvr.length;
				break;

			case ZONE_SEGLOOP:
				for( int i = 0; i < totalPorts; i++)
					znTSegLoop[i] = SL_ORPHAN;
				return;
		}

		// Deleting from the last zone down means no zone is shifted before it is cleared.
		for( int i = maxZones - 1; i >= 0; i--)
			deleteZone( type, i);
	}

	/** Clear a downloaded zone - typically done after error verifing */
	public void clearZoning( int type)
	{
		byte [] [] zt;
		// Segmented loops reset the pending copy from the committed table.
		if( type == ZONE_SEGLOOP)
		{
			for( int i = 0; i < totalPorts; i++)
				znTSegLoop[i] = znSegLoop[i];
			return;
		}

		if( type == ZONE_NAMESERVER && zoningMode == 1)
		{
			NameServer nd;
			for( int devCount = 0; (nd = nameServerGetAllAt( devCount)) != null; devCount++)
				if( nd.nameSvrTZone != null)
					MKIIApp.zeroMemory( nd.nameSvrTZone, 0, nd.nameSvrTZone.length);
			return;
		}

		// Clear all zones of this type
		zt = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: znTNameSvr;
		if( zt == null)
			 return;

		for( int i = 0; i < zt.length; i++)
			 MKIIApp.zeroMemory( zt[i], 0, zt[i].length);
	}

	/** Clear zone offsets - done before each download */
	public void clearZoningOffsets()
	{
		// Indexed by zone type 0-3.
		if( zoneMax == null) zoneMax = new int[Switch.ZONE_SEGLOOP + 1];
		if( zoneOffsets == null) zoneOffsets = new int [Switch.ZONE_SEGLOOP + 1];
		for( int i = 0; i < zoneOffsets.length; i++)
			 zoneOffsets[i] = 0;
	}

	/** Copy switch stats */
	public void copySwitchStats()
	{
		if( switchStats == null) return;
		// Save copy
		for( int i = 0; i < switchStats.length; i++)
			statsCopy[i] = switchStats[i];
	}

	/** Delete a zone and move the following zones down */
	public void deleteZone( int type, int zone)
	{
		byte [] [] zn, zt;
		if( zone < 0) return;

		if( type == ZONE_SEGLOOP)
		{
			for( int i = 0; i < totalPorts; i++)
			{
				// There could be multiple zones active, delete only those that matter
				if( znSegLoop[i] == zone)
					znTSegLoop[i] = SL_ORPHAN;
				else if( znSegLoop[i] > zone && znSegLoop[i] != SL_ORPHAN)
				{
					// Ports in later loops are renumbered down by one in the pending copy only. A
					// result of 0 means no loop, so it becomes SL_ORPHAN.
					znTSegLoop[i]--;
					if( znTSegLoop[i] == 0)
						znTSegLoop[i] = SL_ORPHAN;
				}
			}
			return;
		}

		if( type == ZONE_NAMESERVER && zoningMode == 1)
		{
			NameServer nd;
			for( int devCount = 0; (nd = nameServerGetAllAt( devCount)) != null; devCount++)
				nd.deleteNsZone( zone);
			return;
		}

		zn = type == ZONE_HARD? znHard: type == ZONE_BROADCAST? znBrdCast: type == ZONE_NAMESERVER? znNameSvr: null;
		zt = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: type == ZONE_NAMESERVER? znTNameSvr: null;
		if( zn == null) return;

		int cols = zn[zone].length;
		MKIIApp.zeroMemory( zn[zone], 0, cols);
		MKIIApp.zeroMemory( zt[zone], 0, cols);

		// Rows after the deleted one move up one place in both tables and the last row is cleared.
		// Deleting zone 5 of 16 puts the old zone 6 at index 5.
		for( int i = zone + 1; i < zn.length; i++)
		{
			MKIIApp.byteCopy( zn[i], 0, zn[i - 1], 0, cols);
			MKIIApp.byteCopy( zt[i], 0, zt[i - 1], 0, cols);
		}
		MKIIApp.zeroMemory( zn[zn.length - 1], 0, cols);
		MKIIApp.zeroMemory( zt[zn.length - 1], 0, cols);
	}

	/** What to do on deserialization */
	public void deserialize( Topology topology, Shelf shelf)
	{
		// default selected port
		selectedPort = -1;
		this.topology = topology;
		this.chassisMode = 0;
		this.shelf = shelf;
		setState(SWITCH_ACTIVE);

		// Convert ethernet to ip address if there is an ip address
		if( this.ipAddr != 0)
		{
			// Rebuilds the transient address from the serialized int. A failed lookup leaves
			// netAddr unchanged.
			try { this.netAddr = InetAddress.getByName( ipConvert( this.ipAddr)); }
			catch( UnknownHostException e) { }
		}

		// Transient fields come back null after deserialization and their initializers do not run,
		// so the lists are recreated here.
		if( nsList == null) nsList = new Vector();
		if( wwnList == null) wwnList = new Vector();
		if( zoneMsgs == null) zoneMsgs = new int[4];
	}

	/** Returns the operational mode of a port, including failed, testing and offline */
	public int getABSPortOperationalMode( int port)
	{
		// Failure and testing take precedence over login, and a remote link takes precedence over
		// the chassis mode. Otherwise the port type from bits 12-15 is returned.
		int status = getPortOperationalState( port);
		int penStatus = portStates == null? 0: (portStates[port] & PORT_TYPE_MASK) >> 12;

		// port is explicitly testing or failed
		if( status == PORT_FAILURE)
			return PMODE_FAILED;
		else if( status == PORT_TESTING)
			return PMODE_TESTING;
		else if( !isPortLogin( port)) // port is not connected
			return PMODE_OFFLINE;
		else if( getrLink( port) != 0) // port is a switch-to-switch link
			return PMODE_TPORT;
		else if( getChassisMode() == MODE_HUB) // private loop
			return PMODE_SLPORT;
		else if( getChassisMode() != MODE_NORMAL) // port mode unknown.
			return PMODE_UNKNOWN;
		return penStatus;
	}

	/** Return the ALUT table for a port, either configured or current */
	public long [] getALUT( int port, boolean isConfigured)
	{ 
		if( isConfigured)
			return alutWWNConf == null? null: alutWWNConf[port];
		return alutWWN == null? null: alutWWN[port];
	}

	/** Returns ALUT wwn auto learning mode on a port */
	public boolean getALUTAutoLearning( int port)
	{
		return alutAutoLearn != null? alutAutoLearn[port]: false;
	}

	/** Returns the ALUT ALPA's of a port */
	public byte [] getAlutALPA( int port)
	{
		return alutALPA == null? null: alutALPA[port];
	}

	/** Return the image index for the backup status */
	public int getBackupImage()
	{
		if( zoningMode != 1)
			return 0; // backup is none
		// Status 0-4 maps to image 68-72; any higher value gives 0.
		return wwnBackupStat <= 4? 68 + wwnBackupStat: 0;
	}

	/** Return backup status */
	public int getBackupStat() { return wwnBackupStat; }

	/** Return the chassis address */
	public int getChassisAddr() { return chassisAddr; }

	/** Query chassis mode */
	public int getChassisMode() { return isS4_2()? (int)1: (int)chassisMode; }

	/** Returns the chassis name */
	public String getChassisName()
	{
		return chassisName == null? unkn: chassisName;
	}

	/** returns chassis configuration */
	public String getChassisStatus()
	{
		String tmp;
		int state = getState();
		// Bit 31 of the flash version marks a multi-stage image (" M"); the other 31 bits are
		// shown in hex.
		tmp = new StringBuffer( getChassisName()).append(" - ").append(
			Integer.toHexString( flashSwVer & 0x7FFFFFFF)).append(	(flashSwVer & 0x80000000) == 0? " S\n": " M\n").toString();

		if (tmpSysDescr !=null)
		{
			if(tmpSysDescr.equalsIgnoreCase("HP A5665A"))
			  tmp="HP A5665A \n";

			if(tmpSysDescr.equalsIgnoreCase("HP A5666A"))
			  tmp="HP A5666A \n";
		}

		tmp = new StringBuffer(tmp).append("Flash:\t").append(
			Integer.toHexString( flashRev)).append(	"\nProm sw:\t").append(
			Integer.toHexString( promSwVer)).toString();
		if( state == SWITCH_OFFLINE)
			tmp = new StringBuffer( tmp).append("\nSwitch is OFFLINE").toString();
		if( (this.state & SWITCH_BEACON) != 0)
			tmp = new StringBuffer( tmp).append("\nSwitch Beacon ON").toString();

		// First add chassis status information
		if( hasChassisStatus)
		{
			// The board temperature is in half degrees: 90 shows as 45 C.
			if (!isS4_2() || totalPorts != 16)
				tmp = new StringBuffer(tmp).append("\nPower:\t").append(
					csPowerFail? "1 P.S. WORKING": "NORMAL").append("\nTemp:\t").append(
					csBoardTemp/2).append( " C (").append(
					csOverheat == 0? "ok)": csOverheat == 1? "warm)": "HOT)").append("\n").toString();

			if( csHasFan1)
				tmp = new StringBuffer( tmp).append("Fan 1:\t").append( csFan1Fail? "FAILED\n": "ok\n").toString();
			if( csHasFan2)
				tmp = new StringBuffer( tmp).append("Fan 2:\t").append( csFan2Fail? "FAILED\n": "ok\n").toString();
		}
		return tmp;
	}

	/** Returns the chassis contact */
	public String getContact()
	{
		return shelf.contact;
	}

	/** Returns a bit mask of the zones of a type that a port is in */
	public int getDeviceZone( int type, int port)
	{
		byte [] [] zn = type == ZONE_HARD? znHard: type == ZONE_BROADCAST? znBrdCast: type == ZONE_NAMESERVER? znNameSvr: null;
		byte [] [] zt = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: type == ZONE_NAMESERVER? znTNameSvr: null;
		byte mask;
		int count = 0;
		if( zn == null || zt == null) return 0;

		for( int i = 0; i < zn.length; i++)
		{
			mask = (byte) (1 << (port & 0x07));

			// Bit i of the result stands for zone i of the resulting membership; ports in zones 0
			// and 3 give 9.
			if( ((byte)((zt[i][port/8] & mask) ^ (zn[i][port/8] & mask))) != 0)
			{
				count |= 1 << i;
				continue;
			}
		}
		return count;
	}

	/** Returns ethernet counters */
	public long getEthCounter( int stat) { return ieStats == null? 0: ieStats[stat]; }

	/** Get event state */
	public int getEventState() { return (state & 0x00f0); }

	/** Returns the GBIC code of a port */
	public byte getGBICCode( int port) { return csGBics == null? 7: csGBics[port]; }

	/** Returns the icon effect for the device */
	public int getIconEffect()
	{
		int state = getState();
		int event = getEventState();

		// Is the switch offline?
		if( state != Switch.SWITCH_ACTIVE)
			return 1;

		// Switch is in prom mode
		if( isPromMode())
			return 4;

		// Overheated, or errors or traps flagged
		if( csOverheat != 0 || (event & (SWITCH_HASERRORS | SWITCH_HASTRAPS)) != 0)
			return 1;

		// Errors flagged and displayed
		if( errors != 0)
			return 5;

		// Fall through to stage type icon determination
		int icon = 2;
		switch( stageType)
		{
			case 0:
				icon = 0;
				break;

			case 1:
				icon = 3;
				break;

			default:
				break;
		}

		return icon;
	}

	/** returns ip address */
	public long getIpAddr() { return ipAddr; }

	/** Get MAC address */
	public String getMacAddress()
	{
		return vrMacAddr == null? null: macConvert( vrMacAddr, 6);
	}

	/** Get maximum zone support for particular zone type */
	public int getMaxZonesSupported( int zoneType)
	{
		// Port-based nameserver zoning allows 16 zones and other modes 256. Hard and broadcast
		// zoning use the size last read, or 16 before any read.
		if( zoneType == ZONE_NAMESERVER && zoningMode == 0) return 16;
		if( zoneType == ZONE_NAMESERVER && zoningMode != 0) return 256;
		if( zoneType == ZONE_SEGLOOP) return 256;
		return zoneMax != null? zoneMax[zoneType]: 16;
	}

	/** returns the name of the switch - that of the shelf */
	public String getName() { return shelf.name; }

	public InetAddress getNetAddr() { return netAddr; }

	/** Get an information string about ip address */
	public String getNetInfo()
	{
		String tmp = new String();
		if( netAddr != null)
			tmp = new StringBuffer("IP Addr: ").append( netAddr.getHostAddress()).append( "\n").toString();

		if( hasIp)
			tmp = new StringBuffer( tmp).append("Netmask: ").append( ipConvert( ipNetmask)).append( "\n").append(
			"Gateway: ").append( ipGateway.getHostAddress()).append("\n").append(
			"ARP TMO: ").append( ipArpTMO).append("\n").toString();

		if( hasVersion)
			tmp = new StringBuffer( tmp).append("MAC Address: ").append( getMacAddress()).toString();
		return tmp;
	}

	/** Returns nodeWWN of a port */
	public long getNodeWWN( int port) { return spNodeWWN != null? spNodeWWN[port]: 0; }

	/** Sets the nameserver zone bits of a port in dZone */
	public void getNsDeviceZone( byte [] dZone, int type, int port)
	{
		byte [] [] zn = znNameSvr;
		byte [] [] zt = znTNameSvr;
		byte mask;
		int column;
		if( zn == null || zt == null) return;

		for( int i = 0; i < zn.length; i++)
		{
			mask = (byte) (1 << (port & 0x07));
			column = port/8;

			// Zone i sets bit i%8 of byte i/8, so zone 10 sets bit 2 of dZone[1]. Bits are only
			// set here, never cleared.
			if( (byte)((zt[i][column] & mask) ^ (zn[i][column] & mask)) != 0)
				dZone[i/8] |= (byte)(1 << (i & 7));
		}
	}

	/** Returns the active admin state of a port */
	public int getPortActiveAdminState( int port)
	{
		if( portStates == null) return -1;
		return portStates[port] & PORT_ACTADM_MASK;
	}

	/** Returns if the al_device_disable state on the port */
	public byte getPortAlDisable( int port)
	{
		// Gives 0 only when loop devices are enabled and the port has no remote link. Missing port
		// states count as disabled.
		return (byte)(portStates != null && (portStates[port] & PORT_ALDIS) == 0 && getrLink( port) == 0? 0: 1);
	}

	/** Returns port bbCredit */
	public int getPortBBCredit( int port) { return spBBCredit != null? spBBCredit[port]: 0; }
	public int getPortBBSize( int port) { return spBBSize != null? spBBSize[port]: 0; }
	public int getPortC3Credit( int port) { return spC3Credit != null? spC3Credit[port]: 0; }
	public int getPortC3RecvSize( int port) { return spC3RecvSize != null? spC3RecvSize[port]: 0; }
	public int getPortC3SeqNo( int port) { return spC3SeqNo != null? spC3SeqNo[port]: 0; }
	public int getPortMFS( int port) { return portStates == null? 0: (portStates[port] & PORT_MFS_MASK) >> 20; }
	public long getPortMarkTime(int port) { return portMarkTime != null? portMarkTime[port]: 0; }

	/** Return semantical port mode */
	public int getPortMode(int port)
	{
		int mode;

		if( portStates == null) return Switch.PMODE_UNKNOWN;

		// 4-2 switches report switch-to-switch links by the rlink
		if( isS4_2() && getrLink( port) != 0)
			mode = Switch.PMODE_TPORT;
		else
		{
			mode = (portStates[port] & PORT_TYPE_MASK) >> 12;

			// an F-port with loop devices enabled is shown as fabric mode
			if( mode == PMODE_FPORT && getPortAlDisable( port) == 0)
				mode = PMODE_FLPORT;

			// private loop
			if( getChassisMode() == MODE_HUB) mode = Switch.PMODE_SLPORT;
			else if( getChassisMode() != MODE_NORMAL) mode = Switch.PMODE_UNKNOWN;
		}

		// Extended credit: the first port of a group of 4 takes the credits of the
		// donor ports following it - 16, 24 or 32 credits.
		if( (port & 3) == 0 && mode == Switch.PMODE_FPORT)
		{
			// Extended credit: an F-port on a 4-aligned port adds 5 for the first donor after it
			// and 1 for each further donor. So mode goes 1 -> 6 (EXT16) -> 7 (EXT24) -> 8 (EXT32).
			// Counting stops at the first port that is not a donor.
			int step = 5;
			// Reads ports port+1 to port+3, so the port state table is assumed to have a length
			// that is a multiple of 4.
			for( int i = 1; i < 4 && (portStates[port + i] & PORT_TYPE_MASK) >> 12 == Switch.PMODE_DONOR; i++)
			{
				mode += step;
				step = 1;
			}
			return mode;
		}
		return mode;
	}

	/** Return the port name */
	public String getPortName( int port)
	{
		// Default names are 1-based, so port 0 is "Port 1".
		if( portName == null || port >= portName.length || portName[port] == null)
			return new String( new StringBuffer( "Port ").append( (port + 1)).toString());
		return portName[port];
	}

	/** Returns the operational state of a port */
	public int getPortOperationalState( int port)
	{
		// Missing or out-of-range ports read as offline.
		if( portStates == null || port >= portStates.length)
			return PORT_OFFLINE;
		return (portStates[port] & PORT_OPSTATE_MASK) >> 8;
	}

	/** Returns the pending admin state of a port */
	public int getPortPendingAdminState( int port)
	{
		if( portStates == null) return -1;
		return (portStates[port] & PORT_PENADM_MASK) >> 4;
	}

	/** Returns the port type for a port */
	public int getPortType( int port)
	{
		if( portStates == null) return -1;

		// Lookup the active port state
		if( getPortActiveAdminState( port) == Switch.PORT_FAILURE)
			return PMODE_FAILED;
		if( getPortActiveAdminState( port) == Switch.PORT_OFFLINE)
			return PMODE_OFFLINE;
		if( getPortActiveAdminState( port) == Switch.PORT_TESTING)
			return PMODE_TESTING;

		// If the port(s) are not offline then return the port mode.
		return getPortMode(port);
	}

	public String getPortTypeText( int mode)
	{
		for( int i = 0; i < portModeText.length; i++)
			if( portModeText[i].value == mode)
				return portModeText[i].text;
		// Modes without an entry, such as PMODE_END, give null.
		return null;
	}

	/** Get the WWName for a device attached to a port */
	public long getPortWWN( int port) { return spPortWWN != null? spPortWWN[port]: 0; }

	/** Returns the selected/modified state of a port in a zone */
	public int getPortZone( int type, int zone, int port)
	{
		int count = ZPORT_UNSELECTED;
		if( type == ZONE_SEGLOOP)
		{
			if( znTSegLoop == null || znSegLoop == null)
				return ZPORT_UNSELECTED;

			// Zone 0 stands for ports not in any segmented loop.
			if( zone == 0) zone = SL_ORPHAN;
			if( znSegLoop[port] == zone)
			{
				count |= ZPORT_SELECTED; // indicate baseline configuration
				if( znTSegLoop == null) return count;
				if( znTSegLoop[port] != zone)
					count |= ZPORT_MODIFIED; // indicate downloaded configuration
			}
			else if( znTSegLoop != null && znTSegLoop[port] == zone)
				count |= ZPORT_MODIFIED;
			return count;
		}

		byte [] [] cfg = type == ZONE_HARD? znHard: type == ZONE_BROADCAST? znBrdCast: type == ZONE_NAMESERVER? znNameSvr: null;
		byte [] [] tcfg = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: type == ZONE_NAMESERVER? znTNameSvr: null;
		if( cfg == null || tcfg == null) return ZPORT_UNSELECTED;

		byte mask = (byte) (1 << (port & 0x07));
		// A pending bit gives MODIFIED and a committed bit gives SELECTED; both set means the
		// pending change removes the port.
		if((tcfg[zone][port/8] & mask) != 0)
			count |= ZPORT_MODIFIED;
		if( (cfg[zone][port/8] & mask) != 0)
			count |= ZPORT_SELECTED; // indicate baseline configuration 
		return count;
	}

	/** Get local zoning data */
	public int [] getSLZoneData()
	{
		// Returns the same array, not a copy, so changes by the caller apply to this switch's
		// table.
		znPubSegLoop = znSegLoop;
		return znPubSegLoop;
	}

	/** Get temporary local zoning data */
	public int [] getSLZoneTData()
	{
		znPubTSegLoop = znTSegLoop;
		return znPubTSegLoop;
	}

	/** Return zoning sl flag */
	public int getSLZoningFlag() { return slZoningFlag; }

	/** Return short text */
	public String getShortPortText( int mode)
	{
		for( int i = 0; i < portModeText.length; i++)
			if( portModeText[i].value == mode)
				return portModeText[i].shortText;
		return null;
	}

	/** Return the small icon index */
	public int getSmallIcon()
	{
		int icon;
		icon = 6;
		if( hasVersion)
		{
			switch( chassisType)
			{
				case CHASSIS_16:
					icon = 6;
					break;
				case CHASSIS_FIOSW:
				case CHASSIS_FCM:
					break;

				default:
					icon = 5;
					break;
			}
		}
		else if( totalPorts > 0)
			icon = totalPorts == 16? 6:
				totalPorts == 64? 7: 5;
		return icon;
	}

	/** Return the statistic description */
	public String getStatDescription(int stat)
	{
		// switchStats layout: 3 switch-wide counters, then 3 per-ASIC counters each repeated
		// ssNumAsics times, then 2 per-port counters each repeated ssNumAsics*ssPortsPerAsic
		// times. With 2 ASICs of 4 ports, index 5 is "Intr low Bufs ASIC 0" and index 9 is "Frame
		// bus Errs ASIC 0 Port 1".
		if( stat < 3) return switchStatDesc[stat];
		stat -= 3;

		for( int i = 3; i < 6; i++)
		{
			if( stat < ssNumAsics)
				return new StringBuffer( switchStatDesc[i]).append(
					" ASIC ").append( stat).toString();
			stat -= ssNumAsics;
		}
		for( int i = 6; i < 8; i++)
		{
			if( stat < ssNumAsics*ssPortsPerAsic)
				return new StringBuffer( switchStatDesc[i]).append(
					" ASIC ").append( stat/ssPortsPerAsic).append(
					" Port ").append( (stat % ssPortsPerAsic) + 1).toString();
			stat -= ssNumAsics*ssPortsPerAsic;
		}
		// Indexes from 3 + 3*asics + 2*asics*ports upward return null.
		return null;
	}

	/** Get switch state */
	public int getState() { return (state & 0x000F); }

	/** Returns the desired size for the device in a topology view */
	public Dimension getTopologySize()
	{
		// Computed once after the version arrives; it stays null before that.
		if( iconSize == null && hasVersion)
		{
			switch( chassisType)
			{
				case CHASSIS_FIOSW:
				case CHASSIS_FCM:
					iconSize = new Dimension( Switch.SWITCH64_WIDTH, Switch.SWITCH64_HEIGHT);
					break;

				case CHASSIS_16:
					iconSize = new Dimension( Switch.SWITCH_WIDTH, Switch.SWITCH_HEIGHT);
					break;

				default:
					iconSize = new Dimension( Switch.SWITCH_WIDTH, Switch.SWITCH8_HEIGHT);
					break;
			}
		}
		return iconSize;
	}

	/** Returns how many zones of a type the switch supports */
	private int getTotalZones( int zoneType)
	{
		if( zoneMax == null) zoneMax = new int[Switch.ZONE_SEGLOOP + 1];
		if( zoneOffsets == null) zoneOffsets = new int [Switch.ZONE_SEGLOOP + 1];

		if( zoneType == ZONE_NAMESERVER && zoningMode != 0)
			return 256;
		return zoneMax[zoneType];
	}

	/** Return WWN number */
	public long getWWName() { return WWName; }

	/** Get local zoning data */
	public byte [] [] getZoneData( int type)
	{
		if( type == Switch.ZONE_HARD)
		{
			// The public field refers to the same table; it is not a copy.
			znPubHard = znHard;
			return znPubHard;
		}
		else if( type == Switch.ZONE_BROADCAST)
		{
			znPubBrdCast = znBrdCast;
			return znPubBrdCast;
		}
		else if( type == Switch.ZONE_NAMESERVER)
		{
			znPubNameSvr = znNameSvr;
			return znPubNameSvr;
		}
		return null;
	}

	/** Get temporary local zoning data */
	public byte [] [] getZoneTData( int zoneType)
	{
		if( zoneType == Switch.ZONE_HARD)
		{
			znPubTHard = znTHard;
			return znPubTHard;
		}
		else if( zoneType == Switch.ZONE_BROADCAST)
		{
			znPubTBrdCast = znTBrdCast;
			return znPubTBrdCast;
		}
		else if( zoneType == Switch.ZONE_NAMESERVER)
		{
			znPubTNameSvr = znTNameSvr;
			return znPubTNameSvr;
		}
		return null;
	}

	/** Returns a zoning request */
	public UtilMsg getZoningRequest( int zoneType, boolean copy)
	{
		int counter = 0;

		// Special case for segment loops
		if( zoneType == Switch.ZONE_SEGLOOP)
		{
			UtilMsg msg = new UtilMsg( (byte) 48, 120, 2 * totalPorts);
			byte [] msgData = msg.getMsgData();

			// big endian for all fields
			for( int i = 0; i < totalPorts; i++)
			{
				// Two bytes per port from offset 20; for example, port 3 goes at 26.
				UtilMsg.encodeShort( znTSegLoop[i], msgData, 20 + 2*i);
				if( znSegLoop[i] != znTSegLoop[i]) ++counter;
			}
			// The whole segmented loop table fits in one message, so the offset jumps to the
			// maximum and zoningComplete is true after this call.
			zoneOffsets[Switch.ZONE_SEGLOOP] = zoneMax[Switch.ZONE_SEGLOOP];
			if( counter <= 0 && !copy) return null;
			return msg;
		}


		// Special case for WWN based nameserver zones, up to 8 devices per message
		if( zoneType == Switch.ZONE_NAMESERVER && zoningMode == 1)
		{
			UtilMsg msg = new UtilMsg( (byte) 48, 64, 332);
			byte [] msgData = msg.getMsgData();
			NameServer ns;
			// Resumes at the device index saved by the previous call. Devices without changes are
			// skipped but still consumed, and at most 8 devices are packed per message.
			int seqId = zoneOffsets[Switch.ZONE_NAMESERVER], cnt = 0;

			// Check for update
			for( ; (ns = nameServerGetAllAt( seqId)) != null && cnt < 8; seqId++)
			{
				byte [] tmp;
				if( (tmp = ns.getModifiedNsZones( copy)) == null) continue;

				// pick the devices whose zones have changes in them
				UtilMsg.encodeLong( ns.portWWName, msgData, 32 + cnt*40);
				// Records are 40 bytes each from offset 32: an 8-byte port WWN, then a 32-byte
				// bitmap of 256 zones. For example, device 2 starts at 112.
				MKIIApp.endianByteCopy( tmp, 0, msgData, 32 + cnt*40 + 8, 32);
				cnt++;
			}

			// big endian for all fields
			UtilMsg.encodeInt( cnt, msgData, 24); // device count
			UtilMsg.encodeInt( cnt, msgData, 20); // device count
			// The next call continues after the last device examined. Null is returned once a call
			// finds no modified device.
			zoneOffsets[Switch.ZONE_NAMESERVER] = seqId;
			return cnt > 0? msg: null;
		}

		UtilMsg msg;
		int cmd;
		byte [] [] cn, zn;

		if( zoneType == Switch.ZONE_HARD)
		{
			cmd = this.isS4_2()? 41: 58;
			cn = znTHard;
			zn = znHard;
		}
		else if( zoneType == Switch.ZONE_BROADCAST)
		{
			cmd = 44;
			cn = znTBrdCast;
			zn = znBrdCast;
		}
		else // type == ZONE_NAMESERVER
		{
			cmd = 47;
			cn = znTNameSvr;
			zn = znNameSvr;
		}

		// Bail out now.  No zones of this type.
		if( cn == null)
		{
			zoneOffsets[zoneType] += 16;
			return null;
		}

		// cnt counts non-zero bytes of the pending change. Zero means nothing was edited in these
		// 16 zones.
		int cnt = 0;
		int zSet = 0;
		// The tables must hold at least zoneOffsets + 16 rows. They are allocated with 16 or 256
		// rows, so the blocks of 16 line up.
		for( int count = zoneOffsets[zoneType]; count < zoneOffsets[zoneType] + 16; count++)
		{
			for( int i = 0; i < cn[0].length; i++)
			{
				// Get a count of non empty zone entries
				if( (cn[count][i]) != 0)
					++cnt;

				// flag the zones that differ from the configuration
				int tVal = cn[count][i] ^ zn[count][i];
				// Bit n marks zone offset+n as non-empty in the resulting map.
				if( tVal != 0) zSet |= (1 << (count - zoneOffsets[zoneType]));
			}
		}

		// Don't do message if there isn't anything to update
		if( cnt == 0 && !copy)
		{
			// A skipped block still advances the offset, so zoningComplete is reached even when
			// nothing is sent.
			zoneOffsets[zoneType] += 16;
			return null; 
		}

		msg = new UtilMsg( (byte) 48, cmd, 136);
		byte [] msgData = msg.getMsgData();

		// encode the fields
		UtilMsg.encodeUnsignedInt( chassisAddr, msgData, 4);
		msgData[19] = (byte)cmd;
		UtilMsg.encodeInt( zSet, msgData, 20); // zones that changed

		// This field is one byte, so a total of 256 zones is sent as 0.
		msgData[24] = (byte) getTotalZones( zoneType); // max zones
		msgData[25] = (byte) totalPorts; //number of ports
		// Offsets of 128 and above are sent as their low 8 bits; they read as negative in a Java
		// byte but carry the same bits.
		msgData[26] = (byte) zoneOffsets[zoneType];

		// Each zone is sent as its resulting 8-byte map (pending ^ committed), with zone offset+n
		// starting at byte 28 + 8n.
		for( int count = 0; count < 16; count++)
			for( int i = 0; i < zn[0].length; i++)
				msgData[28 + count * 8 + i] = (byte)(cn[count + zoneOffsets[zoneType]][i] ^
					zn[count + zoneOffsets[zoneType]][i]); // zone config bit map
		zoneOffsets[zoneType] += 16;

		return msg;
	}

	/** Returns the remote link address of a port */
	public int getrLink( int port)
	{
		// Only the low 24 bits are the link address; 0 means no switch-to-switch link.
		return rLinkAddr == null? 0: rLinkAddr[port] & 0xFFFFFF;
	}

	public int getrPort( int port) { return rPortAddr == null? 0: rPortAddr[port]; }

	/** Returns the switch linked to a port */
	public long getrSwitch( int port) { return linkSwitch == null? 0: linkSwitch[port]; }

	/** Returns the communication error flag */
	public boolean hasCommErr() { return commErr; }

	/** Return true if the device is in a nameserver zone of the port */
	public boolean inDeviceNsZone( NameServer nd, int port)
	{
		// No port based nameserver zones
		if( znNameSvr == null || znTNameSvr == null)
		{
			// Without port-based tables, only WWN zoning treats every device as in zone.
			if( zoningMode == 1)
				return true;
			return false;
		}

		if( nd.nameSvrZone == null) return false;

		// sameNull stays 1 only when nothing is pending in the port's byte and the device has no
		// zone bits. In that case the device counts as reachable from the port.
		int sameNull = 1;
		int column = port/8;
		byte mask = (byte) (1 << (port & 0x07));

		for( int i = 0; i < znNameSvr.length; i++)
		{
			// port is a member of the zone
			byte newSet = (byte)((znTNameSvr[i][column] & mask) ^ (znNameSvr[i][column] & mask));

			// Compares the whole byte, so a pending change on any of the 8 ports sharing the
			// column counts.
			if( (znTNameSvr[i][column] ^ znNameSvr[i][column]) != 0)
				sameNull = 0;

			// device is a member of the zone
			byte inNew = (byte)(nd.nameSvrZone[i/8] & (byte)(1 << (i & 7)));

			if( newSet != 0 && inNew != 0)
				return true;
		}

		// determine if the device has any zones
		for( int i = 0; i < nd.nameSvrZone.length; i++)
			if( nd.nameSvrZone[i] != 0) { sameNull = 0; break; }

		// neither the port nor the device are zoned
		if( sameNull != 0)
			return true;
		return false;
	}

	/** Used for converting an internet address to an IP address. */
	public static int inetToIp( InetAddress addr)
	{
		int tAddr = 0;
		byte [] addrStr = addr.getAddress();
		// Each byte is masked after shifting because Java bytes are signed; otherwise a byte of
		// 0xC0 would fill the upper bits with ones.
		tAddr |= (addrStr[0] << 24) & 0xFF000000;
		tAddr |= (addrStr[1] << 16) & 0x00FF0000;
		tAddr |= (addrStr[2] << 8) & 0x0000FF00;
		tAddr |= (addrStr[3]) & 0x000000FF;
		return tAddr;
	}

	/** Returns printable IP address string from int */
	public static String ipConvert( int ip)
	{
		return new String( new StringBuffer().append((ip>>24)&0xFF).append(".").append(
			(ip>>16)&0xFF).append(".").append(
			(ip>>8)&0xFF).append(".").append(
			(ip)&0xFF).toString());
	}

	/** Is there an attached fabric */
	public boolean isFabric()
	{
		// False only when the topology has been read and no switch-to-switch link was found.
		return !(hasTopology && (state & SWITCH_MULTSTAGE) == 0);
	}

	/** Query for ethernet state */
	public boolean isIpDown()
	{
		return ethernetState == ETHERNET_DOWN;
	}

	/** Is the flash image multi-stage? */
	public boolean isMultiStage()
	{
		return (flashSwVer & 0x80000000) != 0;
	}

	/** Returns whether a device is logged in on a port */
	public boolean isPortLogin( int port)
	{
		if( portStates == null) return false;
		return (portStates[port] & PORT_LOGIN) != 0;
	}

	/** Is the switch in prom mode? */
	public boolean isPromMode()
	{
		// Prom mode means a known WWN with either bit 22 of the system configuration clear or a
		// zero module address. Before the version arrives WWName is 0, so this is false.
		if( this.WWName != 0 && ((vrSysConfig & 0x00400000)
			== 0 || vrModuleAddr == 0))
			return true;
		return false;
	}

	/** Is the switch a 4-2? */
	public boolean isS4_2()
	{
		if( topology.app.getVendor() == MKIIApp.VENDOR_SUN)
			return false;
		// Until the version arrives, every switch counts as a 4-2 unless the vendor check above
		// applies.
		return !hasVersion || (promHwVer & 0x000000FF) == 2;
	}


	/** Determines if this ip address is a source address - used in determining
	 *	the switch addresses actually connected to.
	 */
	public boolean isSourceIp()
	{
		Topology t = this.topology;
		// Switches of other topologies are checked against the source addresses of topology 0.
		if( t !=MKIIApp.loginTopology)
			t = MKIIApp.getAppTopology( 0);
		for ( int i = 0; netAddr != null && i < t.sourceIpAddrs.size(); i++)
			if( netAddr.equals( ((Object) t.sourceIpAddrs.elementAt(i))))
				return true;
		return false;
	}

	public boolean isSwitch64()
	{
		if( chassisType == Switch.CHASSIS_FCM || chassisType == Switch.CHASSIS_FIOSW) return true;
		return false;
	}

	/** Return boolean as to whether there is a port defined
	 * in this zone.
	 */
	public boolean isThereAPortInThisHardZone( int zone)
	{
		if( znHard == null || znTHard == null)
			return false;

		// Only whole bytes are scanned (totalPorts/8), so ports past the last multiple of 8 are
		// not looked at.
		for( int i = 0; i < totalPorts/8; i++)
		{
			// ports that are members of the zone
			byte newSet = (byte)((znTHard[zone][i]) ^ (znHard[zone][i]));
			if( newSet != 0)
				return true;
		}
		return false;
	}

	/** Return boolean as to whether a port is defined in this zone */
	public boolean isThisPortInThisHardZone( int zone, int port)
	{
		if( znHard == null || znTHard == null)
			return false;

		for( int i = 0, pCount = 0; i < totalPorts/8; i++)
		{
			// ports that are members of the zone
			byte newSet = (byte)((znTHard[zone][i]) ^ (znHard[zone][i]));
			for( int count = 0; count < 8; count++)
			{
				// is this bit set?
				if( (newSet & 0x01) == 1)
					if( pCount == port)
						return true;
				// The mask with 0x7F stops the byte's sign bit from refilling the top after the
				// shift. Bits are read lowest first, so bit 0 of byte 1 is port 8.
				newSet = (byte)((byte)(newSet >> 1) & 0x7F);
				pCount++; // check the next port
			}
		}
		return false;
	}

	/** Returns state of an flash image */
	public boolean isVersion0() { return (state & SWITCH_VER0) != 0; }

	// Returns true if the link on a port has failed or is unknown
	public boolean linkFailed( int type)
	{
		if( linkStatus == null || type >= linkStatus.length)
			return true;
		return linkStatus[type] != 0;
	}

	/** Return MAC address converted to string */
	public static String macConvert( byte [] mac, int length)
	{
		String tmp = new String();
		for( int i = 0; i < length; i++)
		{
			// No zero padding is done, so 0x0A prints as "a" and an address reads "0:a:..." rather
			// than "00:0a:...".
			tmp = tmp.concat( Integer.toHexString( mac[i] & 0xFF));
			if( i < length - 1)
				tmp = tmp.concat( ":");
		}
		return tmp;
	}

	///////////////////////////////////////////////////////////////////////
	// Merge the address and high order state bits of another switch object.
	public void mergeSwitch( Switch tmp)
	{
		setIpAddr( tmp.netAddr);
		// Only bits 24-31 are taken from the other object (the link and image flags); this
		// object's own state and events stay.
		state |= (tmp.state & ~0xFFFFFF);
	}

	//////////////////////////////////////////////////////////////////////////
	/** Add a nameserver */
	public void nameServerAdd(NameServer nd)
	{
		// The list is kept sorted by port number; a device with an equal port goes after the
		// existing ones.
		nd.devSwitch = this;
		nd.age = nsAge;

		// Order list on insertion into the list
		for( int i = 0; i < nsList.size(); i++)
			if( ((NameServer) nsList.elementAt(i)).portNumber > nd.portNumber)
			{
				nsList.insertElementAt( nd, i);
				return;
			}

		// Stick the thing on the end
		this.nsList.addElement( nd);
	}

	public void nameServerDelete(NameServer nd)
	{
		nsList.removeElement( nd);
	}

	/** used in browsing to return a nameServer, including the removed devices. */
	public NameServer nameServerGetAllAt( int index)
	{
		if( index < nsList.size())
			return nameServerGetAt( index);

		// Indexes past the live list continue into the removed-device list.
		index -= nsList.size();
		if( index >= wwnList.size() || index < 0)
			return null;
		return (NameServer) wwnList.elementAt( index);
	}

	/** Get a nameserver device */
	public NameServer nameServerGetAt( int index)
	{
		if( index >= nsList.size() || index < 0)
			return null;
		return (NameServer) nsList.elementAt( index);
	}

	// Find a nameserver device by its port WWN.
	public NameServer nameServerGetByWWName(long WWName)
	{
		if( WWName == 0) return null;

		for( int i = 0; i < nsList.size(); i++)
		{
			NameServer nd;
			nd = (NameServer) nsList.elementAt( i);
			if( nd.portWWName == WWName)
				return nd;
		}
		return null;
	}

	/** return by index the next "online" device - devices in the nsList with a
	 * non timed out status.
	 */
	public NameServer nameServerGetOnlineAt( int index)
	{
		int onCount = 0;
		int size = nsList.size();

		for( int i = 0; i < size; i++)
		{
			NameServer nd = (NameServer) nsList.elementAt( i);
			if( nd.status != 0)
				++onCount;
			// Only devices with non-zero status count toward the index.
			if( onCount > index)
				return nd;
		}
		return null;
	}

	/** Return a unplugged device by wwname */
	private NameServer nameServerGetRemovedDevice(long WWName)
	{
		if( WWName == 0) return null;

		for( int i = 0; i < wwnList.size(); i++)
		{
			NameServer nd;
			nd = (NameServer) wwnList.elementAt( i);
			if( nd.portWWName == WWName)
				return nd;
		}
		return null;
	}

	/** Locate a nameserver and return it */
	public NameServer nameServerLocate( int addr)
	{
		for( int i = 0; i < nsList.size(); i++)
		{
			NameServer nd = (NameServer) nsList.elementAt( i);
			if( nd.fcAddr == addr)
				return nd;
		}
		return null;
	}

	/** nameServerMarkOld - time out the devices not seen in the current scan,
	** either the loop devices of a port or the non loop devices.
	*/
	public void nameServerMarkOld(int portIndex, boolean loop)
	{
		// determine the time out ones, mark as old
		loop:
		for( int i = 0; i < nsList.size(); )
		{
			NameServer nd;
			nd = (NameServer) nsList.elementAt( i);
			// A device is kept if it was seen in this scan, or if it lies outside the scope. With
			// loop set, the scope is the loop devices of portIndex; otherwise it is the non-loop
			// devices.
			if( nd.age == nsAge || nd.lpAge == nsAge
				|| ((!loop || (!nd.isLoop() || nd.portNumber != portIndex))
				&& (loop || nd.isLoop())))
			{
				i++; continue loop;
			}

			// At this point there is a valid device to timeout
			nd.status = 0;
			if( nd.shelf != null)
			{
				nd.shelf.saveAlert( new StringBuffer( String.valueOf( nd.getName())).append( offline).toString());
				// Devices shown in a shelf stay listed with status 0 and raise an alert. Others
				// are removed, and the index stays because the list has shifted.
				i++;
			}
			else
			{
				nameServerDelete( nd);
			}
		}
	}

	/** number of nameserver devices that are not timed out */
	public int nameServerOnlineSize()
	{
		int size = nsList.size();
		int timeOutCount = 0;

		for( int i = 0; i < size; i++)
			if( ((NameServer) nsList.elementAt( i)).status == 0)
				++timeOutCount;
		return size - timeOutCount;
	}

	/** Ends a nameserver scan that failed */
	public void nameServerReject()
	{
		nameServerMarkOld(-1, false);
		if( nsListener != null) nsListener.nameServerComplete( this);
		nsCurrent = null;
		nsListener = null;
	}

	// Save or update a device found in a nameserver scan.
	public void nameServerSave(NameServer tmp)
	{
		nsRunning = true;
		boolean addNd = true;
		tmp.switchWWName = WWName;
		tmp.age = nsAge;

		// does unit exist, if so match it up by WWNs (primary key) then by address
		for( int i = 0; i < nsList.size(); i++)
		{
			NameServer nd;
			nd = (NameServer) nsList.elementAt( i);

			// Match by WWN, else match by FC address if a WWN is missing.
			if( (nd.portWWName == tmp.portWWName && tmp.portWWName != 0)
				|| (nd.fcAddr == tmp.fcAddr && (tmp.portWWName == 0 || nd.portWWName == 0)))
			{
				// The WWN is the primary key. The FC address is used only when one side has no
				// WWN.
				nd.merge( tmp);
				// The current query returning a device already seen in this scan ends the scan:
				// unseen non-loop devices time out and the listener is told.
				if( nsCurrent == tmp && nd.age == nsAge)
				{
					nameServerMarkOld( -1, false);
					nsCurrent= null;
					if( nsListener != null) nsListener.nameServerComplete( this);
					return;
				}

				nd.age = nsAge;
				addNd = false;
				break;
			}
		}

		if( addNd) nameServerAdd( tmp);
		// The next query continues from the address of the device just saved. Saves from any other
		// source mark the scan as not running.
		if( tmp == nsCurrent) nsCurrent = new NameServer( this, tmp.fcAddr);
		else nsRunning = false;
	}

	/** Called when the loop status of a port is received.  Times out the loop
	 *	devices of the port and completes the scan after the last port.
	 */
	public void nameServerSavePortStatus( int port)
	{
		// Completion needs the last port and no nameserver query still outstanding.
		nameServerMarkOld( port, true);

		// nothing more to query - complete
		if( port == totalPorts - 1
			&& nsListener != null && nsCurrent == null)
				nsListener.nameServerComplete( this);
	}

	/** Start a nameserver scan */
	public void nameServerScan( NsUpdateIntf portListener)
	{
		// a scan for this listener is already in progress
		if( nsCurrent != null && this.nsListener == portListener)
			return;

		// A new age makes every device stale until it is seen again.
		this.nsAge++;
		this.nsListener = portListener;
		nsCurrent = new NameServer( this, 0);
		queryLoopStatus();
	}

	/** Returns whether no nameserver scan is in progress, optionally cancelling it. */
	public boolean nameServerScanIdle( boolean cancels)
	{
		if( cancels) nsCurrent = null; // return to idle state
		return nsCurrent == null;
	}

	/** Get nameserver size including removed devices. */
	public int nameServerTotalSize()
	{
		return nsList.size() + wwnList.size();
	}

	/** Updates the Hard and Broadcast zones for all the devices */
	public void nameServerZoneUpdate()
	{
		for( int i = 0; i < nsList.size(); i++)
		{
			NameServer nd = (NameServer) nsList.elementAt( i);

			nd.hardZone = getDeviceZone( ZONE_HARD, nd.portNumber);
			nd.broadcastZone = getDeviceZone( ZONE_BROADCAST, nd.portNumber);
			if( zoningMode == 0)
			{
				// 32 bytes hold 256 zone bits.
				if( nd.nameSvrZone == null)
					nd.nameSvrZone = new byte [32];
				getNsDeviceZone( nd.nameSvrZone, ZONE_NAMESERVER, nd.portNumber);
			}
		}
	}

	/** Is the nameserver scan running */
	public boolean nsScanIsRunning() { return nsRunning; }

	///////////////////////////////////////////////////////////////////////
	// calculate the delta in the port stats.
	public long portStatDelta( int port, int stat)
	{
		if( portStats == null) return 0;

		// The first delta after allocation is 0, because the current reading becomes the baseline.
		if( portStatsPrev[port][stat] < 0)
			portStatsPrev[port][stat] = portStats[port][stat];
		long val = portStats[port][stat] - portStatsPrev[port][stat];

		// Assume power cycle
		if( val < 0)
		{
			// A counter going down is taken as a counter restart. All stats of the port are
			// rebased and the delta is 0.
			topology.app.rawLogMilli( "Power must have been cycled", null, 0);
			for( int i = 0; i < portStatsPrev[port].length; i++)
				portStatsPrev[port][i] = portStats[port][i];
			val = 0;
		}
		return val;
	}

	/** get long port stats array of current values */
	public long [] portStatGetCurrent( int port)
	{
		long [] vals = new long [Switch.portStatDesc.length];
		for( int i = 0; i < vals.length; i++)
			vals[i] = portStats[port][i];
		return vals;
	}

	/** Save mark for the indicated port */
	public void portStatMark( int port)
	{
		long now = System.currentTimeMillis();
		if( portStats == null) return;

		for( int i = 0; i < portStatDesc.length; i++)
		{
			// Port -1 marks every port with the same time.
			if( port == -1)
				for( int j = 0; j < totalPorts; j++)
				{
					portStatsMarked[j][i] = portStats[j][i];
					portMarkTime[j] = now;
				}
			else
			{
				portStatsMarked[port][i] = portStats[port][i];
				portMarkTime[port] = now;
			}
		}
	}

	/** Return the change of a stat since the mark */
	public long portStatMarked( int port, int stat)
	{
		if( portStats == null) return 0;
		// Marks start as zeros, so before any mark this returns the raw counter.
		return portStats[port][stat] - portStatsMarked[port][stat];
	}

	/** save the statistics in this frame */
	public boolean portStatSave( UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		int port;
		boolean counterChanged = false;

		// Either use first or allocate it here
		if( portStats == null)
		{
			portStats = new long[totalPorts][portStatDesc.length];
			portStatsPrev = new long[totalPorts][portStatDesc.length];
			// -1 marks "no reading yet". Decoded values are unsigned 32-bit held in a long, so
			// they are never -1. The first reply therefore always counts as a change, and
			// portStatDelta takes its first reading as the baseline.
			for( int i = 0; i < totalPorts; i++)
				for( int j = 0; j < portStatDesc.length; j++)
					portStatsPrev[i][j] = portStats[i][j] = -1;
			portStatsMarked = new long[totalPorts][portStatDesc.length];
			portMarkTime = new long[totalPorts];
		}
		port = msgData[20];
		if( port < 0 || port >= portStats.length) return false;
		int offset = 24;

		for( int i = 0; i < portStatDesc.length; i++)
		{
			long val = UtilMsg.decodeUnsignedInt( msgData, offset);
			// Prev always holds the reading before this reply, so portStatDelta gives the change
			// between the last two replies.
			portStatsPrev[port][i] = portStats[port][i];
			if( val != portStats[port][i])
			{
				counterChanged = true;
				portStats[port][i] = val;
				// Assume a power cycle if the current stat is less than last mark
				// and clear the marks.
				if( portStats[port][i] < portStatsMarked[port][i])
					portStatsMarked = new long[totalPorts][portStatDesc.length];
			}
			offset += 4;
		}
		return counterChanged;
	}

	/** save the statistics in this frame - called for 4-2's */
	public boolean portStatSaveS4_2( UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		int port;
		boolean counterChanged = false;

		// Either use first or allocate it here
		if( portStats == null)
		{
			portStats = new long[totalPorts][portStatDesc.length];
			portStatsPrev = new long[totalPorts][portStatDesc.length];
			for( int i = 0; i < totalPorts; i++)
				for( int j = 0; j < portStatDesc.length; j++)
					portStatsPrev[i][j] = portStats[i][j] = -1;
			portStatsMarked = new long[totalPorts][portStatDesc.length];
			portMarkTime = new long[totalPorts];
		}
		port = msgData[16];
		if( port < 0 || port >= portStats.length) return false;

		// The stat range and the fields skipped depend on the message type
		int offset = 24, endOffset, exclFirst, exclSecond, k = 0;
		// Type 4 replies read offsets 24, 28, 40, 44 and 48 (32 and 36 skipped) into stats 0-4.
		// Other types read 24, 28 and then 36 to 68 (32 skipped) into stats 5-15.
		if( msgData[17] == 4)
		{
			offset = 24;
			endOffset = 0x30;
			exclFirst = 28;
			exclSecond = 40;
			k = 0;
		}
		else
		{
			offset = 24;
			endOffset = 0x44;
			exclFirst = 28;
			exclSecond = 0x24;
			k = 5;
		}

		// Integers starting at offset 0x18 
		for( ; offset <= endOffset; offset += 4)
		{
			// Skip the fields between the excluded offsets
			if( offset > exclFirst && offset < exclSecond)
				continue;

			long val = UtilMsg.decodeUnsignedInt( msgData, offset);
			portStatsPrev[port][k] = portStats[port][k];
			if( val != portStats[port][k])
			{
				counterChanged = true;
				portStats[port][k] = val;
			}
			++k;
		}
		return counterChanged;
	}

	/** get counters for across all ports */
	public long portSwitchStatDelta( int stat)
	{
		long val = 0;
		long tmp;

		if( portStats == null) return 0;
		for( int i = 0; i < totalPorts; i++)
		{
			tmp = portStats[i][stat] - portStatsPrev[i][stat];
			if( tmp < 0)
			{
				topology.app.rawLogMilli( "Power must have been cycled", null, 0);
				for( int j = 0; j < portStatsPrev[i].length; j++)
					portStatsPrev[i][j] = portStats[i][j];
				tmp = 0;
			}
			val += tmp; 
		}
		return val;
	}

	/** Query the loop stats */
	public void queryLoopStatus()
	{
		for( int i = 0; i < totalPorts; i++)
		{
			int status = getABSPortOperationalMode( i);
			if( status != PMODE_FLPORT && status != PMODE_SLPORT
				&& status != PMODE_TLPORT)
			{
				// Ports not in a loop mode have no loop devices, so any recorded for them time out
				// right away.
				nameServerMarkOld( i, true);
				continue;
			}

			UtilMsg msg = new UtilMsg( (byte) 48, 87, 4);
			byte [] msgData = msg.getMsgData();
			// One query per loop port, with the port number in byte 20; replies return through
			// receiveResponse.
			msgData[20] = (byte) i;
			msg.queueMsg( this, this);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// handle nameserver responses
	public void receiveResponse( UtilMsg msg)
	{
		int command = msg.getRspCommand();
		byte [] msgData = msg.getRecvMsgData();
		int extCommand = msg.getRspExtCommand();
		int size = msg.getRecvMsgLength();

		msg.getSwitch();

		// the response did not come back - assume error
		if( command == -1)
		{
			// -1 means no reply arrived. The switch is reported as timed out and the scan ends.
			topology.timeoutSwitch( msg);
			nameServerReject();
			return;
		}
		else if( msg.getRspStatusFlag())
		{
			// error status returned
			nameServerReject();
			return;
		}

		// Response extended command types
		switch( extCommand)
		{
			/* loop devices of a port */
			case 87:
			{
				if( size < 28) return;
				int portNumber = msgData[20];
				int count = msgData[20 + 1];
				int addr = chassisAddr | (portNumber << 8);
				if( portNumber < 0 || portNumber >= totalPorts) return;
				// Loop addresses start at 28 and their statuses 128 bytes later. The count is
				// capped so the status table stays inside the data.
				if( count > msgData.length - 28 - 128) count = msgData.length - 28 - 128;

				for( int extra = 0; extra < count; extra++)
				{
					// The address is the chassis address, with the port in bits 8-15 and the loop
					// address in bits 0-7.
					int fcAddr = addr + (msgData[28 + extra] & 0xFF);
					byte status = msgData[28 + 128 + extra];
					NameServer target = nameServerLocate( fcAddr);

					// Check to see if this is a new entry
					if( target == null)
					{
						target = new NameServer( this, portNumber, fcAddr, (int) 2,
							(long) 0, (long) 0, status, addr + extra + 1);
						nameServerSave( target);
					}
					else if( getPortType( portNumber) == PMODE_SLPORT)
					{
						// On a segmented loop port, known devices are saved again as new records
						// instead of being updated in place.
						target = new NameServer( this, portNumber, fcAddr, (int) 4,
							(long) 0, (long) 0, status, addr + extra + 1);
						nameServerSave( target);
					}
					else
					{
						target.seqId = addr + extra + 1;
						target.status = status;
					}
					// age this by the port as well
					target.lpAge = nsAge;
				}
				// Times out the loop devices of this port that did not get this scan's lpAge from
				// the reply.
				nameServerSavePortStatus( portNumber);
				return;
			}
		}
	}

	/** Save current user lookup table wwns and alpas of a port */
	public void saveALUT( UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		// the port
		int port = msgData[20] & 0xFF;
		int i, nwwns = msgData[21] & 0xFF;

		// allocate first use
		if( alutALPA == null)
		{
			// Row length is fixed by the first reply's count; later replies with more entries are
			// cut to that length.
			alutWWN = new long [totalPorts][nwwns];
			alutALPA = new byte [totalPorts][nwwns];
		}

		if( port >= alutWWN.length || port >= alutALPA.length) return;
		// The reply holds nwwns 4-byte entries from 24, then nwwns 8-byte WWNs, then nwwns ALPA
		// bytes, which is 13 bytes per entry. With 3 entries, the WWNs start at 36 and the ALPAs
		// at 60.
		if( 24 + 13 * nwwns > msgData.length) return;
		int n = Math.min( nwwns, Math.min( alutWWN[port].length, alutALPA[port].length));

		// transfer the values
		for( i = 0; i < n; i++)
		{
			alutWWN[port][i] = UtilMsg.decodeLong( msgData, 24 + nwwns * 4 + i * 8);
			alutALPA[port][i] = msgData[24 + 12 * nwwns + i];
		}
	}

	/** Save configured user lookup table wwns and auto learning mode of a port */
	public void saveALUTLearning( UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		int port = msgData[20] & 0xFF;
		int i, nwwns = msgData[21] & 0xFF;

		// allocate first use
		if( alutAutoLearn == null) 
			alutAutoLearn = new boolean[totalPorts];
		if( alutWWNConf == null)
		{
			// A failed first reply sizes the configured table at 31 entries per port.
			if( msg.getRspStatusFlag())
				nwwns = 31;
			alutWWNConf = new long [totalPorts][nwwns];
		}
		if( alutWWN == null) alutWWN = new long [totalPorts][nwwns];
		if( alutALPA == null) alutALPA = new byte [totalPorts][nwwns];

		if( port >= alutAutoLearn.length || port >= alutWWNConf.length) return;
		// Also limited by the received data, where WWNs are 8 bytes each from offset 32.
		int n = Math.min( nwwns, Math.min( alutWWNConf[port].length, (msgData.length - 32) / 8));

		// transfer the values
		alutAutoLearn[port] = msgData[24] == 1;
		for( i = 0; i < n; i++)
			alutWWNConf[port][i] = UtilMsg.decodeLong( msgData, 32 + i*8);
	}

	/** save the ports states */
	public void saveAllPortsStates(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		boolean wasFlagged;

		// Switch changed size - topology must be rediscovered
		if( this.totalPorts != 0 && this.totalPorts != msgData[20])
		{
			topology.deleteDevice( this);
			topology.app.showMsg( badSwitch, MKIIApp.MSG_ERROR);
			return;
		}

		totalPorts = msgData[20];

		// Allocated once from the first port count; a later count change is handled above, before
		// this point.
		if( portStates == null) portStates = new int [totalPorts];
		hasPortStates = true;

		if( portList == null) portList = new Port[totalPorts];
		for( int i = 0; i < totalPorts; i++)
		{
			// Seven tables of totalPorts bytes follow offset 24, one per field. With 16 ports, the
			// port type table starts at 72 and the MFS table at 120.
			byte tmp = msgData[24 + i]; // port ADMIN states
			// Read before the state is rebuilt, so a flag from setPortFlag survives refreshes
			// until clearPortState.
			wasFlagged = ((portStates[i] & PORT_OPSTATE_MASK) >> 8) == PORT_FLAGGED;

			// First nibble : port active admin (PORT_ACTADM_MASK)
			// each state is a table of one byte per port starting at offset 24,
			// masked, shifted and ORed into the port state.
			portStates[i] = (tmp) & PORT_ACTADM_MASK;

			// Second nibble: port pending admin
			tmp = msgData[24 + totalPorts + i];
			portStates[i] |= ((tmp) << 4) & PORT_PENADM_MASK;

			// Third nibble: port operational state
			tmp = msgData[24 + totalPorts*2 + i];
			portStates[i] |= (tmp << 8) & PORT_OPSTATE_MASK;

			// Fourth nibble: port type
			tmp = msgData[24 + totalPorts*3 + i];
			portStates[i] |= (tmp << 12) & PORT_TYPE_MASK;

			// port login bit
			tmp = msgData[24 + totalPorts*4 + i];
			portStates[i] |= (tmp << 16) & PORT_LOGIN;

			// port al disable bit
			tmp = msgData[24 + totalPorts*5 + i];
			portStates[i] |= (tmp << 17) & PORT_ALDIS;

			// MFS is not reported by 4-2 switches
			if( !isS4_2())
			{
				// MFS table
				tmp = msgData[24 + totalPorts*6 + i];
				portStates[i] |= (tmp << 20) & PORT_MFS_MASK;
			}

			// Keep the flagged state on save
			if( wasFlagged)
			{
				portStates[i] &= ~PORT_OPSTATE_MASK;
				portStates[i] |= PORT_FLAGGED << 8;
			}
		}
	}

	/** Save backup status received from the switch. Returns true if it changed. */
	public boolean saveBackupStatus( UtilMsg msg)
	{
		//Save the backup
		byte [] msgData = msg.getRecvMsgData();
		int i = UtilMsg.decodeByte( msgData, 20);
		boolean change = (i != wwnBackupStat);
		wwnBackupStat = i; 
		return change;
	}

	/** saves the data into the switch */
	public void saveChassisConfiguration(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		ccChassisLocked = msgData[21];
		ccChassisNum = msgData[22];
		ccStageType = msgData[23];
		ccFabricId = msgData[24];
		ccAdminMode = msgData[25];

		/* assign values to tov's */
		ccRTTOV = UtilMsg.decodeInt( msgData, 28);
		ccRATOV = UtilMsg.decodeInt( msgData, 32);
		ccEDTOV = UtilMsg.decodeInt( msgData, 36);
		hasChassisParams = true;
	}

	/** saves the chassis mode into the switch */
	public void saveChassisMode(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		chassisMode = msgData[20];
		slZoningFlag = msgData[21];

		// Zero is stored as -1 so that it matches neither MODE_NORMAL (1) nor MODE_HUB (2); ports
		// then show an unknown mode.
		if( chassisMode == 0)
			chassisMode = (byte) -1;
	}

	/** save settings in frame to chassis status */
	public void saveChassisStatusInfo(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		hasChassisStatus = true;
		csPowerFail = msgData[21] != 0;
		csInOrder = msgData[22] != 0;
		csOverheat = msgData[23];
		csBoardTemp = UtilMsg.decodeInt( msgData, 24);
		csHasFan1 = msgData[28] != 0;
		csHasFan2 = msgData[29] != 0;
		csFan1Fail = msgData[30] != 0;
		csFan2Fail = msgData[31] != 0;

		if( csGBics == null) csGBics = new byte[totalPorts];
		for( int i = 0; i < totalPorts; i++)
			csGBics[i] = msgData[32 + i];
	}

	/** Save ethernet statistics */
	public void saveEthMsg(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		if( ieStats == null) ieStats = new long [switchEthStats.length];
		// Six 4-byte counters starting at offset 16.
		for( int i = 0, offset = 16, statNo = 0; i < switchEthStats.length; i++, offset += 4)
			ieStats[statNo++] = UtilMsg.decodeUnsignedInt( msgData, offset);
	}

	/** save select port data */
	public void saveFCSelectPort(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		// port number first for service parms
		int port = UtilMsg.decodeInt( msgData, 16);

		if( spBBCredit == null)
		{
			this.spBBCredit = new int [totalPorts];
			this.spBBSize = new int [totalPorts];
			this.spPortWWN = new long [totalPorts];
			this.spNodeWWN = new long [totalPorts];
			this.spC3RecvSize = new int[totalPorts];
			this.spC3Credit = new int [totalPorts];
			this.spC3SeqNo = new int [totalPorts];
		}

		// The port number is the word at 16. Replies for ports outside the table are dropped,
		// after the arrays are allocated.
		if( port < 0 || port >= spBBCredit.length) return;

		spBBCredit[port] = UtilMsg.decodeUnsignedShort( msgData, 50);
		spBBSize[port] = UtilMsg.decodeUnsignedShort( msgData, 54);
		spPortWWN[port] = UtilMsg.decodeLong( msgData, 64);
		spNodeWWN[port] = UtilMsg.decodeLong( msgData, 72);
		spC3RecvSize[port] = UtilMsg.decodeUnsignedShort( msgData, 120);
		spC3Credit[port] = UtilMsg.decodeUnsignedShort( msgData, 124);
		spC3SeqNo[port] = UtilMsg.decodeUnsignedShort( msgData, 126);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Save Network information into the current switch
	public void saveNetInfo(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		hasIp = true;

		// initialize fields from message frame
		int addr = UtilMsg.decodeInt( msgData, 16);
		ipNetmask = UtilMsg.decodeInt( msgData, 20);
		ipArpTMO = UtilMsg.decodeInt( msgData, 36);

		// gateway
		int gateway = UtilMsg.decodeInt( msgData, 28);
		ipDoBootp = UtilMsg.decodeInt( msgData, 32);

		try
		{
			ipAddress = InetAddress.getByName( Switch.ipConvert( addr));
			ipGateway = InetAddress.getByName( Switch.ipConvert( gateway));
		}
		catch( UnknownHostException e) { }
	}

	////////////////////////////////////////////////////////////////////////////////
	// Save new SNMP information
	public void saveSNMPInfo(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		hasSNMP = true;
		shelf.name = UtilMsg.decodeString( msgData, 16, 64);
		shelf.contact = UtilMsg.decodeString( msgData, 80, 64);
		snmpLocation = UtilMsg.decodeString( msgData, 144, 64);
		ipDoTrapAuth = UtilMsg.decodeInt( msgData, 208);
		snmpTrapAddr = UtilMsg.decodeInt( msgData, 212);
		try { snmpTrapAddress = InetAddress.getByName( Switch.ipConvert( snmpTrapAddr)); }
		catch( UnknownHostException e) { snmpTrapAddress = null; }
	}
///////////////////////////////////////////////////////////////////////////////////////
	public void saveSNMPconfg(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		tmpSysUpTime = UtilMsg.decodeInt( msgData, 20);
		tmpSysDescr = UtilMsg.decodeString( msgData, 24, 64);
		tmpSysObjectID = UtilMsg.decodeString( msgData, 88, 64);
		tmpConUnitSn = UtilMsg.decodeString( msgData, 24+128, 64);
	}


	////////////////////////////////////////////////////////////////////////////////
	// save the error counters into the current switch object.
	public boolean saveSwitchStats(UtilMsg msg)
	{
		boolean changed = false;
		byte [] msgData = msg.getRecvMsgData();
		int msgSize = msg.getRecvMsgLength();
		boolean statusFailure = msg.getRspStatusFlag();

		if( statusFailure) return false;

		boolean firstUse = false;
		if( switchStats == null)
		{
			changed = true;
			firstUse = true;
			ssNumAsics = msgData[20];
			ssPortsPerAsic = msgData[21];
			// Same layout as getStatDescription: 2 ASICs of 4 ports give 3 + 2*(3 + 8) = 25
			// counters. The sizes come from the first reply only; later replies are read into the
			// same array.
			this.switchStats = new long[3 +
				ssNumAsics * (3 +
				2 * ssPortsPerAsic)];
			this.statsCopy = new long [this.switchStats.length];
		}

		// Stops at the received length, so counters missing from a short reply keep their last
		// values. The first reply is then copied as the comparison baseline.
		for( int count = 0, offset = 24; count < switchStats.length; count++, offset += 4)
		{
			// Offset past buffer length get out
			if( offset >= msgSize)
				break;

			long val = UtilMsg.decodeUnsignedInt( msgData, offset);
			if( switchStats[count] != val)
			{
				changed = true;
				switchStats[count] = val;
			}
		}

		// Save initialized statistics
		if( firstUse)
			copySwitchStats();
		return changed;
	}

	///////////////////////////////////////////////////////////////////////////////////
	/** Save the links of up to 16 ports from a switch topology response and add
	** the linked switches and links to the topology.
	*/
	public void saveTopology( UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		// Switch changed size - topology must be rediscovered
		if( totalPorts != 0 && totalPorts != msgData[21])
		{
			topology.deleteDevice( this);
			topology.app.showMsg( badSwitch, MKIIApp.MSG_ERROR);
			return;
		}
		totalPorts = msgData[21];

		if( portName == null)
			portName = new String [totalPorts];

		// The link arrays are created only by the reply for port 0. A reply for a later port
		// arriving first returns without saving.
		if( this.startPort == 0 && linkStatus == null)
		{
			// Create arrays for all ports up front
			linkChassisNum = new byte [totalPorts];
			linkStageType = new byte [totalPorts];
			rPortAddr = new int [totalPorts];
			rLinkAddr = new int [totalPorts];
			linkSwitch = new long [totalPorts];
			linkStatus = new int[totalPorts];
		}

		startPort = msgData[20];
		// Each reply covers up to 16 ports, starting at the port in byte 20, so a 64-port switch
		// needs 4 replies. The end is clamped to totalPorts.
		int endPort = startPort + (totalPorts > 16? 16: totalPorts);
		if( startPort < 0 || linkStatus == null) return;
		if( endPort > totalPorts) endPort = totalPorts;

		rpStageType = msgData[23];
		chassisNum = msgData[22];
		rPort0Addr = UtilMsg.decodeInt(msgData, 24);

		// The reply holds a 12-byte record for each of its ports, the first at 28
		for( int i = startPort; i < endPort; i++)
		{
			// Example: port 18 of a block starting at 16 has its record at 28 + 24 = 52.
			int rec = 28 + 12*(i - startPort);
			linkChassisNum[i] = msgData[rec]; // offset
			linkStageType[i] = msgData[rec + 1]; // offset
			int tport = UtilMsg.decodeByte( msgData, rec + 2);
			rPortAddr[i] = UtilMsg.decodeInt( msgData, rec + 4);
			// tport is a failure reason indexing TPortFailures. linkNo 0 with tport 0 means the
			// port has no link.
			int linkNo = UtilMsg.decodeInt( msgData, rec + 8);

			// No link on this port, or the link has failed
			if( linkNo == 0 || tport != 0)
			{
				// Logs and alerts only when the reason changes, so repeated polls of the same
				// failure stay quiet. With no link, LINK_FAILED is set only if no reason was
				// recorded; an earlier reason code is kept.
				if( linkStatus[i] != tport && tport != 0)
				{
					String tmp = new StringBuffer( Integer.toHexString( linkNo)).append(
						" T/E port failed due to ").append( tport < TPortFailures.length? TPortFailures[tport]: unkn).toString();
					topology.app.writeLog( new StringBuffer( String.valueOf( getName())).append( " ").append( tmp).toString());
					if( shelf != null)
						shelf.saveAlert( tmp);
					linkStatus[i] = tport;
				}
				else if( linkStatus[i] == 0)
				linkStatus[i] = LINK_FAILED;
			}
			else
			{
				// Flag the switch as linked to other switches
				this.state |= SWITCH_MULTSTAGE;
				linkStatus[i] = 0;
				// Neighbor chassis address: the chassis number shifted left 14, bits 20-23 of the
				// remote port address, and the stage type in bits 24-31.
				int chassisAddrTmp = (linkChassisNum[i] << 14) | (rPortAddr[i] &
					0xF00000) | (linkStageType[i] << 24);
				Switch newSwitch;

				if( (newSwitch = topology.addSwitch(
						chassisAddrTmp, null)) != null && newSwitch.rPortAddr != null
					&& newSwitch.shelf != null)
				{
					// The link switch is the WWN of the linked switch, or its
					// chassis address if the WWN is not known yet
					linkSwitch[i] = newSwitch.WWName == 0? chassisAddrTmp: newSwitch.WWName;

					for( int pt = 0; pt < newSwitch.totalPorts; pt++)
					{
						// The neighbor port whose remote address equals this link number is taken
						// as the other end. Only the first match is linked, and only when the
						// neighbor's arrays and shelf already exist.
						if( newSwitch.rPortAddr[pt] != linkNo) continue;
						// add the link into the topology object.
						topology.addLink( this, i, newSwitch, pt);
						break;
					}
				}
			}
			rLinkAddr[i] = linkNo;
		}

		// startPort now points at the next block. hasTopology is set only when a reply ends
		// exactly at the last port.
		startPort = endPort;

		// all ports received
		if( startPort == totalPorts)
				hasTopology = true;
		topology.checkToMergeRacks();
	}

	/////////////////////////////////////////////////////////////////////////////////
	//  save the trace bit map.
	public void saveTraceOpts(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		trTraceCtrl = UtilMsg.decodeInt( msgData, 16);
	}

	//////////////////////////////////////////////////////////////////////////////////
	/** Saves the version information into the switch and sets the chassis name. */
	public void saveVersion(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();

		// A different switch answered - return to fabric topology window.
		if( WWName != 0 && WWName != UtilMsg.decodeLong( msgData, 60))
		{
			// Checked before the status flag, so even a failed reply carrying another WWN starts
			// rediscovery. An unknown WWN (0) never counts as a mismatch.
			topology.deleteDevice( this);
			topology.app.showMsg( badSwitch, MKIIApp.MSG_ERROR);
			topology.app.goDirectlyToFabricScreen();
			return;
		}

		if( msg.getRspStatusFlag()) return;

		// Set before the chassis name is chosen, so isS4_2 below uses the prom hardware version
		// instead of assuming a 4-2.
		hasVersion = true;
		flashRev = UtilMsg.decodeInt(msgData, 20);
		promHwVer = UtilMsg.decodeInt( msgData, 24);
		promSwVer = UtilMsg.decodeInt( msgData, 28);
		flashSwVer = UtilMsg.decodeInt( msgData, 32);
		chassisType = UtilMsg.decodeInt( msgData, 40);
		stageType = UtilMsg.decodeInt( msgData, 48);
		fabricId = UtilMsg.decodeInt(msgData, 52);
		WWName = UtilMsg.decodeLong( msgData, 60);

		vrModuleAddr = UtilMsg.decodeInt( msgData, 56);
		vrSysConfig = UtilMsg.decodeInt( msgData, 68);
		if( vrMacAddr == null) vrMacAddr = new byte [6];
		UtilMsg.decodeByteArray( msgData, vrMacAddr, 72, 6);

		topology.checkForRedundantSwitch( this);

		if( chassisName == null)
		{
			if( isS4_2())
			{
				if( chassisType == Switch.CHASSIS_8)
				{
					chassisName = topology.app.getOption( "MKII8Name");
					if( chassisName == null) chassisName = mkii8;
				}
				else
				{
					chassisName = topology.app.getOption( "MKII16Name");
					if( chassisName == null) chassisName = mkii16;
				}
			}
			else
			{
				if( chassisType == Switch.CHASSIS_8)
				{
					chassisName = topology.app.getOption( "SANBox8Name");
					if( chassisName == null) chassisName = sanbox8;
				}
				else if( chassisType == Switch.CHASSIS_16)
				{
					chassisName = topology.app.getOption( "SANBox16Name");
					if( chassisName == null) chassisName = sanbox16;
				}
				else
					chassisName = unkn;
			}
		}

		topology.checkToMergeRacks();
	}



	/** Save zoning data received from the switch.
	 * Return the number of the greatest zone set in any of the port fields.
	 */
	public int saveZone( UtilMsg msg, byte zoneType)
	{
		byte [] msgData = msg.getRecvMsgData();
		int maxEntry = 0;

		byte [] [] cn = null;
		int count = 16, first = 0, last = 0;

		if( zoneMax == null) zoneMax = new int[Switch.ZONE_SEGLOOP + 1];
		if( zoneOffsets == null) zoneOffsets = new int [Switch.ZONE_SEGLOOP + 1];

		// Reply types: 38 hard, 42 broadcast, 45 port nameserver, 60 WWN nameserver. Any other
		// value is read as segmented loops.
		if( zoneType == 38)
		{
			if( znHard == null) znHard = new byte [16][8];
			if( znTHard == null) znTHard = new byte [16][8];
			zoneMax[Switch.ZONE_HARD] = 16;
			cn = znHard;
		}
		else if( zoneType == 42)
		{
			if( znBrdCast == null) znBrdCast = new byte [16][8];
			if( znTBrdCast == null) znTBrdCast = new byte [16][8];
			zoneMax[Switch.ZONE_BROADCAST] = 16;
			cn = znBrdCast;
		}
		else if( zoneType == 45)
		{
			first = UtilMsg.decodeByte( msgData, 26);
			last = UtilMsg.decodeByte( msgData, 27);
			// For port nameserver zones, a last index of 0 means one block of 16; otherwise 256
			// rows are allocated.
			zoneMax[Switch.ZONE_NAMESERVER] = last == 0? 16: 256;
			if( znNameSvr == null) znNameSvr = new byte [zoneMax[Switch.ZONE_NAMESERVER]][8];
			if( znTNameSvr == null) znTNameSvr = new byte [zoneMax[Switch.ZONE_NAMESERVER]][8];
			cn = znNameSvr;
		}
		else if( zoneType == 60)
		{
			// WWN based nameserver zones - the port based nameserver zones are not used
			znTNameSvr = null;
			znNameSvr = null;

			// WWN replies carry up to 8 devices each, and first and last are device indexes.
			// zoneMax then counts devices rather than zones, since getZoningRequest walks devices.
			first = UtilMsg.decodeInt( msgData, 20);
			last = UtilMsg.decodeInt( msgData, 24);
			count = last - first;
			if( count > 8) count = 8;

			for( int i = 0; first + i < last && i < count; i++)
			{
				long wwName = UtilMsg.decodeLong( msgData, 32 + i*40);
				NameServer unit = nameServerGetByWWName( wwName);
				if( unit == null)
				{
					// search the wwnList for a previously deleted unit
					if( (unit = nameServerGetRemovedDevice( wwName)) == null)
					{
						// extend this list
						unit = new NameServer( this, wwName);
						// Unknown WWNs go on the removed-device list, so their zones are kept and
						// downloaded even without a nameserver entry.
						wwnList.addElement( unit);
					}
				}

				if( unit.nameSvrZone == null)
					unit.nameSvrZone = new byte [32];

				MKIIApp.endianByteCopy( msgData, 32 + i*40 + 8, unit.nameSvrZone, 0, 32);

				// Check the maximum of this set of ns zones
				int maxZone = unit.getMaxWWNZone();
				if( maxZone > maxEntry) maxEntry = maxZone;
			}

			// Calculate the total nameserver size
			zoneMax[Switch.ZONE_NAMESERVER] = nameServerTotalSize();
		}
		else
		{
			// Segmented loops
			zoneMax[Switch.ZONE_SEGLOOP] = totalPorts;
			if( znSegLoop == null)
				znSegLoop = new int[totalPorts];
			if( znTSegLoop == null)
				znTSegLoop = new int [totalPorts];

			int temp = msgData[20];
			for( int i = 0; i < totalPorts; i++)
			{
				znTSegLoop[i] = znSegLoop[i] = UtilMsg.decodeUnsignedShort( msgData, 24 + i * 2);
				// Only the pending copy of a loop number above 256 is orphaned; the committed
				// value stays, so the next download sends the change.
				if( znSegLoop[i] > getMaxZonesSupported( Switch.ZONE_SEGLOOP) && znSegLoop[i] != SL_ORPHAN)
					znTSegLoop[i] = SL_ORPHAN;
				if( znTSegLoop[i] != SL_ORPHAN && znTSegLoop[i] > maxEntry)
					maxEntry = znTSegLoop[i];
			}
		}

		// Rows are copied only when the whole block of 16 fits in the table.
		if( cn != null && first >= 0 && first + 16 <= cn.length)
		for( int count2 = 0; count2 < 16; count2++)
		{
			for( int i = 0; i < 8; i++)
			{
				// Track the highest non empty zone
				byte tByte = msgData[28 + i + count2*8];
				if( tByte != 0 && maxEntry < count2 + first)
					maxEntry = count2 + first;
				cn[count2 + first][i] = tByte;
			}
		}

		// Request the next zones if there are more
		int tFirst = first + count;
		// For 38 and 42, first and last are 0, so no follow-up is queued. Otherwise a copy of the
		// request is re-sent with the next start index.
		if( tFirst < last)
		{
			UtilMsg newMsg = msg.getCopy();
			byte [] nwData = newMsg.getMsgData();

			if( zoneType == 60)
				UtilMsg.encodeInt( tFirst, nwData, 20);
			else
				nwData[26] = (byte) tFirst;
			newMsg.queueMsgCopy();
		}
		// The highest non-empty zone index seen in this reply.
		return maxEntry;
	}

	///////////////////////////////////////////////////////////////////////
	/** Save the zoning mode */
	public void saveZoningMode(UtilMsg msg)
	{
		byte [] msgData = msg.getRecvMsgData();
		if( msgData.length > 0)
		{
			zoningMode = msgData[20];
			// Any value other than 0 (port zoning) or 1 (WWN zoning) leaves zoningMode at -1,
			// which getMaxZonesSupported treats as 256 nameserver zones.
			if( zoningMode == 1 || zoningMode == 0)
			{
				hasZoningMode = true;
				return;
			}
		}

		hasZoningMode = false;
		zoningMode = (byte)-1;
	}

	// methods through which switch data can be set.
	public void setBackupStat( int val) { wwnBackupStat = val; }

	/** set new chassis address */
	public void setChassisAddr(int addr) { chassisAddr = addr; }

	/** set chassis mode of a switch */
	public void setChassisMode( int mode) { chassisMode = (byte)mode; }

	/** Set communication error if unable to communicate over ip */
	public void setCommErr( boolean flag) { commErr = flag; }

	/** Set the event bit for the device */
	public void setEventState( int event) { state |= event; } 

	/** Set the ip address of the switch and add it to the topology source addresses. */
	public void setIpAddr( InetAddress n)
	{
		// don't update ethernet address unless there is an associated netAddr
		if( n == null)
			return;

		// A null address (returned above) leaves all ethernet state untouched.
		hasEthernet = true;
		clearIpState(); // reset the state
		byte [] addrStr = n.getAddress();
		netAddr = n;
		// Same packing as inetToIp: each byte is masked before the shift to drop its sign.
		this.ipAddr = (addrStr[0]&0xFF) << 24 | (addrStr[1]&0xFF) << 16 |
			(addrStr[2]&0xFF) << 8 | (addrStr[3]&0xFF);
		// Every address set here joins the source addresses that isSourceIp checks.
		topology.addSourceIpAddr( netAddr);
	}

	/**  Set ethernet down */
	public void setIpDown()
	{
		ethernetState = ETHERNET_DOWN;
		if( shelf != null)
			shelf.saveAlert( new StringBuffer( String.valueOf( shelf.name)).append( ethErr).toString());
	}

	///////////////////////////////////////////////////////////////////////////////////////
	/** Update the network reliability of the switch with the result of a poll.  The
	** ethernet is flagged down when the weighted reliability falls below the cutoff.
	*/
	public void setPollOk(boolean state)
	{
		// A moving average of poll results with weight 0.8. From 1.0, two failed polls in a row
		// give 0.8 and then 0.64, which is under the 0.7 cutoff, so the ethernet goes down. One
		// good poll then gives 0.64 * 0.8 + 0.2 = 0.712, which clears it.
		netReliability *= WEIGHT;

		if( state)
			netReliability += (1 - WEIGHT);

		if( netReliability < CUTOFF)
		{
			// Alerts only on the transition to down, not on every poor poll.
			if( !isIpDown())
				setIpDown();
		}
		else if( isIpDown())
			this.clearIpState();
	}

	// flag a port
	public void setPortFlag( int port)
	{
		if( portStates == null) return;

		portStates[port] &= ~PORT_OPSTATE_MASK;
		portStates[port] |= (PORT_FLAGGED << 8);
	}

	// set a port to an mfs setting
	public void setPortMFS( int port, int mfs)
	{
		if( portStates == null) return;

		portStates[port] &= ~PORT_MFS_MASK;
		portStates[port] |= (mfs << 20) & PORT_MFS_MASK;
	}

	/** Segmented loop flag */
	public void setSLZoningFlag( int val) { slZoningFlag = (byte) val; }

	/** Set the state of the switch */
	public void setState(int currentState)
	{
		int oldState = state;
		// Replaces only the low nibble; event bits and the high flags are kept.
		state = state & ~STATE_MASK;
		state |= currentState;

		// Notify the user that the switch is offline
		if( currentState == SWITCH_OFFLINE && shelf != null)
			shelf.saveAlert( new StringBuffer( String.valueOf( shelf.name)).append( swOffline).toString());

		// Control rate at which messages are presented
		long tmpTime = System.currentTimeMillis();

		// The warning is shown only on a change into offline or unplugged, and at most once per
		// 2000 ms.
		if( (currentState == SWITCH_OFFLINE || currentState == SWITCH_UNPLUGGED) 
			&& (oldState & STATE_MASK) != currentState && tmpTime > warningPause)
		{
			topology.app.showStatus( new StringBuffer( String.valueOf( Topology.swTmo)).append( getName()).toString(),
				Color.red);
			warningPause = tmpTime + WARNING_PAUSE_TIME;
		}
	}

	/** Method used to create initial state */
	public void switchReset()
	{
		this.chassisMode = 0;
		startPort = 0;
		// set in the case of the default switch
		if( isSourceIp())
			chassisAddr = Switch.DEFAULT_CHASSIS;

		hasChassisStatus = false;
		hasChassisParams = false;

		hasTopology = false;
		hasVersion = false;
	}

	/** return switch text */
	public String toString()
	{
		String tmp = new StringBuffer( Long.toHexString( WWName)).append(
			"\nChassis Address: ").append(Integer.toHexString(chassisAddr)).append("\n").append(
			getChassisName()).append(" - ").append(
			Integer.toHexString(flashSwVer & 0x7FFFFFFF)).append(
			(flashSwVer & 0x80000000) == 0? " S\n": " M\n").append("Flash:\t").append(
			Integer.toHexString(flashRev)).append("\nProm sw:\t").append(
			Integer.toHexString( promSwVer)).toString();
		return tmp;
	}

	// toggle the version 0 flash image flag.
	public void toggleVersion0() { state ^= SWITCH_VER0; }

	// toggle options in the hard, broadcast and nameserver zones
	public String toggleZone(int set, int type, int zone, int index)
	{
		int bit;

		// Segmented loops are only dealt with per port
		if( type == Switch.ZONE_SEGLOOP)
		{
			if( znTSegLoop == null)
				return zoneErrors[ZERR_NOSEGLOOP];
			if( set == 1)
				znTSegLoop[index] = zone;
			else if( znTSegLoop[index] == zone)
				znTSegLoop[index] = SL_ORPHAN;
			return null;
		}

		// Toggle each of the others
		byte [] [] zn = type == ZONE_HARD? znHard: type == ZONE_BROADCAST? znBrdCast: type == ZONE_NAMESERVER? znNameSvr: null;
		byte [] [] zt = type == ZONE_HARD? znTHard: type == ZONE_BROADCAST? znTBrdCast: znTNameSvr;

		if( zt == null)
			return null;

		// on 4-2 switches hard zone ports are toggled in groups -
		// 2 ports on 8 port switches, 4 ports otherwise
		if( type == Switch.ZONE_HARD && isS4_2())
		{
			// On an 8-port 4-2 the group is two ports, so index 5 gives 0x30 (ports 4 and 5). On
			// other 4-2 sizes it is four ports, so index 5 gives 0xF0.
			if( totalPorts == 8)
			bit = (index & 0x07) < 2? 0x03:
				(index & 0x07) < 4? 0x0C:
				(index & 0x07) < 6? 0x30: 0xC0;
			else
				bit = (index & 0x07) < 4? 0x0F: 0xF0;
		}
		else
			bit = 1 << (index & 0x07);

		int toggled = zt[zone][index / 8] & 0xFF;
		int committed = zn[zone][index / 8] & 0xFF;
		int otherBits = toggled & (~bit);

		// The pending table holds only the change against the committed table, so a port's
		// resulting membership is zt ^ zn. Setting stores the group bits that are not already
		// committed. Clearing stores the committed ones, which cancels them. Example with
		// committed 0x05: setting bit 0x02 stores 0x02, giving 0x07; clearing bit 0x04 stores
		// 0x04, giving 0x01. Bits outside the group keep their pending value.
		zt[zone][index / 8] = (byte) (set == 1? (((bit) & committed) ^ bit) | otherBits: (otherBits | ((bit) & committed)));

		return null;
	}

	/** Topology is valid */
	public boolean topologyValid()
	{
		return (hasTopology && hasVersion) || state != 0;
	}

	/** Is the trace option set on the switch */
	public boolean traceFlag( int type)
	{
		// Example: index 13 tests bit 25. Indexes above 15 throw.
		int bit = 1 << trBits[type];
		return( trTraceCtrl & bit) != 0;
	}

	/** Convert a trace option index to the switch trace bit */
	public static int traceOptionConvert( int seqNo)
	{
		return 1 << trBits[seqNo];
	}

	/** Return zero if the hard zones are valid, else a zone error code.  Checks that
	 * no port is in more than one hard zone and, if checkAssigned is set, that the
	 * port groups are either all assigned or all unassigned.
	 */
	public int verifyHardZone( boolean checkAssigned)
	{
		if( znHard == null || znTHard == null)
			return 0;

		int diff, refVal;

		// check that no port is in multiple zones
		for( int i = 0; i < totalPorts / 8; i++)
		{
			diff = refVal = 0;
			for( int j = 0; j < znTHard.length; j++)
			{
				// refVal gathers the ports of this column that were already in an earlier zone.
				// Example: zone 0 holds 0x0F and zone 1 holds 0x18, so refVal becomes 0x08 and
				// port 3 of the group is in two zones.
				refVal |= diff & (znTHard[j][i] ^ znHard[j][i]) & 0xFF;
				diff |= (znTHard[j][i] ^ znHard[j][i]) & 0xFF;
			}

			// refVal holds the ports already set in an earlier zone: a port in 2 or more zones
			if( refVal != 0)
				return Switch.ZERR_TWOZONES;
		}

		refVal = 0;
		if( checkAssigned)
		{
			// every group of 8 ports must be fully assigned or fully unassigned,
			// and all groups alike
			for( int i = 0; i < totalPorts / 8; i++)
			{
				// Example with 16 ports: column 0 at 0xFF and column 1 at 0x00 fails because the
				// columns differ; 0xFF and 0xFF passes.
				diff = 0;
				for( int j = 0; j < znTHard.length; j++)
					diff |= (znTHard[j][i] ^ znHard[j][i]) & 0xFF;
				if( i == 0) refVal = diff;

				if( diff != 0xFF && diff != 0x00)
					return Switch.ZERR_UNASSIGNED;
				if( diff != refVal)
					return Switch.ZERR_UNASSIGNED;
			}
			return 0;
		}
		return 0;
	}

	/** return zoning state by zone type */
	public boolean zoningComplete( int type)
	{
		if( zoneMax == null) zoneMax = new int[Switch.ZONE_SEGLOOP + 1];
		if( zoneOffsets == null) zoneOffsets = new int [Switch.ZONE_SEGLOOP + 1];
		return zoneOffsets[type] >= zoneMax[type];
	}
}
