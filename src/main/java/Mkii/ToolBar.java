package Mkii;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Visual of the tool bar buttons.
 */

public class ToolBar extends Panel implements MouseListener
{
   /**
    * Count of buttons added so far; also the index the next addButton writes to, so it must stay
    * at or below max.
    */
   private int				numButtons;
   private int				max;
   /**
    * Status text shown before the pointer entered a button; null means nothing is saved and
    * nothing will be restored on exit.
    */
   private String 			statusSave;
   private ToolButton		toolButtons[]; // array of buttons
   private ToolBarIntf 		tbOwner;
   private Label 			panelLabel = new Label();
   /**
    * Shared by every button created by addButton and grown in place by getPreferredSize, so all
    * buttons report the same preferred size.
    */
   private Dimension		preferredButtonSize = new Dimension(1,1);

  /**
   * Tool bar constructor creates the panel with a flow layout.  Control
   * is than given to addButton of which the provided image is drawn for each
   * button.  Once the buttons are drawn, the panel is managed by a MouseListener.
   * @param owner is the application's tool bar implementation.
   * @param button_count is the amount of buttons allowed.
   */
   public ToolBar(ToolBarIntf owner, int button_count)
  	{
	super();
	// Fixed capacity: adding more than button_count buttons throws ArrayIndexOutOfBoundsException.
	toolButtons = new ToolButton[button_count];
	numButtons = 0;
	max = button_count;
	tbOwner = owner;
  	setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
	panelLabel.setFont(MKIIApp.titleFont);
	}

   /**
    * Add each image to the panels visible area and register that the event listener
    * is a tool bar object.
    */
   public void addButton(Image image, String tip, int id)
   	{
   	// The button receives the shared preferredButtonSize object, so later growth of it changes
   	// this button's preferred size too.
   	toolButtons[numButtons] = new ToolButton(this, image, tip, id,  preferredButtonSize);
  	add(toolButtons[numButtons]);
	numButtons++;

	// after all buttons are drawn, provide title access.
	if ( numButtons == max ) 
		add(panelLabel);
	}
  
  /**
   * An override of getPreferredSize that will resize the buttons on
   * the toolbar based on the label image and or button name.
   */
  public Dimension getPreferredSize()
  	{
  	int     maxHeight = 0, i;
  	Dimension maxSize = null;
  	Dimension d;
  	
  	// Widens and heightens the shared size to the largest minimum size of any button; it only
  	// grows, never shrinks. Slots not yet filled are skipped.
  	for(i = 0; i < max; i++)
  		{
  		if ( toolButtons[i] != null )
  			{
  			d = toolButtons[i].getMinimumSize();
  			if ( d.height > preferredButtonSize.height)
  				preferredButtonSize.height = d.height;
  			if ( d.width > preferredButtonSize.width)
  				preferredButtonSize.width = d.width;
  			}
  		}
  
  	return super.getPreferredSize();	
  	}
  	
   /**
    * This method implements the MouseListener clicked interface.
    * Clicks are not handled; presses and releases are.
    */
   public void mouseClicked(MouseEvent e)	{}

    /**
    * This method implements the MouseListener mouse Entered Panel interface.
    */
   public void mouseEntered(MouseEvent e)	
   	{ 
	ToolButton src;
	
	src = (ToolButton)e.getSource();
	// Save the status only on the first entry, so moving between buttons without a clean exit
	// keeps the text from before the toolbar.
	if ( statusSave == null )	
		statusSave =  tbOwner.getStatusText();
	tbOwner.showStatus(src.getDescription(), Color.cyan); 
	}

    /**
    * This method implements the MouseListener mouse exited
    * panel interface.
    */
   public void mouseExited(MouseEvent e)	
   	{ 
	// Restore only when something was saved, then clear it so the next entry saves afresh.
	if ( statusSave != null ) 
		{
		tbOwner.showStatus(statusSave, Color.white); 
		statusSave = null;
		}
	}

    /**
    * This method implements the MouseListener mouse pressed 
    * listener interface.
    */
  public void mousePressed(MouseEvent e)	
   	{ 
	ToolButton src;
	
	src = (ToolButton)e.getSource();
	src.doPress(true);
	}

    /**
    * This method implements the MouseListener mouse released
    * listener interface.
    */
  public void mouseReleased(MouseEvent e)	
   	{ 
	ToolButton src;
	
	src = (ToolButton)e.getSource();
	src.doPress(false);
	// The owner is told of the press on release, even if the pointer has left the button or the
	// button is disabled.
	tbOwner.buttonPressEvent(src.getId());
	}
	
   /**
    * This method restores the enablement value to the previous state
    * in which came from.
    */
  public void restoreButton(int buttonNum)
  	{
  	int x;
  	
  	// Buttons fill the array from the front, so the first empty slot ends the search; an unknown
  	// id is ignored.
  	for (x = 0; x < max; x++)
  		{
  		if (toolButtons[x] == null)  // somebody messed up, abort
  			break;		
  			
  		if (toolButtons[x].getId() == buttonNum)
  			{
  			toolButtons[x].restoreState();
  			break;
  			}
  		}
  	}
  	
  /**
   * Set button to true or false based on user interface events.
   */
   public void setButtonEnabled(int buttonNum, boolean enabledFlag, String tip)
   	{
   	int x;
   	
   	for (x = 0; x < max; x++)
   		{
   		if (toolButtons[x] == null)  // somebody messed up, abort
   			break;		
   			
   		if (toolButtons[x].getId() == buttonNum)
   			{
   			toolButtons[x].setEnabledState(enabledFlag);
   			if ( tip != null ) toolButtons[x].setDescription(tip);
   			break;
   			}
   		}
   	}

   public void setDescription(String msg)
   	{
   	// Replaces the text that mouseExited will restore.
   	statusSave = msg;
   	}
   
   public void setTitle(String title)
   	{
	panelLabel.setText(title);
	panelLabel.setSize(200,24);
   	}
}
