/*
 * IconBox callbacks: line text per index and state, and mouse release.
 */
package Mkii;

import java.awt.event.MouseEvent;

public interface IconBoxIntf
{
	public String getIconText(IconBox b, int id, boolean state);
	public void   iconBoxClicked(MouseEvent me, boolean state);
}
