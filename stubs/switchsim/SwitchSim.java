// Stand-in for the Fibre Channel switch devices that the program manages over UDP.
// It simulates the small fabric described in a data file (fabric.txt beside this file):
// every switch is reached through the one address it binds, port 5000, and picked by the
// chassis address in each request; the first switch is the entry switch.
// Start: java -cp <jar> switchsim.SwitchSim stubs/switchsim/fabric.txt [bind address]
package switchsim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

public class SwitchSim extends Thread
{
	public static final int PORT = 5000;

	private DatagramSocket socket;
	private Vector switches = new Vector();
	long rxPackets, txPackets;

	/**	@param fabricFile is the data file that describes the fabric.
	 *	@param bind is the address to listen on.
	 */
	public SwitchSim(String fabricFile, String bind) throws Exception
	{
		super("SwitchSim");
		setDaemon(true);
		InetAddress addr = InetAddress.getByName(bind);
		BufferedReader in = new BufferedReader(new FileReader(fabricFile));
		String line;
		while ((line = in.readLine()) != null)
		{
			StringTokenizer st = new StringTokenizer(line);
			if (!st.hasMoreTokens() || line.startsWith("#"))
				continue;
			String kind = st.nextToken();
			if (kind.equals("switch"))
				switches.addElement(new SimSwitch(this, st, addr));
			else if (kind.equals("link"))
			{
				SimSwitch a = byNumber(Integer.parseInt(st.nextToken()));
				int pa = Integer.parseInt(st.nextToken());
				SimSwitch b = byNumber(Integer.parseInt(st.nextToken()));
				int pb = Integer.parseInt(st.nextToken());
				a.peer[pa] = b;
				a.peerPort[pa] = pb;
				b.peer[pb] = a;
				b.peerPort[pb] = pa;
			}
			else if (kind.equals("device"))
				byNumber(Integer.parseInt(st.nextToken())).addDevice(st);
			else if (kind.equals("errors"))
			{
				SimSwitch s = byNumber(Integer.parseInt(st.nextToken()));
				s.errorRate[Integer.parseInt(st.nextToken())] = Integer.parseInt(st.nextToken());
			}
		}
		in.close();
		for (int i = 0; i < switches.size(); i++)
			((SimSwitch)switches.elementAt(i)).portsChanged();
		socket = new DatagramSocket(PORT, addr);
	}

	private SimSwitch byNumber(int chassisNum)
	{
		for (int i = 0; i < switches.size(); i++)
			if (((SimSwitch)switches.elementAt(i)).chassisNum == chassisNum)
				return (SimSwitch)switches.elementAt(i);
		throw new IllegalArgumentException("no switch " + chassisNum);
	}

	/**	The switch that a request addresses: 0xFFFFFD is the entry switch.
	 */
	private SimSwitch route(int dest)
	{
		dest &= 0xFFFFFF;
		if (dest == 0xFFFFFD)
			return (SimSwitch)switches.elementAt(0);
		for (int i = 0; i < switches.size(); i++)
		{
			SimSwitch s = (SimSwitch)switches.elementAt(i);
			if ((s.address() & 0xFFFFFF) == dest || (s.oldAddress & 0xFFFFFF) == dest)
				return s;
		}
		return null;
	}

	public void run()
	{
		byte[] buf = new byte[2048];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				rxPackets++;
				// Fields past the end of a request read as 0, as in the program's own receive buffer.
				byte[] q = new byte[Math.max(p.getLength(), buf.length)];
				System.arraycopy(buf, 0, q, 0, p.getLength());
				byte[] r = answer(q);
				socket.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
				txPackets++;
			}
			catch (Exception e)
			{
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	public void close()
	{
		socket.close();
	}

	/**	Build the reply to one request.
	 */
	byte[] answer(byte[] q)
	{
		SimSwitch s = route(SimSwitch.get32(q, 4));
		// The 1-second poll is version 0: a 12-byte header, no sequence number.
		if ((q[0] & 0xF0) == 0)
		{
			byte[] r = new byte[16];
			r[0] = 0x0C;
			SimSwitch.put32(r, 4, ((SimSwitch)switches.elementAt(0)).address());
			r[9] = 7;
			SimSwitch.put16(r, 10, 4);
			return checksum(r);
		}
		int cmd = q[9] & 0xFF;
		boolean ext = (cmd == 0x30 || cmd == 0x31);
		byte[] r;
		if (s == null)
			r = status(new byte[ext ? 24 : 20], 12);
		else
		{
			s.tick();
			r = s.handle(q, cmd, ext ? SimSwitch.get32(q, 16) : 0);
			if (r == null)
				r = status(new byte[ext ? 24 : 20], 1);
			if (r.length < (ext ? 24 : 20))
			{
				byte[] t = new byte[ext ? 24 : 20];
				System.arraycopy(r, 0, t, 0, r.length);
				r = t;
			}
			SimSwitch.put32(r, 4, s.address());
		}
		r[0] = 0x11;
		r[9] = (byte)cmd;
		System.arraycopy(q, 12, r, 12, ext ? 8 : 4);
		SimSwitch.put16(r, 10, r.length - 16);
		return checksum(r);
	}

	private static byte[] status(byte[] r, int status)
	{
		r[2] = (byte)status;
		return r;
	}

	/**	The last four bytes are the sum of all bytes before them.
	 */
	private static byte[] checksum(byte[] r)
	{
		int sum = 0;
		for (int i = 0; i < r.length - 4; i++)
			sum += r[i] & 0xFF;
		SimSwitch.put32(r, r.length - 4, sum);
		return r;
	}

	public static void main(String[] args) throws Exception
	{
		SwitchSim sim = new SwitchSim(args.length > 0 ? args[0] : "stubs/switchsim/fabric.txt",
			args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("Switch stand-in listening on " + sim.socket.getLocalSocketAddress());
		sim.run();
	}
}
