/*
 * Lets an implementer be called back with a Switch when name server work ends.
 */
package Mkii;

public interface NsUpdateIntf {

	public void nameServerComplete (Switch sw);

}
