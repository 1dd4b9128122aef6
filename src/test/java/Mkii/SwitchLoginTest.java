package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.TextField;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import switchsim.SwitchSim;

/** Against the switch stand-in: the login through the switch given on the command line, a
 *  fabric row filled from the switch's replies, and network settings saved with a switch
 *  reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwitchLoginTest
{
	private static SwitchSim sim;

	@BeforeClass
	public static void startSwitchAndApp() throws Exception
	{
		sim = new SwitchSim("stubs/switchsim/fabric.txt", "127.0.0.1");
		sim.start();
		Gui.home(null, null);
		Gui.start("127.0.0.1");
	}

	@AfterClass
	public static void stopSwitch()
	{
		sim.close();
	}

	@Test
	public void loginCreatesDefaultAccountOnSwitch() throws Exception
	{
		Gui.login("su", "su");
		assertTrue(Gui.message().contains("default.fab"));
		assertTrue(Gui.message().contains("default superuser"));
		Gui.shown(UserAdmin.class);

		// The account is stored on the switch, slot 2, where the next start reads it.
		Switch sw = MKIIApp.loginTopology.getFabricNetSwitch();
		// The reply carries the file name at 0x20 and a length at 0x1C; 240 is the size of the
		// record read below.
		UtilMsg title = new UtilMsg((byte)24, 12);
		title.getMsgData()[0x10] = 4;
		title.getMsgData()[0x11] = 2;
		UtilMsg.encodeShort(16, title.getMsgData(), 0x14);
		byte[] r = Gui.request(sw, title).getRecvMsgData();
		assertEquals("app.dat", UtilMsg.decodeString(r, 0x20, 16));
		assertEquals(240, UtilMsg.decodeInt(r, 0x1C));

		// With 5 in byte 0x10 and 8192 at 0x14 the data comes back from 0x20, and its first 240
		// bytes deserialize as the stored user.
		UtilMsg block = new UtilMsg((byte)24, 12);
		block.getMsgData()[0x10] = 5;
		block.getMsgData()[0x11] = 2;
		UtilMsg.encodeShort(8192, block.getMsgData(), 0x14);
		r = Gui.request(sw, block).getRecvMsgData();
		byte[] record = new byte[240];
		System.arraycopy(r, 0x20, record, 0, 240);
		User user = new User();
		user.deserialize(record);
		assertEquals("su", user.name);
		assertEquals("su", user.password);
		assertEquals(User.PRIV_SU, user.privileges);
	}

	@Test
	public void typedAddressFillsFabricRow() throws Exception
	{
		Gui.app.goDirectlyToFabricScreen();
		Fabrics fabrics = (Fabrics)Gui.shown(Fabrics.class);
		fabrics.setValueAt(null, "127.0.0.1", 0, 1);
		Topology t = MKIIApp.getAppTopology(0);
		// Column 2 holds the switch name only after the switch has answered, so this polls for up
		// to ten seconds.
		for (int i = 0; i < 100 && !"Core-A".equals(fabrics.getValueAt(null, 0, 2)); i++)
			Thread.sleep(100);
		assertEquals("Core-A", fabrics.getValueAt(null, 0, 2));
		assertEquals(0x1000000000000a01L, t.getSwitchAt(0).getWWName());
		assertEquals(1, t.getSwitchAt(0).getState());
	}

	@Test(timeout = 20000)
	public void whileSwitchResetsWindowIsDrawn() throws Exception
	{
		Switch sw = MKIIApp.getAppTopology(0).getFabricNetSwitch();
		sw.netConfig = new NetConfig(Gui.app, sw);
		final NetConfig nc = sw.netConfig;
		Gui.app.showZoomedPanel(nc);
		// tfNetData is private; field 3 is empty until the switch's reply fills it, and it is
		// polled before being overwritten.
		Field f = NetConfig.class.getDeclaredField("tfNetData");
		f.setAccessible(true);
		TextField arp = ((TextField[])f.get(nc))[3];
		for (int i = 0; i < 100 && arp.getText().length() == 0; i++)
			Thread.sleep(100);
		arp.setText("30000");
		// Toolbar button 1 runs on the event thread and raises a Message box answered Yes; the
		// empty invokeAndWait then times how soon that thread is free, which must be under five
		// seconds during the reset.
		EventQueue.invokeLater(new Runnable() { public void run() { nc.toolbarButtons(1); } });
		Gui.press(Gui.dialog("Message"), "Yes");
		// The event thread answers while the switch resets.
		long start = System.currentTimeMillis();
		EventQueue.invokeAndWait(new Runnable() { public void run() { } });
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
