package Mkii;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

/**	The topology of one fabric: its switches, the racks and shelves that hold
 *	them, the links between them and the queue of messages sent to them.
 *	It is also the panel on which the fabric is displayed.
 *	@see Mkii.Rack
 *	@see Mkii.Link
 */
public class Topology extends Panel implements DisplayPanel, UtilMsgReceiver, NsUpdateIntf
{
	/**	Shown when the fabric entry switch is gone. */
	public static final String swOffline = new String("The fabric entry switch is not responding. The fabric will be rediscovered.");

	/**	Status prefix for a switch that stopped answering; the switch name follows. */
	public static final String swTmo = new String("No response from switch ");

	/**	Shown when a switch that is offline is selected. */
	public static final String offline = new String("Switch is offline or has no version information.");

	private static final String title = new String("Fabric Topology");
	private static final String enterStr = new String("Fabric Topology: Click a switch, rack or link to select it, double click to zoom.");

	/**	Tips of this screen's toolbar buttons; the others stay disabled. */
	private static final String[] buttonTips = {new String("Back to the fabrics"), new String("Save the fabric layout"),
		new String("Zoom onto the selected switch or rack"), null, new String("Fabric Zoning"),
		new String("Rediscover the fabric"), new String("Delete the selected switch or rack")};

	/**	Space between racks and around them. */
	private static final int RACK_SPACE = 40;

	/**	The master GUI. */
	public MKIIApp app;

	/**	Both ends of the queue of messages waiting for this topology. */
	public UtilMsg Head, Tail;

	/**	Message counters kept by UtilMsg. */
	public int statQueued, statCksum, statDupRsp, statRcv, statResent, statSent, statTMO;

	/**	The racks of this fabric. */
	public Vector rackList = new Vector();

	/**	The links between the switches of this fabric. */
	public Vector linkList = new Vector();

	/**	The addresses through which the fabric is reached. */
	public Vector sourceIpAddrs = new Vector();

	/**	The compressed layout as stored on the switch. */
	public byte[] topoData;
	public int topoUncompressedSize;

	/**	Recording settings of this fabric, set by the Fabrics screen. */
	public int RECMODE, RECTYPE;
	public long TopoRecTimer;
	public String tmpTopoFileName;

	/**	Flash download of the whole fabric. */
	public boolean flsDnldfromTpl, firstSwInTpl, topoFlashHubOnly, isNormalMode;
	public java.io.File flsFilePath;
	public int swCnt;

	/**	Zoning method of the fabric: Switch.ZONE_BY_PORT or ZONE_BY_WWN. */
	public int znmd;

	/**	All switches of the fabric; the first one is the entry switch. */
	private Vector switchList = new Vector();

	/**	Messages sent and not yet answered. */
	private int utilMsgCount;

	/**	The one listener for statistics. */
	private TopoListener listener;

	/**	The zoning screen of this fabric, made on first use. */
	private Zone zone;

	/**	Remember the previous panel to return to it when BACK is pressed. */
	private Container previous;

	/**	The selected rack, switch or link, or null. */
	private Object selected;


