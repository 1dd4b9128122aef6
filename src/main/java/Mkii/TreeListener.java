/*
 * Callback interface through which Tree reports the moving drag outline and final drops, and
 * learns the drop area's screen position.
 */
package Mkii;

import java.awt.Point;
import java.awt.Polygon;
import java.util.Vector;

public interface TreeListener 
{                                       
	public void dragEvent(Polygon dragImage,int dX,int dY,int mouseXabsolute,
		int mouseYabsolute);                 
	
	public void dropEvent(Vector dropList,boolean dragWasSeen,int mouseX,
		int mouseY);   

	public Point getDragABSPosition();                 
}
