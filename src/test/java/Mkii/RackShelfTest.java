package Mkii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Faults with a visibly wrong result in the rack and shelf administration, the tables and
 *  zoning. */
public class RackShelfTest
{
	/**
	 * Shared by all tests; each test adds its switch at its own address, so tests do not collide
	 * in the one topology.
	 */
	private static MKIIApp app;
	private static Topology topo;

	@BeforeClass
	public static void initApp() throws Exception
	{
		Gui.home(null, null);
		app = Gui.init();
		topo = app.createAppTopology(0);
	}

	/** A private field of a screen, as the user reaches it on the screen. */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A click on a row of a table, with ctrl held if asked. */
	private static void click(Table t, int row, int col, int rowHeight, boolean ctrl)
	{
		// Sized and painted before each press, as a shown table is.
		t.setSize(600, 600);
		t.paint(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
		int x = 0;
		// The left edge of column col, with every column set to 100 wide by the callers; col 6 of
		// six columns lands past the last.
		for (int c = 0; c < col; c++)
			x += 100;
		// Below a header of bold font size plus 3, in the middle of the row; for example, a bold
		// size of 12 with rowHeight 26 and row 2 gives 15 + 52 + 13 = 80.
		t.mousePressed(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, ctrl ? InputEvent.CTRL_MASK : 0,
			x + 5, MKIIApp.boldFont.getSize() + 3 + row * rowHeight + rowHeight / 2, 1, false));
	}

	@Test
	public void shelfAdminKeepsContactAndDeletesSelectedAlerts() throws Exception
	{
		Switch sw = topo.addSwitch(0x104000, null);
		Rack rack = topo.getRackAt(topo.rackList.indexOf(topo.rackList.lastElement()));
		// Saved from A9 down to A0; the assertion below expects index i to hold Ai.
		for (int i = 9; i >= 0; i--)
			sw.shelf.saveAlert("A" + i);
		ShelfAdmin sa = new ShelfAdmin(app, topo, rack, sw.shelf);
		sa.screenActive(null, true);

		Table alerts = (Table)field(sa, "alertTable");
		for (int c = 0; c < 2; c++)
			alerts.setColumnWidth(c, 100);
		// Ctrl clicks select rows 5 and 2 together, so A5 and A2 are the two deleted.
		click(alerts, 5, 1, MKIIApp.smallFont.getSize() + 3, true);
		click(alerts, 2, 1, MKIIApp.smallFont.getSize() + 3, true);
		sa.toolbarButtons(6);
		String left = "";
		for (int i = 0; i < 10; i++)
			left += sw.shelf.getAlert(i) + " ";
		// The eight left close up in order, and the two freed slots at the end read "-".
		assertEquals("A0 A1 A3 A4 A6 A7 A8 A9 - - ", left);

		// Kept to show that the shelf's contact does not reach the rack.
		String rackContact = rack.contact;
		((TextField)field(sa, "tfContact")).setText("shelf@example.com");
		// Leaving the screen is when the typed contact is stored.
		sa.screenActive(null, false);
		assertEquals("shelf@example.com", sw.shelf.contact);
		assertEquals(rackContact, rack.contact);
	}

	@Test
	public void rackAdminOfSwitchShelfLeavesAndChangesLevels() throws Exception
	{
		Switch sw = topo.addSwitch(0x108000, null);
		Rack rack = topo.getRackAt(topo.rackList.indexOf(topo.rackList.lastElement()));
		assertNull(sw.shelf.contact);
		RackAdmin ra = new RackAdmin(app, topo, rack);
		ra.screenActive(null, true);
		Component[] buttons = app.toolBar.getComponents();
		for (int i = 0; i < buttons.length; i++)
			if (buttons[i] instanceof ToolButton && ((ToolButton)buttons[i]).getId() >= 7)
				assertTrue(buttons[i].isEnabled());
		ra.screenActive(null, false);
		// The shelf's contact was null before; leaving the rack screen gives it the rack's
		// contact.
		assertEquals(rack.contact, sw.shelf.contact);
	}

