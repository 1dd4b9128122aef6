/*
 * Implements the fabric zoning screen, an AWT panel that shows which switch ports and name-server
 * devices belong to a chosen zone type and zone number, lets the user change membership through a
 * selection tree, and sends the result to the switches as queued UtilMsg requests. Zone data
 * arrives through receiveResponse, which stores it on each Switch and raises flags such as
 * needsZoneLoad and needsRefresh. The periodic rescan call acts on those flags, rebuilding the
 * tree with loadZone or re-reading the fabric with sendRequest. applyZoneChanges turns pending
 * per-switch edits into requests, and saveZone and loadSavedZone write and replay those same
 * requests as template files. The nested TopoZone draws racks, ports and links coloured by zone
 * state, and GraphPanel holds the per-link utilization graphs for the load balance view.
 */
package Mkii;

import com.ms.security.PolicyEngine;

import java.awt.Adjustable;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Registers itself as the listener for its own buttons, combos, menu items, tree, topology and
 * tree scrollbar, so every user and fabric event for the screen arrives at this one object. Zone
 * types are addressed by index, with 0 Hard, 1 Broadcast, 2 NameServer and 3 Segmented Loop,
 * matching zoneTypes. In a multistage fabric that is not S4_3, the type combo starts at Broadcast,
 * so each handler adds one to the combo index to get back to the type index.
 */
