/*
 * Holds one port's number, switch, name and selection flag, and chooses the port's icon.
 */
package Mkii;

import java.awt.Image;

public class PortInfo {
    public int portNumber;
    public Switch portSwitch;
    public String portName;
    public boolean select;

    private MKIIApp app;
    
    PortInfo (MKIIApp appIn, Switch swIn, int num) {
        app = appIn;
        portNumber = num;
        portSwitch = swIn;
        select = false;
        portName = swIn.getPortName(num);
    }

    /**
     * Mode 10 is replaced by the port type, and modes 6 to 8 become 1 when the port number is a
     * multiple of 4 and 6 otherwise. Modes 1 to 6 then give image 57+mode, so mode 3 gives image
     * 60; modes 9 and 15 and all other values give image 64.
     */
    public Image getImage() {
        int operMode = portSwitch.getABSPortOperationalMode(portNumber);
        if (operMode == 9 || operMode == 15)
            return (app.getImage(64));
        if (operMode == 10)
            operMode = portSwitch.getPortType(portNumber);
        if (operMode >= 6 && operMode <= 8)
            operMode = (portNumber&3) == 0 ? 1 : 6;
        if (operMode > 0 && operMode <= 6)
            return (app.getImage(57+operMode));
        return (app.getImage(64));
    }
}