	@Test
	public void tableSelectionsAndEdits() throws Exception
	{
		Rack rack = new Rack(app, "r", null);
		// Forty shelves, more than the 32 rows the table can hold selected.
		for (int i = 0; i < 40; i++)
			rack.insertShelf(null).name = "s" + i;
		RackAdmin ra = new RackAdmin(app, topo, rack);
		Table t = (Table)field(ra, "listTable");
		for (int c = 0; c < 6; c++)
			t.setColumnWidth(c, 100);

		// A ctrl click opens no edit, so a toolbar button leaves the name alone.
		click(t, 1, 1, 26, true);
		ra.toolbarButtons(3);
		assertEquals("s1", rack.getShelfAt(1).name);
		t.getSelectedRows();

		// A row clicked again with ctrl is deselected.
		click(t, 0, 1, 26, true);
		click(t, 2, 1, 26, true);
		click(t, 2, 1, 26, true);
		assertArrayEquals(new int[] {0}, t.getSelectedRows());

		// Of forty selected rows the table holds 32, each once: none comes back as row 0.
		for (int i = 0; i < 40; i++)
			click(t, i, 1, 26, true);
		int[] rows = t.getSelectedRows();
		java.util.Arrays.sort(rows);
		assertEquals(32, rows.length);
		for (int i = 0; i < rows.length; i++)
			assertEquals(i, rows[i]);

		// An edit already committed is not sent again when the table is resized.
		click(t, 1, 1, 26, false);
		((TextField[])field(t, "editText"))[1].setText("x1");
		t.completeEdit();
		assertEquals("x1", rack.getShelfAt(1).name);
		// Reset by hand, so a second send of the edit would show as x1 again.
		rack.getShelfAt(1).name = "s1";
		t.componentResized(null);
		assertEquals("s1", rack.getShelfAt(1).name);

		// A click past the last column selects the row and opens no edit.
		click(t, 2, 6, 26, false);
		assertArrayEquals(new int[] {2}, t.getSelectedRows());
	}

	@Test
	public void shelfByPositionAndPortColumn() throws Exception
	{
		Rack rack = new Rack(app, "r", null);
		rack.y = 0;
		rack.insertShelf(null).ht = 40;
		rack.insertShelf(null).ht = 45;
		// With the rack at y 0 and shelves 40 and 45 high, position 50 falls in the first shelf
		// and 90 in the second.
		assertSame(rack.getShelfAt(0), rack.getShelfByPosition(50));
		assertSame(rack.getShelfAt(1), rack.getShelfByPosition(90));

		// A device whose switch has no port list yet opens the faceplate.
		Switch sw = topo.addSwitch(0x10c000, null);
		NameServer ns = new NameServer(sw, 0x10000000C9000002L);
		Vector devices = new Vector();
		devices.addElement(ns);
		Shelf shelf = rack.addDevices(devices, null, 0, 0);
		ShelfAdmin sa = new ShelfAdmin(app, topo, rack, shelf);
		// Row 0, column 3: the port column of the only device.
		sa.processClick((Table)field(sa, "deviceTable"), null, 0, 3);
		assertTrue(sw.faceplate != null);
	}

	@Test
	public void zoneDrawingAndNameServerZones() throws Exception
	{
		// Deleting zone 0 moves zone 255 down to 254.
		NameServer ns = new NameServer(topo.addSwitch(0x110000, null), 0x10000000C9000003L);
		ns.nameSvrZone = new byte[32];
		ns.nameSvrTZone = new byte[32];
		ns.nameSvrZone[31] = (byte)0x80;
		ns.deleteNsZone(0);
		assertEquals(0x40, (ns.nameSvrZone[31] ^ ns.nameSvrTZone[31]) & 0xFF);

		// A port put into three hard zones is refused as a port in more than one zone (1).
		Switch sw = topo.addSwitch(0x120000, null);
		sw.totalPorts = 16;
		String[] arrays = { "znHard", "znTHard" };
		for (int i = 0; i < arrays.length; i++)
		{
			Field f = Switch.class.getDeclaredField(arrays[i]);
			f.setAccessible(true);
			f.set(sw, new byte[16][8]);
		}
		for (int z = 0; z < 3; z++)
			sw.toggleZone(1, Switch.ZONE_HARD, z, 4);
		assertEquals(1, sw.verifyHardZone(false));

		// The drawing grows to the right edge of the furthest rack.
		Zone zone = topo.getZone();
		zone.screenActive(null, true);
		Rack rack = topo.getRackAt(0);
		rack.x = 2000;
		Component drawing = (Component)field(zone, "topoZone");
		drawing.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
		Dimension d = drawing.getSize();
		assertTrue(d.width + " < " + (rack.x + rack.wd), d.width >= rack.x + rack.wd);
	}
}