public class Zone extends Panel implements UtilMsgReceiver, ActionListener, DisplayPanel, ItemListener,
		TreeListener, TopoListener, AdjustmentListener
{
	//	Constants
	//
	//
	private static final int NZONES = 22;
	/**
	 * NZONES sizes the Hard and Broadcast description arrays and NMAXZONES the NameServer and SL
	 * ones; a description slot index is the zone number, with 0 for the orphan entry, so every
	 * zone number passed to getZoneDesc must stay below the matching array length.
	 */
	private static final int NMAXZONES = 260;
	private static final int SL_MAX_PORTS = 32;
	/**
	 * Size of each Graph4 that screenActive creates per link; GRAPHWIDTH is also the fixed width
	 * given to graphPanel when the load balance view opens.
	 */
	protected static final int GRAPHWIDTH = 250;
	protected static final int GRAPHHEIGHT = 120;
	/**
	 * Minimum spacing, in rescan timer units, between zone passes; applyZoneChanges schedules the
	 * next pass this far past the last tick, and backupWWNZoning pushes it out by three times this
	 * value.
	 */
	private static final int UPDATE_WAIT = 2000;

	//	Port rate that counts as 100% link utilization
	//
	private static final int MAXFRAMEPERSEC = 48900;
	/**
	 * Type index of Segmented Loop and the position of its entry in zoneTypes. For SL the
	 * switch-side zone index equals the combo index, while other types use the combo index minus
	 * one, which is why several methods add one to the zone index when the type is SEGLOOP.
	 */
	private static final int SEGLOOP = 3;

	/**
	 * Shared zero point returned by getDragABSPosition.
	 */
	private static final Point noPoint = new Point();

	/**
	 * Fills the title strip drawn across the top of each rack in TopoZone.paint.
	 */
	protected static final Color topColor = new Color(0,130,132);
	/**
	 * inColor marks ports or devices in the shown zone (bit 0 of a zone set), togColor those with
	 * only bit 1 set, outColor those with both bits, and neutralColor the rest; see
	 * TopoZone.getPortColor and getZoneColor.
	 */
	protected static final Color inColor = new Color(0,180,0);
	protected static final Color togColor = new Color(180,180,0);
	protected static final Color outColor = new Color(180,0,180);
	protected static final Color invColor = new Color(0,0,180);
	protected static final Color neutralColor = new Color(230,230,230);

	private static final String title = new String(" Fabric Zoning");
	private static final String orphan = new String("Orphan");

	private static final String nobackupStr = new String(
		"Zoning backup is not allowed."+
		"\n There are isolated switches.");


	/**
	 * zoneTypes and zoneSmTypes are indexed by zone type, so their length of four fixes the number
	 * of types used to size zoneSize and initialZoneSize; errZoning is indexed the same way when
	 * receiveResponse reports a failed set.
	 */
	private static final String
		enterStr = new String("Zone Display: Setup fabric zones."),
		saveStr = new String("Your zoning changes have been\n"+
			"applied to the switch.  Do you\n"+
			"want to save these changes in\n"+
			"non-volatile memory?"),

		zoneTypes[] = {
			new String("Hard Zoning"),
			new String("Broadcast Zoning"),
			new String("NameServer Zoning"),
			new String("Segmented Loop")
		},
		zoneSmTypes[] = {
			new String("Hard"),
			new String("BroadCast"),
			new String("NameServer"),
			new String("Segmented")
		},
		delErr = new String("Zone can't be deleted\n"+
			"because it is currently in-use."),
		zoneLimit = new String("End of zone list reached"),
		admNext = new String("Show next zone."),
		admPrev = new String("Show previous zone."),
		zoneSave = new String("Zoning configuration\ntemplate file saved."),
		zoneRest = new String("Zoning configuration\n"+
			"template file restored."),
		modWarn = new String("Modifying switch zoning may disrupt\n"+
			"traffic by disconnecting fabric nodes.\n"+
			"In addition, modifying hard zones may\n"+
			"disrupt traffic by disconnecting SL,\n"+
			"Broadcast, and Name Server zones.\n"+
			"Do you want to continue?"),
		doDel = new String("This will delete the current\n"+
			"zone.  Continue?"),
		doDelAll = new String("This will delete all the \n"+
			"zones.  Continue?"),
		netSwitchDownErr = new String("Unable to make zoning\n"+
			"changes. IP connection to fabric\n"+
			"entry switch is down."),
		bkPrgr = new String("Backup in progress..."),
		errZoning[] = {
			new String("Switch was unable to apply\n"+
				"Hard Zone zone modifications.\n"+
				"Check zoning rules."),
			new String("Switch was unable to apply\n"+
				"Broadcast zone modifications.\n"+
				"Check zoning rules."),
			new String("Switch was unable to apply\n"+
				"Name Server zone modifications.\n"+
				"Check zoning rules."),
			new String("Switch was unable to apply\n"+
				"Segmented Loop modifications.\n"+
				"Check SL zoning rules.\n"+
				"NOTE: Only 32 ports can occupy\n"+
				"a SL cluster.  You may need to reduce\n"+
				"the size of your SL cluster.")
		},
		zoneErr = new String(
			"A switch has failed to respond during the zoning operation.\n"+
			"Zoning operation failed."),

		orphanDesc = new String("Orphan zones hold ports that\n"+
			"are not in any zone.  Orphaned\ndevices may or may not see\n"+
			"each other (see rules) and cannot\n"+
			"communicate with zoned devices."),

		locate = new String("The saved zone configuration\n"+
			"file contains switches that aren't\n"+
			"in this fabric. Do you\n"+
			"want SANsurfer to match the\n"+
			"configurations by chassis ID?"),

		locFail = new String(
			"The zoning template file you've selected\n"+
			"contains a configuration for a switch that\n"+
			"was not located in the current fabric.\n"+
			"The zoning configuration will not be restored."),

		saveFail = new String (
			"Zoning file operation failed!\n"),

		zoneBackup = new String("Zoning changes have not been backed\n"+
			"up.  Do you want to backup now?");


	/**
	 * Logged, and shown or offered as a question, when isBrokenZone finds a hard zone present on
	 * the first two switches with no link inside that zone joining them.
	 */
	private static String brokenHardZoneStr = new String(
		"There is a hard zone on two different \nswitches without a link between them.");

	/**
	 * Indexed by zone type; getZoneDesc appends the matching entry to the generated heading of a
	 * zone that has no description yet.
	 */
	private static final String zoneDescDef[] = {
		new String("Hard zones use embedded hardware to\nisolate ports within a switch or fabric.\nIf using hard zones, all ports of\nall switches must be in one and only\none non-orphan zone."),
		new String("Broadcast zones group broadcasts\nto zoned public ports.  It\nis used for grouping public networking\ndevices for ARP and other broadcast\nservices.  Broadcast zones may overlap\nand don't require all\nports be zoned."),
		new String("NameServer zones group public SAN\ndevices together. NameServer zones may\noverlap and don't require all ports\nbe zoned."),
		new String("Segmented loop (SL) zones allow\nprivate SL ports to be split\ninto separate private loops.  Similar to\nhard zones, SL zones cannot overlap\nor communicate with each other."),
	};

	/**
	 * Asked in loadSavedZone after the file has been opened and before any record is read; any
	 * answer other than YES skips the whole restore.
	 */
	private static final String ZoneTemplateLoad =
		new String("This will overwrite any existing\nzoning information!\nDo you wish to load template?");
	private static final String bkClrWrn =
		new String("Do you want to remove the backup\nzoning information from all reachable switches\nin this fabric?");

	/**
	 * Indexed by the zm value receiveResponse derives from the extended command: 0 to 3 for zone
	 * data requests, 4 to 8 for set acknowledgements, 9 for anything else. For example an
	 * acknowledgement with extended command 41 gives zm 5, "a pending Hard Zoning set".
	 */
	private static final String requestText[] = {
		new String("an active Hard Zoning request"),
		new String("an active Broadcast Zoning request"),
		new String("an active NameServer Zoning request"),
		new String("an active Segmented Loop Zoning request"),
		new String("an active Broadcast Zoning set"),
		new String("a pending Hard Zoning set"),
		new String("an active Hard Zoning set"),
		new String("an active Segmented Loop Zoning set"),
		new String("an active NameServer Zoning set"),
		new String("a request")
	};

	//	Private data members
	//
	//
	private MenuItem specialMenuItems[] =
	{
		new MenuItem("Save Template to File"),
		new MenuItem("Load Template from File"),
		new MenuItem("Delete Template File"),
		new MenuItem("Backup WWN Zoning")
	};

	/**
	 * specialMenuItems are added to the application's special menu on activation and dispatched by
	 * position in actionPerformed. viewMenuItems swap the left pane: item 0 disabled means the
	 * tree is shown, item 1 disabled means the load balance graphs are shown, and rescan and
	 * paintLinks read these enabled flags to tell which view is up.
	 */
	protected MenuItem viewMenuItems[] =
	{
		new MenuItem("Fabric Zoning"),
		new MenuItem("Load Balance"),
	};

	/**
	 * Raw cbZoneType index, refreshed by loadZone, setHZViewEnable and the toolbar delete; it is
	 * not shifted for the multistage offset.
	 */
	public int selectedZoneType;
	/**
	 * In SL-only mode this combo holds a single entry and every handler uses SEGLOOP instead of
	 * its index.
	 */
	public Choice cbZoneType = new Choice();
	/**
	 * Entry 0 is the orphan pseudo-zone and entry n the zone numbered n; handlers convert the
	 * index to a switch-side index per type.
	 */
	public Choice cbZoneNumber = new Choice();
	/**
	 * Lists hard zones in the same way and chooses the hard-zone context that filters ports in the
	 * non-hard views.
	 */
	public Choice cbHZIndex = new Choice();
	private Label lHZNumber = new Label("Hard Zone View");
	private Label lZoneNumber = new Label("Zone Index");

	private Button
			bDone = new Button("Done"),
		bAddZone = new Button("Add Zone"),
		bKillZones = new Button("Clear All Zones"),
		bEditDesc = new Button("Edit Description");
	/**
	 * Replaces treePane in the left cell while a zone description is being edited.
	 */
	private TextArea zoneInfo = new TextArea("", 10, 30, TextArea.SCROLLBARS_NONE);

	//	Load balance graphs
	//
	//
	private static final int BANDWIDTH_TIMER = 4000;
	/**
	 * Scroll pane that replaces the tree when the Load Balance view is chosen.
	 */
	private ScrollPane graphPane = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
	private GraphPanel graphPanel = new GraphPanel(this);
	/**
	 * screenActive creates link graphs only while this vector is empty.
	 */
	private Vector loadGraphs = new Vector();
	/**
	 * Timer value after which rescan next refreshes link statistics in the load balance view.
	 */
	private long bwUpdate;

	//	Tree panel
	//
	//
	private boolean badStat;

	/**
	 * Zone type of the last set acknowledgement that carried an error status; applyZoneChanges
	 * passes it to clearZoning together with badStat.
	 */
	private int zntype;

	/**
	 * Selection tree of switches, ports and name-server devices for the current zone; its
	 * selection state decides how dropEvent toggles each item.
	 */
	private Tree treePanel;
	private ScrollPane
		treePane = new ScrollPane();
	/**
	 * Vertical scrollbar of treePane, wired to adjustmentValueChanged.
	 */
	private Adjustable adj;
	/**
	 * scrollX and scrollY hold the tree position that TopoZone.paint restores, while oldX and oldY
	 * hold the last position reached by a user scroll.
	 */
	private int scrollX, scrollY, oldX, oldY=0;
	/**
	 * False marks that the next tree scrollbar event is caused by a rebuild or repaint rather than
	 * the user, so it must not overwrite the remembered position.
	 */
	private boolean scrolling = true;


	//	Color array for port types
	//
	//
	protected static Color[] portColors = {
		Color.white,
		Color.lightGray,
		Color.yellow,
		Color.cyan,
		Color.green
	};

	//	Actual zone graphics
	//
	//
	private TopoZone topoZone;
	/**
	 * Scroll pane holding topoZone, the zone drawing on the right.
	 */
	private ScrollPane zonePane = new ScrollPane();

	//	Message queue members
	//
	//
	public int rectype, recmode;
	/**
	 * Copied into Fab before each forwarded port statistic in hasPortErrors.
	 */
	public long rectimer;
	/**
	 * Also copied into Fab by hasPortErrors.
	 */
	public String filename;
	/**
	 * fileExt, loadExt and delExt hold the template extension chosen from the entry switch's
	 * modes; each keeps its previous value when there is no fabric entry switch.
	 */
	public String fileExt;
	public String loadExt;
	public String delExt;

	/**
	 * Set on every activation by screenActive.
	 */
	public boolean isZoneVisited;
	/**
	 * Derived from topology.znmd in screenActive: znmd 1 sets wwngrp, 0 sets portgrp, and any
	 * other value clears both.
	 */
	public boolean wwngrp, portgrp;
	/**
	 * True from Edit Description until Done; it lets refresh and re-activation restore zoneInfoStr
	 * instead of re-reading the fabric.
	 */
	public boolean editDescPressed;
	/**
	 * Receives forwarded port statistics from hasPortErrors and the rescan timer value.
	 */
	public Fabrics Fab;
	public MKIIApp app;
	/**
	 * Container returned to when toolbar button 0 is pressed.
	 */
	private Container previous;
	private Topology topology;

	/**
	 * Recomputed on every activation: true unless some active, non-64-port switch reports isS4_2.
	 */
	protected boolean isS4_3;
	/**
	 * Taken from switch 0 on activation; with isS4_3 it decides the type offset, whether hard-zone
	 * checks run and which requests sendRequest issues.
	 */
	protected boolean isMultiStage;

	/**
	 * zoneUpdate is the timer value after which rescan runs its next zone pass; lastUpdate is the
	 * last timer value seen.
	 */
	private long	zoneUpdate, lastUpdate;
	/**
	 * needsZoneLoad and doLoadResize are raised by receiveResponse and consumed by rescan;
	 * needsRefresh makes rescan call sendRequest; tbtoggle is true while the toolbar and tree
	 * clicks are locked for an apply; wwnBackup marks WWN zoning changes for which a backup is
	 * offered on leaving; needsRepaint asks rescan to repaint topoZone.
	 */
	private boolean isActive, needsZoneLoad, doLoadResize, needsRefresh, tbtoggle, inited, wwnBackup, needsRepaint;
	/**
	 * Number of zones per type, not counting the orphan entry; grown by receiveResponse and
	 * addZone, shrunk by deleteZone, and set by clearZoneType, loadSavedZone and setZoneSize.
	 */
	private int zoneSize[] = new int[zoneSmTypes.length];

	/**
	 * Current descriptions per type, indexed by zone number; a null slot means getZoneDesc
	 * generates a default on first use.
	 */
	private String hzDescs[] = new String[NZONES];
	private String bcDescs[] = new String[NZONES];
	private String nsDescs[] = new String[NMAXZONES];
	private String slDescs[] = new String[NMAXZONES];

	/**
	 * Baseline copies of the descriptions, used only to detect and log description changes when
	 * changes are applied.
	 */
	private String hzSavedDescs[] = new String[NZONES];
	private String bcSavedDescs[] = new String[NZONES];
	private String nsSavedDescs[] = new String[NMAXZONES];
	private String slSavedDescs[] = new String[NMAXZONES];

	/**
	 * Zone count per type before the first add, delete or clear since the last log; -1 means no
	 * baseline, and logZoningAddsAndRemoves compares against it and resets it.
	 */
	private int initialZoneSize[] = new int[zoneSmTypes.length];

	/**
	 * True while zoneInfo replaces the tree; setInputFieldsEnabled keeps the zone controls
	 * disabled while it is set.
	 */
	private boolean descEditActive = false;

	// This is used to keep track of whether the window is busy updating from the fabric.
	// It is set when the screen becomes active.
	private long	activeTime = 0;
	/**
	 * Milliseconds after activation at which rescan drops the busy cursor and unlocks input, even
	 * if fabric replies are still coming in.
	 */
	public static final long UPDATE_TIME = 5000;

	/**
	 * False from activation until that timeout; loadZone leaves the combos disabled while it is
	 * false.
	 */
	private boolean updateComplete = true;
 
	/**
	 * Description text at the moment editing began, restored by toolbar refresh and on
	 * re-activation.
	 */
	public String zoneInfoStr;

	/**
	 * First three hex digits of the entry switch's flash revision, recomputed in the constructor,
	 * isSLZoneMode and screenActive.
	 */
	private String flashVerStr;
	//***********************************************************************
	// Method   : Zone
	// Purpose  : Zone display class constructor
	// Arguments: MKIIApp app, Topology topology
	//	:
	//***********************************************************************
	Zone(MKIIApp app, Topology topology)
	{
		// topology must be assigned before isSLZoneMode runs below, since it reads the fabric
		// entry switch.
		this.app = app;
		this.topology = topology;

		Fab = new Fabrics(this.app);

		// The drawing receives this panel both as owner and as zoning window.
		topoZone = new TopoZone(this,this);

		Switch nsw = this.topology.getFabricNetSwitch();

		// Formats the revision in hex, drops a leading letter digit and keeps three characters; no
		// switch, a non-positive revision or fewer than three digits give "000". For example
		// 0x1234 gives "1234" and then "123", and 0xB1234 gives "b1234", then "1234", then "123".
		if(nsw != null && nsw.flashRev > 0)
		{
			String tstr = Integer.toHexString(nsw.flashRev);
			if(Character.isLetter(tstr.charAt(0)))
			{
				tstr = tstr.substring(1);
			}
			if(tstr.length()>=3)
			{
				flashVerStr = tstr.substring(0,3);
			}
			else
			{
				flashVerStr = "000";
			}
		}
		else
		{
			flashVerStr = "000";
		}

		// All four types are listed unless the vendor is VENDOR_SUN and the entry switch is in SL
		// mode, in which case only Segmented Loop is listed.
		if(app.getVendor() != MKIIApp.VENDOR_SUN)
		{
			for(int ii=0; ii < zoneTypes.length; ii++)
			{
				cbZoneType.addItem(zoneTypes[ii]);
			}
		}
		else if(isSLZoneMode() == false)
		{
			for(int ii=0; ii < zoneTypes.length; ii++)
			{
				cbZoneType.addItem(zoneTypes[ii]);
			}
		}
		else
		{
			cbZoneType.addItem(zoneTypes[SEGLOOP]);
		}

		zoneInfo.setFont(MKIIApp.smallFont);

		bAddZone.addActionListener(this);
		bKillZones.addActionListener(this);
		bEditDesc.addActionListener(this);
		bDone.addActionListener(this);

		//	Initialize tree pane
		//
		//
		app.adjustScrollPane(zonePane);
		zonePane.add(topoZone);

		// Scrollbar events let adjustmentValueChanged keep the tree's scroll position across
		// rebuilds.
		adj = treePane.getVAdjustable();
		adj.setUnitIncrement(10);
		adj.setBlockIncrement(10);
		adj.addAdjustmentListener(this);

		treePanel = new Tree(this.app,treePane,this,false);
		treePanel.setToggle(true);

		// The tree sits inside treePane, which later swaps places with graphPane or zoneInfo in
		// the same layout cell.
		treePane.add(treePanel);

		//	Initialize combos
		//
		//
		cbZoneNumber.addItem(orphan);
		cbHZIndex.addItem(orphan);

		//	Setup the combo listeners
		//
		//
		cbZoneType.addItemListener(this);
		cbHZIndex.addItemListener(this);
		cbZoneNumber.addItemListener(this);

		//	Setup utilmgmt tab graphing
		//
		//
		graphPanel.setLayout(new GridBagLayout());
		app.adjustScrollPane(graphPane);
		graphPane.add(graphPanel);

		// Sets the hard zone view controls from the currently selected type.
		setHZViewEnable();

		//	Lay it all out
		//
		//
		setLayout(new GridBagLayout());
		add(cbZoneType,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(lHZNumber,new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(cbHZIndex,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(lZoneNumber,new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(cbZoneNumber,new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(bEditDesc,new GridBagConstraints(5,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(bKillZones,new GridBagConstraints(6,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(bAddZone,new GridBagConstraints(7,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(treePane,new GridBagConstraints(0,1,1,4,0.2,0.1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		add(zonePane,new GridBagConstraints(1,1,7,4,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

		for(int ii=0; ii < specialMenuItems.length; ii++)
		{
			specialMenuItems[ii].addActionListener(this);
		}

		// The Fabric Zoning view is the one shown first, so its menu item starts disabled.
		viewMenuItems[0].setEnabled(false);

		for(int ii=0; ii < viewMenuItems.length; ii++)
		{
			viewMenuItems[ii].addActionListener(this);
		}

		// -1 means no zone-count baseline has been captured for that type yet.
		for(int ii=0; ii < zoneTypes.length; ii++)
		{
			initialZoneSize[ii] = -1;
		}
	}
	//***********************************************************************
	// Method   : actionPerformed
	// Purpose  : Zoning toolbar action handler
	// Arguments: ActionEvent ae
	//	:
	//***********************************************************************
	public void actionPerformed(ActionEvent ae)
	{
		int zonetype, zoneid;

		Object source = ae.getSource();

		// Same type derivation as loadZone and completeDescEdit: SEGLOOP in SL-only mode,
		// otherwise the combo index plus the multistage offset.
		if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
		{
			zonetype = SEGLOOP;
		}
		else
		{
			zonetype = cbZoneType.getSelectedIndex();
		}

		// Combo index of the zone number; 0 is the orphan entry.
		zoneid = cbZoneNumber.getSelectedIndex();

		if (isMultiStage)
		{
			if (!isS4_3)
			{
				zonetype++;
			}
		}

		// Clear All Zones. The VENDOR_SUN path clears the type through clearZoneType, which asks
		// and applies; others go through deleteAllZones. loadZone then rebuilds both combos from
		// zoneSize even when the privilege check fails. The following test is not chained with
		// else, but a kill event matches none of its branches.
		if (source == bKillZones)
		{
			if(app.checkPrivs(true))
			{
				if(app.getVendor() == MKIIApp.VENDOR_SUN)
				{
					clearZoneType(topology, zonetype, true, true);
				}
				else
				{
					if(deleteAllZones() == false)
					{
						app.showMsg(delErr, MKIIApp.MSG_ERROR);
					}
				}
			}
			loadZone(true, true);
		}

		// addZone only grows the local count and combos; nothing reaches the switches until
		// applyZoneChanges.
		if (source == bAddZone)
		{
			addZone(zonetype);
		}
		else if(source == bEditDesc)
		{
			if(app.checkPrivs(true) == false)
			{
				return;
			}

			// Locks every control that could change the zone under edit until Done.
			editDescPressed = true;
			cbZoneNumber.setEnabled(false);
			cbZoneType.setEnabled(false);
			bEditDesc.setEnabled(false);
			bAddZone.setEnabled(false);
			bKillZones.setEnabled(false);

			// Buttons 7 and 8 are the previous and next zone buttons of toolbarButtons.
			app.activateButton(8, false);
			app.activateButton(7, false);

			// Keeps the text as it was at edit start so toolbar refresh and re-activation can put
			// it back into zoneInfo.
			zoneInfoStr = getZoneDesc(zonetype, zoneid);

			zoneInfo.setText(getZoneDesc(zonetype, zoneid));
			remove(treePane);
			add(zoneInfo, new GridBagConstraints(0,1,1,3,0.0,1.0,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			add(bDone, new GridBagConstraints(0,4,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
			// The stored slot is blanked so TopoZone.paint draws no description during the edit;
			// completeDescEdit writes the wrapped text back to the same slot, indexed by the combo
			// index.
			setZoneDesc("", zonetype, zoneid);

			// With this set, setInputFieldsEnabled keeps the zone controls disabled even when the
			// busy cursor clears.
			descEditActive = true;
			validate();
		}
		else if(source == bDone)
		{
			editDescPressed = false;
			completeDescEdit();
		}
		else if(source == viewMenuItems[0])
		{
			// Fabric Zoning view: puts the tree back in place of the graphs and, except for
			// VENDOR_SUN, re-enables the Load Balance item.
			viewMenuItems[0].setEnabled(false);
			if(app.getVendor() != MKIIApp.VENDOR_SUN)
			{
				viewMenuItems[1].setEnabled(true);
			}
			remove(graphPane);
			add(treePane, new GridBagConstraints(0,1,1,4,0.1,0.1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			validate();
		}
		else if(source == viewMenuItems[1])
		{
			viewMenuItems[1].setEnabled(false);
			viewMenuItems[0].setEnabled(true);
			remove(treePane);
			// Sizes the graph panel at 250 pixels wide and 130 per link so the scroll pane can
			// scroll it; with 4 links it is 520 high, and GraphPanel.getPreferredSize reports this
			// size.
			Dimension d = graphPanel.getSize();
			d.width = GRAPHWIDTH;
			d.height = topology.getLinkListSize() * 130;
			add(graphPane,new GridBagConstraints(0,1,1,4,0.3,1.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			graphPanel.setSize(d);
			validate();
		}
		else if(source == specialMenuItems[0])	// Save Template
		{
			if(app.checkPrivs(true))
			{
				saveZone();
			}
		}
		else if(source == specialMenuItems[1])	// Load Template
		{
			if(app.checkPrivs(true))
			{
				loadSavedZone();
			}
		}
		else if(source == specialMenuItems[2])	// Delete Template File
		{
			if(app.checkPrivs(true))
			{
				// Flag read by the application while the file is chosen.
				app.isDeleteSelected = true;

				Switch sw = topology.getFabricNetSwitch();

				// Extension rule shared with saveZone and loadSavedZone: "tp2" when the chassis
				// mode is 1 and the SL flag is 0, otherwise "tpl".
				if(sw != null)
				{
					int currMode = sw.getChassisMode();
					int zoneMode = sw.getSLZoningFlag();

					if ((currMode == 1) && (zoneMode == 0))
					{
						delExt = "tp2";
					}
					else
					{
						delExt = "tpl";
					}
				}

				File file = app.getFile(delExt, 0);

				if(file == null)
				{
					return;
				}

				try
				{
					// File access runs after both privilege requests; any exception, including a
					// refused privilege, is reported as securityError.
					PrivilegeManager.enablePrivilege("UniversalFileAccess");
					PolicyEngine.assertPermission(0);

					if(file.delete())
					{
						app.showStatus(MKIIApp.delCmpl, Color.green);
					}
					else
					{
						app.showStatus("Attempt to delete file failed!", Color.red);
					}
				}
				catch(Exception fnf)
				{
					app.showMsg(MKIIApp.securityError, MKIIApp.MSG_ERROR);
				}
			}
		}
		else if(source == specialMenuItems[3])
		{
			// Runs the backup directly; this path has no privilege check.
			backupWWNZoning();
		}
	}

	//***********************************************************************
	// Method   : addZone
	// Purpose  : Add a zone of type zt
	// Arguments: int zt
	//	:
	//***********************************************************************
	void addZone(int zt)
	{
		int maxz;
		String szone;

		// Captures the baseline before the first change so logZoningAddsAndRemoves can report the
		// net change.
		if(initialZoneSize[zt] < 0)
		{
			initialZoneSize[zt] = zoneSize[zt];
		}

		// The limit comes from switch 0 for this type; at the limit nothing is added but the tree
		// is still reloaded.
		maxz = topology.getSwitchAt(0).getMaxZonesSupported(zt);

		if (zoneSize[zt] < maxz)
		{
			// Example: with 3 zones and a limit of 8 the count becomes 4, and "4" is appended and
			// selected.
			szone = Integer.toString(++zoneSize[zt]);
			cbZoneNumber.addItem(szone);
			// A programmatic Choice.select raises no ItemEvent, so the tree is reloaded explicitly
			// below.
			cbZoneNumber.select(szone);

			// Hard zones are also offered as hard-zone contexts in cbHZIndex.
			if (zt == 0)
			{
				cbHZIndex.addItem(szone);
			}
		}

		loadZone(false, false);
	}
	//***********************************************************************
	// Method   : adjustmentValueChanged
	// Purpose  : Scrolling adjustement value change handler
	// Arguments: AdjustmentEvent e
	//	: Checks explicitly if this is a programmatic change or real
	//	:  change.  If real, scroll position is recorded and it is
	//	:  adjusted.
	//***********************************************************************
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		Point pnt;

		if(e.getSource() == adj)
		{
			// Only the tree pane's vertical scrollbar is handled. A user-driven event is
			// remembered in oldX and oldY; an event arriving while scrolling is false, as set by
			// sendRequest, toolbarButtons and TopoZone.paint, instead makes the remembered
			// position the target that TopoZone.paint re-applies, and re-arms the flag.
			pnt = treePane.getScrollPosition();

			//	If this is a bogus event, set the scroll position back
			//
			//
			if(scrolling)
			{
				oldX = pnt.x;
				oldY = pnt.y;
			}
			else
			{
				scrollX = oldX;
				scrollY = oldY;
				scrolling = true;
			}
		}
	}

	//***********************************************************************
	// Method   : applyZoneChanges
	// Purpose  : Apply the in-memory mirror to the switch
	// Arguments: boolean fromDevice, boolean noPrompt, boolean warnOnModify
	//	:
	//***********************************************************************
	private void applyZoneChanges(boolean fromDevice, boolean noPrompt, boolean warnOnModify)
	{
		// fromDevice is passed on to getZoningRequest; noPrompt skips both dialogs, forces the
		// NVRAM save and skips saveAll; warnOnModify skips only the disruption warning, for
		// callers such as clearZoneType that have already asked.
		int ss, cnt, msg;

		boolean saveToNVRAM = false;
		int[] zoneMsgs = new int[zoneSmTypes.length];
		int hwz = 0;
		
		// An empty drop toggles nothing; its only effect is a repaint of the zone drawing when a
		// non-orphan zone is selected.
		dropEvent(new Vector(),false,0,0);

		//	Verify hard zones first
		//
		//
		if (isS4_3 || (!isMultiStage))
		{
			// Hard-zone checks run only when hard zoning applies (S4_3 or a single-stage fabric);
			// cnt counts the non-64-port switches checked.
			cnt = 0;

			Switch s;

			for(ss=0; (s = topology.getSwitchAt(ss)) != null; ss++)
			{
				//	If the switch is an S64, don't do this check.
				//
				//
				if(!s.isSwitch64())
				{
					cnt++;
					// The first switch failing verification aborts before any request is queued,
					// refreshes through toolbarButtons(5) and selects the orphan entry.
					if((hwz = s.verifyHardZone(true)) != 0)
					{
						app.showMsg("Zoning Operation Failed: If any port\n on a switch is a member of a Hard Zone,\n all other ports must also be member of a\n Hard Zone(not necessarily the same Hard Zone).\n Each port can only be a member of one Hard Zone",
							MKIIApp.MSG_ERROR);
						toolbarButtons(5);
						cbZoneNumber.select(0);
						return;
					}
				}
			}

			//	With exactly two switches, check for a hard zone that spans
			//	both switches without a link between them before any changes
			//	are made.
			//
			//
			if(cnt == 2)
			{
				// isBrokenZone inspects only the first two switches, so it is consulted only when
				// exactly two switches were checked; any answer other than YES aborts before
				// anything is sent.
				if(isBrokenZone())
				{
					app.writeLog(brokenHardZoneStr);
					msg = app.showMsg(brokenHardZoneStr + "\nDo you wish to proceed?",
						MKIIApp.MSG_YNC);
					if(msg != MKIIApp.MSG_YES)
					{
						return;
					}
				}
			}
		}

		//	Warn that modifying zoning may disrupt traffic
		//
		//
		if(!noPrompt && !warnOnModify)
		{
			// Declining here also drops the pending WWN backup offer.
			msg = app.showMsg(modWarn, MKIIApp.MSG_YNC);

			if(msg != MKIIApp.MSG_YES)
			{
				wwnBackup = false;
				return;
			}
		}

		// The save question is asked whenever prompts are allowed; with noPrompt the answer is
		// taken as yes just below.
		if((1 == 1) && (noPrompt == false))
		{
			msg = app.showMsg(saveStr, MKIIApp.MSG_YNC);

			if(msg != MKIIApp.MSG_YES)
			{
				saveToNVRAM = false;
			}
			else
			{
				saveToNVRAM = true;
			}
		}

		if(noPrompt)
		{
			saveToNVRAM = true;
		}

		// Marks that a WWN backup may be offered when the screen is left.
		wwnBackup = true;

		// Locks the toolbar and tree clicks until the changes settle; they are unlocked below when
		// nothing is queued, in rescan after the next zone load, or in the error branch of
		// receiveResponse.
		tbtoggle = true;
		treePanel.enableClicks(false);
		app.toggleToolbar(false);

		//	Apply the zone changes
		//
		//
		zoneUpdate = lastUpdate + UPDATE_WAIT;
		// Reused as the total count of set requests queued across all switches.
		msg = 0;

		int zt;
		
		topology.getSwitchCount();
		Switch sw;
	
		// Only single-stage switches, or any switch in an S4_3 fabric, are updated, and never
		// 64-port ones.
		for(ss=0; (sw = topology.getSwitchAt(ss)) != null; ss++)
		{
			if(((sw.stageType == 0) || (isS4_3)) && !sw.isSwitch64())
			{
				//	First unset all the zones
				//
				//
				for (int pp = 0; pp < sw.totalPorts; pp++)
				{
					// For ports of type 3, mode 2 (the mode dropEvent uses for unselected items)
					// is applied to every Broadcast and NameServer zone, since the loop stops
					// before SL, and mode 1 is applied for SL with the value 65535, before any
					// request is built.
					int pt = sw.getPortType(pp);

					for (zt=1; zt < zoneTypes.length-1; zt++)
					{
						for (int zr=0; zr < zoneSize[zt]; zr++)
						{
							if (pt == 3)
							{
								sw.toggleZone(2, zt, zr, pp);
							}
						}
					}

					if (pt == 3)
					{
						sw.toggleZone(1, 3, 65535, pp);
					}
				}

				// Called before each getZoningRequest loop, here and in saveZone.
				sw.clearZoningOffsets();
				
				// The message pump stays disabled while this switch's logging and request queueing
				// run, and is re-enabled afterwards.
				UtilMsg.disableMsgPump();

				// Logged before the requests are drawn, while current and target zone data still
				// differ.
				logZoningChangesToBeApplied(sw);

				int otherZones = 0;
				// Drains getZoningRequest for each type until it reports completion or returns
				// null, queueing each request. The per-type count is stored in sw.zoneMsgs so
				// receiveResponse can count acknowledgements down; at zero it sets needsRefresh
				// and clears that type's pending zoning.
				for(zt=0; zt <= 3; zt++)
				{
					zoneMsgs[zt] = 0;
					sw.zoneMsgs[zt] = zoneMsgs[zt];
					while(sw.zoningComplete(zt) == false)
					{
						UtilMsg uu = sw.getZoningRequest(zt, fromDevice);
						if (uu == null)
						{
							break;
						}
						else
						{
							zoneMsgs[zt]++;
							uu.queueMsg(sw, this);
							otherZones++;
						}
					}

					sw.zoneMsgs[zt] = zoneMsgs[zt];
				}

				UtilMsg		wzone;
				// Devices known only by WWN (portNumber below zero) and selected in the tree get a
				// request carrying the WWN at byte 20, sent to the device's switch.
				Vector reallySelected = treePanel.getReallySelected();
				NameServer nss;

				for(int j=0; j < reallySelected.size(); j++)
				{
					if(reallySelected.elementAt(j) instanceof NameServer)
					{
						nss = (NameServer)reallySelected.elementAt(j);
						if(nss.portNumber < 0)
						{
							wzone = new UtilMsg((byte)48,71,0x12);
							UtilMsg.encodeLong(nss.portWWName, wzone.getMsgData(), 20);
							wzone.queueMsg(nss.devSwitch, this);
							wwnBackup = true;
						}
					}
				}

				// If wwn zoning has been changed and unsaved, set wwnBackup = true;  
				if((zoneMsgs[2] > 0) && (sw.zoningMode == 1))
				{
					wwnBackup = true;
				}

				UtilMsg.enableMsgPump();

				// If the user declined the NVRAM save, the set requests stay queued but the
				// selection and pending zoning of type zntype are cleared and no save requests
				// follow for this switch.
				if (otherZones > 0)
				{
					msg += otherZones;

					if (saveToNVRAM == false)
					{
						treePanel.clearAllSelected();
						treePanel.repaint();
						sw.clearZoning(zntype);
						continue;
					}

					// One save request per type that had changes, queued after the set requests;
					// for NameServer the command depends on the switch's zoning mode.
					if(zoneMsgs[1] > 0)
					{
						// Save the broadcast zones.
						wzone = new UtilMsg((byte)48,50,0);
						wzone.queueMsg(sw, this);
					}
					if(zoneMsgs[2] > 0)
					{

						if (sw.zoningMode == 0)
						{
							// Save the port groups.

							wzone = new UtilMsg((byte)48,51,0);
						}
						else
						{
							// Save the name server zones.
							wzone = new UtilMsg((byte)48,65,0);
						}
						wzone.queueMsg(sw, this);
					}
					if(zoneMsgs[3] > 0)
					{
						// Save the segmented loop zones.
						wzone = new UtilMsg((byte)48,123,0);
						wzone.queueMsg(sw, this);

					}

					if(zoneMsgs[0] > 0)
					{
						// On S4_2 switches the hard-zone save is followed by a flag request and a
						// topology request starting at port 0; receiveResponse keeps re-requesting
						// topology from sw.startPort until hasTopology is set.
						if (sw.isS4_2())
						{
							// Save the hard zones.
							wzone = new UtilMsg((byte)48,52,0);
							wzone.queueMsg(sw, this);

							// Save the hard zoning flag.
							wzone = new UtilMsg((byte)48,9,0,0);
							wzone.queueMsg(sw, this);

							wzone = new UtilMsg((byte)48,16,4);
							sw.hasTopology = false;
							sw.startPort = 0;
							wzone.getMsgData()[20] = 0;
							wzone.queueMsg(sw, this);
						}
						else
						{
							// Save the hard zones.
							wzone = new UtilMsg((byte)48,49,0);
							wzone.queueMsg(sw, this);
						}

					}
				}

				// badStat is raised by receiveResponse on an error acknowledgement; the selection
				// and pending zoning of the failed type are cleared and the flag reset.
				if(badStat == true)
				{
					treePanel.clearAllSelected();
					treePanel.repaint();
					sw.clearZoning(zntype);
					badStat = false;
				}
			}
		}

		//	If we didn't do anything, we have to reset the gui
		//
		if(msg == 0)
		{
			// With nothing queued no acknowledgement will arrive to unlock the screen, so it is
			// unlocked here; buttons 2, 3 and 4 stay disabled as in screenActive.
			if(tbtoggle == true)
			{
				app.toggleToolbar(true);
				app.activateButton(3, false);
				app.activateButton(2, false);
				app.activateButton(4, false);

			}
			treePanel.enableClicks(true);
			tbtoggle = false;
		}

		// Only an apply that prompted calls saveAll.
		if (noPrompt == false)
		{
			app.saveAll(null, topology, true);
		}

		// Makes the next rescan zone pass re-read all zone data through sendRequest.
		needsRefresh = true;
	}

	//***********************************************************************
	// Method   : backupWWNZoning
	// Purpose  : Back up WWN zoning through the fabric entry switch
	// Arguments: none
	//	:
	//***********************************************************************
	private void backupWWNZoning()
	{
		wwnBackup = false;
		// Pushes the next rescan zone pass back by 3 × 2000 = 6000 timer units.
		zoneUpdate += (UPDATE_WAIT*3);

		UtilMsg bMsg = new UtilMsg((byte)48,18,0x04);
		Switch fsw = topology.getFabricNetSwitch();

		if(fsw != null)
		{
			// The queueMsg result alone decides the status reported below.
			boolean res = bMsg.queueMsg(fsw, this);
			app.showStatus(bkPrgr, Color.green);

			try
			{
				// Blocks the calling thread for one second; from the menu this is the AWT event
				// thread, so the window does not respond meanwhile.
				Thread.sleep(1000);
			}
			catch(InterruptedException ie)
			{
			}

			if(res == true)
			{
				wwnBackup = false;
				// Backup state 1 after success and 2 after failure; TopoZone draws
				// sw.getBackupImage next to each switch for VENDOR_EMC.
				fsw.setBackupStat(1);
				app.showStatus("Backup Completed", Color.green);
			}
			else
			{
				fsw.setBackupStat(2);
				app.showStatus("Backup failed with errors", Color.yellow);
			}
		}
		else
		{
			app.showStatus(zoneErr, Color.red);
		}
	}
	//***********************************************************************
	// Method   : clearZoneType(Topology topology,  int zt, boolean warn, boolean autoRefresh)
	// Purpose  : Clear ALL zones of a particular type (hard, broadcast, name server, SL)
	// Arguments: zonetype
	//	:
	//***********************************************************************
	public void clearZoneType(Topology topology, int zt, boolean warn, boolean autoRefresh)
	{
		String descs[];
		int ss, rr;

		// Asks only when both warn and autoRefresh are set; otherwise the caller handles
		// confirmation.
		if(warn && autoRefresh)
		{
				if(app.showMsg(modWarn,MKIIApp.MSG_YNC)!=MKIIApp.MSG_YES)
				{
					return;
				}
		}

		//	Clear it
		//
		//
		if (initialZoneSize[zt] < 0)
		{
			// Baseline for logZoningAddsAndRemoves, captured before the count drops to zero.
			initialZoneSize[zt] = zoneSize[zt];
		}

		// Nulling every slot, including the orphan one, makes getZoneDesc regenerate default
		// descriptions.
		descs = getZoneDesc(zt);
		for (rr=0; rr < descs.length; rr++)
		{
			descs[rr] = null;
		}

 		Switch sw;

		for(ss=0; (sw = topology.getSwitchAt(ss)) != null; ss++)
		{
			try
			{
				// A NullPointerException from any switch aborts; switches earlier in the list are
				// already cleared and zoneSize is left unchanged.
				sw.clearZoneType(zt);
			}
			catch (NullPointerException e)
			{
				app.showMsg(("Attempt to clear zones on\nswitch [" + sw.getName() +
							"] failed.\nREFRESH and try again."), MKIIApp.MSG_ERROR);
				return;
			}
		}

		// Combos are not rebuilt here; callers reload with loadZone.
		zoneSize[zt] = 0;

		if(warn)
		{
			// warnOnModify is true so no second disruption warning appears, and noPrompt is the
			// inverse of autoRefresh.
			applyZoneChanges(true, !autoRefresh, true);
		}

	}

	//***********************************************************************
	//
	// Method   : completeDescEdit
	// Purpose  : This method will take in the newly input description, format it
	//			  and put it back into the zoneDesc array.
	// Arguments: NONE
	//
	//***********************************************************************
	private void completeDescEdit()
	{
		int zt, zr;

		StringBuffer zd;
		int x = 0;


		// Recomputes the type and zone the same way actionPerformed did when the edit began; the
		// combos were disabled in between.
		if(app.getVendor() == MKIIApp.VENDOR_SUN && (isSLZoneMode() == true))
		{
			zt = SEGLOOP;
		}
		else
		{
			zt = cbZoneType.getSelectedIndex();
		}

		zr = cbZoneNumber.getSelectedIndex();

		if (isMultiStage)
		{
			if (!isS4_3)
			{
				zt++;
			}
		}


		// Does nothing when no edit is active, so toolbar Apply can call it unconditionally.
		if(descEditActive == true)		// If in the middle of a edit then finish it.
		{

			descEditActive = false;
			remove(zoneInfo);
			remove(bDone);

			add(treePane,new GridBagConstraints(0,1,1,4,0.1,0.1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

			zd = new StringBuffer();

			String tempStr;
			tempStr = zoneInfo.getText();
			int y = 1;

			// y is the column, starting at 1; from the 30th character of a line onward the first
			// space is replaced by a newline, and existing newlines restart the count. For example
			// 29 letters followed by " word" give a newline in place of the space, and "word"
			// starts the next line.
			for(x=0; x < tempStr.length(); x++)
			{
				if((y >= 30) && (Character.isSpaceChar(tempStr.charAt(x))))	// Wrap at the first space once a line
				{							// reaches 30 characters.
					zd.append("\n");
					y = 0;
				}
				else
				{
					if(tempStr.substring(x, x+1).equals("\n"))
					{
						y = 0;
					}
					zd.append(tempStr.charAt(x));		// Otherwise pass that char just as it is.
				}
				y++;	
			}

			// Stored under the combo index, the same slot that was blanked when editing began.
			setZoneDesc(zd.toString(), zt, zr);

			cbZoneNumber.setEnabled(true);
			cbZoneType.setEnabled(true);

			bEditDesc.setEnabled(true);
			bAddZone.setEnabled(true);
			bKillZones.setEnabled(true);

			// Re-enables the previous and next zone buttons locked at edit start.
			app.activateButton(8, true);
			app.activateButton(7, true);
			validate();
			return;
		}

		return;
	}

	//***********************************************************************
	// Method   : deleteAllZones
	// Purpose  : Delete all zones of a particular zone type
	// Arguments: zonetype
	//	:
	//***********************************************************************
	private boolean deleteAllZones()
	{
		int zt;


		// Returns true both after clearing and when the user declines.
		if(app.showMsg(doDelAll, MKIIApp.MSG_YNC) == MKIIApp.MSG_YES)
		{
			if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
			{
				zt = SEGLOOP;
			}
			else
			{
				zt = cbZoneType.getSelectedIndex();
			}

			if (isMultiStage)
			{
				if (!isS4_3)
				{
					zt++;
				}
			}


			// Deletes zone 1 repeatedly with no per-zone prompt or reload; each call shifts the
			// descriptions down and decrements the count, and deleteZone with check false returns
			// true, so the loop ends when the count reaches zero.
			while(zoneSize[zt] > 0)
			{
				if(deleteZone(zt, 1, false, false) == false)
				{
					return(false);
				}
			}

			// Re-creates one zone so the type keeps a zone besides the orphan entry, resets its
			// description to the default, rebuilds both combos and runs an interactive apply.
			addZone(zt);

			setZoneDesc(null,zt,1);				// Reset the new zone to its default description

			loadZone(true, true);

			applyZoneChanges(true, false, false);
		}



		return(true);
	}

	//***********************************************************************
	// Method   : deleteZone
	// Purpose  : Delete a zone of a particular zone type and index
	// Arguments: int zt, int zi, boolean reload, boolean check
	//	:
	//***********************************************************************
	private boolean deleteZone(int zt, int zi, boolean reload, boolean check)
	{
		int zz;
		Switch sw;
		String descs[];


		// Baseline for logZoningAddsAndRemoves, captured before the count drops.
		if (initialZoneSize[zt] < 0)
		{
			initialZoneSize[zt] = zoneSize[zt];
		}

		//	Can't delete orphan 0 or if one zone is remaining
		//
		//
		if (check)
		{
			// With check set, the orphan entry and the last remaining zone are refused with false;
			// a declined confirmation returns true, so the caller shows no error.
			if ((zoneSize[zt] <= 1) || (zi == 0))
			{
				return(false);
			}
			else if(app.showMsg(doDel, MKIIApp.MSG_YNC) != MKIIApp.MSG_YES)
			{
				return(true);
			}
		}

		//	Delete the zone on every switch
		//
		//
		for (zz = 0; (sw = topology.getSwitchAt(zz)) != null; zz++)
		{
			if (sw.isSwitch64() == false)
			{
				// Switch-side index: the combo index for SL, the combo index minus one for other
				// types.
				if (zt == SEGLOOP)
				{
					sw.deleteZone(zt, zi);
				}
				else
				{
					sw.deleteZone(zt, zi - 1);
				}
			}
		}

		//	Shift the descriptions leftward in the array
		//
		//
		descs = getZoneDesc(zt);

		// Shifts descriptions down over the deleted slot and nulls the old last slot. For example
		// with 3 zones, deleting zone 2 copies slot 3 to slot 2, the count becomes 2 and slot 3 is
		// cleared, so slot 3 must exist in the array.
		for (zz=zi; zz < zoneSize[zt]; zz++)
		{
			descs[zz] = descs[zz + 1];
		}

		zoneSize[zt]--;

		descs[zz] = null;

		if (zi > zoneSize[zt]) zi = zoneSize[zt];

		// Only the toolbar delete reloads and applies here; deleteAllZones does both once after
		// its loop.
		if (reload)
		{
			loadZone(true, true);
			applyZoneChanges(true, false, false);
		}

		return(true);
	}

	//***********************************************************************
	// Method   : deserialize
	// Purpose  : Set both the current and the saved description of a zone
	// Arguments: int zt, int zi, String loaddesc
	//	:
	//***********************************************************************
	public void deserialize(int zt, int zi, String loaddesc)
	{
		// Setting both copies means a restored description is not logged as a change on the next
		// apply.
		setZoneDesc(loaddesc, zt, zi);
		setSavedZoneDesc(loaddesc, zt, zi);
	}

	//***********************************************************************
	// Methods   : Zone dragEvent, dropEvent,getDragABSPosition
	// Purpose   : Drag and drop handlers for Zone objects
	// Arguments:
	//	: Parms vary for one function to the next (adopted from
	//	:  old drag drop implemetation - must be tied to intf to be changed)
	//***********************************************************************
	public void dragEvent(Polygon p, int id, int mode, int x, int y)
	{
	}
	public void dropEvent(Vector data, boolean isCtrl, int x, int y)
	{
		// Each dropped item is toggled in the shown zone with mode 1 if it is selected in the tree
		// and mode 2 if not.
		int zt, zz;

		if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
		{
			zt = SEGLOOP;
		}
		else
		{
			zt = cbZoneType.getSelectedIndex();
		}

		if (isMultiStage)
		{
			if (!isS4_3)
			{
				zt++;
			}
		}

		// Orphan (0) or no selection (-1) returns before any change or repaint.
		zz = cbZoneNumber.getSelectedIndex();

		//	Case for `Orphan'
		if (zz <= 0) return;

		// Adds the SL offset so zz - 1 is the combo index for SL and the combo index minus one
		// otherwise.
		if (zt == SEGLOOP) zz++;
		for(int jj=0; jj < data.size(); jj++)
		{
			Object pItem = data.elementAt(jj);

			if(pItem instanceof PortInfo)
			{
				PortInfo nss = (PortInfo)pItem;
				Switch psw = nss.portSwitch;

				String text = psw.toggleZone(treePanel.isSelected(nss)?
					1 : 2,
					zt,
					zz-1,
					nss.portNumber);

				// A non-null result from toggleZone is shown as a red status message.
				if (text != null)
				{
					app.showStatus(text, Color.red);
				}
			}
			else if(pItem instanceof NameServer)
			{
				NameServer nss = (NameServer)pItem;

				// WWN-only devices (portNumber below zero) are not toggled here; applyZoneChanges
				// sends their requests.
				if (nss.portNumber >= 0)
				{
					nss.toggleNsZone(treePanel.isSelected(nss)?
						1 : 2,
						zz - 1);
				}
			}
		}

		topoZone.repaint();
	}
	public Point getDragABSPosition()
	{
		return(noPoint);
	}

	//***********************************************************************
	// Method   : getSavedZoneDesc
	// Purpose  : Get the last logged zone description
	// Arguments: int zt, int zi
	//	: 0=Hard, 1=Broadcast, 2=Name Server, 3=Segmented Loop
	//***********************************************************************
	private String getSavedZoneDesc(int zt, int zi)
	{
		// A missing saved copy is filled from the current description, so the first comparison for
		// a slot finds no change.
		if (zt == 0)
		{
			if (hzSavedDescs[zi] == null)
			{
				hzSavedDescs[zi] = getZoneDesc(zt, zi);
			}
			return(hzSavedDescs[zi]);
		}
		else if(zt == 1)
		{
			if (bcSavedDescs[zi] == null)
			{
				bcSavedDescs[zi] = getZoneDesc(zt, zi);
			}
			return(bcSavedDescs[zi]);
		}
		else if(zt == 2)
		{
			if (nsSavedDescs[zi] == null)
			{
				nsSavedDescs[zi] = getZoneDesc(zt, zi);
			}
			return(nsSavedDescs[zi]);
		}
		else
		{
			if (slSavedDescs[zi] == null)
			{
				slSavedDescs[zi] = getZoneDesc(zt, zi);
			}
			return(slSavedDescs[zi]);
		}
	}
	//***********************************************************************
	// Method   : getZoneDesc
	// Purpose  : Get the string array of zone descriptions of a zone type
	// Arguments: int zt
	//	: 0=Hard, 1=Broadcast, 2=Name Server, 3=Segmented Loop
	//***********************************************************************
	private String[] getZoneDesc(int zt)
	{
		// Any type other than 0, 1 or 2 selects the SL array.
		if (zt == 0)
		{
			return(hzDescs);
		}
		else if(zt == 1)
		{
			return(bcDescs);
		}
		else if (zt == 2)
		{
			return(nsDescs);
		}
		else
		{
			return(slDescs);
		}
	}
	//***********************************************************************
	// Method   : getZoneDesc
	// Purpose  : Get the current active description of a zone
	// Arguments: int zt, int zi
	//	: 0=Hard, 1=Broadcast, 2=Name Server, 3=Segmented Loop
	//***********************************************************************
	public String getZoneDesc(int zt, int zi)
	{
		String desc[] = getZoneDesc(zt);

		// Slots are filled lazily: 0 gets the orphan text, others a heading plus the type's
		// default text, e.g. type 1, zone 3 gives "Broadcast Zoning Description 3" followed by the
		// Broadcast default.
		if (desc[zi]==null)
		{
			desc[zi] = (zi == 0)?
				orphanDesc :
				new String(zoneTypes[zt] + " Description " + zi + "\n" +
					zoneDescDef[zt]);
		}

		return(desc[zi]);
	}
	//***********************************************************************
	// Method   : getZoneSize
	// Purpose  : Get the number of zones for a zone type
	// Arguments: int zt
	//	: 0=Hard, 1=Broadcast, 2=Name Server, 3=Segmented Loop
	//***********************************************************************
	public int getZoneSize(int zt)
	{
		return(zoneSize[zt]);
	}
	//***********************************************************************
	// Method   : hasPortErrors
	// Purpose  : Update the link utilization graphs from port statistics
	// Arguments: Switch sw, int port, long val, long Tval
	//	:  sw=source switch, port = source switch port number
	//***********************************************************************
	public void hasPortErrors (Switch sw, int port, long val, long Tval)
	{
		Link ii;
		int jj;
		long tt, rr;

		// Only the first link whose switch0 end is this switch and port is updated.
		for(jj=0; (ii = topology.getLinkAt(jj)) != null; jj++)
		{
			if(ii.switch0 == sw)
			{
				if(ii.portSw0 == port)
				{
					// Converts the frame-count delta to a percentage of MAXFRAMEPERSEC with
					// integer division; a delta of 9780 gives 978000 / 48900 = 20.
					tt = sw.portStatDelta(port, 0) * 100L / MAXFRAMEPERSEC;
					rr = sw.portStatDelta(port, 1) * 100L / MAXFRAMEPERSEC;

					ii.tGraph.addData(tt, rr, 0, 0);
					break;
				}
			}
		}

		// Outside VENDOR_SUN the statistic is also forwarded to Fab, after copying the recording
		// settings into it.
		if(app.getVendor() != MKIIApp.VENDOR_SUN)
		{
			Fab.tmpRT = rectype;
			Fab.tmpRM = recmode;
			Fab.FabRecTimer = rectimer;
			Fab.tmpFabFileName = filename;
			Fab.hasPortErrors(sw, port, val, Tval);
		}
	}
	//***********************************************************************
	// Methods   : Fabric hasSwitchErrors (not implemented)
	// Purpose   : Detect switch error
	//***********************************************************************
	public void hasSwitchErrors(Switch sw, long val)
	{
	}
	//***********************************************************************
	// Method   : isBrokenZone
	// Purpose  : Check whether a hard zone spans the first two switches
	//			  without a link in that zone between them
	// Arguments: none
	//	:
	//***********************************************************************
	private boolean isBrokenZone()
	{
		boolean found = false;
		Switch sw0, sw1;
		int type, index;

		// Checks only switches 0 and 1, whatever the switch count.
		type = 0;
		if (((sw0 = topology.getSwitchAt(type)) != null) &&
			((sw1 = topology.getSwitchAt(type + 1)) != null))
		{
			// Stops at the first hard zone that has ports on both switches but no link whose two
			// ends both lie in that zone.
			for (index = 0; !found & index < zoneSize[type]; index++)
			{
				if (sw0.isThereAPortInThisHardZone(index) &&
					sw1.isThereAPortInThisHardZone(index))
				{
					boolean connected = false;

					for (int linkIndex = 0; !connected && linkIndex <
						topology.getLinkListSize(); linkIndex++)
					{
						Link link = topology.getLinkAt(linkIndex);

						if (link.switch0.isThisPortInThisHardZone(index,
							link.portSw0) && link.switch1.
							isThisPortInThisHardZone(index, link.portSw1))
						{
							connected = true;
						}
					}

					if (!connected)
					{
						found = true;
					}
				}
			}
		}
		return(found);
	}
	//**********************************************************************************
	// Method : isSLZoneMode()
	// Purpose : Check whether the fabric entry switch runs in segmented loop
	//			 zoning mode, based on its flash version and chassis mode.
	//**********************************************************************************
	private boolean isSLZoneMode()
	{
		Switch sw0;
		boolean slmode;
		int currMode;
		int zoneMode;
		String tstr;
		int temp = 0;

		slmode = false;

		// Returns false when there is no fabric entry switch.
		sw0 = topology.getFabricNetSwitch();

		if(sw0 == null)
		{
			return(slmode);
		}

		// Same revision formatting as the constructor, so calling this method also refreshes
		// flashVerStr.
		if((sw0.flashRev > 0))
		{
			tstr = Integer.toHexString(sw0.flashRev);
			if(Character.isLetter(tstr.charAt(0)))
			{
				tstr= tstr.substring(1);
			}
			if(tstr.length()>=3)
			{
				flashVerStr = tstr.substring(0,3);
			}
			else
			{
				flashVerStr = "000";
			}
		}
		else
		{
			flashVerStr = "000";
		}

		temp = Integer.parseInt(flashVerStr);

		// When the version string parses to 303, SL mode needs only a chassis mode other than 2;
		// otherwise it also needs the SL zoning flag to be 1.
		if(temp == 303)
		{
			currMode = sw0.getChassisMode();
			if(currMode != 2)
			{
				slmode = true;
			}
		}
		else
		{
			currMode = sw0.getChassisMode();
			zoneMode = sw0.getSLZoningFlag();
			if(currMode != 2)
			{
				if(zoneMode == 1)
				{
					slmode = true;
				}
			}
		}

		return(slmode);
	}
	//***********************************************************************
	// Method   : itemStateChanged
	// Purpose  : Zoning choice (combo) box state handler
	// Arguments: ItemEvent ie
	//	:
	//***********************************************************************
	public void itemStateChanged(ItemEvent ie)
	{
		Object source = ie.getSource();

		// Deselection events are ignored; only the newly selected item triggers a reload.
		if(ie.getStateChange() != ItemEvent.SELECTED)
		{
			return;
		}

		// A new type rebuilds the zone number list, since the count differs by type; other combo
		// changes only reload the tree.
		if(source == cbZoneType)
		{
			loadZone(true, false);
		}
		else if(source == cbHZIndex || source == cbZoneNumber)
		{
			loadZone(false, false);
		}
	}
	//***********************************************************************
	// Method   : loadSavedZone
	// Purpose  : Load zone and messages from file system
	// Arguments: none
	//	:
	//***********************************************************************
	private void loadSavedZone()
	{
		File zf;
		String str;
		boolean loaded = false;
		boolean reported;
		int mm, tt, ll, len, ports;
		Switch sw, sw0;
		UtilMsg zoneMsg;
		Vector vv;
		long loadWWName;

		//	Grab a file
		//
		//
		sw = topology.getFabricNetSwitch();

		// Extension rule shared with saveZone and the template delete.
		if(sw != null)
		{
			int currMode = sw.getChassisMode();
			int zoneMode = sw.getSLZoningFlag();

			if ((currMode == 1) && (zoneMode == 0))
			{
				loadExt = "tp2";
			}
			else
			{
				loadExt = "tpl";
			}
		}
		
		// A cancelled dialog returns; otherwise the path's last three characters must match the
		// extension ignoring case, so "zones.TPL" is accepted for "tpl".
		if((zf = app.getFile(loadExt, 0)) == null)
		{
			return;
		}
		else
		{
			str = zf.getPath();
			len = str.length();

			if(!str.substring(len - 3, len).equalsIgnoreCase(loadExt))
			{
				str = new String("Wrong Template File");
				app.showMsg((saveFail + str), MKIIApp.MSG_ERROR);
				return;
			}
		}

		try
		{
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PolicyEngine.assertPermission(0);

			// The file and the object stream header are opened before the overwrite question, so
			// an unreadable file fails before the user is asked.
			FileInputStream fin = new FileInputStream(zf);
			ObjectInputStream oin = new ObjectInputStream(fin);

			if(app.showMsg(ZoneTemplateLoad, MKIIApp.MSG_YNC) == MKIIApp.MSG_YES)
			{
				//	Load the switch wwn and the message vector
				//
				//
				while(true)
				{
					// Each record is a switch WWN, a port count and a vector of requests, and a
					// WWN of -1 ends the list; the || short-circuits, so no port count is read
					// after the terminator.
					if(((loadWWName = oin.readLong()) == -1) || ((ports = (int)oin.readLong()) == -1))
					{
						break;
					}

					sw = topology.getSwitchByWWName(loadWWName);

					loaded = true;

					// saveZone stores one vector of UtilMsg per switch.
					vv = (Vector)oin.readObject();

					reported = false;

					for(mm=0; mm < vv.size(); mm++)
					{
						zoneMsg = (UtilMsg)vv.elementAt(mm);
						byte[] msgData = zoneMsg.getMsgData();

						// A switch not found by WWN is matched by the address read from offset 4
						// of the message data, and only if its port count equals the recorded one;
						// once matched it is used for the rest of the vector.
						if(sw == null)
						{
							//	Fall back to matching the switch by its address
							tt = UtilMsg.decodeInt(msgData, 4);
							sw0 = topology.getSwitchByAddr(tt);
							// Unmatched messages are skipped, with locFail shown at most once per
							// record.
							if((sw0 == null) || (sw0.totalPorts != ports))
							{
								if(!reported)
								{
									app.showMsg(locFail, MKIIApp.MSG_ERROR);
									reported = true;
								}
								continue;
							}
							sw = sw0;
						}

						zoneMsg.queueMsg(sw, this);
					}

					// Each matched switch also gets the follow-up requests queued after its
					// replayed messages.
					if(sw != null)
					{
						UtilMsg msg1 = new UtilMsg((byte)48,48,0x00);
						msg1.queueMsg(sw, this);

						if(sw.isS4_2())
						{
							UtilMsg msg2 = new UtilMsg((byte)48,52,0x00);
							msg2.queueMsg(sw, this);
						}

						if(isS4_3 == false)
						{
							UtilMsg msg3 = new UtilMsg((byte)48,16,4);

							sw.hasTopology = false;
							sw.startPort = 0;
							msg3.getMsgData()[20] = 0;
							msg3.queueMsg(sw, this);
						}
					}
				}
			}

			// Reads each type's zone count followed by zoneSize + 1 descriptions, slot 0 (orphan)
			// included, mirroring the tail written by saveZone.
			if(loaded)
			{
				//	Read in the zone size and descriptions
				//
				//
				for (mm=0; mm < zoneTypes.length; mm++)
				{
					zoneSize[mm] = oin.readInt();
					for(ll=0; ll <= zoneSize[mm]; ll++)
					{
						setZoneDesc((String)oin.readObject(), mm, ll);
					}
				}
				// Marks the restored zoning for a backup offer.
				wwnBackup = true;
			}

			oin.close();
			fin.close();

			// A template the user declined is neither restored nor saved
			if(app.msgStatus == 3)
			{
				return;
			}

			// Reloads both combos, schedules a fabric re-read and saves the application state.
			loadZone(true, true);
			needsRefresh = true;
			app.showStatus(zoneRest, Color.green);

			app.saveAll(null, topology, true);
		}
		catch(EOFException eof)
		{
		}
		catch(StreamCorruptedException ste)
		{
			str = "\n Hint : Selected File may not fit in this current zone";
			app.showMsg((saveFail + ste.toString() + str), MKIIApp.MSG_ERROR);
		}
		catch(FileNotFoundException fnf)
		{
			app.showMsg(" The file specified was either\n "+
						" an invalid file or \n the file was not found. ", MKIIApp.MSG_ERROR);
		}
		catch (Exception e)
		{
			app.showMsg(saveFail, MKIIApp.MSG_ERROR);
		}
	}
	//***********************************************************************
	// Method   : loadZone
	// Purpose  : Zone change (type, state) loader and loads the tree view
	//			  with the new information.  Objects of switches and
	//			  name server devices are added to the tree.
	// Arguments: boolean forceResize, boolean levelZoneIdx
	//	: forceResize rebuilds the zone index dropdown
	//	:  levelZoneIdx rebuilds the hard zone view dropdown
	//***********************************************************************
	private void loadZone(boolean forceResize, boolean levelZoneIdx)
	{
		int zt, tz=0, selected, wwnSel = 0;
		boolean hzoneCheck;
		Switch s;
		NameServer ns;

		// Same type derivation as the other handlers; selectedZoneType keeps the raw combo index.
		if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
		{
			zt = SEGLOOP;
		}
		else
		{
			zt = cbZoneType.getSelectedIndex();
			selectedZoneType = cbZoneType.getSelectedIndex();
		}

		// With exactly two switches, every load reports a split hard zone in the status bar and
		// log.
		if (topology.getSwitchCount() == 2)
		{
			if(isBrokenZone())
			{
				app.writeLog(brokenHardZoneStr);

				app.showStatus(brokenHardZoneStr, Color.yellow);
			}
		}

		if (isMultiStage)
		{
			if (!isS4_3)
			{
				zt++;
			}
		}

		// Cleared here; receiveResponse raises it again when more zones arrive.
		doLoadResize = false;

		// While updateComplete is false the combos stay disabled after the busy cursor set them
		// so.
		if(updateComplete == true)
		{
			setHZViewEnable();
		}

		if(updateComplete == true)
		{
			cbZoneType.setEnabled(true);
		}

		// Rebuilds the zone number list and keeps the selection if it is still in range, otherwise
		// returns to orphan; e.g. zone 5 with the count now 3 gives 4 items, so orphan is
		// selected.
		if (forceResize)
		{
			selected = cbZoneNumber.getSelectedIndex();

			if(selected == -1)
			{
				selected = 0;
			}

			// Disabled during the rebuild and left disabled while a deferred reload is still
			// pending.
			cbZoneNumber.setEnabled(false);

			cbZoneNumber.removeAll();

			cbZoneNumber.addItem(orphan);

			for(tz=0; tz < zoneSize[zt]; tz++)
			{
				cbZoneNumber.addItem(Integer.toString(tz+1));
			}

			if(selected >= cbZoneNumber.getItemCount())
			{
				selected = 0;
			}

			cbZoneNumber.select(selected);

			if(updateComplete == true)
			{
				cbZoneNumber.setEnabled(!needsZoneLoad);
			}
		}

		// The hard zone view list is built from the Hard zone count, whatever type is shown.
		if (levelZoneIdx)
		{
			selected = cbHZIndex.getSelectedIndex();

			if(selected == -1)
			{
				selected = 0;
			}

			cbHZIndex.setEnabled(false);

			cbHZIndex.removeAll();

			cbHZIndex.addItem(orphan);

			for(tz=0; tz < zoneSize[0]; tz++)
			{
				cbHZIndex.addItem(Integer.toString(tz+1));
			}

			if(selected >= cbHZIndex.getItemCount())
			{
				selected = 0;
			}

			cbHZIndex.select(selected);
			
			if(updateComplete == true)
			{
				setHZViewEnable();
			}
		}

		treePanel.clearTree();

		tz = cbZoneNumber.getSelectedIndex();

		// Adds the SL offset, so for SL tz 1 is the orphan view and tz 2 is zone 1.
		if (zt == SEGLOOP) tz++;

		// Hard-zone context as a one-hot mask: tz 0 gives 0, 1 gives 1, 2 gives 2, 3 gives 4. Hard
		// zones use the shown zone itself; other types use the cbHZIndex selection.
		if(zt == 0)
		{
			wwnSel = (1 << tz)/2;
		}
		else
		{
			wwnSel = (1 << cbHZIndex.getSelectedIndex())/2;
		}

		// Skips 64-port switches and, outside S4_3, switches in a non-zero stage.
		for(int mm=0; (s = topology.getSwitchAt(mm)) != null; mm++)
		{
			if(s.isSwitch64() || ((s.stageType != 0) && !isS4_3))
			{
				continue;
			}

			// NameServer zoning in WWN mode lists devices rather than ports, and the switch is
			// added only if it has name-server entries.
			if ((zt == 2) && (s.zoningMode == 1))
			{
				if (s.nameServerTotalSize() > 0)
				{
					treePanel.addPeer(s);
				}

				// Offline switches and those in PROM mode appear without children.
				if ((s.getState() == Switch.SWITCH_OFFLINE) || (s.isPromMode()==true))
				{
					continue;
				}

				for(int nn=0; (ns = s.nameServerGetAllAt(nn)) != null; nn++)
				{
					// Lists devices with a WWN that are either unattached to a port or in the
					// selected hard-zone context.
					if((ns.portWWName != 0) && ((ns.portNumber == -1) || (ns.hardZone == wwnSel)))
					{
						// Bit 0 of the device zone value marks membership and bit 1 is passed as
						// the last tree flag. In the orphan view tz - 1 is -1, and a device is
						// listed only when its value is non-zero; orphan entries cannot be
						// selected.
						int nsIndex = ns.getDeviceNsZone(tz-1);

						if ((nsIndex != 0) || (tz > 0))
						{
							treePanel.addSubItem(ns, ((nsIndex & 1) != 0), false, ((nsIndex & 2) != 0));

							if (tz == 0)	// At orphan time, don't select anything!
							{
								treePanel.dontSelect(ns);
							}
						}
					}
				}
				continue;
			}

			treePanel.addPeer(s);

			// Offline switches and those in PROM mode appear as peers with no ports.
			if ((s.getState() == Switch.SWITCH_OFFLINE) || (s.isPromMode() == true))
			{
				continue;
			}

			for (int i = 0; i < s.totalPorts; i++)
			{
				boolean inz, zt_otherz, zt_inz;
				int portZone;

				// True for type 6 ports whose number is not a multiple of four, e.g. port 5 (5 & 3
				// = 1) but not port 4; such ports cannot be selected in the Broadcast and
				// NameServer views.
				hzoneCheck = (s.getPortType(i) == 6 &&
					(i & 3) != 0);

				// The orphan view (tz 0, or tz 1 for SL) lists only ports with no device zone of
				// this type and gives them no zone bits.
				if (tz != 0 && (tz != 1 || zt != SEGLOOP))
				{
					portZone = s.getPortZone(zt, tz - 1, i);
				}
				else
				{
					portZone = 0;
					if (s.getDeviceZone(zt, i) != 0)
					{
						continue;
					}
				}

				int ptyp = s.getPortType(i);
				int pmode = s.getPortMode(i);
				int wnz = s.getDeviceZone(0, i);

				inz = (portZone & 1) != 0;
				zt_otherz = (portZone & 2) != 0;

				zt_inz = false;

				//	Mark ports that already belong to another segmented loop zone
				if ((zt == SEGLOOP) && (tz != 1))
				{
					// Checks SL zones numbered 2 to zoneSize + 1 other than the shown one.
					for (int cc = 2; (cc <= (zoneSize[zt] + 1)) && (zt_inz == false); cc++)
					{
						if ((cc != tz) && ((s.getPortZone(zt, cc - 1, i) & 1) != 0))
						{
							zt_inz = true;
						}
					}
				}

				// Hard view lists every port; a port cannot be selected in the orphan view or when
				// its hard-zone context is non-zero and differs from wwnSel (zt_inz is only
				// computed for SL).
				if(zt == 0)
				{
					PortInfo pif = new PortInfo(app, s, i);
					treePanel.addSubItem(pif, inz, zt_inz, zt_otherz);

					if ((tz == 0) || (zt_inz == true) ||
						((wnz != wwnSel) && (wnz != 0)))
					{
						treePanel.dontSelect(pif);
					}
				}
				else if (zt == SEGLOOP)
				{
					// SL lists only ports of the selected context in port mode 3 or 4; type 3
					// ports are shown unmarked and cannot be selected, nor can ports already in
					// another SL zone or any port in the orphan view.
					if((wnz == wwnSel) && ((pmode == 4) || (pmode == 3)))
					{
						PortInfo pif = new PortInfo(app, s, i);

						if(ptyp == 3)
						{
							zt_otherz = false;
							inz = false;
						}

						treePanel.addSubItem(pif, inz, zt_inz, zt_otherz);

						if(ptyp == 3 || zt_inz == true || tz == 1)
						{
							treePanel.dontSelect(pif);
						}
					}
				}
				else
				{
					// Broadcast and NameServer in port mode list ports of the selected context
					// except type 4; type 3 ports, hzoneCheck ports and the orphan view cannot be
					// selected.
					if((wnz == wwnSel) && (ptyp != 4))
					{
						PortInfo pif = new PortInfo(app, s, i);
						treePanel.addSubItem(pif, inz, false, zt_otherz);
						if((ptyp == 3) || (tz == 0) || (hzoneCheck == true))
						{
							treePanel.dontSelect(pif);
						}
					}
				}
			}
		}

		treePanel.layoutTree();
		treePanel.repaint();
		topoZone.repaint();
	}

	//***********************************************************************
	// Method   : logZoningAddsAndRemoves
	// Purpose  : This is supposed to tell us if there are any NEW zones added or some old ones
	//			  removed to try and make sure that everything is logged right.
	// Arguments: Switch s, int zoneType
	//	: 0=Hard, 1=Broadcast, 2=Name Server, 3=Segmented Loop
	//	:
	//***********************************************************************
	public void logZoningAddsAndRemoves(Switch s, int zoneType)
	{
		String msg;

		// With no baseline the current count becomes the baseline, so nothing is logged.
		if(initialZoneSize[zoneType] < 0)
		{
			initialZoneSize[zoneType] = zoneSize[zoneType];
		}

		// Example: baseline 2, count 5 logs "3 zones are being added", baseline 3, count 2 logs "1
		// zone is being cleared".
		if (zoneSize[zoneType] != initialZoneSize[zoneType])
		{
			if (zoneSize[zoneType] > initialZoneSize[zoneType])
			{
				int diff = zoneSize[zoneType] - initialZoneSize[zoneType];
				String one_zone_str = " zone is ";
				String multi_zone_str = " zones are ";
				String choice_str = multi_zone_str;

				if(diff == 1)
				{
					choice_str = one_zone_str;
				}

				msg = "Switch [" + s.getName() + "] " + diff + choice_str + "being added to " +
						zoneSmTypes[zoneType] + " zoning to bring the total number of zones to " +
						zoneSize[zoneType];

				app.writeLog(msg);
			}
			else
			{
				int diff = initialZoneSize[zoneType] - zoneSize[zoneType];
				String one_zone_str = " zone is ";
				String multi_zone_str = " zones are ";
				String choice_str = multi_zone_str;

				if(diff == 1)
				{
					choice_str = one_zone_str;
				}

				msg = "Switch [" + s.getName() + "] " + diff + choice_str + "being cleared from " +
						zoneSmTypes[zoneType] + " zoning to bring the total number of non-empty zones to " +
						zoneSize[zoneType];

				app.writeLog(msg);
			}
		}

		// The reset means that within one apply only the first switch with zone data for this type
		// logs the count change; later switches find no baseline.
		if(initialZoneSize[zoneType] >= 0)
		{
			initialZoneSize[zoneType] = -1;
		}
	}




	//***********************************************************************
	// Method   : logZoningChangesToBeApplied
	// Purpose  : Log the ports being added to or removed from each zone type,
	//			  along with zone count and description changes.
	// Arguments: Switch s
	//***********************************************************************
	public void logZoningChangesToBeApplied(Switch s)
	{

		int ii, zoneType;
		String msg;
		byte[][] zoneBits;
		byte[][] zoneTargetBits;

		for(zoneType=0; zoneType < zoneTypes.length; zoneType++)
		{
			// Types 0 to 2 keep bitmaps per zone of eight bytes, eight ports per byte; SL keeps
			// one zone number per port.
			if(zoneType <=2)
			{
				zoneBits = s.getZoneData(zoneType);
				zoneTargetBits = s.getZoneTData(zoneType);

				if((zoneBits == null) || (zoneTargetBits == null))
				{
					continue;
				}

				logZoningAddsAndRemoves(s, zoneType);

				ii = 0;

				try
				{
					// Zone index ii in the bitmap is zone number ii + 1 in the combos and
					// description slots.
					for(ii=0; ii < zoneSize[zoneType]; ii++)
					{
						// Zone ii+1 holds the bits of index ii; descriptions are numbered from 1
						logZoningDescChanges(s, zoneType, ii+1);

						// Only bytes whose target is non-zero are compared.
						for(int kk=0; kk < 8; kk++)
						{
							if(zoneTargetBits[ii][kk] != 0)
							{
								byte ll = (byte)((zoneTargetBits[ii][kk])^(zoneBits[ii][kk]));

								for(int jj=0; jj < 8; jj++)
								{
									// Port number is kk * 8 + jj + 1, e.g. byte 2, bit 3 is port
									// 20; for bit 7 the mask byte is negative, but & on the
									// sign-extended bytes still isolates that bit.
									byte mm = (byte)(1 << (jj & 0x07));

									// A differing bit that is clear now means the port is added,
									// and one set now means it is removed.
									if((ll & mm) != 0)
									{
										if((zoneBits[ii][kk] & mm) == 0)
										{
											msg = "Switch [" + s.getName() + "] Port " + Integer.toString((kk*8)+(jj+1)) +
													" is being added to " + zoneSmTypes[zoneType] + " zone " +
													(Integer.toString(ii+1));
											app.writeLog(msg);
										}
									}
									else
									{
										if((zoneBits[ii][kk] & mm) != 0)
										{
											msg = "Switch [" + s.getName() + "] Port " + Integer.toString((kk*8)+(jj+1)) +
													" is being removed from " + zoneSmTypes[zoneType] + " zone " +
													(Integer.toString(ii+1));
											app.writeLog(msg);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			else	// Segmented loop
			{
				// Any exception in the bitmap loop above ends logging for that type and moves on.
				int[] slZoneBits = s.getSLZoneData();
				int[] slZoneTargetBits = s.getSLZoneTData();

				if((slZoneBits == null) || (slZoneTargetBits == null))
				{
					continue;
				}

				logZoningAddsAndRemoves(s, zoneType);

				for(int ii1 = 0; ii1 < s.totalPorts; ii1++)
				{
					// Here the description check runs for each port index from 0 to totalPorts -
					// 1.
					logZoningDescChanges(s, zoneType, ii1);

					if(slZoneBits[ii1] != slZoneTargetBits[ii1])
					{
						int intvalue = ii1+1;

						// A target of 0 logs a removal from the current zone; a target of 65535 or
						// below 1 is not logged as an add.
						if(slZoneTargetBits[ii1] == 0)
						{
							msg = "Switch [" + s.getName() + "] Port " + (intvalue) +
							" is being removed from Segmented Loop " + slZoneBits[ii1];
							app.writeLog(msg);
						}
						else
						{
							if((slZoneTargetBits[ii1] != 65535) && (slZoneTargetBits[ii1] > 0))
							{
								msg = "Switch [" + s.getName() + "] Port " + (intvalue) +
								" is being added to Segmented Loop " + slZoneTargetBits[ii1];
								app.writeLog(msg);
							}
						}
					}
				}
			}
		}
	}

	//***********************************************************************
	// Method   : logZoningDescChanges
	// Purpose  : This method is more meant for logging the zone description changes in the log tab
	//			 Saves even the new ones after the new ones are applied to the switch
	// Arguments:
	//***********************************************************************
	public void logZoningDescChanges(Switch s, int zoneType, int zoneIndex)
	{
		String zoneNewDesc;
		String zoneSavedDesc;
		String msg;

		// When current and saved descriptions differ the change is logged and the saved copy
		// advances, so each change is logged once.
		zoneNewDesc = getZoneDesc(zoneType,zoneIndex);
		zoneSavedDesc = getSavedZoneDesc(zoneType,zoneIndex);
		if(zoneNewDesc.equals(zoneSavedDesc) == false)
		{
			msg = "Switch [" + s.getName() + "] Description for " + zoneSmTypes[zoneType] +
					" zone " + (Integer.toString(zoneIndex)) + " is being changed to:  " +
					zoneNewDesc;
			app.writeLog(msg);
			setSavedZoneDesc(zoneNewDesc, zoneType, zoneIndex);

		}
	}

	//***********************************************************************
	// Method   : pollBackupStatus
	// Purpose  : Request the zoning backup status of the switches
	// Arguments: none
	//	:
	//***********************************************************************
	private void pollBackupStatus()
	{
		Switch sw;
		int si;

		// Runs on every rescan zone pass; switches in WWN zoning mode are asked for their backup
		// status, and the replies (extended command 19) may set needsRepaint.
		for(si=0; (sw = topology.getSwitchAt(si)) != null; si++)
		{
			if((sw.isSwitch64() == true))
			{
				continue;
			}

			if(sw.zoningMode == 1)
			{
				(new UtilMsg((byte)48,19,0)).queueMsg(sw, this);
			}
		}
	}

	//***********************************************************************
	// Method   : receiveResponse
	// Purpose  : Response message handler from the message queue
	// Arguments: UtilMsg msg
	//	:
	//***********************************************************************
	public void receiveResponse(UtilMsg msg)
	{
		boolean zadded;
		byte eCmd, bCmd;
		int zm, tzi, tt, zt;
		boolean st;
		Switch sw;

		bCmd = msg.getRspCommand();
		eCmd = msg.getRspExtCommand();
		st = msg.getRspStatusFlag();
		sw = msg.getSwitch();

		//	Index into requestText for the log messages
		//
		//
		switch(eCmd)
		{
			// Maps the extended command to a requestText index, used only for log messages.
			case 38:
				zm = 0;
				break;
			case 42:
				zm = 1;
				break;
			case 45:
			case 60:
				zm = 2;
				break;
			case 121:
				zm = 3;
				break;
			case 44:
				zm = 4;
				break;
			case 41:
				zm = 5;
				break;
			case 58:
				zm = 6;
				break;
			case 120:
				zm = 7;
				break;
			case 47:
			case 64:
				zm = 8;
				break;
			default:
				zm = 9;
				break;
		}

		// A base command of -1 or an invalid switch goes to the error branch at the end.
		if((bCmd != -1) && !msg.switchInvalid())
		{
			// Zone data replies: 38 Hard, 42 Broadcast, 45 or 60 NameServer, 121 SL, matching the
			// requests sent by sendRequest.
			if((eCmd == 38) || (eCmd == 42) || (eCmd == 45) || (eCmd == 60) || (eCmd == 121))
			{
				//	Zone data received
				//
				//
				zadded = false;

				if(eCmd == 38)
				{
					tzi = 0;
				}
				else if(eCmd == 42)
				{
					tzi = 1;
				}
				else if((eCmd == 45) || (eCmd == 60))
				{
					tzi = 2;
				}
				else
				{
					tzi = SEGLOOP;
				}

				// The switch stores the data and returns a zone index that may raise the count.
				tt = sw.saveZone(msg, eCmd);

				if (sw.zoningMode == 1)
				{
					sw.nameServerZoneUpdate();
				}

				if(zoneSize[tzi] <= tt)
				{
					// Non-SL counts become tt + 1 and SL counts tt, e.g. a Hard reply giving 3
					// with a count of 2 raises the count to 4.
					zoneSize[tzi] = (tzi == SEGLOOP)? tt : (tt + 1);
					zadded = true;
				}

				// Converts back to the combo index before comparing with the selected type.
				if (isMultiStage)
				{
					if (!isS4_3)
					{
						tzi--;
					}
				}

				// Reloads only when the screen is active and the reply's type is the one shown;
				// the reload itself is deferred to rescan.
				if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
				{
					if (isActive && (tzi == SEGLOOP))
					{
						if (zadded)
						{
							doLoadResize = true;
						}

						needsZoneLoad = true;
					}
				}
				else
				{
					// Needs a rebuild of the number list only when the count grew.
					if(isActive && (tzi == cbZoneType.getSelectedIndex()))
					{
						if(zadded) doLoadResize = true;
						needsZoneLoad = true;
					}
				}
			}
			else if((eCmd == 44) || (eCmd == 41) || (eCmd == 58) || (eCmd == 120) || (eCmd == 47) || (eCmd == 64))
			{
				//	Zone set acknowledged
				//
				//
				if((eCmd == 41) || (eCmd == 58))
				{
					zt = 0;
				}
				else if(eCmd == 44)
				{
					zt = 1;
				}
				else if((eCmd == 47) || (eCmd == 64))
				{
					zt = 2;
				}
				else
				{
					zt = 3;
				}

				// A set acknowledgement with the status flag set reports the type's error and
				// leaves badStat for applyZoneChanges to act on.
				if(st)
				{
					app.showStatus(errZoning[zt], Color.red);
					String tstr = "Switch [" + sw.getName() + "] Bad status was detected while performing " + requestText[zm] + " : " + zoneErr;
					app.writeLog(tstr);
					zntype = zt;
					badStat = true;
				}
				else
				{
					// Counts down the requests queued by applyZoneChanges; the last
					// acknowledgement for a type schedules a re-read and clears the switch's
					// pending zoning for it.
					if(--sw.zoneMsgs[zt] == 0)
					{
						needsRefresh = true;
						sw.clearZoning(zt);
					}
				}
			}
			else if(eCmd == 16)
			{
				// Topology arrives in pages; while hasTopology is false the next page is requested
				// from sw.startPort.
				sw.saveTopology(msg);

				if(sw.hasTopology == false)
				{
					UtilMsg tmsg = new UtilMsg((byte)48,16,4);
					tmsg.getMsgData()[20] = (byte)(sw.startPort);
					tmsg.queueMsg(sw, this);
				}
			}
			else if(eCmd == 19)
			{
				// Repaint is scheduled only when saveBackupStatus returns true.
				if(sw.saveBackupStatus(msg) == true)
				{
					needsRepaint = true;
				}
			}
		}
		else
		{
			//	Something bogus happened
			//
			//
			sw.topology.timeoutSwitch(msg);

			// If an apply was in progress, the screen is unlocked and the failure logged.
			if(tbtoggle)
			{
				if(isActive)
				{
					app.toggleToolbar(true);
					app.activateButton(3, false);
					app.activateButton(2, false);
					app.activateButton(4, false);

					treePanel.enableClicks(true);
					tbtoggle = false;
				}

				app.showStatus(zoneErr, Color.red);

				if(bCmd == -1)
				{
					app.writeLog("Switch [" + sw.getName() + "] A timeout message was received while " + "performing " + requestText[zm] + " : " + zoneErr);
				}

				msg.switchInvalid();
				app.writeLog("Switch [" + sw.getName() + "] An switch invalid message was received " + "while performing " + requestText[zm] + " : " + zoneErr);
			}
		}
	}

	//***********************************************************************
	// Method   : rescan
	// Purpose  : Rescan message loop
	// Arguments: long timer
	//	:
	//***********************************************************************
	public void rescan(long timer)
	{
		Switch sw;

		// Runs only while the screen is active.
		if(!isActive)
		{
			return;
		}
		
		Fab.lastTimer = timer;
		
		long currentTime = System.currentTimeMillis();
		// Ends the busy state UPDATE_TIME milliseconds after activation.
		if( (updateComplete == false) && (currentTime - activeTime > UPDATE_TIME ) )
		{
			setBusyCursorEnabled(false);
			updateComplete = true;
		}

		// For VENDOR_SUN a missing entry switch shows the offline error and clears the topology,
		// on each tick while it is missing.
		if(app.getVendor() == MKIIApp.VENDOR_SUN)
		{
			Topology topo;

			topo = MKIIApp.getAppTopology(0);

			sw = topo.getFabricNetSwitch();

			if (sw == null)
			{
				app.showMsg(Topology.swOffline, MKIIApp.MSG_ERROR);
				try
				{
					app.clearTopology(topo);
				}
				catch (NullPointerException npe)
				{
				}
			}
		}

	
		lastUpdate = timer;

		// Zone passes run at most once per UPDATE_WAIT of the timer, in this order: poll backup
		// status, re-read if needed, repaint if needed, then any deferred reload.
		if (zoneUpdate < timer)
		{
			zoneUpdate = timer + UPDATE_WAIT;
			pollBackupStatus();

			if(needsRefresh)
			{
				sendRequest();
			}

			if(needsRepaint)
			{
				needsRepaint = false;
				topoZone.repaint();
			}

			if(needsZoneLoad)
			{
				needsZoneLoad = false;
				// Deferred reload from receiveResponse, rebuilding both lists only when zones were
				// added, then unlocks tree clicks and the toolbar.
				loadZone(doLoadResize, doLoadResize);
				treePanel.enableClicks(true);
				if(tbtoggle)
				{
					app.toggleToolbar(true);
					app.activateButton(3, false);
					app.activateButton(2, false);
					app.activateButton(4, false);
				}

				tbtoggle = false;
			}
		}

		//	Update utilmgmt graphs if active
		//
		//
		if(bwUpdate < timer && !viewMenuItems[1].isEnabled() && app.getVendor() != MKIIApp.VENDOR_SUN)
		{
			// In the load balance view, refreshes link statistics every BANDWIDTH_TIMER units and
			// redraws the links directly instead of scheduling a repaint.
			bwUpdate = timer + BANDWIDTH_TIMER;
			topology.scanLinkPortsStats();

			Graphics gr = topoZone.getGraphics();
			topoZone.paintLinks(gr,0,0);
			if(gr != null)	gr.dispose();
		}
	}

	//***********************************************************************
	// Method   : saveZone
	// Purpose  : Save zone and messages to file system
	// Arguments: none
	//	:
	//***********************************************************************
	private void saveZone()
	{
		File zf = null;
		Switch sw;
		int zt, zz, ss;
		UtilMsg msg;
		Vector msgs;

		//	Grab a file
		//
		//

		sw = topology.getFabricNetSwitch();

		// Extension rule shared with loadSavedZone and the template delete.
		if(sw != null)
		{
			int currMode = sw.getChassisMode();
			int zoneMode = sw.getSLZoningFlag();

			if ((currMode == 1) && (zoneMode == 0))
			{
				fileExt = "tp2";
			}
			else
			{
				fileExt = "tpl";
			}
		}

		// Mode 1 is used only when saving; load and delete pass 0.
		if((zf = app.getFile(fileExt, 1)) == null)
		{
			return;
		}

		try
		{
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
			PolicyEngine.assertPermission(0);

			FileOutputStream fos = new FileOutputStream(zf);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			//	Save the switch wwn and the message vector
			//
			//
			for(ss=0; (sw = topology.getSwitchAt(ss)) != null; ss++)
			{
				// Each non-64-port switch record is its WWN and port count as longs followed by a
				// vector of requests, the layout loadSavedZone reads back.
				if((sw.isSwitch64() == true))
				{
					continue;
				}

				oos.writeLong(sw.getWWName());
				oos.writeLong(sw.totalPorts);
			

				// Requests are drawn with fromDevice true for all four types; each gets
				// queueStart(sw) but is stored, not queued.
				sw.clearZoningOffsets();
				msgs = new Vector();

				for(zz = 0; zz < zoneTypes.length; zz++)
				{

					while(sw.zoningComplete(zz) == false)
					{
						msg = sw.getZoningRequest(zz, true);
					
						if(msg != null)
						{
							msg.queueStart(sw);
							msgs.addElement(msg);
						}
					}
				}

				oos.writeObject(msgs);
			}

			// Terminator record that ends the switch list in loadSavedZone.
			oos.writeLong(-1);

			//	Save the current zone data.  This is needed to
			//	 recreate server information to match the zoning
			//
			//
			for (zt=0; zt < zoneTypes.length; zt++)
			{
				// Each type's count is followed by zoneSize + 1 descriptions, slot 0 included.
				oos.writeInt(zoneSize[zt]);

				for(zz=0; zz <= zoneSize[zt]; zz++)
				{
					oos.writeObject(getZoneDesc(zt,zz));
				}
			}

			oos.close();
			fos.close();
			app.showStatus(zoneSave, Color.green);
		}
		catch(Exception e)
		{
			// Any failure while opening or writing the file is reported with saveFail.
			app.showMsg(saveFail, MKIIApp.MSG_ERROR);
		}
	}

	//***********************************************************************
	// Method   : screenActive
	// Purpose  : Message handler for screen access (gaining or losing focus)
	// Arguments: Container source, boolean b
	//	:
	//***********************************************************************
	public void screenActive(Container source, boolean b)
	{
		int zType;
		boolean qGraphs;

		scrolling = true;
		// Scroll state is reset on every activation change.
		oldX = scrollX = oldY = scrollY = 0;

		isZoneVisited = true;

		wwngrp = ((topology.znmd == 1) ? true : false);
		portgrp = ((topology.znmd == 0) ? true : false);		

		this.isActive = b;

		if(b)
		{
			Switch nsw = topology.getFabricNetSwitch();

			if(nsw != null && nsw.flashRev > 0)
			{
				String tstr = Integer.toHexString(nsw.flashRev);
				if(Character.isLetter(tstr.charAt(0)))
				{
					tstr = tstr.substring(1);
				}
				if(tstr.length()>=3)
				{
					flashVerStr = tstr.substring(0,3);
				}
				else
				{
					flashVerStr = "000";
				}
			}
			else
			{
				flashVerStr = "000";
			}

			// Input stays locked with the busy cursor until rescan sees UPDATE_TIME elapse.
			activeTime = System.currentTimeMillis();

			setBusyCursorEnabled(true);
			
			updateComplete = false;
			
			// Registers for topology callbacks.
			topology.setTopoListener(this);

			app.showStatus(enterStr, Color.white);

			if (source != null)
			{
				previous = source;
			}

			// Assumes S4_3 until some active, non-64-port switch reports isS4_2.
			isS4_3 = true;	// Assume is S4.3

			qGraphs = ((loadGraphs.size() == 0)? true : false);

			Switch sw;

			for (int ss = 0; (sw = topology.getSwitchAt(ss)) != null; ss++)
			{
				Link ll;

				if ((sw.getState() == Switch.SWITCH_ACTIVE) && !sw.isSwitch64())
				{
					if (sw.isS4_2() == true)
					{
						isS4_3 = false;
					}

					// Links that already have a graph are skipped, so each link gets one graph,
					// placed in the row matching its link index.
					if (qGraphs)
					{
						for(int ids=0; (ll = topology.getLinkAt(ids)) != null; ids++)
						{
							if(ll.tGraph == null)
							{
								ll.tGraph = new Graph4(GRAPHWIDTH,GRAPHHEIGHT);
								ll.tGraph.lockSize();
								ll.tGraph.setTitle(ll.name);
								ll.tGraph.setNoDelta(true);
								graphPanel.add(ll.tGraph, new GridBagConstraints(0,ids,1,1,1.0,1.0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(0,10,0,0),0,0));
							}
						}
					}
				}
			}

			// Item count taken before any rebuild, used to tell whether the combo lacks types.
			zType = cbZoneType.getItemCount();
			// Reads switch 0, so the topology must hold at least one switch.
			isMultiStage = topology.getSwitchAt(0).isMultiStage();

			// S4_3 lists all four types, or SL only, and keeps the previous selection when still
			// valid.
			if(isS4_3 == true)
			{
				int zone = cbZoneType.getSelectedIndex();
				cbZoneType.removeAll();
				if((app.getVendor() != MKIIApp.VENDOR_SUN) || (isSLZoneMode() == false))
				{
					for(int ii=0; ii < zoneTypes.length; ii++)
					{
						cbZoneType.addItem(zoneTypes[ii]);
					}
					if (zone >= 0 && zone < zoneTypes.length)
					{
						cbZoneType.select(zone);
					}
					else
					{
						cbZoneType.select(0);
					}
				}
				else
				{
					cbZoneType.addItem(zoneTypes[SEGLOOP]);
					cbZoneType.select(0);
				}
				loadZone(true, true);
			}
			else
			{
				// Multistage without S4_3 lists only Broadcast and NameServer and selects
				// NameServer, which the +1 offset maps to type 2.
				if(isMultiStage)
				{
					cbZoneType.removeAll();
					if((app.getVendor() != MKIIApp.VENDOR_SUN) || (isSLZoneMode() == false))
					{
						for(int ii=1; ii < zoneTypes.length - 1; ii++)
						{
							cbZoneType.addItem(zoneTypes[ii]);
						}
						cbZoneType.select(1);
					}
					else
					{
						cbZoneType.addItem(zoneTypes[SEGLOOP]);
						cbZoneType.select(0);
					}
					loadZone(true, true);
				}
				else
				{
					// Single-stage without S4_3 rebuilds only when the combo lacks types,
					// otherwise selects NameServer once on first activation.
					if (zType < zoneTypes.length)
					{
						cbZoneType.removeAll();

						if((app.getVendor() != MKIIApp.VENDOR_SUN) || (isSLZoneMode() == false))
						{
							for(int ii=0; ii < zoneTypes.length; ii++)
							{
								cbZoneType.addItem(zoneTypes[ii]);
							}
							cbZoneType.select(2);
						}
						else
						{
							cbZoneType.addItem(zoneTypes[SEGLOOP]);
							cbZoneType.select(0);
						}
						loadZone(true, true);
					}
					else
					{
						if (inited == false)
						{
							cbZoneType.select(2);
							loadZone(true, true);
						}
					}
				}
			}
			inited = true;

			if(!descEditActive)
			{
				app.activateButton(7, true, admPrev);
				app.activateButton(8, true, admNext);
			}

			// Enables toolbar buttons 0 to 6 except 2, 3 and 4.
			for(int ii=0; ii <= 6; ii++)
			{
				app.activateButton(ii, (ii != 2) && (ii != 3) && (ii != 4));
			}

			Switch fsw = topology.getFabricNetSwitch();

			// Backup WWN Zoning is enabled only for VENDOR_EMC and only when the entry switch is
			// in WWN zoning mode.
			if(app.getVendor() == MKIIApp.VENDOR_EMC)
			{
				specialMenuItems[3].setEnabled((fsw != null) && (fsw.zoningMode == 1));
			}
			else
			{
				specialMenuItems[3].setEnabled(false);
			}

			for(int ii=0; ii < specialMenuItems.length; ii++)
			{
				app.specialMenu.add(specialMenuItems[ii]);
			}

			for(int ii=0; ii < viewMenuItems.length; ii++)
			{
				app.viewMenu.add(viewMenuItems[ii]);
			}

			if(app.getVendor() == MKIIApp.VENDOR_SUN)
			{
				viewMenuItems[0].setEnabled(false);
				viewMenuItems[1].setEnabled(false);
			}

			// Resumes an edit left open when the screen was deactivated.
			if(editDescPressed)
			{
				bDone.setEnabled(true);
				zoneInfo.setText(zoneInfoStr);
			}

			app.setFabricOpenMenuEnabled(false);

			// Starts the first read of zone data from the fabric.
			sendRequest();

			app.toolBar.setTitle(title);
		}
		else
		{
			app.resetViewMenu();
			app.specialMenu.removeAll();

			// On leaving with WWN changes, a YES runs backupWWNZoning once per switch in the
			// topology, each time through the entry switch.
			if((app.getVendor() == MKIIApp.VENDOR_EMC) && (wwnBackup))
			{
				int msg = app.showMsg(zoneBackup, MKIIApp.MSG_YNC);

				if(msg == MKIIApp.MSG_YES)
				{
					Switch s;
					for(int ss=0; (s = topology.getSwitchAt(ss)) != null; ss++)
					{
						backupWWNZoning();
					}
				}
			}
			updateComplete =  true;
			setBusyCursorEnabled(false);
		}
	}

	//***********************************************************************
	// Method   : sendRequest
	// Purpose  : Send request loop handler
	// Arguments: none
	//	:
	//***********************************************************************
	public void sendRequest()
	{
		Switch sw;
		int ss;

		// Replies to these requests rebuild the tree, so the resulting scrollbar events must not
		// overwrite the remembered position.
		scrolling = false;

		needsRefresh = false;

		for(ss=0; (sw = topology.getSwitchAt(ss)) != null; ss++)
		{
			if(sw.isSwitch64() == true)
			{
				continue;
			}

			// Unplugged switches and, outside S4_3, non-zero-stage switches are not asked.
			if(sw.getState() == Switch.SWITCH_UNPLUGGED)
			{
				continue;
			}

			if((sw.stageType != 0) && !isS4_3)
			{
				continue;
			}

			// Hard zones are requested only when hard zoning applies, Broadcast always, NameServer
			// by zoning mode and SL only in S4_3.
			if((isMultiStage == false) || (isS4_3))
			{
				(new UtilMsg((byte)48,38,0)).queueMsg(sw, this);
			}

			(new UtilMsg((byte)48,42,0)).queueMsg(sw, this);

			if(sw.zoningMode == 1)
			{
				sw.clearRemovedDeviceList();
				(new UtilMsg((byte)48,60,0x0C)).queueMsg(sw, this);
			}
			else
			{
				(new UtilMsg((byte)48,45,8)).queueMsg(sw, this);
			}

			if(isS4_3)
			{
				(new UtilMsg((byte)48,121,0)).queueMsg(sw, this);
			}

			// Starts a name-server scan only while the tree is idle and the switch's scan is idle.
			if(!treePanel.isBusy() && sw.nameServerScanIdle(false))
			{
				sw.nameServerScan(topology);
			}
		}
	}
	//***********************************************************************
	// Method   : setBusyCursorEnabled
	// Purpose  : Show or clear the busy cursor and lock the input fields
	//			  while the screen is being updated from the fabric.
	// Arguments: boolean b
	//	:
	//***********************************************************************
	private void setBusyCursorEnabled(boolean b)
	{
		// Clearing restores the cursors and menus and resets the view menu so its first item is
		// disabled and its second enabled.
		if (b == false)
		{
			app.busyCursorSet = false;
			treePane.setCursor(MKIIApp.defaultCursor);
			graphPane.setCursor(MKIIApp.defaultCursor);
			zonePane.setCursor(MKIIApp.defaultCursor);
			app.toolBar.setCursor(MKIIApp.defaultCursor);
			app.mainFrame.setCursor(MKIIApp.defaultCursor);
			app.setMenusEnabled(true);
			setInputFieldsEnabled(true);

			int len = app.viewMenu.getItemCount();
			for(int jj=0; jj < len; jj++)
			{
				if(jj == 0)
				{
					app.viewMenu.getItem(jj).setEnabled(false);
				}
				if(jj == 1)
				{
					app.viewMenu.getItem(jj).setEnabled(true);
				}
			}
			return;
		}

		// Setting locks the menus and, through setInputFieldsEnabled, shows the busy cursor over
		// all three panes.
		app.busyCursorSet = true;
		treePane.setCursor(MKIIApp.busyCursor);
		graphPane.setCursor(MKIIApp.busyCursor);
		zonePane.setCursor(MKIIApp.busyCursor);
		app.toolBar.setCursor(MKIIApp.busyCursor);
		app.mainFrame.setCursor(MKIIApp.busyCursor);
		app.setMenusEnabled(false);
		setInputFieldsEnabled(false);
	}

	//***********************************************************************
	//Function: setHZViewEnable
	//Pupose  : This function controls the enable/disable of the Zone view
	//          of the various topologies from the Zoning Tab
	//***********************************************************************
	private void setHZViewEnable()
	{
		int zt;
		// In SL-only mode the hard-zone view is disabled.
		if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
		{
			lHZNumber.setEnabled(false);
			cbHZIndex.setEnabled(false);
		}
		else
		{
			zt = cbZoneType.getSelectedIndex();
			selectedZoneType = cbZoneType.getSelectedIndex();
			// The hard-zone view applies only to non-hard types, since the Hard view uses the zone
			// number itself as context.
			cbHZIndex.setEnabled(selectedZoneType != 0);
			lHZNumber.setEnabled(zt != 0);
		}
	}

	//***********************************************************************
	// Method   : setInputFieldsEnabled
	// Purpose  : Disable (or enable) active zone operation input fields
	// Arguments: boolean b
	//	: true = enabled, false = disabled
	//***********************************************************************
	private void setInputFieldsEnabled(boolean b)
	{

		// b only adds the hard-zone view refresh; the final state of the zone controls follows
		// descEditActive.
		if(b == true)
		{
			cbZoneType.setEnabled(true);
			cbZoneNumber.setEnabled(true);
			setHZViewEnable();
		}

		bDone.setEnabled(true);

		// Outside an edit every zone control is enabled; during an edit all are disabled except
		// Done, which stays enabled only after Edit Description was pressed.
		if(descEditActive == false)
		{
			cbZoneType.setEnabled(true);
			cbZoneNumber.setEnabled(true);
			bEditDesc.setEnabled(true);
			bAddZone.setEnabled(true);
			bKillZones.setEnabled(true);
		}
		else
		{
			cbZoneType.setEnabled(false);
			cbZoneNumber.setEnabled(false);
			cbHZIndex.setEnabled(false);

			if(editDescPressed == false)
			{
				bDone.setEnabled(false);
			}

			bAddZone.setEnabled(false);
			bKillZones.setEnabled(false);
			bEditDesc.setEnabled(false);
		}
	}
	//***********************************************************************
	// Method   : setSavedZoneDesc
	// Purpose  : Store (or save) the zone description
	// Arguments: String desc, int zt, int zi
	//	:  zt=0 :Hard, 1 :Broadcast, 2 :Name Server,
	//	 3 :Segmented Loop
	//***********************************************************************
	private void setSavedZoneDesc(String desc, int zt, int zi)
	{
		if(zt == 0)
		{
			hzSavedDescs[zi] = desc;
		}
		else if(zt == 1)
		{
			bcSavedDescs[zi] = desc;
		}
		else if(zt == 2)
		{
			nsSavedDescs[zi] = desc;
		}
		else
		{
			slSavedDescs[zi] = desc;
		}
	}
	//***********************************************************************
	// Method   : setZoneDesc
	// Purpose  : Store the zone description
	// Arguments: String desc, int zt, int zi
	//	:  zt=0 :Hard, 1 :Broadcast, 2 :Name Server,
	//	 3 :Segmented Loop
	//***********************************************************************
	private void setZoneDesc(String desc, int zt, int zi)
	{
		// A null description makes getZoneDesc regenerate the default.
		String descs[] = getZoneDesc(zt);
		descs[zi] = desc;
	}
	//***********************************************************************
	// Method   : setZoneSize
	// Purpose  : Set the number of zones for a particular zone type
	// Arguments: int type, int size
	//***********************************************************************
	public void setZoneSize(int type, int size)
	{
		this.zoneSize[type] = size;
	}
	//************************************************************************************
	// Method : toolbarButtons
	// Purpose : The main purpose is to take care of the functionality on the buttons
	//			 put on the SANsurfer tool bar
	//***********************************************************************************
	public void toolbarButtons(int buttonid)
	{
		int zt, zz;

		// Marks the coming scrollbar events as caused by the button and restores the last user
		// scroll position as the target.
		scrolling = false;
		scrollX = oldX;
		scrollY = oldY;

		switch(buttonid)
		{
			case 0:
				app.showPreviousPanel(previous);
				break;
			// Apply needs the entry switch; an open description edit is finished first so its text
			// is logged with the changes.
			case 1:
				if (topology.getFabricNetSwitch() == null)
				{
					app.showMsg(netSwitchDownErr, MKIIApp.MSG_ERROR);
					return;
				}

				completeDescEdit();
				if(app.checkPrivs(true))
				{
					applyZoneChanges(false, false, false);
				}
				break;
			// Discards pending edits of all four types on every non-64-port switch and reloads the
			// tree.
			case 3:
				Switch sw;
				for(int ss=0; (sw = topology.getSwitchAt(ss)) != null; ss++)
				{
					if((sw.isSwitch64() == true))
					{
						continue;
					}
					// these take care of clearing all zone types
					for(int zt1 = 0; zt1 <= 3; zt1++)
					{
						sw.clearZoning(zt1);
					}
				}
				loadZone(false, false);
				break;
			// Refresh re-reads the fabric, or during an edit restores the text from when editing
			// began.
			case 5:
				if(!editDescPressed)
				{
					sendRequest();
				}
				else
				{
					zoneInfo.setText(zoneInfoStr);
				}
				break;
			// Deletes the selected zone with confirmation; a false result (orphan or last zone)
			// shows delErr.
			case 6:
				if(app.checkPrivs(true))
				{
					if((app.getVendor() == MKIIApp.VENDOR_SUN) && (isSLZoneMode() == true))
					{
						zt = SEGLOOP;
					}
					else
					{
						zt = cbZoneType.getSelectedIndex();
						selectedZoneType = cbZoneType.getSelectedIndex();
					}

					if (isMultiStage)
					{
						if (!isS4_3)
						{
							zt++;
						}
					}

					if(!deleteZone(zt, cbZoneNumber.getSelectedIndex(), true, true))
					{
						app.showMsg(delErr, MKIIApp.MSG_ERROR);
					}
				}
				break;
			// Next zone; ignored while the number combo is disabled, such as during an edit or a
			// paint.
			case 8:
				if(!cbZoneNumber.isEnabled())
				{
					return;
				}

				zz = cbZoneNumber.getSelectedIndex();
				if((zz + 1) < cbZoneNumber.getItemCount())
				{
					cbZoneNumber.select(zz+1);
					loadZone(false, false);
				}
				else
				{
					app.showStatus(zoneLimit, Color.red);
				}
				break;
			// Previous zone, with the same disabled-combo guard.
			case 7:
				if(!cbZoneNumber.isEnabled())
				{
					return;
				}

				zz = cbZoneNumber.getSelectedIndex();
				if(zz > 0)
				{
					cbZoneNumber.select(zz-1);
					loadZone(false, false);
				}
				else
				{
					app.showStatus(zoneLimit, Color.red);
				}
				break;
		}
	}

	//	Private zoning visual object
	//
	//
	static class TopoZone extends Component
	{
		/**
		 * The constructor call passes the same Zone as owner and zoningWindow.
		 */
		private final Zone owner;
		/**
		 * Reported as the preferred size so the scroll pane can scroll; it starts at 400 by 400
		 * and grows in paint.
		 */
		Dimension imageSize;
		Polygon dragImage;
		int dragX, dragY;

		Zone zoningWindow;

		//***********************************************************************
		// Method   : TopoZone constructor
		// Purpose  : Default constructor for zone (table/graphic) display
		// Arguments: Zone owner, Zone zoningWindow
		//	:
		//***********************************************************************
		public TopoZone(Zone owner, Zone zoningWindow)
		{
			this.owner = owner;
			this.zoningWindow = zoningWindow;
			imageSize = new Dimension(400,400);
		}

		//***********************************************************************
		// Method   : getPortColor
		// Purpose  : Get the display color of a port for a zone type and index
		// Arguments: Switch, int port, int zt (type), int zi (index)
		//	:
		//***********************************************************************
		private Color getPortColor(Switch sw, int port, int zt, int zi)
		{
			int wnz, wwZone;

			// Hard-zone context of the port, compared with a one-hot mask built like wwnSel in
			// loadZone.
			wnz = sw.getDeviceZone(0,port); // get wwn zoning context(index)

			if(zt == 0)
			{
				wwZone = (1 << zi)/2;
			}
			else
			{
				wwZone = (1 << owner.cbHZIndex.getSelectedIndex())/2;
			}

			int inZone;
			int ptyp = sw.getPortType(port);

			// Adds the SL offset; zi - 1 below is then the combo index for SL.
			if(zt == SEGLOOP)
			{
				zi++;
			}

			// Orphan view: a port is drawn inColor when it is in the selected context and in no
			// zone of this type, or when it is of type 3.
			if(zi == 0)
			{
				// NameServer switches supporting more than 16 zones report membership as a 32-byte
				// array; the port counts as zoned if any byte is non-zero.
				if(zt == 2 && (sw.getMaxZonesSupported(zt) > 16))
				{
					//	Count the name server zones the device belongs to
					byte[] bZone = new byte[32];
					int i, inZone1;

					sw.getNsDeviceZone(bZone,zt,port);

					inZone1 = 0;

					for(i=0; i < bZone.length; i++)
					{
						if(bZone[i] != 0)
						{
							inZone1++;
						}
					}

					inZone = inZone1;

				}
				else
				{
					inZone = sw.getDeviceZone(zt,port);
				}

				return((wnz == wwZone && inZone == 0) ||
					(ptyp == 3)?
						inColor : neutralColor);
			}
			else
			{
				// Zone view: bit 0 is membership and bit 1 a pending toggle; type 3 ports show as
				// members outside Hard.
				int zset = sw.getPortZone(zt,zi - 1,port);
				boolean inz = ((zset & 1) != 0);
				boolean togz = ((zset & 2) != 0);
				if((ptyp == 3) && (zt != 0))
				{
					return(inColor);
				}
				else if(togz && inz)
				{
					return(outColor);
				}
				else if(togz)
				{
					return(togColor);
				}
				return(wwZone == wnz && inz? inColor : neutralColor);
			}
		}

		public Dimension getPreferredSize()
		{
			return(imageSize);
		}

		//***********************************************************************
		// Method   : getSwitchImage
		// Purpose  : Gets the proper image of a switch in reference to the zone
		//			  status
		// Arguments: Switch sw, int zt, int zi
		//	:
		//***********************************************************************
		private Image getSwitchImage(Switch sw, int zt, int zi)
		{
			int flag;
			int state = 2;

			// Image state 2 by default; in the orphan view 0 when any port has no zone of this
			// type, and in a zone view 3 when any port has a pending toggle, else 0 when any port
			// is a member.
			flag = sw.getSmallIcon();

			if(zt == SEGLOOP)
			{
				zi++;
			}

			for(int pp = 0; pp < sw.totalPorts; pp++)
			{
				if (zi==0)
				{
					if (sw.getDeviceZone(zt,pp) == 0)
					{
						state = 0;
						break;
					}
				}
				else
				{
					int zset = sw.getPortZone(zt,zi - 1,pp);

					if((zset & 2) != 0)
					{
						state = 3;
						break;
					}
					else if((zset & 1) != 0)
					{
						state = 0;
					}
				}
			}

			return(owner.app.getImage(flag, state));
		}

		//***********************************************************************
		// Method   : getZoneColor
		// Purpose  : Gets the proper color of a name server at a certain zone type
		//			   Where the zone type is name server in WWN zoning mode return
		//			   that specific color, else, return port color as the zone
		// Arguments: NameServer ns, int zt, int zi
		//	:
		//***********************************************************************
		private Color getZoneColor(NameServer ns, int zt, int zi)
		{
			int zset;
			boolean inz, togz;

			if((zt == 2) && (ns.devSwitch.zoningMode == 1))
			{

				// NameServer in WWN mode colours the device from its own zone bits and hard-zone
				// context, using zi - 1 as the device zone index; otherwise the colour of its port
				// is used.
				int wwZone = (1 << owner.cbHZIndex.getSelectedIndex())/2;

				zset = ns.getDeviceNsZone(zi - 1);
				togz = (zset & 2) != 0;
				inz = (zset & 1) != 0;


				return(togz && inz?
					outColor :
					(togz? togColor :
						(wwZone == ns.hardZone && inz? inColor : neutralColor)));
			}
			else
			{
				return(getPortColor(ns.devSwitch, ns.portNumber, zt, zi));
			}
		}
		//***********************************************************************
		// Method   : paint
		// Purpose  : Draw the racks, switches, links and zone description
		// Arguments: Graphics gc
		//	:
		//***********************************************************************
		public void paint(Graphics gc)
		{
			String str;
			Switch sw;
			NameServer lns;
			Shelf shelf;
			Rack rack;
			int incr,noports,norots,id, id1,jj=0;


			Dimension spd = getSize();

			// Marks scrollbar events during painting as not user-driven so the saved tree position
			// is kept and re-applied at the end.
			owner.scrolling = false;

			try
			{
				// The combos stay disabled while painting; every exit, including the early return
				// and the catch, re-enables the type and number combos and re-derives the
				// hard-zone view.
				zoningWindow.cbZoneType.setEnabled(false);
				zoningWindow.cbZoneNumber.setEnabled(false);
				zoningWindow.cbHZIndex.setEnabled(false);

				gc.setFont(MKIIApp.smallFont);
				FontMetrics fontMetrics = gc.getFontMetrics();

				int maxTx = 0;
				int maxRx = 0;

				int zt, zi;

				if((owner.app.getVendor() == MKIIApp.VENDOR_SUN) && (owner.isSLZoneMode() == true))
				{
					zt = SEGLOOP;
				}
				else
				{
					zt = owner.cbZoneType.getSelectedIndex();
				}

				zi = owner.cbZoneNumber.getSelectedIndex();

				// Nothing is drawn until both a type and a zone number are selected.
				if(zt < 0 || zi < 0)
				{
					zoningWindow.cbZoneType.setEnabled(true);
					zoningWindow.cbZoneNumber.setEnabled(true);
					owner.setHZViewEnable();
					return;
				}

				if (owner.isMultiStage)
				{
					if (!owner.isS4_3)
					{
						zt++;
					}
				}

				// Loop through racks/shelves/devices drawing each,
				// then draw the links from switch to switch
				for(int rr=0; (rack = owner.topology.getRackAt(rr)) != null; rr++)
				{
					boolean switch64 = false;
					int rackHeight64 = 79;

					// A rack holding a 64-port switch is drawn 79 pixels high, as one chassis
					// image, and its shelf loop stops there.
					switch64 = owner.topology.testRackFor64Port(rack);

					// maxRx and maxTx track the right and bottom extents of all racks for resizing
					// below.
					int x1 = rack.wd;
				
					if((rack.x + x1) > maxRx)
					{
						maxRx = rack.x + x1;
					}
					
					if((rack.y + rack.ht()) > maxTx)
					{
						maxTx = rack.y + rack.ht();
					}

					gc.setColor(Color.gray);
					gc.fill3DRect(rack.x,rack.y,rack.wd,(switch64?rackHeight64 : rack.ht()),true);
					gc.setColor(topColor);
					gc.fill3DRect(rack.x,rack.y,rack.wd,13,true);
					gc.setColor(Color.white);
					gc.drawString(rack.name,rack.x+(rack.wd-fontMetrics.stringWidth(rack.name))/2,rack.y + fontMetrics.getHeight() - 1);

					for(int ss=0; (shelf = rack.getShelfAt(ss)) != null; ss++)
					{

						id = rack.getShelfY(ss);
						noports = shelf.getDeviceCount();

						if (noports == 0)
						{
							continue;
						}

						if(switch64)
						{
							gc.drawImage(owner.app.getImage(MKIIApp.IMG_64CHASSIS,MKIIApp.IMG_SELECTED),rack.x, rack.y + id, this);
							break;
						}

						incr = rack.wd / noports;

						Object device;

						for(int dd=0; (device = shelf.getDeviceAt(dd)) != null; dd++)
						{
							if(device instanceof Switch)
							{
								sw = (Switch)device;

								gc.drawImage(getSwitchImage(sw, zt, zi),rack.x, rack.y + id,this);

								str = sw.getName();

								gc.drawString(str,
								rack.x + (rack.wd -
								fontMetrics.stringWidth(str))/2,
								rack.y + id + shelf.ht - 1);

								if(sw.isSourceIp())
								{
									gc.drawImage(owner.app.getImage(MKIIApp.IMG_ETHPLUG,MKIIApp.IMG_OFFLINE), rack.x-19, rack.y + id, this);
								}

								if(owner.app.getVendor() == MKIIApp.VENDOR_EMC)
								{
									int im;
									im = sw.getBackupImage();
									if (im != 0)
									{
										gc.drawImage(owner.app.getImage(im),rack.x + rack.wd, rack.y + id, this);
									}
								}

								// Port squares are 3 wide and 6 tall on 64-port switches, 6 wide
								// and 3 tall otherwise.
								id1 = sw.totalPorts==64?3:6;
								norots = sw.totalPorts==64?6:3;

								for(int pp = 0; pp < sw.totalPorts; pp++)
								{
									Point pnt = Link.computeXY(sw,pp);

									gc.setColor(getPortColor(sw,pp,zt,zi));
									gc.fillRect(rack.x + pnt.x, rack.y + id + pnt.y,id1,norots);
								}
							}
							else if(device instanceof NameServer)
							{
								lns = (NameServer)device;
								// NameServer shelves are split into equal columns, e.g. a
								// 120-pixel rack with 4 devices puts device 2 at x + 60, 30 pixels
								// wide.
								int nx = rack.x + rack.wd * dd / noports;
								gc.setColor(getZoneColor(lns, zt, zi));
								gc.fillRect(nx, rack.y + id, incr, shelf.ht - fontMetrics.getHeight());
								gc.setColor(Color.black);
								if(dd > 0)
								{
									gc.drawLine(nx,rack.y + id,nx,rack.y + id + shelf.ht - fontMetrics.getHeight());
								}
								gc.setColor(Color.white);
								gc.drawString(shelf.name,
									rack.x + (rack.wd -
									fontMetrics.stringWidth(shelf.name))/2,
									rack.y + id + shelf.ht - 1);
							}
						}	//<-- devices
					}	//<-- shelf
				}	//<-- rack

				//	Draw links next
				//
				paintLinks(gc,zt,zi);

				//	Draw the zone description
				//
				//
				gc.setColor(Color.darkGray);
				int descx = 0;
				id1 = descx;
				// Draws the description one line per newline, starting one font height down;
				// "A\nBC" draws "A" at one line height and "BC" at two.
				jj = fontMetrics.getHeight();
				String zone1 = owner.getZoneDesc(zt, zi);

				while(descx < zone1.length())
				{
					descx = zone1.indexOf('\n',id1);

					if(descx == -1)
					{
						descx = zone1.length();
					}

					gc.drawString(zone1.substring(id1,descx),0,jj);
					jj += fontMetrics.getHeight();
					id1 = descx+1;
				}

				//	Grow the component to fit the drawing
				//
				//
				if(maxRx > spd.width || maxTx > spd.height)
				{
					// The component grows to the drawn extents so the scroll pane can reach
					// everything.
					spd.width  = maxRx;
					spd.height = maxTx;
					setSize(spd);
					validate();
				}

				// Re-applies the tree scroll position settled by adjustmentValueChanged.
				owner.treePane.setScrollPosition(owner.scrollX,owner.scrollY);

				zoningWindow.cbZoneType.setEnabled(true);
				zoningWindow.cbZoneNumber.setEnabled(true);
				owner.setHZViewEnable();
			}
			catch (Exception eNullsIgnored)
			{
				zoningWindow.cbZoneType.setEnabled(true);
				zoningWindow.cbZoneNumber.setEnabled(true);
				owner.setHZViewEnable();
			}
		}

		void paintLinks(Graphics gc, int zt, int zi)
		{
			Link link;
			Color linkColor;

			for(int ll=0; (link = owner.topology.getLinkAt(ll)) != null; ll++)
			{
				// Incomplete links, links without a line and internal 64-port links are skipped.
				if(link.linkComplete == false || link.linkLine == null)
				{
					continue;
				}

				//	Skip over s64 links - it is an internal link, looks bad
				//
				//
				if(owner.topology.testLinkForInternal64Port(link))
				{
					continue;
				}

				// In the load balance view links are coloured by the larger of their two
				// utilization values, otherwise by the switch0 port colour.
				if(owner.viewMenuItems[0].isEnabled())
				{
					int maxval = MKIIApp.MAX((int)(link.tGraph.getValueAt(0,-1)),(int)(link.tGraph.getValueAt(1,-1)));
					// Below 5 white, below 50 green, below 75 yellow, else red; e.g. 40 and 60
					// give 60, so yellow.
					linkColor = maxval < 5? Color.white : (maxval < 50 ? Color.green : ( maxval < 75 ? Color.yellow : Color.red) );
				}
				else
				{
					linkColor = getPortColor(link.switch0,
						link.portSw0,
						zt,
						zi);
				}
				
				int xpoints[] = link.linkLine.xpoints;
				int ypoints[] = link.linkLine.ypoints;

				gc.setColor(linkColor);
				// Draws from the first to the fourth point of linkLine, shifted 2 pixels right, so
				// the line needs at least four points.
				gc.drawLine(xpoints[0]+2,ypoints[0],xpoints[3]+2,ypoints[3]);
			}
		}
		//***********************************************************************
		// Method   : setSize
		// Purpose  : Set the preferred and actual size
		// Arguments: Dimension
		//***********************************************************************
		public void setSize(Dimension dim)
		{
			// Keeps the preferred size equal to the size last set.
			imageSize = dim;
			super.setSize(dim);
		}
	}

	//***********************************************************************
	// Class    : GraphPanel
	// Purpose  : Container for util mgmt graph objects
	//***********************************************************************
	static class GraphPanel extends Panel
	{
		private final Zone owner;
		/**
		 * Returned as the preferred size so graphPane scrolls to the size set in actionPerformed.
		 */
		Dimension imageSize;

		GraphPanel(Zone owner)
		{
			this.owner = owner;
			imageSize = new Dimension();
		}
		public Dimension getPreferredSize()
		{
			return(imageSize);
		}
		public void setSize(Dimension dim)
		{
			imageSize = dim;
			super.setSize(dim);
		}
	}
}
