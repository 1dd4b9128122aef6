package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.MouseEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import switchsim.SwitchSim;

/** The topology screen against the switch stand-in's fabric: discovery with the switches'
 *  names, the layout saved to the switch and read back, a shelf's contact saved by Shelf
 *  Administration's Apply, zoom to a faceplate, link errors reaching the fabric list, also
 *  once read from its file, and one scan a tick of that list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TopologyScreenTest
{
	private static SwitchSim sim;
	private static Fabrics fabrics;
	private static Topology topo;

	@BeforeClass
	public static void discoverFabric() throws Exception
	{
		sim = new SwitchSim("stubs/switchsim/fabric.txt", "127.0.0.1");
		sim.start();
		Gui.home("admin", "secret");
		Gui.start(null);
		Gui.login("admin", "secret");
		Gui.message();
		fabrics = (Fabrics)Gui.shown(Fabrics.class);
		fabrics.setValueAt(null, "127.0.0.1", 0, 1);
		topo = MKIIApp.getAppTopology(0);
		for (int i = 0; i < 100 && topo.getFabricNetSwitch() == null || topo.getFabricNetSwitch().getState() != 1; i++)
			Thread.sleep(100);
		Gui.app.showZoomedPanel(topo);
		for (int i = 0; i < 200 && (topo.getLinkListSize() < 2 || !topo.getSwitchAt(2).hasTopology || !topo.getSwitchAt(2).hasSNMP); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopSwitch()
	{
		sim.close();
	}

	@Test
	public void a_discoversWholeFabric()
	{
		assertEquals(3, topo.getSwitchCount());
		assertEquals(3, topo.rackList.size());
		assertEquals(2, topo.getLinkListSize());
		assertTrue(topo.getLinkAt(0).linkComplete && topo.getLinkAt(1).linkComplete);
		assertEquals(0x1000000000000a03L, topo.getSwitchAt(2).getWWName());
		assertEquals(8, topo.getSwitchAt(2).totalPorts);
		assertEquals("Core-B", topo.getSwitchAt(1).getName());
		assertEquals("Edge-C", topo.getSwitchAt(2).getName());
	}

	@Test
	public void b_layoutSavedToSwitchAndReadBack() throws Exception
	{
		topo.getRackAt(0).name = "Lab-1";
		Gui.app.saveAll(null, topo, false);
		for (int i = 0; i < 100 && topo.Head != null; i++)
			Thread.sleep(100);
		topo.getRackAt(0).name = "changed";
		Gui.app.loadFabricLayout(topo.getFabricNetSwitch(), -1);
		for (int i = 0; i < 100 && !"Lab-1".equals(topo.getRackAt(0).name); i++)
			Thread.sleep(100);
		assertEquals("Lab-1", topo.getRackAt(0).name);
		assertEquals(3, topo.getSwitchCount());
		assertEquals(2, topo.getLinkListSize());
	}

	@Test
	public void c_shelfApplySavesTypedContact() throws Exception
	{
		Switch sw = topo.getSwitchAt(1);
		final ShelfAdmin sa = new ShelfAdmin(Gui.app, topo, topo.getRackAt(topo.getSwitchIndex(sw)), sw.shelf);
		Gui.app.showZoomedPanel(sa);
		// The contact is the last of the screen's text fields.
		TextField contact = null;
		Component[] cs = sa.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof TextField)
				contact = (TextField)cs[i];
		contact.setText("b@example.com");
		// Apply, as the toolbar calls it, on the event thread: it answers with a message box.
		EventQueue.invokeLater(new Runnable() { public void run() { sa.toolbarButtons(1); } });
		Gui.message();
		assertEquals("b@example.com", sw.shelf.contact);
	}

	@Test
	public void c_zoomFromTopologyToFaceplate() throws Exception
	{
		Gui.app.showZoomedPanel(topo);
		Switch sw = topo.getSwitchAt(1);
		Rack rack = topo.getRackAt(topo.getSwitchIndex(sw));
		Point p = new Point(rack.x + 5, rack.y + rack.getShelfY(sw.shelf) + 5);
		topo.dispatchEvent(new MouseEvent(topo, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 2, false));
		assertSame(sw.faceplate, Gui.shown(Faceplate.class));
	}

	@Test
	public void d_linkErrorsReachFabrics() throws Exception
	{
		Gui.app.goDirectlyToFabricScreen();
		long before = Long.parseLong(fabrics.getValueAt(null, 0, 7).toString());
		for (int i = 0; i < 3; i++)
		{
			topo.scanLinkPortsStats();
			Thread.sleep(1500);
		}
		assertTrue(Long.parseLong(fabrics.getValueAt(null, 0, 7).toString()) > before);
	}

	@Test
	public void e_fabricReadFromFileCountsErrors() throws Exception
	{
		Gui.app.goDirectlyToFabricScreen();
		fabrics.setValueAt(null, "20", 0, 5);
		Gui.app.saveAll(null, null, false);
		Gui.app.loadAll(Gui.app.login.fabricFile);
		for (int i = 0; i < 100 && "0".equals(fabrics.getValueAt(null, 0, 7).toString()); i++)
			Thread.sleep(100);
		assertTrue(Long.parseLong(fabrics.getValueAt(null, 0, 7).toString()) > 0);
	}

	@Test
	public void f_fabricsShownIsScannedOncePerTick() throws Exception
	{
		Switch sw = MKIIApp.getAppTopology(0).getFabricNetSwitch();
		for (int i = 0; i < 100 && (sw.totalPorts == 0 || sw.getState() != 1); i++)
			Thread.sleep(100);
		// Without the threads nothing answers, so every port request stays counted.
		Gui.app.pollThread.haltThread();
		Gui.app.pollThread.join();
		Gui.app.bgndThread.haltAppThread();
		Gui.app.bgndThread.join();
		int before = sw.portCntr;
		Gui.app.checkTMOs();
		assertEquals(sw.totalPorts, sw.portCntr - before);
	}
}
