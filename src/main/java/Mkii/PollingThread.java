/*
 * Runs a background loop that, about once a second, calls the app's timeout check and then sends a
 * UDP poll to one switch. It takes the switches in turn across all topologies and records on each
 * Switch whether it answered. Other threads pause it with PausePolling, optionally for a set
 * number of seconds, resume it with UnPausePolling and stop it with haltThread. The volatile flags
 * carry these changes to the loop.
 */
package Mkii;

import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import netscape.security.PrivilegeManager;

public class PollingThread extends Thread {
    private static final int POLLING_INTERVAL =	1000;
    /**
     * Cleared by haltThread; the loop then ends after its current pass and closes the socket.
     */
    volatile boolean runThread;
    MKIIApp app;
    Topology topology;
    DatagramSocket pollSocket;
    long nextPollTime;
    /**
     * Position of the last switch returned by getNextSwitch, where the next search resumes.
     */
    int topologyIndex, switchIndex;
    volatile boolean pollSwitches = true;
    /**
     * Time after which a paused loop resumes by itself; 0 means polling stays paused until
     * UnPausePolling.
     */
    volatile long pollingStartTime = 0;
    
    PollingThread(MKIIApp app) {
        super("Mkii.PollingThread");
        this.app = app;
        // Set here, not in run, so that a halt before the loop is kept
        runThread = true;
    }

    /**
     * Example: PausePolling(30) at time T stops polls, and the first loop pass after T+30000 ms
     * resumes them; PausePolling(0) stops them until UnPausePolling.
     */
    public void PausePolling(int nSeconds)
    {
        // The start time is set before polling stops, so the loop never sees an old one
        if (nSeconds > 0)
            pollingStartTime = System.currentTimeMillis() + nSeconds*1000;
        else
            pollingStartTime = 0;
        pollSwitches = false;
    }

    public void UnPausePolling()
    {
        pollSwitches = true;
    }
	
    /**
     * Returns the next switch with isSourceIp true after the last one returned. It scans up to the
     * last topology and then wraps around from topology 0, and returns null when no topology has
     * such a switch.
     */
    private Switch getNextSwitch() {
        Switch sw;
        int startIndex = topologyIndex;
        
        switchIndex++;
		while(topologyIndex < MKIIApp.LIST_ROWS) {
			topology = MKIIApp.getAppTopology(topologyIndex);
			if (topology != null) {
                while (switchIndex < topology.getSwitchCount()) {
                    sw = topology.getSwitchAt(switchIndex);
                    if (sw != null && sw.isSourceIp()) {
                        return (sw);
                    }
                    switchIndex += 1;
                }
			}
			topologyIndex++;
            switchIndex = 0;
		}
            
        /* wrap around and search up to the starting topology */
        switchIndex = 0;
        topologyIndex = 0;
		// The start topology is searched again in full, so a lone pollable switch is returned on
		// every call.
		while(topologyIndex <= startIndex) {
			topology = MKIIApp.getAppTopology(topologyIndex);
			if (topology != null) {
				while(switchIndex < topology.getSwitchCount()) {
                    sw = topology.getSwitchAt(switchIndex);
                    if(sw != null && sw.isSourceIp()) {
                        return(sw);
                    }
                    switchIndex += 1;
				}
			}
			topologyIndex++;
            switchIndex = 0;
		}
        
		return (null);
	}

    public void haltThread() {
		runThread = false;
    }
    
	private void pollSwitch(Switch sw) {
		UtilMsg pollRequest = new UtilMsg ((byte)7, 0);
		DatagramPacket packet;

		pollRequest.buildPollHeader();

        // If either privilege request throws, the poll is skipped and the switch's poll state is
        // left as it was.
        try {
            PrivilegeManager.enablePrivilege("Netcaster");
            PolicyEngine.assertPermission (1);
        } catch (Exception e) {
            return;
        }
		try {
			while (true) {
                // Sends to port 5000 and waits up to the one-second socket timeout; replies from
                // any other address are dropped and the request is sent again.
                packet = new DatagramPacket (pollRequest.getMsgData(), pollRequest.getTotalMsgLength(), sw.netAddr,  
										 5000);
                pollSocket.send(packet);
                byte rspBuf[] = new byte[1501];
                packet = new DatagramPacket(rspBuf, 1501);
                pollSocket.receive(packet);
                if (packet.getAddress().equals(sw.netAddr)) {
					break;
                }
			}
		} catch (IOException e) {
			// A timeout arrives as an IOException and marks the switch as not answering.
			sw.setPollOk(false);
			return;
		} catch (Exception e) {
			System.out.println("Exception in PollingThread:");
			e.printStackTrace();
			return;
		}
		// On success, the chassis address is read as an unsigned int at byte 4 of the reply.
		sw.setChassisAddr((int)UtilMsg.decodeUnsignedInt (packet.getData(), 4));
		sw.setPollOk(true);
	}
    
    public void run() {
        try {
            pollSocket = new DatagramSocket();
            // The socket timeout equals the poll interval, which limits each wait for a reply.
            pollSocket.setSoTimeout(POLLING_INTERVAL);
            nextPollTime = System.currentTimeMillis() + POLLING_INTERVAL;
        } catch (Exception e) {
            if (app.getVendor() != MKIIApp.VENDOR_SUN) {
                System.out.println("Exception in PollingThread:");
                e.printStackTrace();
            }
        }
        while(runThread) {
            try {
                app.checkTMOs();
                long now = System.currentTimeMillis();
                if(nextPollTime > now)
                    Thread.sleep(nextPollTime - now);
	   			
                // The next poll time is set after the sleep, so a pass that waits for a reply may
                // leave the next pass no time to sleep.
                nextPollTime = System.currentTimeMillis() + POLLING_INTERVAL;
                if (pollSwitches) {
                    Switch sw = getNextSwitch();
                    if(sw != null)
                        pollSwitch(sw);
                } else if (pollingStartTime > 0
                           && System.currentTimeMillis() > pollingStartTime)
                {
                    // Only a timed pause reaches this line, and it ends once its start time has
                    // passed.
                    this.UnPausePolling();
                }
            } catch(Throwable t) {
                // Any throwable is caught, so one failed pass doesn't end the thread.
                if (app.getVendor() != MKIIApp.VENDOR_SUN) {
                    System.out.println("Exception in PollingThread:");
                    t.printStackTrace();
                }
            }
        }
        if (pollSocket != null)
            pollSocket.close();
    }
}
