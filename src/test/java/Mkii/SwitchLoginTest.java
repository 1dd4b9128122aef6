package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import switchsim.SwitchSim;

/** Against the switch stand-in: the login through the switch given on the command line, and a
 *  fabric row filled from the switch's replies. */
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
		UtilMsg title = new UtilMsg((byte)24, 12);
		title.getMsgData()[0x10] = 4;
		title.getMsgData()[0x11] = 2;
		UtilMsg.encodeShort(16, title.getMsgData(), 0x14);
		byte[] r = Gui.request(sw, title).getRecvMsgData();
		assertEquals("app.dat", UtilMsg.decodeString(r, 0x20, 16));
		assertEquals(240, UtilMsg.decodeInt(r, 0x1C));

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
		for (int i = 0; i < 100 && !"Core-A".equals(fabrics.getValueAt(null, 0, 2)); i++)
			Thread.sleep(100);
		assertEquals("Core-A", fabrics.getValueAt(null, 0, 2));
		assertEquals(0x1000000000000a01L, t.getSwitchAt(0).getWWName());
		assertEquals(1, t.getSwitchAt(0).getState());
	}
}
