package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Faults with a visibly wrong result in the switch replies, user records, images, the log,
 *  network configuration and the faceplate. */
public class SlipsTest
{
	private static MKIIApp app;
	private static File home;
	private static Topology topo;
	private static Switch sw;

	@BeforeClass
	public static void initApp() throws Exception
	{
		// The log is written before Gui.init, so the rotation at start finds it;
		// oldLogRotatesAtStart checks Weblog.1.
		home = Gui.home(null, null);
		// A log from two days ago, as the last run left it.
		FileOutputStream log = new FileOutputStream(new File(home, ".Webgui/Weblog.gui"));
		// Two days back is 2 * 86400000 ms, written in the log's MM/dd/yyyy HH:mm:ss form after a
		// leading newline.
		log.write(("\n" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 2 * 86400000L))
			+ " old entry\n").getBytes());
		log.close();
		app = Gui.init();
		topo = app.createAppTopology(0);
		sw = topo.addSwitch(0x104000, null);
	}

	/** A reply to a request of this command and extended command. */
	private static UtilMsg reply(int cmd, int ext, byte[] data)
	{
		UtilMsg msg = new UtilMsg((byte)cmd, ext, 0);
		// Byte 9 carries the command, so every data array passed in needs at least 10 bytes.
		data[9] = (byte)cmd;
		msg.rcvPkt = new DatagramPacket(data, data.length);
		return msg;
	}

	@Test
	public void switchRepliesReadEveryField()
	{
		// All six Ethernet counters.
		byte[] eth = new byte[44];
		for (int i = 0; i < 6; i++)
			UtilMsg.encodeInt(i + 1, eth, 16 + 4 * i);
		sw.saveEthMsg(reply(0x10, 0, eth));
		assertEquals(6, sw.getEthCounter(5));

		// The second topology reply of a 32-port switch has its records from 28 again.
		Switch big = topo.addSwitch(0x108000, null);
		// A 32-byte header and 16 records of 12 bytes.
		byte[] first = new byte[32 + 12 * 16], second = new byte[32 + 12 * 16];
		first[21] = second[21] = 32;
		big.saveTopology(reply(48, 16, first));
		second[20] = 16;
		UtilMsg.encodeInt(0x10A000, second, 28 + 4);
		big.saveTopology(reply(48, 16, second));
		assertEquals(0x10A000, big.getrPort(16));

		// A port in name server zones 0 and 2 is in both.
		sw.saveZone(reply(48, 45, new byte[160]), (byte)45);
		sw.toggleZone(1, Switch.ZONE_NAMESERVER, 0, 3);
		sw.toggleZone(1, Switch.ZONE_NAMESERVER, 2, 3);
		byte[] zones = new byte[32];
		sw.getNsDeviceZone(zones, Switch.ZONE_NAMESERVER, 3);
		// Zones 0 and 2 are bits 0 and 2: 0x01 | 0x04 = 0x05.
		assertEquals(0x05, zones[0]);

		// FC-4 type names past 0x0E.
		NameServer ns = new NameServer(sw, 0x10000000C9000001L);
		ns.fc4Types[0] = 1 << 0x11;
		assertEquals("IPI3-Master", ns.getFC4Text(true));
		ns.fc4Types[0] = 0;
		ns.fc4Types[2] = 1;
		assertEquals("Hippi-FP", ns.getFC4Text(true));
	}

	@Test
	public void userRecordKeepsCharactersAbove0x7F()
	{
		User u = new User();
		// é and ß lie above 0x7F; the round trip must keep them.
		u.deserialize(new User("Jos\u00e9", "pa\u00dfwort").preSerialize());
		assertEquals("Jos\u00e9", u.name);
		assertEquals("pa\u00dfwort", u.password);
	}

	@Test
	public void selectedAndAlarmImagesDiffer()
	{
		// The same object on a second call, so the selected image is kept, not made anew.
		assertNotSame(app.getImage(5, 1), app.getImage(5, MKIIApp.SELECTED_EFFECT));
		assertSame(app.getImage(5, MKIIApp.SELECTED_EFFECT), app.getImage(5, MKIIApp.SELECTED_EFFECT));
		app.getImage(24, MKIIApp.SELECTED_EFFECT);
	}

	@Test
	public void oldLogRotatesAtStart() throws Exception
	{
		File old = new File(home, ".Webgui/Weblog.1");
		assertTrue(old.exists());
		byte[] b = new byte[(int)old.length()];
		java.io.FileInputStream in = new java.io.FileInputStream(old);
		in.read(b);
		in.close();
		assertTrue(new String(b).contains("old entry"));
	}

	@Test
	public void snmpSetReplyRereadsConfiguration()
	{
		NetConfig net = new NetConfig(app, sw);
		int queued = topo.statQueued;
		net.receiveResponse(reply(0x87, 0, new byte[24]));
		// The IP and SNMP configuration are asked for again.
		assertEquals(queued + 2, topo.statQueued);
	}

	@Test
	public void faceplateOfA4_2Switch() throws Exception
	{
		// Without a version a switch counts as 4-2, which has no statistics table.
		Switch s42 = topo.addSwitch(0x108000, null);
		Faceplate fp = new Faceplate(app, s42);
		fp.hasSwitchErrors(s42, 3);

		// A failed flash download enables Default Config again.
		fp.screenActive(null, true);
		// Disabled first, so being enabled afterwards can only come from sendFlash.
		app.specialMenu.getItem(3).setEnabled(false);
		byte[] failed = new byte[24];
		failed[2] = 3;
		fp.sendFlash(reply(14, 0, failed));
		assertTrue(app.specialMenu.getItem(3).isEnabled());
	}
}
