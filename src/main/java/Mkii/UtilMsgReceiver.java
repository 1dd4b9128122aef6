/*
 * Callback interface for objects that accept a UtilMsg response packet.
 */
package Mkii;

public interface UtilMsgReceiver
{
  public void receiveResponse( UtilMsg pktRcv);
}
