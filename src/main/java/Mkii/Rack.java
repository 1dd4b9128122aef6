package Mkii;

import java.io.Serializable;
import java.util.Vector;

/**	A class to manage the Rack object on the display of the topology module.
 *	Each Rack is responsible for managing a collection of shelves and all the
 *	switches and name servers below that fabric. The rack keeps the X, Y
 *	location to enable later display.
 */
public class Rack implements Serializable
{
	/**	Each fabric is identified by a name. */
	public String name;

	/**	This the the x location of the rack relative to the upper left corner of the parent panel. */
	public int x;
	
	/**	This the the y location of the rack relative to the upper left corner of the parent panel. */
	public int y;
	
	/**	The width of the rack. */
	public int wd;	

	/**	Every fabric has a contact name; default to the contact name of the current user. */
	public String contact;	
	
	/**	A slightly longer description of the rack as shown on the zoom-in display. */
	public String description;
	
	/**	As one moves upward on the rack these are the shelves visible as one ascends. */
	private Vector shelves;
	
	/**	The rack is actually painted by an instance of this admin class. */
	public transient RackAdmin admin;

	/**	Set when a shelf on this rack holds a 64 port switch. */
	public transient boolean disabled64Port = false;

	/**	Default width of a rack. */
	private static final int RACK_WIDTH = 64;
	
	/**	Height of the rack top above the first shelf. */
	public static final int RACK_TOP = 13;
	
	
	/**	Normal constructor.
	 *	@param app is the master GUI
	 *	@param rackName is the name of the rack under which this switch was discovered.
	 *	@param s The parent switch father to be added to this rack.
	 *	@see Mkii.RackAdmin
	 */
	public Rack(MKIIApp app, String rackName, Switch s)
	{
		contact = app.guiAdmin.getDefaultAdmin();
		
		name = rackName;
		
		// Both coordinates start at -1 to mark a rack that has not been placed on the panel yet.
		y = -1;
		x = -1;
		wd = Rack.RACK_WIDTH;
		shelves = new Vector();

		// A null switch leaves the rack with no shelves; otherwise the switch's own shelf becomes
		// the first shelf.
		if (s != null)
			shelves.addElement(s.shelf);
	}


	/**	Add devices to a shelf within this rack.
	 *	@param devices The device to add.
	 *	@param shelf The target shelf to which the config should be added; if null a new shelf is created.
	 *	@param y The y position of this shelf if its new, else zero.
	 *	@param ht The height to be assigned this shelf if it is new.
	 */
	public Shelf addDevices(Vector devices, Shelf shelf, int y, int ht)
	{
		boolean create = false;
		if (shelf == null)
		{
			create = true;
			shelf = new Shelf();
			shelf.contact = contact;
		}
		
		// A shelf that accepts no devices (locked, or every entry already shelved or not a
		// NameServer) is not kept, so a freshly created shelf is dropped and null returned.
		if (shelf.addDevices(devices) == 0)
			return null;
		
		// The new shelf is appended only after it has taken at least one device, so the rack never
		// gains an empty shelf here.
		if (create)
			shelves.addElement(shelf);
		// Every change to the shelf list rescans for a 64 port switch, because the layout methods
		// depend on the flag.
		checkFor64Port();

		return shelf;
	}


	/**	Add this shelf to the last shelf on this rack.
	 *	@param shelf is the shelf to be added on this rack.
	 */
	public void appendShelf(Shelf shelf)
	{
		if (shelf.contact == null)
			shelf.contact = contact;
		shelves.addElement(shelf);
		checkFor64Port();
	}


	/**	Checks to see if this rack contains a 64 port switch.
 	 */
	void checkFor64Port()
	{
		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf sh = (Shelf)shelves.elementAt(i);
			for (int h = 0; h < sh.getDeviceCount(); h++)
			{
				Object  o = sh.getDeviceAt(h);
				if (!(o instanceof Switch))
					continue;
				Switch sw = (Switch)o;
				// The first 64 port switch found on any shelf sets the flag and ends the scan; the
				// flag is cleared only when no shelf holds one.
				if (sw.isSwitch64())
				{
					disabled64Port = true;
					return;
				}
			}
		}
		
