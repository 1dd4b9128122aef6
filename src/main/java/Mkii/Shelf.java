package Mkii;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**	A Shelf is a collecion of one or more devices that appear together
 *	on a Rack.
 *	@see Mkii.Rack
 *	@see Mkii.Switch
 */
public class Shelf implements Serializable
{
	/**	The highest alert level of a shelf. */
	public static final int ALERT_HIGHEST = 2;

	/**	The shelf in question is a switch; see devices. */
	public static final int DES_SWITCH = 1;

	/**	The shelf in question is a name server; see devices. */
	public static final int DES_DEV = 2;
	
	/**	Number of alerts buffered on a shelf. */
	public static final int ALERTS =10;

	/**	Contact marking a shelf that takes the rack's contact. */
	public static final String DEFAULT_CONTACT = new String("default contact");
	
	/**	This is the height of each row on the shelf. */
	private static final int DEFAULT_SHELF_HEIGHT = 32;
	
	/**	For labels on displays. */
	private static final String empty = new String("-");
	
	/** The height of this shelf. */
	public int ht;

	/** An optional name assigned to the shelf; typically the same as the first switch or nameserver */
	public String name;
	
	/** The email address associated with this shelf. */
	public String contact;
	
	/** The most current alert level associated with this shelf. */
	public int alertLevel;
	
	/** The number of alerts logged on this shelf. */
	public int alertCnt;
	
	/** The time of the last incoming report message received on this shelf. */
	public long lastReport;

	/** Times of the buffered alerts associated with this shelf. */
	private long[] alertTimes;
	
	/** Individual text alerts. */
	private String[] alertTexts;

	/** From a GUI perspective the shelf contains one or more devices.
	 *	If the shelf contains a switch there will be exactly one device.
	 *	Otherwise the shelf contain one more storage devices.
	 */
	private Vector devices;
	
	/**	This boolean identifies the shelf as being locked; a shelf built
	 *	around a switch is locked and no devices can be added to it.
	 */
	private boolean locked = false;

	/** Points at the current active admin for this shelf. */
	public transient ShelfAdmin admin;


	/**	Normal constructor.
	 */
	public Shelf()
	{
		// Ten buffered alerts, matching ALERTS; index 0 is always the newest.
		alertTimes = new long[10];
		alertTexts = new String[10];
		
		// An empty shelf is 32 plus the small font size tall, which leaves room for its label.
		ht = DEFAULT_SHELF_HEIGHT + MKIIApp.smallFont.getSize();
		name = new String("Name Here");
		devices = new Vector();
	}
	

	/**	Constructor for a locked shelf holding the given switch.
	 *	@param sw The switch placed on this shelf.
	 */
	public Shelf(Switch sw)
	{
		// A switch shelf is named by its chassis address in hex and keeps ht at 0, so Rack
		// computes it later through calcHeight.
		name = Integer.toHexString(sw.getChassisAddr());
		alertTimes = new long[10];
		alertTexts = new String[10];
		devices = new Vector();
		
		// A locked shelf refuses addDevices, so the switch stays its only device.
		locked = true;
		devices.addElement(sw);
	}


	/**	Add an entire selection of name server instances on a shelf.
	 *	@param dev is the collection of devices to be added to the current shelf.
	 */
	public int addDevices(Vector dev)
	{
		NameServer ns;
		int added = 0;
		String newName = name;
		
		// A locked shelf adds nothing and reports 0, which Rack takes as a refusal.
		if (locked)
			return 0;
		
		for (int i = 0; i < dev.size(); i++)
		{
			Object o = dev.elementAt(i);
			if (o instanceof NameServer)
			{
				ns = (NameServer)o;
				// A NameServer already placed on a shelf is skipped, so duplicates are never added
				// and this shelf claims the rest.
				if (ns.shelf == null)
				{
					added++;
					if (ns.name != null)
						newName = ns.name;
					ns.shelf = this;
					devices.addElement(o);
				}
			}
		}
		
		// The shelf takes a device's name only when exactly one device was added; with several the
		// name is kept.
		if (added == 1)
			name = newName;
		return added;
	}
	
	
	/**	Calculate the height of this shelf as determined by content.
	 */
	public void calcHeight()
	{
		// Empty or name server shelves keep their current height; only a switch with a known size
		// changes it.
		if (devices.size() == 0)
			return;

		Object o = devices.elementAt(0);
		if (o instanceof Switch)
		{
			Switch sw = (Switch)o;
			Dimension d = sw.getTopologySize();
			if (d != null)
				ht = d.height + MKIIApp.smallFont.getSize();
		}
	}
	
	
	/**	Delete an alert from the processed list
	 *	@param a Index of the alert as seen on the screen.
	 */
	public void deleteAlert(int a)
	{
		alertTimes[a] = 0;
		alertTexts[a] = null;
		
		// Later alerts shift down one slot and the last slot is cleared.
		for (int i = a + 1; i < alertTexts.length; i++)
		{
			alertTimes[i - 1] = alertTimes[i];
			alertTexts[i - 1] = alertTexts[i];
		}
		alertTimes[alertTimes.length - 1] = 0;
		alertTexts[alertTexts.length - 1] = null;
	}


