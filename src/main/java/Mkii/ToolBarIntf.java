package Mkii;

import java.awt.Color;

/**
 * This interface is used by tool bar buttons to comminicate events with the 
 * tool bar owner.
 */
public interface ToolBarIntf
{

	/**
	 * Read by the toolbar when the pointer enters a button, so the text can be restored
	 * afterwards.
	 */
	public String getStatusText();
	public void showStatus(String m, Color c);
	/**
	 * Receives the id given to addButton for the released button.
	 */
	public void buttonPressEvent(int button_id);
	
}