		disabled64Port = false;
	}
	

	/**	After this object is derserialized the parent must call this method.
	 *	<P>In order to deserialize this shelf properly this method calls
	 *	the deserialize() method for all the shelves in this rack.
	 *	@param topology The current system topology.
	 *	@param reference The two different uses have the switch at the front of the shelf or all of it's devices.
	 */
	public void deserialize(Topology topology, int reference)
	{
		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf shelf = (Shelf)shelves.elementAt(i);
			shelf.deserialize(topology, reference);
		}

		// Shelf deserialize may replace devices with switches already in the topology, so the flag
		// is rebuilt from the final contents.
		checkFor64Port();
	}
	
	
	/**	Get the shelf in which this device is located.
	 *	@return The shelf containing the specified device or null.
	 */
	public Shelf getDeviceShelf(Object device)
	{
		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf shelf = (Shelf)shelves.elementAt(i);
			if (shelf.deviceIndex(device) != -1)
				return shelf;
		}

		return null;
	}


	/**	Get a shelf of a specific index
	 *	@param index specifies the shelf of interest.
 	 */
	public Shelf getShelfAt(int index)
	{
		if (index >= shelves.size() || index < 0)
			return null;
		return (Shelf)shelves.elementAt(index);
	}


	/**	Get the shelf at a specified position.
	 */
	public Shelf getShelfByPosition(int pos)
	{
		// pos is converted to rack-relative; with y at 13 above the rack top, a click at 13 or
		// less is on the top, not a shelf.
		pos -= y;
		if (pos <= RACK_TOP)
			return null;
		pos -= RACK_TOP;

		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf s = (Shelf)shelves.elementAt(i);
			// Shelf heights are subtracted in order from the top; with heights 40 and 45, pos 50
			// minus 13 leaves 37, inside the first shelf.
			pos -= s.ht;
			if (pos <= 0)
				return s;
		}
		
		return null;
	}


	/**	@return The number of shelves in this rack.
	 */
	public int getShelfCount()
	{
		return shelves.size();
	}


	/**	@return The index of a given shelf within this rack.
	 *	@param shelf is the shelf of interest.
	 */
	public int getShelfIndex(Shelf shelf)
	{
		return shelves.indexOf(shelf);
	}


	/**	@return The y position of the Nth shelf in this rack.
	 *	@param index is the shelf of interest.
	 */
	public int getShelfY(int index)
	{
		int shelfY = RACK_TOP;

		checkFor64Port();
		// With a 64 port switch present every shelf reports the same y just below the rack top.
		if (disabled64Port)
			return shelfY;

		for (int i = 0; i < index; i++)
		{
			// An index beyond the shelf count throws, and a negative index (such as -1 for an
			// unknown shelf) returns RACK_TOP.
			Shelf s = (Shelf)shelves.elementAt(i);
			// A zero height means it was never computed, so it is filled in lazily before summing.
			if (s.ht == 0)
				s.calcHeight();
			shelfY += s.ht;
		}
		
		return shelfY;
	}


	/**	@return The y position of the given shelf in this rack.
	 *	@param  shelf is the shelf of interest.
	 */
	public int getShelfY(Shelf shelf)
	{
		return getShelfY(shelves.indexOf(shelf));
	}


	/**	@return The y position of the shelf in which this device resides.
	 *	@param device is the device of interest.
	 */
	public int getShelfY(Object device)
	{
		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf shelf = (Shelf)shelves.elementAt(i);
			if (shelf.deviceIndex(device) != -1)
				return getShelfY(i);
		}

		// A device on no shelf yields 0, which is not a valid shelf position since shelves start
		// at RACK_TOP.
		return 0;
	}


	/**	@return The truth as to whether a switch exists on this rack.
	 */
	public boolean hasSwitch()
	{
		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf shelf = (Shelf)shelves.elementAt(i);
			if (shelf.hasSwitch())
				return true;
		}
		
		return false;
	}


	/**	@return The height of the rack.
	 */
	public int ht()
	{
		int top = RACK_TOP;

		checkFor64Port();
		// A 64 port rack has a fixed height of RACK_TOP plus 79, which is 92, whatever shelves it
		// holds.
		if (disabled64Port)
			return top + 79;

		for (int i = 0; i < shelves.size(); i++)
		{
			Shelf s = (Shelf)shelves.elementAt(i);
			if (s.ht == 0)
				s.calcHeight();
			top += s.ht;
		}
		
		return top;
	}


	/**	Insert a new empty shelf before the specified shelf, or at the end if it isn't on this rack.
	 *	@param shelf is the shelf upon which the new shelf is to be inserted
	 *	@return The new shelf instance
	 */
	public Shelf insertShelf(Shelf shelf)
	{
		Shelf newShelf = new Shelf();
		newShelf.contact = contact;

		// A null or unknown shelf puts the new shelf at the end; otherwise it goes in front of the
		// given shelf.
		int index = (shelf != null ? shelves.indexOf(shelf) : -1);
		if (index == -1)
			shelves.addElement(newShelf);
		else
			shelves.insertElementAt(newShelf, index);
		checkFor64Port();
		return newShelf;
	}


	/**	Remove a shelf fronm this rack.
	 *	@param sh is the shelf to be removed.
	 */
	public void removeShelf(Shelf sh)
	{
		shelves.removeElement(sh);
		checkFor64Port();
	}
}