	/**	Yet another layer of derserialization for a shelf.
	 *	<P>Loop through the entire Vector of devices and perform the following:
	 *	<P><UL><LI>Every switch that is not already in the topology is added.
	 *	<LI>Every server is checked against every switch, and a copy is kept.</LI></UL>
	 *	@param topology The current topology object of interest.
	 *	@param description The is either DES_SWITCH for the reading the initial shelf or
	 *	DES_DEV for every other shelf that may be belo the front one.
	 */
	public void deserialize(Topology topology, int description)
	{
		for (int i = 0; i < devices.size(); i++)
		{
			Object o = devices.elementAt(i);
			if (o instanceof Switch && description == DES_SWITCH)
			{
				Switch liveSwitch = null;
				Switch savedSwitch = (Switch)o;
				// A switch already in the topology with the same world wide name replaces the copy
				// here, keeping one instance per switch.
				if ((liveSwitch = topology.getSwitchByWWName(savedSwitch.getWWName())) != null)
				{
					liveSwitch.shelf = this;
					liveSwitch.portName = savedSwitch.portName;
					devices.setElementAt(liveSwitch, i);
				}
				else
				{
					savedSwitch.deserialize(topology, this);
					// A switch only known from the saved file is added offline rather than as
					// live.
					savedSwitch.setState(Switch.SWITCH_OFFLINE);
					topology.addSwitch(savedSwitch);
				}
			}
			else if (o instanceof NameServer && description == DES_DEV)
			{
				Switch liveSwitch = null;
				NameServer liveNs = null;
				NameServer savedNs = (NameServer)o;
				savedNs.deserialize(this);
				if ((liveSwitch = topology.getSwitchByWWName(savedNs.switchWWName)) != null)
				{
					// A matching name server on the switch replaces the saved copy; otherwise the
					// saved one is given to the switch.
					if ((liveNs = liveSwitch.nameServerGetByWWName(savedNs.portWWName)) != null)
						devices.setElementAt(liveNs, i);
					else
						liveSwitch.nameServerAdd(savedNs);
				}
			}
		}
	}


	/**	@return The index of a specific device.
	 *	@param device is the device of interest.
	 */
	public int deviceIndex(Object device)
	{
		if (device != null && devices != null)
			return devices.indexOf(device);
		
		return -1;
	}


	/**	@return The text of the indexth alert, or "-" if there is none.
	 */
	public String getAlert(int index)
	{
		if (index < 0 || index >= alertTexts.length || alertTexts[index] == null)
			return empty;

		return alertTexts[index];
	}
	
	
	/**	@return The time at which the alert occured.
	 *	@param index is the alert of interest.
	 */
	public String getAlertTime(int index)
	{
		// Out-of-range indexes and empty slots both read as time 0 and are shown as a dash.
		long d = (index < 0 || index >= alertTimes.length ? 0 : alertTimes[index]);
		return(d == 0 ? empty : MKIIApp.formatDate(new Date(d), 1));
	}
	
	
	/**	@return In the indexth device on this shelf.
	 *	@param index is the device of interest.
	 */
	public Object getDeviceAt(int index)
	{
		if (index >= devices.size() || index < 0)
			return null;
		return devices.elementAt(index);
	}


	/**	@return The number of devices active on this shelf.
	 */
	public int getDeviceCount()
	{
		return(devices != null ? devices.size() : 0);
	}
	
	
	/**	@return The truth as to whether there is a switch on this shelf.
	 */
	public boolean hasSwitch()
	{
		if (devices.size() > 0)
			return(devices.elementAt(0) instanceof Switch);
		return false;
	}
	

	/**	Remove a specific device from this shelf.
	 *	@param device is the device to be removed from this shelf.
	 */
	public void removeDevice(Object device)
	{
		devices.removeElement(device);
	}
	
	
	/**	Save this newest alert message with this shelf.
	 *	@param alert is the most recent alert message that came with this shelf.
	 */
	public void saveAlert(String alert)
	{
		// Alerts are shifted toward the end so the oldest in slot 9 drops off; alertCnt keeps
		// counting past ten.
		for (int i = alertTimes.length - 1; i > 0; i--)
		{
			alertTimes[i] = alertTimes[i-1];
			alertTexts[i] = alertTexts[i-1];
		}

		alertTimes[0] = System.currentTimeMillis();
		alertTexts[0] = alert;
		alertCnt++;
	}
	

	/**	Just get the first name set give this shelf.
	 */
	public String toString()
	{
		if (devices.size() == 0)
			return name;

		Object o = devices.elementAt(0);
		if (o instanceof Switch)
			return((Switch)o).toString();

		return name;
	}
}
