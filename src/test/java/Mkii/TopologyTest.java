/*
 * Builds topologies from one application object made once before the tests, then checks that
 * adding, linking and deleting switches keeps switch, rack and link counts consistent, and that
 * lookups finding nothing return null.
 */
package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data model of a fabric: switches on shelves in racks, links, deletion and lookups. */
public class TopologyTest
{
	private static MKIIApp app;

	@BeforeClass
	public static void initApp() throws Exception
	{
		Gui.home(null, null);
		app = Gui.init();
	}

	@Test
	public void switchesLinksAndDelete() throws Exception
	{
		Topology t = app.createAppTopology(0);
		Switch a = t.addSwitch(0x10000, InetAddress.getByName("127.0.0.1"));
		Switch b = t.addSwitch(0x20000, null);
		// A repeated chassis address gives back the switch already added, not a new one, even with
		// a null internet address.
		assertSame(a, t.addSwitch(0x10000, null));
		assertNotSame(a.shelf, b.shelf);
		assertEquals(2, t.rackList.size());
		assertSame(a, t.getFabricNetSwitch());
		assertSame(a, t.locateByInetAddress(InetAddress.getByName("127.0.0.1")));

		// Each end reports the same link.
		t.addLink(a, 3, b, 5);
		t.addLink(b, 5, a, 3);
		// The reversed report counts as the same link, so only this distinct port pair makes a
		// second one.
		t.addLink(a, 4, b, 6);
		assertEquals(2, t.getLinkListSize());

		// Deleting b must also drop both of its links and the rack that only it filled.
		t.deleteDevice(b);
		assertEquals(1, t.getSwitchCount());
		assertEquals(0, t.getLinkListSize());
		assertEquals(1, t.rackList.size());
		assertSame(a, t.getSwitchAt(0));
	}

	@Test
	public void lookupsOutOfRangeAreNull()
	{
		Topology t = new Topology(app);
		t.addSwitch(Switch.DEFAULT_CHASSIS, null);
		assertNull(t.getSwitchAt(-1));
		assertNull(t.getSwitchAt(1));
		assertNull(t.getRackAt(1));
		assertNull(t.getLinkAt(0));
		assertNull(t.getSwitchByWWName(0));
		assertNull(t.getSwitchByAddr(0x10000));
		assertNull(t.getFabricNetSwitch());
	}
}