	/**	@param app is the master GUI.
	 */
	public Topology(MKIIApp app)
	{
		this.app = app;
		setBackground(Color.white);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				select(e.getX(), e.getY());
				if (e.getClickCount() == 2)
					toolbarButtons(2);
			}
		});
	}


	/**	Add a switch by its chassis address, or return the switch that has it.
	 *	A new switch is put on a shelf of its own in a rack of its own.
	 *	@param chassisAddr is the chassis address of the switch.
	 *	@param addr is its network address, or null if it is reached through another switch.
	 */
	public Switch addSwitch(int chassisAddr, InetAddress addr)
	{
		Switch sw = getSwitchByAddr(chassisAddr);
		if (sw != null)
			return sw;

		sw = new Switch(this, chassisAddr);
		sw.setIpAddr(addr);
		sw.shelf = new Shelf(sw);
		rackList.addElement(new Rack(app, sw.getName(), sw));
		switchList.addElement(sw);
		return sw;
	}


	/**	Add a switch read back from a saved layout; it is already on its shelf.
	 */
	public void addSwitch(Switch sw)
	{
		if (!switchList.contains(sw))
			switchList.addElement(sw);
	}


	/**	Add a link; each end reports the same link, so it is kept once.
	 */
	public void addLink(Switch sw0, int p0, Switch sw1, int p1)
	{
		for (int i = 0; i < linkList.size(); i++)
		{
			Link l = (Link)linkList.elementAt(i);
			// Ports are cut to a byte before comparing, so port 130 matches a stored -126. Either
			// orientation of the two ends counts as the same link.
			if ((l.switch0 == sw0 && l.portSw0 == (byte)p0 && l.switch1 == sw1 && l.portSw1 == (byte)p1) ||
				(l.switch0 == sw1 && l.portSw0 == (byte)p1 && l.switch1 == sw0 && l.portSw1 == (byte)p0))
			{
				// The link is seen again, usually from its other end; it is formed again instead
				// of being added twice.
				l.formLink();
				return;
			}
		}

		Link link = new Link(sw0, p0, sw1, p1);
		link.formLink();
		linkList.addElement(link);
	}


	/**	Remove a device from its shelf; a switch also leaves the fabric with its links.
	 *	@param device is a Switch or a NameServer.
	 */
	public void deleteDevice(Object device)
	{
		if (device instanceof NameServer)
		{
			NameServer ns = (NameServer)device;
			if (ns.shelf != null)
				ns.shelf.removeDevice(ns);
			ns.shelf = null;
			return;
		}
		if (!(device instanceof Switch))
			return;

		Switch sw = (Switch)device;
		switchList.removeElement(sw);
		// Walk backwards so that removing an element does not skip the one after it.
		for (int i = linkList.size() - 1; i >= 0; i--)
		{
			Link l = (Link)linkList.elementAt(i);
			if (l.switch0 == sw || l.switch1 == sw)
				linkList.removeElementAt(i);
		}
		if (sw.shelf != null)
			sw.shelf.removeDevice(sw);
		dropEmptyRacks();
	}


	/**	Remove the empty shelves of switches and the racks left without shelves.
	 */
	private void dropEmptyRacks()
	{
		// Backwards for the same reason, over both racks and shelves.
		for (int i = rackList.size() - 1; i >= 0; i--)
		{
			Rack rack = (Rack)rackList.elementAt(i);
			Shelf shelf;
			for (int j = rack.getShelfCount() - 1; j >= 0; j--)
				if ((shelf = rack.getShelfAt(j)) != null && shelf.getDeviceCount() == 0 && shelf.ht == 0)
					rack.removeShelf(shelf);
			if (rack.getShelfCount() == 0)
				rackList.removeElementAt(i);
		}
	}


	/**	@return The switch at this index, or null out of range.
	 */
	public Switch getSwitchAt(int i)
	{
		synchronized (switchList)
		{
			// Out of range gives null, which ends the loops that call this with a rising index.
			return (i < 0 || i >= switchList.size() ? null : (Switch)switchList.elementAt(i));
		}
	}


	public int getSwitchCount()
	{
		return switchList.size();
	}


	public int getSwitchIndex(Switch sw)
	{
		return switchList.indexOf(sw);
	}


	/**	@return The switch with this world wide name; none has the name 0.
	 */
	public Switch getSwitchByWWName(long wwn)
	{
		Switch sw;
		// A name of 0 ends the search at once, so it matches nothing.
		for (int i = 0; wwn != 0 && (sw = getSwitchAt(i)) != null; i++)
			if (sw.getWWName() == wwn)
				return sw;
		return null;
	}


	public Switch getSwitchByAddr(int chassisAddr)
	{
		Switch sw;
		for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
			if (sw.getChassisAddr() == chassisAddr)
				return sw;
		return null;
	}


	/**	@return The switch of this fabric with this network address, or null.
	 */
	public Switch locateByInetAddress(InetAddress addr)
	{
		Switch sw;
		for (int i = 0; addr != null && (sw = getSwitchAt(i)) != null; i++)
			if (addr.equals(sw.netAddr))
				return sw;
		return null;
	}


	public Rack getRackAt(int i)
	{
		synchronized (rackList)
		{
			return (i < 0 || i >= rackList.size() ? null : (Rack)rackList.elementAt(i));
		}
	}


	public Link getLinkAt(int i)
	{
		synchronized (linkList)
		{
			return (i < 0 || i >= linkList.size() ? null : (Link)linkList.elementAt(i));
		}
	}


	public int getLinkListSize()
	{
		return linkList.size();
	}


	/**	Give a rack to every switch whose shelf is in none, and drop empty racks.
	 */
	public void checkToMergeRacks()
	{
		Switch sw;
		for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
		{
			if (sw.shelf == null)
				continue;
			Rack rack;
			int r = 0;
			// The rack is null after this loop only if no rack holds the switch's shelf.
			while ((rack = getRackAt(r)) != null && rack.getShelfIndex(sw.shelf) == -1)
				r++;
			if (rack == null)
				rackList.addElement(new Rack(app, sw.getName(), sw));
		}
		dropEmptyRacks();
	}


	/**	A switch that has learned its world wide name takes over another switch with the same
	 *	name: its address and state, and its place in the racks and links.
	 */
	public void checkForRedundantSwitch(Switch sw)
	{
		Switch old;
		// A switch already taken over answers late; it takes nothing back.
		for (int i = 0; switchList.contains(sw) && (old = getSwitchAt(i)) != null; i++)
		{
			// A name of 0 is not yet known and never causes a merge.
			if (old == sw || old.getWWName() != sw.getWWName() || sw.getWWName() == 0)
				continue;
			sw.mergeSwitch(old);
			// The other switch leaves the list, and every link end that named it is moved to this
			// switch.
			switchList.removeElement(old);
			for (int j = 0; j < linkList.size(); j++)
			{
				Link l = (Link)linkList.elementAt(j);
				if (l.switch0 == old)
					l.switch0 = sw;
				if (l.switch1 == old)
					l.switch1 = sw;
			}
			// The switch moves into the rack of the other one, which keeps its place in the layout.
			Rack rack;
			for (int r = 0; old.shelf != null && sw.shelf != null && (rack = getRackAt(r)) != null; r++)
			{
				// The shelf is taken out of every rack first, so it ends up only in the rack that
				// held the other switch. The other switch's shelf name and contact go with it.
				rack.removeShelf(sw.shelf);
				if (rack.getShelfIndex(old.shelf) != -1)
				{
					sw.shelf.name = old.shelf.name;
					sw.shelf.contact = old.shelf.contact;
					rack.appendShelf(sw.shelf);
					rack.removeShelf(old.shelf);
				}
			}
			// The rack this switch came from is now empty and is dropped.
			dropEmptyRacks();
			// Only one other switch is taken over per call.
			return;
		}
	}


	/**	@return True if this rack holds a 64 port switch.
	 */
	public boolean testRackFor64Port(Rack r)
	{
		r.checkFor64Port();
		return r.disabled64Port;
	}


	/**	@return True if both ends of the link are parts of 64 port switches.
	 */
	public boolean testLinkForInternal64Port(Link l)
	{
		return l.switch0 != null && l.switch1 != null && l.switch0.isSwitch64() && l.switch1.isSwitch64();
	}


	/**	Set the source addresses from a list of host names separated by spaces.
	 */
	public void setSourceIpAddrs(String s)
	{
		if (s == null)
			return;
		StringTokenizer st = new StringTokenizer(s, " ");
		while (st.hasMoreTokens())
			addSourceIpAddr(app.getAddrByName(st.nextToken()));
	}


	public void addSourceIpAddr(InetAddress a)
	{
		if (a != null && !sourceIpAddrs.contains(a))
			sourceIpAddrs.addElement(a);
	}


	/**	@return The first switch reached by a source address whose ethernet is up, or null.
	 */
	public Switch getFabricNetSwitch()
	{
		Switch sw;
		for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
			if (sw.isSourceIp() && !sw.isIpDown())
				return sw;
		return null;
	}


	/**	@return The address to which messages for this switch are sent: its own, or that of the
	 *	switch through which its fabric is reached.
	 */
	public InetAddress getFabricNetAddr(Switch sw)
	{
		if (sw.netAddr != null)
			return sw.netAddr;
		// The entry switch is looked up in the switch's own topology.
		Switch netSwitch = sw.topology.getFabricNetSwitch();
		return (netSwitch != null ? netSwitch.netAddr : null);
	}


	/**	@return The name of the fabric, that of its entry switch.
	 */
	public String getName()
	{
		return app.getTopologyName(this);
	}


	/**	Erase all information from this topology; the entry switches stay, to rediscover the fabric.
	 */
	public void clearFabric()
	{
		Vector keep = new Vector();
		Switch sw;
		for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
		{
			if (!sw.isSourceIp())
				continue;
			sw.switchReset();
			sw.shelf = new Shelf(sw);
			keep.addElement(sw);
		}
		switchList = keep;
		linkList = new Vector();
		rackList = new Vector();
		checkToMergeRacks();
	}


	public void incrUtilMsgCount()
	{
		utilMsgCount++;
	}


	public void decrUtilMsgCount()
	{
		// Extra answers never drive the count below zero.
		if (utilMsgCount > 0)
			utilMsgCount--;
	}


	public int getUtilMsgCount()
	{
		return utilMsgCount;
	}


	/**	A switch that did not answer is offline; its later messages are not resent.
	 */
	public void timeoutSwitch(UtilMsg msg)
	{
		Switch sw = msg.getSwitch();
		if (sw == null)
			return;
		sw.setCommErr(true);
		sw.setState(Switch.SWITCH_OFFLINE);
	}


	/**	Ask the switch for its switch statistics; discovery goes on whatever screen shows.
	 */
	public void scanSwitchStats(Switch sw)
	{
		discover();
		new UtilMsg((byte)48, UtilMsg.CFG_SWITCH_STATS, 4).queueMsg(sw, this);
	}


	/**	Ask the switch for the statistics of all its ports.
	 */
	public void scanPortStats(Switch sw, boolean b)
	{
		for (int port = 0; port < sw.totalPorts; port++)
			scanPortStats(sw, port, b);
	}


	/**	Ask the switch for the statistics of one port; a 4-2 answers two requests.
	 */
	public void scanPortStats(Switch sw, int port, boolean b)
	{
		if (port < 0 || port >= sw.totalPorts)
			return;
		// The per-port counters are reallocated when the port count has changed. Requests still
		// pending on the old array are then forgotten.
		if (sw.portStatCntr == null || sw.portStatCntr.length != sw.totalPorts)
			sw.portStatCntr = new int[sw.totalPorts];

		if (sw.isS4_2())
		{
			// A 4-2 gets one request per group from mdERROR_GRP to mdACCNT_GRP. The accounting
			// group reads mdCLASS2_TBL and the others read mdPORTERR_TBL.
			for (int group = UtilMsg.mdERROR_GRP; group <= UtilMsg.mdACCNT_GRP; group++)
			{
				UtilMsg msg = new UtilMsg(UtilMsg.MGMT_INFO_DATA_REQ, 4);
				msg.getMsgData()[UtilMsg.mdPortNum] = (byte)port;
				msg.getMsgData()[UtilMsg.mdGroupNum] = (byte)group;
				msg.getMsgData()[UtilMsg.mdTableNum] = (byte)(group == UtilMsg.mdACCNT_GRP ? UtilMsg.mdCLASS2_TBL : UtilMsg.mdPORTERR_TBL);
				// Counters rise only for queued messages. A request that was never queued would
				// otherwise keep the port's count above zero, and it would never be reported.
				if (msg.queueMsg(sw, this))
				{
					sw.portCntr++;
					sw.portStatCntr[port]++;
				}
			}
		}
		else
		{
			UtilMsg msg = new UtilMsg((byte)48, UtilMsg.CFG_PORT_COUNTS, 4);
			msg.getMsgData()[UtilMsg.pcPortNum] = (byte)port;
			if (msg.queueMsg(sw, this))
			{
				sw.portCntr++;
				sw.portStatCntr[port]++;
			}
		}
	}


	/**	Ask for the statistics of the first port of every link.
	 */
	public void scanLinkPortsStats()
	{
		Link l;
		for (int i = 0; (l = getLinkAt(i)) != null; i++)
			if (l.switch0 != null)
				scanPortStats(l.switch0, l.portSw0, true);
	}


	/**	Set the one listener for statistics.
	 */
	public void setTopoListener(TopoListener l)
	{
		listener = l;
	}


	/**	Nothing in this topology is timed by the caller's clock.
	 */
	public void updateStats(long now)
	{
	}


	/**	Reset the switches of this fabric after their mode changed.
	 *	@param n is the number of switches to reset, from the first.
	 */
	public void swResetWithModeChanges(int n)
	{
		Switch sw;
		for (int i = 0; i < n && (sw = getSwitchAt(i)) != null; i++)
			new UtilMsg((byte)15, 0, 0).queueMsg(sw, null);
	}


	/**	After the racks and links are read back, attach them to the switches of this topology.
	 */
	public void deserialize()
	{
		// All racks attach their switches before any rack attaches its other devices.
		for (int i = 0; i < rackList.size(); i++)
			((Rack)rackList.elementAt(i)).deserialize(this, Shelf.DES_SWITCH);
		for (int i = 0; i < rackList.size(); i++)
			((Rack)rackList.elementAt(i)).deserialize(this, Shelf.DES_DEV);
		for (int i = linkList.size() - 1; i >= 0; i--)
		{
			Link l = (Link)linkList.elementAt(i);
			l.deserialize(this);
			// A link with an end that matches no switch here is dropped.
			if (l.switch0 == null || l.switch1 == null)
				linkList.removeElementAt(i);
		}
		checkToMergeRacks();
	}


	/**	@return The zoning screen of this fabric, the same one every time.
	 */
	public Zone getZone()
	{
		if (zone == null)
			zone = new Zone(app, this);
		// Racks are placed first, so the zoning screen gets their positions.
		placeRacks();
		zone.rectype = RECTYPE;
		zone.recmode = RECMODE;
		zone.rectimer = TopoRecTimer;
		zone.filename = tmpTopoFileName;
		return zone;
	}


	/**	Discover the switches of the fabric and keep the display current.
	 */
	public void rescan(long t)
	{
		discover();
		repaint();
	}


	/**	For every switch without a version or topology, ask for them and for the zoning type and
	 *	chassis mode.
	 */
	private void discover()
	{
		Switch sw;
		for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
		{
			// A pending flag blocks a second request. The flag is set only when the message was
			// queued, so a message that failed to queue is tried again on the next scan.
			if (!sw.hasVersion && sw.versMsgPending == 0 && new UtilMsg((byte)7, 0).queueMsg(sw, this))
				sw.versMsgPending = 1;
			if (!sw.hasTopology && sw.topoMsgPending == 0)
			{
				UtilMsg msg = new UtilMsg((byte)48, 16, 4);
				// The topology is read from startPort. receiveResponse asks again until
				// hasTopology is set.
				msg.getMsgData()[20] = (byte)sw.startPort;
				if (msg.queueMsg(sw, this))
					sw.topoMsgPending = 1;
				// The zoning type and chassis mode are asked together with each topology request
				// for as long as they are unknown.
				if (!sw.hasZoningMode)
					new UtilMsg((byte)48, UtilMsg.CFG_ZONING_TYPE_REQ, 4).queueMsg(sw, this);
				if (sw.chassisMode == 0)
					new UtilMsg((byte)48, UtilMsg.CFG_CHASSIS_TYPE_REQ, 4).queueMsg(sw, this);
			}
		}
	}


	/**	Place the racks that have no position yet in a row, and draw each link from port to port.
	 */
	private void placeRacks()
	{
		Rack rack;
		Link link;
		int x = RACK_SPACE;
		for (int r = 0; (rack = getRackAt(r)) != null; r++)
		{
			// Only racks with no position are placed; the others keep theirs.
			if (rack.x == -1 || rack.y == -1)
			{
				rack.x = x;
				rack.y = RACK_SPACE;
			}
			// The next free x lies past the rightmost rack. For example, a rack 100 wide at x 40
			// gives 40 + 100 + 40 = 180. With max, a rack placed further left does not pull the
			// row back.
			x = Math.max(x, rack.x + rack.wd + RACK_SPACE);
		}
		for (int l = 0; (link = getLinkAt(l)) != null; l++)
		{
			Point p0 = portXY(link.switch0, link.portSw0), p3 = portXY(link.switch1, link.portSw1);
			if (p0 != null && p3 != null)
				link.linkLine = new Polygon(new int[] {p0.x, p0.x, p3.x, p3.x}, new int[] {p0.y, p0.y, p3.y, p3.y}, 4);
		}
	}


	/**	@return The position of a port of a switch on the panel, or null if the switch is in no rack.
	 */
	private Point portXY(Switch sw, int port)
	{
		Rack rack;
		for (int r = 0; sw != null && (rack = getRackAt(r)) != null; r++)
			if (rack.getShelfIndex(sw.shelf) != -1)
			{
				Point p = Link.computeXY(sw, port);
				// The port position is relative to the switch. It is moved by the rack's origin
				// and the shelf's offset in the rack.
				p.translate(rack.x, rack.y + rack.getShelfY(sw.shelf));
				return p;
			}
		return null;
	}


	/**	Draw the racks with their shelves and switches, then the links.
	 */
	public void paint(Graphics g)
	{
		Rack rack;
		Shelf shelf;
		Link link;

		// Placement is redone on every paint, so new racks and links are drawn in place.
		placeRacks();
		g.setFont(MKIIApp.smallFont);
		FontMetrics fm = g.getFontMetrics();
		for (int r = 0; (rack = getRackAt(r)) != null; r++)
		{
			boolean switch64 = testRackFor64Port(rack);
			g.setColor(rack == selected ? Color.blue : Color.gray);
			g.fill3DRect(rack.x, rack.y, rack.wd, rack.ht(), true);
			g.setColor(Color.darkGray);
			g.fill3DRect(rack.x, rack.y, rack.wd, Rack.RACK_TOP, true);
			g.setColor(Color.white);
			g.drawString(rack.name, rack.x + (rack.wd - fm.stringWidth(rack.name)) / 2, rack.y + fm.getHeight() - 1);
			for (int s = 0; (shelf = rack.getShelfAt(s)) != null; s++)
			{
				int y = rack.y + rack.getShelfY(s);
				Object device = shelf.getDeviceAt(0);
				String name = (device instanceof Switch ? ((Switch)device).getName() : shelf.name);
				if (device instanceof Switch)
				{
					Switch sw = (Switch)device;
					// A rack holding a 64 port switch is drawn as one switch: its first shelf
					// only, see the break below.
					g.drawImage(app.getImage(switch64 ? 7 : sw.getSmallIcon(), sw == selected ? 6 : sw.getIconEffect()), rack.x, y, this);
					if (sw.isSourceIp())
						g.drawImage(app.getImage(MKIIApp.IMG_ETHPLUG, MKIIApp.IMG_OFFLINE), rack.x - 19, y, this);
				}
				if (device != null)
					g.drawString(name, rack.x + (rack.wd - fm.stringWidth(name)) / 2, y + shelf.ht - 1);
				if (switch64)
					break;
			}
		}
		for (int l = 0; (link = getLinkAt(l)) != null; l++)
		{
			// Unformed links and the internal link between the parts of a 64 port switch are not
			// drawn.
			if (!link.linkComplete || link.linkLine == null || testLinkForInternal64Port(link))
				continue;
			g.setColor(link.getIconColor(selected instanceof Link ? (Link)selected : null));
			// The +2 offset matches the hit test in select.
			g.drawLine(link.linkLine.xpoints[0] + 2, link.linkLine.ypoints[0], link.linkLine.xpoints[3] + 2, link.linkLine.ypoints[3]);
		}
	}


	/**	Select the link, switch or rack at this point and say what it is in the status line.
	 */
	private void select(int x, int y)
	{
		Rack rack;
		Link link;

		selected = null;
		// Links win over racks. A click counts if it falls within 3 pixels of the line.
		for (int l = 0; selected == null && (link = getLinkAt(l)) != null; l++)
			if (link.linkLine != null && Line2D.ptSegDist(link.linkLine.xpoints[0] + 2, link.linkLine.ypoints[0],
				link.linkLine.xpoints[3] + 2, link.linkLine.ypoints[3], x, y) < 3)
				selected = link;
		for (int r = 0; selected == null && (rack = getRackAt(r)) != null; r++)
		{
			if (x < rack.x || x >= rack.x + rack.wd || y < rack.y || y >= rack.y + rack.ht())
				continue;
			Shelf shelf = rack.getShelfByPosition(y);
			// A click on a shelf without a switch selects the whole rack.
			selected = (shelf != null && shelf.getDeviceAt(0) instanceof Switch ? shelf.getDeviceAt(0) : rack);
		}

		if (selected instanceof Link)
			app.showStatus(((Link)selected).getLinkText().replace('\n', ' ').replace('\t', ' '), Color.white);
		else if (selected instanceof Switch)
			app.showStatus(((Switch)selected).getName() + ": " + ((Switch)selected).getChassisStatus().replace('\n', ' ').replace('\t', ' '), Color.white);
		else if (selected instanceof Rack)
			app.showStatus(((Rack)selected).name, Color.white);
		else
			app.showStatus(enterStr, Color.white);
		repaint();
	}


	public void screenActive(Container prev, boolean on)
	{
		if (on)
		{
			// A null prev keeps the panel remembered before.
			if (prev != null)
				previous = prev;
			for (int i = 0; i < buttonTips.length; i++)
				if (buttonTips[i] != null)
					app.activateButton(i, true, buttonTips[i]);
			app.toolBar.setTitle(title);
			app.setFabricOpenMenuEnabled(false);
			app.showStatus(enterStr, Color.white);
			discover();
		}
	}


	public void toolbarButtons(int b)
	{
		if (b == 0)
		{
			if (previous != null)
				app.showPreviousPanel(previous);
			else
				app.goDirectlyToFabricScreen();
		}
		else if (b == 1)
		{
			if (app.checkPrivs(true))
				app.saveAll(null, this, true);
		}
		else if (b == 2 && selected instanceof Switch)
		{
			Switch sw = (Switch)selected;
			// Only a switch that is active and has a version can be zoomed.
			if (!sw.hasVersion || sw.getState() != Switch.SWITCH_ACTIVE)
			{
				app.showStatus(offline, Color.red);
				return;
			}
			if (sw.faceplate == null)
				sw.faceplate = new Faceplate(app, sw);
			sw.faceplate.RTYPE = RECTYPE;
			sw.faceplate.RMODE = RECMODE;
			sw.faceplate.RTIMER = TopoRecTimer;
			sw.faceplate.FPFILENAME = tmpTopoFileName;
			app.showZoomedPanel(sw.faceplate);
		}
		else if (b == 2 && selected instanceof Rack)
		{
			Rack rack = (Rack)selected;
			if (rack.admin == null)
				rack.admin = new RackAdmin(app, this, rack);
			app.showZoomedPanel(rack.admin);
		}
		else if (b == 4)
			app.showZoomedPanel(getZone());
		else if (b == 5)
		{
			Switch sw;
			for (int i = 0; (sw = getSwitchAt(i)) != null; i++)
			{
				// With hasTopology cleared and startPort at 0, discover asks every switch for its
				// whole topology again.
				sw.hasTopology = false;
				sw.startPort = 0;
			}
			discover();
		}
		else if (b == 6 && selected != null && !(selected instanceof Link))
		{
			if (selected instanceof Rack)
			{
				Shelf shelf;
				Object o;
				// Each device on the first shelf is deleted. The loop ends at the first shelf left
				// without a device, and the rack is removed either way.
				while ((shelf = ((Rack)selected).getShelfAt(0)) != null && (o = shelf.getDeviceAt(0)) != null)
					deleteDevice(o);
				rackList.removeElement(selected);
			}
			else
				deleteDevice(selected);
			selected = null;
			repaint();
		}
	}


	/**	Replies to topology and statistics requests.
	 */
	public void receiveResponse(UtilMsg msg)
	{
		Switch sw = msg.getSwitch();
		int command = msg.getRspCommand();
		int extCommand = msg.getRspExtCommand();

		if (command == -1 || msg.switchInvalid())
		{
			// Both pending flags are cleared so the next scan may ask again, and the switch is
			// marked offline.
			sw.topoMsgPending = sw.versMsgPending = 0;
			timeoutSwitch(msg);
			return;
		}
		// An answer with the status flag set carries no data. Clearing the flags lets the next
		// scan ask again.
		if (msg.getRspStatusFlag())
		{
			sw.topoMsgPending = sw.versMsgPending = 0;
			return;
		}

		if (command == 7)
		{
			sw.versMsgPending = 0;
			sw.saveVersion(msg);
			// SNMP information is asked once the version is known, for as long as the switch has
			// none.
			if (!sw.hasSNMP)
				new UtilMsg((byte)-122, 0).queueMsg(sw, this);
		}
		else if (command == -122)
			sw.saveSNMPInfo(msg);
		else if (command == 48 && extCommand == UtilMsg.CFG_ZONING_TYPE_REQ)
		{
			sw.saveZoningMode(msg);
			// The fabric's zoning method follows the switch through which the fabric is reached;
			// the same holds for the chassis mode below.
			if (sw.hasZoningMode && sw == getFabricNetSwitch())
				znmd = sw.zoningMode;
		}
		else if (command == 48 && extCommand == UtilMsg.CFG_CHASSIS_TYPE_REQ)
		{
			sw.saveChassisMode(msg);
			if (sw == getFabricNetSwitch())
				isNormalMode = (sw.getChassisMode() == Switch.MODE_NORMAL);
		}
		else if (command == 48 && extCommand == 16)
		{
			sw.topoMsgPending = 0;
			sw.saveTopology(msg);
			// If the topology is still incomplete, the next piece is asked for from the switch's
			// startPort.
			if (!sw.hasTopology)
			{
				UtilMsg next = new UtilMsg((byte)48, 16, 4);
				next.getMsgData()[20] = (byte)sw.startPort;
				if (next.queueMsg(sw, this))
					sw.topoMsgPending = 1;
			}
		}
		else if (command == 48 && extCommand == UtilMsg.CFG_SWITCH_STATS)
		{
			sw.saveSwitchStats(msg);
			// Errors are the growth of all counters since the last copy. For example, stats {10,
			// 3} against a copy {8, 3} give 2. The copy is then renewed, so the next answer counts
			// from here.
			long errors = 0;
			for (int i = 0; sw.switchStats != null && i < sw.switchStats.length; i++)
				errors += sw.switchStats[i] - sw.statsCopy[i];
			sw.copySwitchStats();
			if (listener != null)
				listener.hasSwitchErrors(sw, errors);
		}
		else if ((command == 48 && extCommand == UtilMsg.CFG_PORT_COUNTS) || command == UtilMsg.MGMT_INFO_DATA_REQ)
		{
			byte[] data = msg.getRecvMsgData();
			// The port is read at the offset for the kind of request that was answered.
			int port = (command == 48 ? data[UtilMsg.pcPortNum] : data[UtilMsg.mdPortNum]);
			if (command == 48)
				sw.portStatSave(msg);
			else
				sw.portStatSaveS4_2(msg);
			// The counts never go below zero, even with duplicate or unasked answers.
			if (sw.portCntr > 0)
				sw.portCntr--;
			if (port >= 0 && port < sw.totalPorts && sw.portStatCntr != null && sw.portStatCntr[port] > 0)
				sw.portStatCntr[port]--;

			// Only a complete set of counters is reported: discarded frames, then link errors.
			if (sw.portStatCntr != null && port >= 0 && port < sw.portStatCntr.length &&
				sw.portStatCntr[port] == 0 && listener != null)
			{
				long linkErrors = 0;
				for (int stat = 5; stat <= 11; stat++)
					linkErrors += sw.portStatDelta(port, stat);
				listener.hasPortErrors(sw, port, sw.portStatDelta(port, 2), linkErrors);
			}
		}
	}


	/**	A name server scan ended; the display shows the switch's state again.
	 */
	public void nameServerComplete(Switch sw)
	{
		repaint();
	}


	/**	Release what this topology holds when it is dropped.
	 */
	protected void finalize()
	{
		listener = null;
		zone = null;
		switchList.removeAllElements();
	}
}
