package Mkii;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.io.Serializable;

public class Link implements Serializable
{
	/**
	 * Switch references, completion flag, error count and graph are transient; after
	 * deserializing, deserialize must reattach the switches from the stored world wide names.
	 */
	public 	transient Switch switch0, switch1;
	public  transient boolean linkComplete;
	public  transient int errors;
	public  Polygon   linkLine;
	public  String 	  name;
	public  long      swWWName0, swWWName1;
	public  byte      portSw0;
	public  byte      portSw1;
	public transient  Graph4 tGraph;
	
	public Link(Switch sw0, int p0, Switch sw1, int p1)
	{
		// Port numbers are stored in one byte; only the low 8 bits are kept, so values above 127
		// become negative when read back.
		portSw0 = (byte) (p0 & 0x0FF);
		portSw1 = (byte) (p1 & 0x0FF);
		switch0 = sw0; 
		switch1 = sw1;

		StringBuffer a = new StringBuffer();
		a.append(switch0.getName());
		a.append(":");
		a.append(switch0.getPortName(portSw0));
		a.append(" <> ");
		a.append(switch1.getName());
		a.append(":");
		a.append(switch1.getPortName(portSw1));

		name = new String(a);
	}
	
    /* ******************************************************************
     *
     *   Name:		computeXY
     *
     *   Purpose:	computes x,y for drawing a polygon link
     *
     *   Paramters:	Switch sw - switch defining link
     *				int    n - port number
     *
     *   Return:  	a new point
     *
     * ******************************************************************/

    public static Point computeXY(Switch sw, int n)
	{
		Point p;
		int   x, y;

		// Port drawing offsets depend on the switch size: 8-port switches place ports 10 pixels
		// apart in pairs, others 7 pixels apart. For port 3 on an 8-port switch this gives x 37
		// and y 4.
		if (sw.totalPorts == 8)
		{
		    x = 23 + 10*(n/2);
		    x += (n&1)*4;
		    // Odd ports sit in the upper row and even ports in the lower row.
		    y = ((n&1) == 1) ? 4 : 10;
		} 
		else 
		{
		    x = 4 +7*(n/2);
		    x += (n&1)*3;
		    y = ((n&1) == 1) ? 14 : 19;
		}

		p = new Point(x, y);
		return p;
    }

    /* ****************************************************
     *
     *   Name:		deserialize
     *
     *   Purpose:	called to reattach the switches of a
     *				link after it has been deserialized
     *
     *   Paramters:	Topology topology - Topology object     
     *
     * ****************************************************/

    public void deserialize(Topology topology) 
    {
		switch0 = topology.getSwitchByWWName(swWWName0);
		switch1 = topology.getSwitchByWWName(swWWName1);  
		// Marks the link complete without checking that either switch was found.
		linkComplete = true;
    }
	
    /* ************************************************
     *
     *   Name: 		formLink
     *
     *   Purpose:	Sets the link flag to complete after
     *           	all required data is loaded.
     *
     *   Paramters: void
     *
     * ***********************************************/

    public void formLink()
	{	
		// Names are recorded only once both switches report a valid topology, and the link counts
		// as complete only if both names are non-zero.
		if (switch0.topologyValid() && switch1.topologyValid())
		{
		    swWWName0 = switch0.getWWName();
		    swWWName1 = switch1.getWWName();
		    
		    if (swWWName0 != 0 && swWWName1 != 0)
				linkComplete = true;
		}
    }

    /*****************************************************
     *
     *   Name:		getIconColor
     *
     *   Purpose:	depending upon link condition returns
     *				the color of the polygon for drawing 
     *
     *   Paramters: Link currentLink - selected link
     *
     * ***************************************************/

    public Color getIconColor(Link currentLink)
	{
		// The selected link is blue; otherwise red if either port has failed, green if not.
		return currentLink == this ? Color.blue : (linkFailed() ? Color.red : Color.green);
    }
	
    /*****************************************************
     *
     *   Name:		getLinkText
     *
     *   Purpose:	Returns a formating text depending
     *           	upon the status of the link.
     *
     *   Paramters: void
     *
     * ****************************************************/

    public String getLinkText()
	{
		String ret, sw0wwn1, sw0wwn2, sw1wwn1, sw1wwn2;
		
		ret = new String();
		// Each 64-bit world wide name is shown as a high and a low 32-bit hex half; the mask keeps
		// the low half apart from the sign of the high half.
		sw0wwn1 = Long.toHexString(swWWName0 >> 32);
		sw0wwn2 = Integer.toHexString((int) (swWWName0 & 0xFFFFFFFFL));
		sw1wwn1 = Long.toHexString(swWWName1 >> 32);
		sw1wwn2 = Integer.toHexString((int) (swWWName1 & 0xFFFFFFFFL));

		ret += "Link Information\n";
		ret += sw0wwn1+"\t"+sw1wwn1+"\n";
		ret += sw0wwn2+" <=> "+sw1wwn2+"\n\n";
		// Ports are stored from zero but shown counting from one.
		ret += "Port "+(portSw0 + 1)+"\t"+"Port "+(portSw1 + 1)+"\n";
		ret +=  Integer.toHexString(switch0.getrPort(portSw0))+"\t"+	
			     Integer.toHexString(switch1.getrPort(portSw1))+"\n";
		ret += "|----------->"+(linkFailed() ? "FAILED\n\n" : "online\n\n");
		return ret;
    }

    /*****************************************************
     *
     *   Name:		linkFailed
     *
     *   Purpose:	return if one of the ports on the link
     *           	has failed
     *
     *   Paramters: void
     *
     * ****************************************************/

    public boolean linkFailed()
	{
		// A link fails if the port at either end has failed.
		return (switch0.linkFailed(portSw0) || switch1.linkFailed(portSw1));
    }
}
