package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import switchsim.SwitchSim;

/** The topology screen against the switch stand-in's fabric: discovery with the switches'
 *  names, the layout saved to the switch and read back, a shelf's contact saved by Shelf
 *  Administration's Apply, zoom to a faceplate, its Special menu, a port's online and offline
 *  tests and a donor port, link errors reaching the fabric list, also once read from its
 *  file, recording, and one scan a tick of that list. */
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
		// The stored admin account makes the login below succeed.
		Gui.home("admin", "secret");
		Gui.start(null);
		Gui.login("admin", "secret");
		// The message box that follows the login.
		Gui.message();
		fabrics = (Fabrics)Gui.shown(Fabrics.class);
		fabrics.setValueAt(null, "127.0.0.1", 0, 1);
		topo = MKIIApp.getAppTopology(0);
		for (int i = 0; i < 100 && topo.getFabricNetSwitch() == null || topo.getFabricNetSwitch().getState() != 1; i++)
			Thread.sleep(100);
		Gui.app.showZoomedPanel(topo);
		// Up to 20 seconds for both links and the third switch's topology and SNMP replies.
		for (int i = 0; i < 200 && (topo.getLinkListSize() < 2 || !topo.getSwitchAt(2).hasTopology || !topo.getSwitchAt(2).hasSNMP); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopSwitch()
	{
		sim.close();
	}

	/**
	 * Run in name order: b saves the layout, and the d, e and f tests use state left by the
	 * earlier ones.
	 */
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
		// Up to ten seconds for topo.Head to clear before the name is changed.
		for (int i = 0; i < 100 && topo.Head != null; i++)
			Thread.sleep(100);
		// Changed locally, so only the read-back can bring back Lab-1.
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

	/** A private field of a screen, as the user reaches it on the screen. */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Double click a switch on the topology screen and wait out the faceplate's busy start. */
	private static Faceplate zoomTo(Switch sw) throws Exception
	{
		Topology t = sw.topology;
		Gui.app.showZoomedPanel(t);
		Rack rack = t.getRackAt(t.getSwitchIndex(sw));
		// Five pixels inside the top left of the switch's shelf, in topology coordinates.
		Point p = new Point(rack.x + 5, rack.y + rack.getShelfY(sw.shelf) + 5);
		// A click count of 2 makes it a double click.
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 2, false));
		Faceplate face = (Faceplate)Gui.shown(Faceplate.class);
		// Up to ten seconds for the busy cursor to clear.
		for (int i = 0; i < 100 && Gui.app.busyCursorSet; i++)
			Thread.sleep(100);
		return face;
	}

	@Test
	public void c_faceplateSpecialMenuTogglesBeacon() throws Exception
	{
		Switch sw = topo.getSwitchAt(0);
		zoomTo(sw);
		Gui.choose(Gui.app.specialMenu, "Toggle Beacon");
		assertEquals(1, Gui.request(sw, new UtilMsg((byte)22, 0)).getRecvMsgData()[16]);
	}

	/** On the faceplate of a switch, zoom to a port, wait for its mode, click its test box once
	 *  two status polls have come back, fill the test dialog with these values and press Ok;
	 *  the log line that the test leaves. */
	private static Matcher testPort(Switch sw, int p, int mode, String[] values, String logLine) throws Exception
	{
		Faceplate face = zoomTo(sw);
		sw.selectedPort = p;
		face.toolbarButtons(2);
		Port port = (Port)Gui.shown(Port.class);
		for (int i = 0; i < 100 && port.portMode != mode; i++)
			Thread.sleep(100);
		// Three seconds for two status polls to come back.
		Thread.sleep(3000);
		Component[] cs = port.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof IconBox)
				Gui.click(cs[i]);
		Dialog d = Gui.dialog("Port Test Parameters");
		cs = d.getComponents();
		for (int i = 0, n = 0; i < cs.length; i++)
			if (cs[i] instanceof TextField)
				((TextField)cs[i]).setText(values[n++]);
		Gui.press(d, "Ok");
		File log = new File(Gui.app.defDir, "Weblog.gui");
		Matcher m = null;
		// The whole log is read again every 100 ms for up to 15 seconds; a new matcher each time,
		// and the one returned has already found its match, so its groups can be read.
		for (int i = 0; i < 150 && (m == null || !m.find()); i++, Thread.sleep(100))
			m = Pattern.compile(logLine).matcher(new String(Files.readAllBytes(log.toPath())));
		return m;
	}

	@Test
	public void c_portOnlineTestLogsLoops() throws Exception
	{
		Switch sw = topo.getSwitchAt(0);
		Matcher m = testPort(sw, 0, sw.getABSPortOperationalMode(0), new String[] { "2", "256", "a5a5" },
			"Port 1 Test Loops (\\d+), Failures Detected (\\d+)");
		assertTrue(Long.parseLong(m.group(1)) > 0);
		assertEquals("0", m.group(2));
		Gui.message();
	}

	@Test
	public void c_portTestOfflineLogsLoopsOfTypedLength() throws Exception
	{
		// Port 2 set to Test mode on the switch, as the faceplate's Apply does.
		Switch sw = topo.getSwitchAt(0);
		UtilMsg mode = new UtilMsg((byte)48, 84, 4);
		mode.getMsgData()[20] = 1;
		mode.getMsgData()[21] = 3;
		Gui.request(sw, mode);
		Matcher m = testPort(sw, 1, 9, new String[] { "10" }, "Port 2 Test Loops (\\d+)");
		assertEquals("10", m.group(1));
		Gui.message();
		// Sent again with byte 21 at 1, undoing the Test mode for the tests after.
		mode.getMsgData()[21] = 1;
		Gui.request(sw, mode);
	}

	@Test
	public void c_zoomFromTopologyToFaceplate() throws Exception
	{
		Switch sw = topo.getSwitchAt(1);
		Faceplate face = zoomTo(sw);
		assertSame(sw.faceplate, face);
	}

	@Test
	public void d_faceplateDonorPortKeepsItsMode() throws Exception
	{
		final Faceplate face = zoomTo(topo.getSwitchAt(0));
		final Component canvas = (Component)field(face, "faceCanvas");
		// View > Port Modes, then F-Ext16 from port 1's mode menu: port 2 lends its credits.
		int item = 0;
		// Found by label, so the item's place in the menu does not matter.
		while (!"Port Modes".equals(Gui.app.viewMenu.getItem(item).getLabel()))
			item++;
		final CheckboxMenuItem view = (CheckboxMenuItem)Gui.app.viewMenu.getItem(item);
		view.setState(true);
		// On the event thread, as menu and mouse events come; META_MASK, BUTTON3 and the popup
		// flag make it a popup trigger.
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			face.itemStateChanged(new ItemEvent(view, ItemEvent.ITEM_STATE_CHANGED, view, ItemEvent.SELECTED));
			face.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.META_MASK, 40, 80, 1, true, MouseEvent.BUTTON3));
		} });
		Gui.choose((Menu)field(face, "modesMenu"), "F-Ext16");
		assertEquals(6, face.portModes[1]);
		// Drawn twice, port 2 is still a donor.
		for (int i = 0; i < 2; i++)
			canvas.paint(new BufferedImage(600, 125, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals(6, face.portModes[1]);
	}

	@Test
	public void d_linkErrorsReachFabrics() throws Exception
	{
		Gui.app.goDirectlyToFabricScreen();
		// Column 7 of row 0 holds the link error count.
		long before = Long.parseLong(fabrics.getValueAt(null, 0, 7).toString());
		for (int i = 0; i < 3; i++)
		{
			topo.scanLinkPortsStats();
			// 1.5 seconds for each scan's replies.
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
		// Reloads the file named in the logged-in user's record, which saveAll just wrote.
		Gui.app.loadAll(Gui.app.login.fabricFile);
		for (int i = 0; i < 100 && "0".equals(fabrics.getValueAt(null, 0, 7).toString()); i++)
			Thread.sleep(100);
		assertTrue(Long.parseLong(fabrics.getValueAt(null, 0, 7).toString()) > 0);
	}

	/** The lines of all the recording files in a folder. */
	private static int rows(File dir) throws Exception
	{
		int n = 0;
		File[] fs = dir.listFiles();
		// All files in the folder are counted, whatever their names.
		for (int i = 0; i < fs.length; i++)
			n += Files.readAllLines(fs[i].toPath()).size();
		return n;
	}

	@Test
	public void e_recordingWritesRowsAndNoneAfterStop() throws Exception
	{
		Gui.app.goDirectlyToFabricScreen();
		MouseEvent click = new MouseEvent(fabrics, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false);
		// Two clicks on column 3 and one on column 4 step them to "Data+Errs Switch".
		fabrics.processClick(null, click, 0, 3);
		fabrics.processClick(null, click, 0, 3);
		fabrics.processClick(null, click, 0, 4);
		assertEquals("Data+Errs Switch", fabrics.getValueAt(null, 0, 3) + " " + fabrics.getValueAt(null, 0, 4));
		// The record box, then the file dialog answered with a folder and a name.
		Container info = (Container)((BorderLayout)fabrics.getLayout()).getLayoutComponent("North");
		Component record = ((BorderLayout)info.getLayout()).getLayoutComponent("East");
		Gui.click(record);
		FileDialog chooser = (FileDialog)Gui.dialog("Save to File");
		File dir = Files.createTempDirectory("rec").toFile();
		// The directory is given with a trailing separator.
		chooser.setDirectory(dir.getPath() + File.separator);
		chooser.setFile("rec.csv");
		// Hiding the dialog ends its modal show with this folder and file chosen.
		chooser.setVisible(false);
		// One file per switch of the fabric, named from "rec".
		File[] switches = { new File(dir, "recF0S0P65535.csv"), new File(dir, "recF0S1P65535.csv"), new File(dir, "recF0S2P65535.csv") };
		for (int s = 0; s < switches.length; s++)
		{
			// A header of three lines, then a row a second.
			for (int i = 0; i < 100 && (!switches[s].exists() || Files.readAllLines(switches[s].toPath()).size() < 5); i++)
				Thread.sleep(100);
			assertTrue(switches[s].getName(), Files.readAllLines(switches[s].toPath()).size() >= 5);
		}
		Gui.click(record);
		// A tick on Fabrics after Stop, then the faceplate of a switch read from the fabric file.
		Thread.sleep(2000);
		zoomTo(MKIIApp.getAppTopology(0).getSwitchAt(1));
		int stopped = rows(dir);
		// Four seconds more must add no lines to any file.
		Thread.sleep(4000);
		assertEquals(stopped, rows(dir));
		Gui.app.goDirectlyToFabricScreen();
	}

	@Test
	public void f_fabricsShownIsScannedOncePerTick() throws Exception
	{
		Switch sw = MKIIApp.getAppTopology(0).getFabricNetSwitch();
		// Up to ten seconds for the port count and the switch's state.
		for (int i = 0; i < 100 && (sw.totalPorts == 0 || sw.getState() != 1); i++)
			Thread.sleep(100);
		// Without the threads nothing answers, so every port request stays counted.
		Gui.app.pollThread.haltThread();
		Gui.app.pollThread.join();
		Gui.app.bgndThread.haltAppThread();
		Gui.app.bgndThread.join();
		// One checkTMOs must request each port exactly once: the counter rises by totalPorts.
		int before = sw.portCntr;
		Gui.app.checkTMOs();
		assertEquals(sw.totalPorts, sw.portCntr - before);
	}
}
