// Stand-in for one Fibre Channel switch device: the state it keeps and its answers to the
// program's requests (command 48 and 49 sub-commands by their extended command).
package switchsim;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class SimSwitch
{
	private static final int STATS = 38;

	private SwitchSim sim;
	int chassisNum, fabricId, stage, oldAddress;
	private long wwn;
	private String name;
	private int ports, chassisType, flashRev, promHwVer, chassisMode, slFlag, zoningMode;
	private int flashSwVer = 0x03040100, promSwVer = 0x00010500;

	/**	Chassis configuration as 48/1 returns it, from offset 20: active, pending and saved. */
	private byte[] active, pending, saved, defaults;

	/**	The seven port tables of 48/80: admin, pending admin, operational, type, login, AL disabled, MFS. */
	private byte[][] portTable = new byte[7][];
	private byte[] gbic;
	SimSwitch[] peer;
	int[] peerPort;
	int[] errorRate;

	/**	Attached devices: {port, alpa, status} and their port and node names. */
	private Vector devices = new Vector();

	private long[][] stats;
	private long lastTick = System.currentTimeMillis(), started = lastTick;
	private long[] errorMillis;
	private int resets;

	private boolean beacon;
	private int traceMask;
	private Vector trace = new Vector();
	private Hashtable memory = new Hashtable();
	private Hashtable gdbTitle = new Hashtable(), gdbData = new Hashtable();
	private byte[] flash = new byte[0];
	private byte[] ipConfig = new byte[24], snmp = new byte[200];

	private byte[][] zones = new byte[3][128];
	private Vector wwnZones = new Vector();
	private int[] slZone;
	private int backupStatus;

	private byte[] alutLearn;
	private long[][] alut;

	/**	Port tests: running, online, start time, loops, failures, frame size. */
	private boolean[] testRunning, testResult;
	private long[] testStart, testLoops, testFailures;
	private int[] testFrameSize;

	/**	One switch from a "switch" line of the fabric file:
	 *	chassis#, fabric id, WWN, name, chassis type, flash rev, prom hw version, chassis mode,
	 *	GBIC code per port (7 = empty), port type per port (1 F, 2 FL, 4 SL, 5 TL).
	 */
	SimSwitch(SwitchSim sim, StringTokenizer st, InetAddress addr)
	{
		this.sim = sim;
		chassisNum = Integer.parseInt(st.nextToken());
		fabricId = Integer.parseInt(st.nextToken());
		wwn = Long.parseLong(st.nextToken(), 16);
		name = st.nextToken();
		chassisType = Integer.parseInt(st.nextToken());
		flashRev = (int)Long.parseLong(st.nextToken(), 16);
		promHwVer = (int)Long.parseLong(st.nextToken(), 16);
		chassisMode = Integer.parseInt(st.nextToken());
		String gbics = st.nextToken(), types = st.nextToken();
		ports = gbics.length();
		gbic = new byte[ports];
		for (int i = 0; i < 7; i++)
			portTable[i] = new byte[ports];
		for (int p = 0; p < ports; p++)
		{
			gbic[p] = (byte)(gbics.charAt(p) - '0');
			portTable[0][p] = portTable[1][p] = 1;
			portTable[3][p] = (byte)(types.charAt(p) - '0');
			portTable[5][p] = (byte)(portTable[3][p] == 1 ? 1 : 0);
		}
		peer = new SimSwitch[ports];
		peerPort = new int[ports];
		errorRate = new int[ports];
		errorMillis = new long[ports];
		stats = new long[ports][STATS];
		slZone = new int[ports];
		for (int p = 0; p < ports; p++)
			slZone[p] = 0xFFFF;
		alutLearn = new byte[ports];
		alut = new long[ports][31];
		testRunning = new boolean[ports];
		testResult = new boolean[ports];
		testStart = new long[ports];
		testLoops = new long[ports];
		testFailures = new long[ports];
		testFrameSize = new int[ports];

		defaults = new byte[20 + ports];
		defaults[0] = (byte)ports;
		defaults[2] = (byte)chassisNum;
		defaults[4] = (byte)fabricId;
		defaults[5] = 1;
		put32(defaults, 8, 100);
		put32(defaults, 12, 10000);
		put32(defaults, 16, 2000);
		for (int p = 0; p < ports; p++)
			defaults[20 + p] = 1;
		active = (byte[])defaults.clone();
		pending = (byte[])defaults.clone();
		saved = (byte[])defaults.clone();

		byte[] ip = addr.getAddress();
		System.arraycopy(ip, 0, ipConfig, 0, 4);
		put32(ipConfig, 4, 0xFFFFFF00);
		put32(ipConfig, 20, 20000);
		putStr(snmp, 0, name, 64);
		putStr(snmp, 64, "admin@localhost", 64);
		putStr(snmp, 128, "Lab rack " + chassisNum, 64);
	}

	/**	A "device" line: chassis#, port, AL_PA (hex, 0 for an N_Port), port WWN, node WWN. */
	void addDevice(StringTokenizer st)
	{
		int port = Integer.parseInt(st.nextToken());
		int alpa = Integer.parseInt(st.nextToken(), 16);
		devices.addElement(new long[] {port, alpa, 0x30, Long.parseLong(st.nextToken(), 16), Long.parseLong(st.nextToken(), 16)});
	}

	int address()
	{
		return stage << 24 | fabricId << 20 | chassisNum << 14;
	}

	/**	A port is logged in when it is online with a device or a link on it. */
	void portsChanged()
	{
		for (int p = 0; p < ports; p++)
		{
			boolean used = peer[p] != null;
			for (int i = 0; i < devices.size(); i++)
				used |= ((long[])devices.elementAt(i))[0] == p;
			boolean online = portTable[0][p] == 1;
			portTable[4][p] = (byte)(used && online ? 1 : 0);
			portTable[2][p] = (byte)(portTable[0][p] == 3 ? 3 : portTable[0][p] == 4 ? 4 : (used && online ? 1 : 2));
		}
	}

	/**	Counters grow with time: frames on logged-in ports, more during a test, and errors at
	 *	the rate the fabric file gives.
	 */
	void tick()
	{
		long now = System.currentTimeMillis();
		long dt = now - lastTick;
		lastTick = now;
		for (int p = 0; p < ports; p++)
		{
			if (portTable[4][p] != 1)
				continue;
			long frames = dt / 10 + (testRunning[p] ? dt * 2 : 0);
			stats[p][0] += frames;
			stats[p][1] += frames * 9 / 10;
			if (errorRate[p] > 0)
			{
				errorMillis[p] += dt * errorRate[p];
				stats[p][9] += errorMillis[p] / 60000;
				stats[p][2] += errorMillis[p] / 60000;
				errorMillis[p] %= 60000;
			}
			if (testRunning[p])
				testLoops[p] = (now - testStart[p]) * 100 / Math.max(36, testFrameSize[p]);
		}
	}

	/**	@return The reply, with its data filled in and room for the checksum, or null for a
	 *	command this switch does not implement.
	 */
	byte[] handle(byte[] q, int cmd, int ext)
	{
		byte[] r;
		if ((traceMask & 1) != 0 && trace.size() < 4096)
			trace.addElement(new Integer((cmd << 8 | ext) & 0xFFFF));

		switch (cmd)
		{
		case 7:
			r = new byte[82];
			put32(r, 16, 1);
			put32(r, 20, flashRev);
			put32(r, 24, promHwVer);
			put32(r, 28, promSwVer);
			put32(r, 32, flashSwVer);
			put32(r, 36, ports / 4);
			put32(r, 40, chassisType);
			put32(r, 44, chassisNum);
			put32(r, 48, stage);
			put32(r, 52, fabricId);
			put32(r, 56, address());
			put64(r, 60, wwn);
			put32(r, 68, 0x00400000);
			r[72] = 0x00; r[73] = 0x10; r[74] = 0x4F; r[77] = (byte)chassisNum;
			return r;
		case 1: case 2: case 3:
		{
			int size = 1 << (cmd - 1), count = Math.min(get32(q, 20), 250);
			r = new byte[28 + count * size];
			System.arraycopy(q, 16, r, 16, 8);
			for (int i = 0; i < count * size; i++)
				r[24 + i] = memory(get32(q, 16) + i);
			return r;
		}
		case 4: case 5: case 6:
		{
			int size = 1 << (cmd - 4), count = Math.min(get32(q, 20), 250);
			for (int i = 0; i < count * size; i++)
				memory.put(new Integer(get32(q, 16) + i), new Byte(q[24 + i]));
			return new byte[20];
		}
		case 9:
		{
			int first = get16(q, 16), n = Math.max(0, Math.min(get16(q, 18), trace.size() - first));
			r = new byte[24 + 2 * n];
			put16(r, 16, first);
			put16(r, 18, n);
			for (int k = 0; k < n; k++)
				put16(r, 20 + 2 * k, ((Integer)trace.elementAt(first + k)).intValue());
			if (first + n >= trace.size())
				r[3] = 0x20;
			return r;
		}
		case 10:
			traceMask = get32(q, 16) & ~0x20000000;
			if ((get32(q, 16) & 0x20000000) != 0)
				trace.removeAllElements();
			return new byte[20];
		case 11:
			r = new byte[24];
			put32(r, 16, traceMask);
			return r;
		case 12:
		{
			// The link is up where a device or another switch is cabled, even while the port tests.
			int p = port(q, 16);
			r = new byte[64];
			put32(r, 56, peer[p] != null || device(p) != null ? 1 : 0);
			return r;
		}
		case 13:
			return portStatsS4_2(q);
		case 14:
		{
			int seq = get16(q, 16), len = get16(q, 18), total = get32(q, 20);
			if (seq == 0)
				flash = new byte[total];
			if (seq * 256 + len > flash.length)
			{
				r = new byte[20];
				r[2] = 3;
				return r;
			}
			System.arraycopy(q, 24, flash, seq * 256, len);
			return new byte[20];
		}
		case 15:
			reset();
			return new byte[20];
		case 18:
			r = new byte[36 + ports];
			r[22] = 1;
			put32(r, 24, 70);
			r[28] = r[29] = 1;
			System.arraycopy(gbic, 0, r, 32, ports);
			return r;
		case 19:
		{
			int p = port(q, 16);
			long[] dev = device(p);
			r = new byte[132];
			put32(r, 16, p);
			put16(r, 50, 16);
			put16(r, 54, 2112);
			put64(r, 64, dev != null ? dev[3] : peer[p] != null ? peer[p].wwn : 0);
			put64(r, 72, dev != null ? dev[4] : peer[p] != null ? peer[p].wwn : 0);
			put16(r, 120, 2112);
			put16(r, 124, 16);
			put16(r, 126, 1);
			return r;
		}
		case 20: case 21:
			beacon = (cmd == 20);
			return new byte[20];
		case 22:
			r = new byte[21];
			r[16] = (byte)(beacon ? 1 : 0);
			return r;
		case 23:
			return gdbWrite(q);
		case 24:
			return gdbRead(q);
		case 0x10:
			r = new byte[44];
			put32(r, 16, (int)sim.rxPackets);
			put32(r, 20, (int)sim.txPackets);
			return r;
		case 0x33:
			return nameServer(q);
		case 0x84:
			r = new byte[44];
			System.arraycopy(ipConfig, 0, r, 16, 24);
			return r;
		case 0x85:
			System.arraycopy(q, 16, ipConfig, 0, 24);
			return new byte[20];
		case 0x86:
			r = new byte[220];
			System.arraycopy(snmp, 0, r, 16, 200);
			return r;
		case 0x87:
			System.arraycopy(q, 16, snmp, 0, 200);
			return new byte[20];
		case 0x30:
			return config(q, ext);
		case 0x31:
			return test(q, ext);
		}
		return null;
	}

	/**	Command 48: configuration, ports, statistics, zoning, loops and translations.
	 */
	private byte[] config(byte[] q, int ext)
	{
		byte[] r;
		int p;
		switch (ext)
		{
		case 1:
			r = new byte[44 + ports];
			System.arraycopy(active, 0, r, 20, active.length);
			return r;
		case 4:
			System.arraycopy(q, 20, active, 0, active.length);
			activate();
			return new byte[24];
		case 5:
			System.arraycopy(q, 20, pending, 0, pending.length);
			return new byte[24];
		case 6:
			saved = (byte[])active.clone();
			return new byte[24];
		case 7:
			saved = (byte[])pending.clone();
			return new byte[24];
		case 8:
			pending = (byte[])(q[20] == 1 ? defaults : saved).clone();
			return new byte[24];
		case 9:
			apply();
			return new byte[24];
		case 10:
			backupStatus = 0;
			return new byte[24];
		case 16:
		{
			int first = q[20] & 0xFF, end = Math.min(first + 16, ports);
			r = new byte[32 + 12 * (end - first)];
			r[20] = (byte)first;
			r[21] = (byte)ports;
			r[22] = (byte)chassisNum;
			r[23] = (byte)stage;
			put32(r, 24, address());
			// A 12-byte record for each port of this reply, the first at 28.
			for (int i = first; i < end; i++)
				if (peer[i] != null && portTable[0][i] == 1)
				{
					int e = 12 * (i - first);
					r[28 + e] = (byte)peer[i].chassisNum;
					r[29 + e] = (byte)peer[i].stage;
					put32(r, 32 + e, peer[i].address() | peerPort[i] << 8);
					put32(r, 36 + e, address() | i << 8);
				}
			return r;
		}
		case 18:
			backupStatus = 1;
			return new byte[24];
		case 19:
			r = new byte[25];
			r[20] = (byte)backupStatus;
			return r;
		case 38: case 42: case 45:
			r = new byte[160];
			System.arraycopy(zones[ext == 38 ? 0 : ext == 42 ? 1 : 2], 0, r, 28, 128);
			r[26] = q[26];
			return r;
		case 41: case 58: case 44: case 47:
			System.arraycopy(q, 28, zones[ext == 44 ? 1 : ext == 47 ? 2 : 0], 0, 128);
			return new byte[24];
		case 56:
			r = new byte[26];
			r[20] = (byte)chassisMode;
			r[21] = (byte)slFlag;
			return r;
		case 57:
			chassisMode = q[20];
			slFlag = q[21];
			return new byte[24];
		case 60:
		{
			int first = get32(q, 20), n = Math.max(0, Math.min(8, wwnZones.size() - first));
			r = new byte[36 + 40 * n];
			put32(r, 20, first);
			put32(r, 24, wwnZones.size());
			for (int k = 0; k < n; k++)
				System.arraycopy((byte[])wwnZones.elementAt(first + k), 0, r, 32 + 40 * k, 40);
			return r;
		}
		case 64:
			for (int k = 0; k < Math.min(8, get32(q, 20)); k++)
			{
				byte[] entry = new byte[40];
				System.arraycopy(q, 32 + 40 * k, entry, 0, 40);
				removeWwnZone(get64(entry, 0));
				wwnZones.addElement(entry);
			}
			return new byte[24];
		case 67:
			r = new byte[25];
			r[20] = (byte)zoningMode;
			return r;
		case 71:
			removeWwnZone(get64(q, 20));
			return new byte[24];
		case 80:
			r = new byte[28 + 7 * ports];
			r[20] = (byte)ports;
			for (int t = 0; t < 7; t++)
				System.arraycopy(portTable[t], 0, r, 24 + t * ports, ports);
			return r;
		case 84: case 85:
			p = port(q, 20);
			portTable[ext == 84 ? 0 : 1][p] = q[21];
			portsChanged();
			return new byte[24];
		case 87:
		{
			p = port(q, 20);
			r = new byte[288];
			r[20] = (byte)p;
			int n = 0;
			for (int i = 0; i < devices.size(); i++)
			{
				long[] dev = (long[])devices.elementAt(i);
				if (dev[0] != p || dev[1] == 0)
					continue;
				r[28 + n] = (byte)dev[1];
				r[156 + n] = (byte)(portTable[4][p] == 1 ? dev[2] : 0);
				n++;
			}
			r[21] = (byte)n;
			return r;
		}
		case 88: case 89:
		{
			long[] dev = deviceAt(get32(q, 20));
			if (dev != null)
				dev[2] = (ext == 88 ? 0x80 : 0x30);
			return new byte[24];
		}
		case 90:
			for (int i = 0; i < devices.size(); i++)
				if (((long[])devices.elementAt(i))[0] == port(q, 20))
					((long[])devices.elementAt(i))[2] = 0x30;
			return new byte[24];
		case 92: case 93:
			portTable[5][port(q, 20)] = (byte)(ext == 92 ? 1 : 0);
			return new byte[24];
		case 94:
			portTable[6][port(q, 20)] = q[21];
			return new byte[24];
		case 95:
		{
			p = port(q, 20);
			r = new byte[28 + 4 * STATS];
			r[20] = (byte)p;
			for (int i = 0; i < STATS; i++)
				put32(r, 24 + 4 * i, (int)stats[p][i]);
			return r;
		}
		case 96:
		{
			int asics = Math.max(1, ports / 4), count = 3 + asics * (3 + 2 * 4);
			r = new byte[28 + 4 * count];
			r[20] = (byte)asics;
			r[21] = 4;
			put32(r, 32, resets);
			for (int a = 0; a < asics; a++)
				for (int k = 0; k < 4; k++)
					put32(r, 24 + 4 * (3 + asics * 3 + 2 * (a * 4 + k)), (int)stats[a * 4 + k][2]);
			return r;
		}
		case 99:
			portTable[3][port(q, 20)] = q[21];
			return new byte[24];
		case 103:
			p = port(q, 20);
			alutLearn[p] = q[24];
			for (int k = 0; k < 31; k++)
				alut[p][k] = get64(q, 32 + 8 * k);
			return new byte[24];
		case 104: case 105:
			p = port(q, 20);
			r = new byte[284];
			r[20] = (byte)p;
			r[21] = 31;
			r[24] = alutLearn[p];
			for (int k = 0; k < 31; k++)
				put64(r, 32 + 8 * k, alut[p][k]);
			return r;
		case 110:
			p = port(q, 20);
			r = new byte[24 + 13 * 31 + 4];
			r[20] = (byte)p;
			r[21] = 31;
			for (int k = 0; k < 31; k++)
				if (alut[p][k] != 0)
				{
					put64(r, 24 + 4 * 31 + 8 * k, alut[p][k]);
					r[24 + 12 * 31 + k] = (byte)(k + 1);
				}
			return r;
		case 111:
			alut[port(q, 20)] = new long[31];
			return new byte[24];
		case 120:
			for (int i = 0; i < ports; i++)
				slZone[i] = get16(q, 20 + 2 * i);
			return new byte[24];
		case 121:
			r = new byte[28 + 2 * ports];
			for (int i = 0; i < ports; i++)
				put16(r, 24 + 2 * i, slZone[i]);
			return r;
		case 0x204:
			r = new byte[220];
			put32(r, 20, (int)((System.currentTimeMillis() - started) / 10));
			putStr(r, 24, "Fibre Channel switch " + ports + " ports", 64);
			putStr(r, 88, "1.3.6.1.4.1.1663.1.1.1.1." + ports, 64);
			putStr(r, 152, Long.toHexString(wwn), 64);
			return r;
		case 48: case 49: case 50: case 51: case 52: case 65: case 91: case 102: case 108: case 123:
			return new byte[24];
		}
		return null;
	}

	/**	Command 49: port tests.
	 */
	private byte[] test(byte[] q, int ext)
	{
		int p;
		switch (ext)
		{
		case 1:
			for (p = 0; p < ports; p++)
				testRunning[p] = false;
			return new byte[24];
		case 6: case 7:
			p = port(q, 20);
			testLoops[p] = get32(q, 24);
			// No port has a loopback plug: the external loopback test fails every loop, the
			// internal one passes.
			testFailures[p] = (ext == 7 ? testLoops[p] : 0);
			testResult[p] = true;
			return new byte[24];
		case 8:
			for (p = 0; p < ports; p++)
			{
				testResult[p] = false;
				testLoops[p] = testFailures[p] = 0;
			}
			return new byte[24];
		case 10:
		{
			int first = (q[20] & 0xFF) * 16, n = Math.max(0, Math.min(16, ports - first));
			byte[] r = new byte[176];
			r[20] = (byte)first;
			r[21] = (byte)n;
			long failures = 0;
			for (int i = 0; i < n; i++)
			{
				r[28 + i] = (byte)(testResult[first + i] ? 1 : 0);
				put32(r, 44 + 4 * i, (int)testLoops[first + i]);
				put32(r, 108 + 4 * i, (int)testFailures[first + i]);
				failures += testFailures[first + i];
			}
			put32(r, 24, (int)failures);
			return r;
		}
		case 9:
		{
			// The log: one entry for each port of the group whose test failed.
			int first = (q[20] & 0xFF) * 16, n = 0;
			byte[] r = new byte[28 + 28 * 16];
			put16(r, 20, first);
			for (p = first; p < Math.min(first + 16, ports); p++)
				if (testFailures[p] > 0)
				{
					int e = 24 + 28 * n++;
					r[e] = 1;
					r[e + 1] = 2;
					r[e + 2] = (byte)p;
					put32(r, e + 4, address() | p << 8);
					put32(r, e + 8, 1);
					put32(r, e + 20, 0xAA55AA55);
					put32(r, e + 24, (int)((testStart[p] - started) / 1000));
				}
			put16(r, 22, n);
			return r;
		}
		case 11:
			return new byte[24];
		case 13:
			p = port(q, 20);
			testRunning[p] = testResult[p] = true;
			testStart[p] = System.currentTimeMillis();
			testFrameSize[p] = get32(q, 24);
			testLoops[p] = 0;
			testFailures[p] = 0;
			return new byte[24];
		}
		return null;
	}

	/**	Port statistics of a 4-2 switch: group 4 holds counters 0-4, the error group 5-15.
	 */
	private byte[] portStatsS4_2(byte[] q)
	{
		int p = port(q, 16), k = q[17] == 4 ? 0 : 5;
		byte[] r = new byte[0x48 + 4 + 4];
		r[16] = (byte)p;
		r[17] = q[17];
		int exclSecond = q[17] == 4 ? 40 : 0x24, end = q[17] == 4 ? 0x30 : 0x44;
		for (int offset = 24; offset <= end; offset += 4)
			if (offset <= 28 || offset >= exclSecond)
				put32(r, offset, (int)stats[p][k++]);
		return r;
	}

	/**	The generic data blocks: a title and content per slot.
	 */
	private byte[] gdbRead(byte[] q)
	{
		Integer slot = new Integer(q[17]);
		byte[] data = (byte[])gdbData.get(slot);
		String title = (String)gdbTitle.get(slot);
		byte[] r;
		if (q[16] == 4)
		{
			r = new byte[36 + 64];
			put16(r, 20, get16(q, 20));
			put32(r, 28, data == null ? 0 : data.length);
			putStr(r, 32, title == null ? "" : title, 64);
		}
		else
		{
			int offset = get32(q, 24), len = Math.min(1024, data.length - offset);
			// The program stops asking when fewer than 5 bytes would be left.
			if (data.length - offset - len > 0 && data.length - offset - len <= 4)
				len -= 8;
			r = new byte[36 + len];
			put16(r, 20, len);
			put32(r, 24, offset);
			System.arraycopy(data, offset, r, 32, len);
		}
		r[16] = q[16];
		r[17] = q[17];
		return r;
	}

	private byte[] gdbWrite(byte[] q)
	{
		Integer slot = new Integer(q[17]);
		int len = get16(q, 26);
		if (q[16] == 4)
		{
			gdbTitle.put(slot, getStr(q, 32, len));
			gdbData.put(slot, new byte[0]);
		}
		else
		{
			byte[] old = (byte[])gdbData.get(slot);
			if ((q[18] & 1) != 0 || old == null)
				old = new byte[0];
			byte[] data = new byte[old.length + len];
			System.arraycopy(old, 0, data, 0, old.length);
			System.arraycopy(q, 32, data, old.length, len);
			gdbData.put(slot, data);
		}
		byte[] r = new byte[36];
		System.arraycopy(q, 16, r, 16, 16);
		return r;
	}

	/**	Name server: the next device on this switch above the FC address asked for, wrapping
	 *	to the lowest; Q@24 picks the port or the node half of the record.
	 */
	private byte[] nameServer(byte[] q)
	{
		int last = get32(q, 28) & 0xFFFFFF;
		long[] next = null, lowest = null;
		for (int i = 0; i < devices.size(); i++)
		{
			long[] dev = (long[])devices.elementAt(i);
			if (portTable[2][(int)dev[0]] != 1 || dev[2] == 0x80)
				continue;
			if (lowest == null || fcAddr(dev) < fcAddr(lowest))
				lowest = dev;
			if (fcAddr(dev) > last && (next == null || fcAddr(dev) < fcAddr(next)))
				next = dev;
		}
		if (next == null)
			next = lowest;
		byte[] r = new byte[356];
		r[24] = q[24];
		r[25] = q[25];
		if (next == null)
		{
			r[21] = 1;
			return r;
		}
		r[27] = (byte)next[0];
		if (get16(q, 24) == 0)
		{
			r[28] = (byte)(next[1] == 0 ? 0x01 : 0x02);
			put32(r, 28, fcAddr(next) | (r[28] & 0xFF) << 24);
			put64(r, 32, next[3]);
		}
		else
		{
			put64(r, 28, next[4]);
			put32(r, 320, 0x00000100);
		}
		return r;
	}

	private int fcAddr(long[] dev)
	{
		return address() & 0xFFFFFF | (int)dev[0] << 8 | (int)dev[1];
	}

	private long[] device(int port)
	{
		for (int i = 0; i < devices.size(); i++)
			if (((long[])devices.elementAt(i))[0] == port)
				return (long[])devices.elementAt(i);
		return null;
	}

	private long[] deviceAt(int fcAddr)
	{
		for (int i = 0; i < devices.size(); i++)
			if (fcAddr(((long[])devices.elementAt(i))) == (fcAddr & 0xFFFFFF))
				return (long[])devices.elementAt(i);
		return null;
	}

	private void removeWwnZone(long wwn)
	{
		for (int i = wwnZones.size() - 1; i >= 0; i--)
			if (get64((byte[])wwnZones.elementAt(i), 0) == wwn)
				wwnZones.removeElementAt(i);
	}

	private byte memory(int addr)
	{
		Byte b = (Byte)memory.get(new Integer(addr));
		return b != null ? b.byteValue() : (byte)addr;
	}

	private int port(byte[] q, int offset)
	{
		int p = offset == 16 ? get32(q, 16) : q[offset] & 0xFF;
		return p < ports ? p : 0;
	}

	/**	The active configuration sets the identity and the port admin states. */
	private void activate()
	{
		int addr = address();
		chassisNum = active[2];
		stage = active[3];
		fabricId = active[4];
		if (address() != addr)
			oldAddress = addr;
		for (int p = 0; p < ports; p++)
			if (active[20 + p] >= 1 && active[20 + p] <= 4)
				portTable[0][p] = active[20 + p];
		portsChanged();
	}

	/**	Pending configuration and pending port states become active. */
	private void apply()
	{
		active = (byte[])pending.clone();
		System.arraycopy(portTable[1], 0, active, 20, ports);
		activate();
	}

	/**	A reset applies what is pending, stops tests and starts the counters again; a
	 *	complete flash image becomes the running firmware.
	 */
	private void reset()
	{
		apply();
		resets++;
		for (int p = 0; p < ports; p++)
		{
			testRunning[p] = false;
			stats[p] = new long[STATS];
		}
		if (flash.length >= 4)
			flashRev = get32(flash, 0);
	}

	static int get16(byte[] b, int o)
	{
		return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
	}

	static int get32(byte[] b, int o)
	{
		return get16(b, o) << 16 | get16(b, o + 2);
	}

	static long get64(byte[] b, int o)
	{
		return (long)get32(b, o) << 32 | (get32(b, o + 4) & 0xFFFFFFFFL);
	}

	static String getStr(byte[] b, int o, int max)
	{
		int n = 0;
		while (n < max && o + n < b.length && b[o + n] != 0)
			n++;
		return new String(b, o, n);
	}

	static void put16(byte[] b, int o, int v)
	{
		b[o] = (byte)(v >> 8);
		b[o + 1] = (byte)v;
	}

	static void put32(byte[] b, int o, int v)
	{
		put16(b, o, v >> 16);
		put16(b, o + 2, v);
	}

	static void put64(byte[] b, int o, long v)
	{
		put32(b, o, (int)(v >> 32));
		put32(b, o + 4, (int)v);
	}

	static void putStr(byte[] b, int o, String s, int n)
	{
		for (int i = 0; i < s.length() && i < n - 1; i++)
			b[o + i] = (byte)s.charAt(i);
	}
}
