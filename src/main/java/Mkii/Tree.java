/*
 * Draws a collapsible, indented tree of switches, name servers, ports and text labels, and lets
 * the user select leaves by click, ctrl-click or a rubber-band rectangle, then drag them to a drop
 * area. Callers build nodes with addPeer and addSubItem, using setTree to move the insertion
 * cursor, then call layoutTree. layoutTree walks the nodes in display order and stores each
 * visible row's rectangle, image and label. paint and the mouse handlers then scan the flat
 * allForks list using those stored rectangles. During a drag the outline follows the mouse and is
 * reported to the TreeListener in drop-area coordinates; a release hands it the selected items.
 */
package Mkii;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Vector;

/**
 * Acts as its own mouse and mouse-motion listener. Node state lives in ForkList objects that are
 * linked as a tree (topFork, peer, subList, parent) and also kept in the flat allForks list.
 */
public class Tree extends Component implements MouseListener, MouseMotionListener 
{	    
  /**
   * Each nesting level shifts rows right by this many pixels; it is also the gap between an icon
   * and its label.
   */
  private static final int INDENT_X=5;  // x indentation of sub list
  /**
   * Space reserved left of each node's icon for the open/closed marker; icons and hit tests are
   * offset by it.
   */
  private static final int OPCLS_X=12; // +- image width
  private static final int PORTICON_SIZE=18; // size of port icons
  /**
   * Starting width and height of the component, restored again by clearTree.
   */
  private static final int DEFY=400;
  private static final int YPAD=100; // vertical padding at end of tree

  /**
   * Static, so the marker icons are fetched by the first constructor and shared by every Tree.
   */
  private static Image TreeClosed; // "+" icon     	
  private static Image TreeOpened; // "-" icon

  /**
   * Together with curFork forms the insertion cursor: addPeer gives a new node curParent as its
   * parent and links it after curFork.
   */
  private ForkList curParent; // current place in underlying data
  private ForkList curFork;
  private int height,   // size of tree--may differ from frame-size
              width;
  private ScrollPane treePane; // tree is in panel which may be scrolled within frame

  /**
   * While false, paint re-runs layoutTree and schedules another repaint instead of drawing.
   */
  private boolean layoutValid; // false while some icons are not yet loaded

  /**
   * When true, getSelected also returns every port and name server, and paint appends a
   * zone-action suffix to each label.
   */
  private boolean useToggle;
  private boolean selecting; // in process of gathering images?
  private boolean dragging;  // in process of dragging images?
  private Rectangle drag; // select rectangle
  private TreeListener treeListen;//we talk to this part of the GUI
	/**
	 * Produces the washed-out images drawn for nodes marked noSelect.
	 */
	private ImageFilter filter;
	
	/**
	 * Label suffixes appended in paint when toggling; which one is used depends on the text colour
	 * picked for the node.
	 */
	private static final String invalidSel = new String(" - invalid");
	private static final String addToSel   = new String(" - add to zone");
	private static final String removeSel  = new String(" - remove from zone");
	private static final String usedSel    = new String(" - in another zone");
	private static final String deleteSel  = new String(" - delete");
	private static final String notInFabric    = new String(" - not in fabric");
	
	private static final Color treeGreen = new Color(0x00,175,0x00);
	private static final Color notInFabricBlue = new Color(102,102,153);
	private static final Color notInFabricRed = new Color(153,102,102);
	private static final Color[] nsColors = {treeGreen, Color.red, Color.darkGray};
	
	private MKIIApp app;
	
	private boolean useDragDrop; // can the tree be dragged/dropped
	/**
	 * Set by whichever addSubItem overload ran last, and read by layoutTree for every name-server
	 * label in the tree.
	 */
	private boolean useNsNameCheck; // use the company name or WWN as NS name?
	/**
	 * mousePressed, mouseDragged and mouseReleased return at once while this is true.
	 */
	private boolean disableClicks;	// is the tree insensitive to sel/unsel?
	/**
	 * Set once the drag outline first crosses into the drop area; passed to dropEvent and cleared
	 * on release.
	 */
	private boolean dragSeen; // has the drag image entered the drop area?

	/**
	 * x0,y0 starts as the press point; while dragging it moves to each new mouse point, so the
	 * deltas accumulate in dragX, dragY.
	 */
	private int x0,y0,// corners of select rectangle, arbitrary start of drag
				 x1,y1;

	private int dragX,dragY; // upper left point of the drag image
	
	private Polygon dragImg;// outline of all selected items
	/*
	 *  The treeXY point represents the upper left-hand corner of the tree
	 *  component on the screen, the dragXY point the upper left-hand corner
	 *  of the drop area on the screen.
	 */ 
	private Point treeXY;// upper left point of this tree component
	private Point dragXY; // upper left point of the drop area

	/**
	 * Nodes appear in insertion order, not display order; paint and the hit tests scan them in
	 * this order.
	 */
	private Vector allForks = new Vector();	//holds all ForkList objects            
  /**
   * First top-level node; layoutTree starts its walk here and setTree searches its peer chain.
   */
  private ForkList topFork;    

	/**
	 * Starts empty at DEFY by DEFY pixels with the insertion cursor cleared. treePane must be
	 * non-null before layoutTree runs, because that method validates it without checking.
	 */
	public Tree(MKIIApp app,ScrollPane treePane,TreeListener treeListen, boolean useDragDrop) 
	{    
		this.app=app;

    topFork = null;              
		curParent = null;         
						   
    filter = new ImageFilter(this);

		this.height = DEFY;           
		this.width = DEFY;            
		
	  addMouseListener(this);        
	  addMouseMotionListener(this);  
	     
	  this.treePane=treePane;                
	  layoutValid=true;          
	  useToggle = false;   	 
	  selecting=false;           
	  dragging=false;            

	  drag = new Rectangle();	   
	  this.treeListen = treeListen;      
	  this.useDragDrop = useDragDrop;           

		// Only the first Tree loads the marker icons; later instances reuse the static images.
		if(TreeClosed == null)
	  	TreeClosed = app.getImage(MKIIApp.IMG_TREECLS);        	
		if(TreeOpened == null)
	  	TreeOpened = app.getImage(MKIIApp.IMG_TREEOPN);          
	}                                       
                                           
	/**
	 * Creates a node as the next sibling of curFork under curParent and makes it the new cursor,
	 * so repeated calls build a chain of peers. Example: on an empty tree, addPeer(a) then
	 * addPeer(b) makes a the topFork, with b as its peer, both at top level.
	 */
	public void addPeer(Object item) 
	{                                                   
		ForkList tempFork = new ForkList(curParent,item);
										     
	  if(curFork != null) 
		{                    
	    curFork.peer = tempFork;  
	  }                                    
		// Only the very first node added becomes topFork.
		if(topFork == null) 
	    topFork = tempFork;    	
	  curFork = tempFork;                  

	  allForks.addElement(curFork);
	}                                 
	       	                           
	/**
	 * Appends item as the last child of curFork without moving the cursor, so successive calls add
	 * siblings under the same node. With an empty cursor it falls back to addPeer. It also
	 * switches off the company-name check for name-server labels.
	 */
	public void addSubItem(Object item) 
	{                                                 
	  ForkList currentFork;                           
		
	  useNsNameCheck=false;                           
	  if(curFork==null)                              
	    addPeer(item);                               
	  else 
		{                                               
	    currentFork = curFork.appendSubList(item);  
	    allForks.addElement(currentFork);
	  }                                             
	}                                               
                          
	//called with inZone and selected flags set
	public void addSubItem(Object item,boolean inZone,boolean inOtherZone,
		boolean selected) 
	{
	  // Unlike the one-argument form, the flags land on the added node even when the cursor was
	  // empty, because addPeer leaves curFork pointing at the new node.
	  ForkList currentFork;                          
		// Turns on the company-name check that layoutTree applies to name-server labels.
		useNsNameCheck=true;                              
		
	  if(curFork != null) 
		{                                   
	    currentFork = curFork.appendSubList(item);  
	    allForks.addElement(currentFork);
	  }                                             
		else 
		{                                             
	    addPeer(item);                      
	    currentFork = curFork;              
	  }                                     

	  currentFork.inZone = inZone;
		
	  // inOtherZone is kept only for VENDOR_SUN. For others it is always false.
	  if(app.getVendor() == MKIIApp.VENDOR_SUN)   
	    currentFork.inOtherZone = inOtherZone;      
		else // other vendors: not known 
	    currentFork.inOtherZone = false;                                                
	  currentFork.selected = selected;
	}                                             
                                                  
	/**
	 * Deselects every node and drops the drag outline. When drag-and-drop is off and no rubber
	 * band is in progress, the listener also gets a drop of an empty list, so it can react to the
	 * cleared selection at once.
	 */
	public void clearAllSelected() 
	{             
		dragging=false;         
		dragImg=null;
		
	  for(int z=0; z < allForks.size(); z++) 
		{                       
	    ForkList fork = (ForkList)allForks.elementAt(z);                      

	    fork.selected = false;                             
	  }                                                        
		                                                                  
	  if(treeListen != null && ! useDragDrop && ! selecting)              
 			treeListen.dropEvent(new Vector(),false,0,0);
	}                                                                      

	/**
	 * Forgets every node and resets the cursor and size. The current screen contents are erased
	 * directly rather than through paint.
	 */
	public void clearTree() 
	{                                                         
	  curFork = null;  
		curParent = null;      
	  topFork = null;       
	  allForks.removeAllElements(); 
		
		Graphics g = getGraphics();                             
	  if(g != null) 
		{                                                 
	    Dimension d = getSize();                                 
	    g.clearRect(0,0,d.width,d.height);                       
    	g.dispose();                                             
	  }                                                          
	   
	  // Back to the default size, and the pane is revalidated so its scroll range follows.
	  height = DEFY;      
	  width = DEFY;       
	  setSize(width,height);	
		
	  if(treePane!= null)
  		treePane.validate(); 
	}                      

	/**
	 * With null, makes every node selectable again. Otherwise it marks only the first node whose
	 * item is the same object (==) as unselectable, then stops. Such nodes are skipped by
	 * rubber-band selection, gain nothing from clicks, and are painted with their washed-out
	 * image.
	 */
	public void dontSelect(Object item) 
	{          
	  for(int z=0; z < allForks.size(); z++) 
		{                                     
	    ForkList fork = (ForkList)allForks.elementAt(z);     
	    if(item == null)                                        
	    	fork.noSelect = false;//all selectable
	    else if(fork.item == item) 
			{                        
	      fork.noSelect = true;                            
	      return;                                              
	    }                                                       
	  }                                                         
	}            
	
	public void enableClicks(boolean clickable)
	{
		// While clickable is false, presses, drags and releases are ignored.
		disableClicks = !clickable;
	}                                                       

	private ForkList findFork(ForkList fork, Object item) 
	{                          
	  ForkList foundItem;                                        
	  ForkList child;                                             

	  // Depth-first search from fork through its children. It does not follow fork's own peers;
	  // setTree walks those.
	  if(fork.item == item)                                   
	    return fork;                                             

	  for(child=fork.subList;child != null;child=child.peer) 
		{             
	    if(child.item == item) 
	    	return child;          
	    // The recursive call re-tests the child itself, then searches its descendants before
	    // moving on to the next peer.
	    if(child.subList != null) 
			{                    
	      if((foundItem=findFork(child,item)) != null)                  
					return foundItem;                                           
	    }                                                                   
	  }                                                                     
	  return null;                                                          
	}                                                                       
			   
	/**
	 * Reports the size computed by layoutTree, which can exceed the visible area so the scroll
	 * pane has something to scroll.
	 */
	public Dimension getPreferredSize() 
	{                            
	  return new Dimension(width,height);
	}                                    

	/**
	* returns all selected tree items (use w/ caution)
	*/                                      
	public Vector getReallySelected() 
	{                         
	  Vector returnVector;    

	  // Only nodes actually flagged selected, in allForks order; unlike getSelected, toggle mode
	  // adds nothing here.
	  returnVector = new Vector();     
	  for(int z=0; z < allForks.size(); z++) 
		{                
	    ForkList fork=(ForkList)allForks.elementAt(z); 

	    if(fork.selected) 
	    	returnVector.addElement(fork.item);        
	  }                                              
	  return returnVector;                           
	}                                                   
                                                      
	//-selected items, plus all ports and name servers when toggling
	public Vector getSelected() 
	{                
	  Vector returnVector;                

	  returnVector = new Vector();     
	  
	  // In toggle mode every port and name server is returned whatever its flag, so mouseReleased
	  // has something to drop whenever such nodes exist.
	  for(int z=0; z < allForks.size(); z++) 
		{                  	
	    ForkList fork=(ForkList)allForks.elementAt(z);	                                                               
 			if(fork.selected || 
 			(useToggle && (fork.item instanceof PortInfo || 
 				fork.item instanceof NameServer))) 
	     returnVector.addElement(fork.item);
 		}    
	                                                                                 
	  return returnVector;                                                    
	}   
	
	/**
	 * Returns true as soon as any node is found selected.
	 */
	public boolean isBusy()   
	{                   
		for(int z=0; z < allForks.size(); z++) 
		{                                              
    	ForkList fork=(ForkList)allForks.elementAt(z); 

    	if(fork.selected) 
    		return true;                                       
  	}   
  	
  	return false;                                                       
	}    
	                                                              
	/**
	* is element selected and not in zone, or in zone and not selected
	*/                    
	public boolean isSelected(Object item) 
	{                       
		// Only the first node holding this exact object counts; for an item not in the tree the
		// answer is false.
		for(int z=0; z < allForks.size(); z++) 
		{                                              
    	ForkList fork=(ForkList)allForks.elementAt(z); 

    	if(fork.item==item) 
    	{
			return fork.selected ^ fork.inZone;	// ^ is XOR
 		}
 	}  		
 		
 	return false;                                                          
	}   
	                                                                 
  /**
   * Walks the visible nodes in display order without recursion and gives each one a row: x grows
   * by INDENT_X per level, and y grows by each row's height. Example: three visible 18-pixel rows
   * end with y 54 and height 154. If an image's size is not known yet, the walk stops early with
   * layoutValid false, later rows keep their old positions, and paint retries.
   */
  public void layoutTree() 
	{              
	  ForkList fork;                
	  int y = 0;                                 
	  int x = 0;                                 

		Image image;                       

		fork = topFork;                  

	  while(fork != null) 
		{                                         
			int w = 0, 
					h = 0; 

			if(fork.item instanceof Switch) 
			{                           
	    	Switch sw = (Switch)fork.item;               
      	int imageState;
      	// Offline, unplugged or PROM switches use state 1. Otherwise stageType 0, 1 and any other
      	// value map to states 0, 3 and 2.
      	if(sw.getState()==Switch.SWITCH_OFFLINE || sw.getState()==Switch.SWITCH_UNPLUGGED || sw.isPromMode())
      		imageState=1; // PROM mode
      	else if(sw.stageType==0)
      		imageState=0;
       	else if(sw.stageType==1)    
        	imageState=3;                  
        else  
          imageState=2;                                      			

		  	// The chassis image follows totalPorts: 8, 16 and 64 each have their own image, and
		  	// any other count uses the generic switch image.
		  	image=sw.totalPorts==8 ? app.getImage(MKIIApp.IMG_8CHASSIS,imageState) : 
				sw.totalPorts==16 ? app.getImage(MKIIApp.IMG_16CHASSIS,imageState) : sw.totalPorts==64 ?
				app.getImage(MKIIApp.IMG_64CHASSIS,imageState) : app.getImage(MKIIApp.IMG_SWITCH,imageState);
		  	
		  	// AWT reports -1 while an image is still loading; that ends the walk below.
		  	h = image.getHeight( this );                  
        w = image.getWidth( this );                   
        fork.setPosition(x,y,w,h,image,sw.getName());
				
			} 
      else if(fork.item instanceof NameServer) 
	    {                 
	    	NameServer ns = (NameServer)fork.item;

  			image=app.getImage(ns.displayImage,
    			ns.getIconEffect());
    			
        h=image.getHeight(this);
        w=image.getWidth(this);
    
  			// When the check is on and the name equals the company looked up from the port WWN,
  			// the label becomes the WWN in hex, so entries named only after their company stay
  			// distinguishable.
  			WWNConvert wwnCompany=ns.devSwitch.topology.app.getCompany(
  				ns.portWWName);
  			// show the WWN when the name is only the company name
  			String showString=(useNsNameCheck && wwnCompany != null && 
  				ns.name.equals(wwnCompany.company)) ? Long.toHexString(
  					ns.portWWName) : ns.name;                    
    			
    		fork.setPosition(x,y,w,h,image,showString);                   
	    } // is NameServer                      
	    else if(fork.item instanceof PortInfo) 
	    {                           
				PortInfo p = (PortInfo)fork.item;
				
				// Ports use a fixed icon size, so their rows never stop the walk.
				w = h = PORTICON_SIZE; // sizeof port icons
		  	fork.setPosition(x,y,w,h,p.getImage(),p.portName);
	    } // is PortInfo                         
	    else if(fork.item instanceof String) 
	    {    	
	      String sb = (String)fork.item;                    
				// Text rows are one icon wide if an image is attached, else the font size times
				// the character count; e.g. a five-letter label at size 10 is 50 pixels.
				w = fork.img != null ? PORTICON_SIZE : app.smallFont.getSize() * sb.length();
	      h = PORTICON_SIZE;                         
  			fork.setPosition(x,y,w,h,null,sb);      
  		}                                                  

	  	// A negative size means an image is still loading; rows laid out before this one keep
	  	// their new positions.
	  	if(w < 0 || h < 0) 
	  	{                                       
	  		layoutValid=false;  
	  		
	    	return;                                            
	  	}                    
	  
	  	// Open parents descend into their first child one level deeper; closed ones skip their
	  	// whole subtree.
	  	if(fork.openSublist && fork.subList != null) 
	  	{
	    	fork = fork.subList;                               
	    	x += INDENT_X;                                       
	  	}     
	  	else 
	  	{                                           
	    	// With no children to visit, move to the next sibling, or climb until some ancestor
	    	// has one.
	    	if(fork.peer != null)                              
	      	fork = fork.peer;                         
	    	else if(fork.parent != null) 
	    	{                       
	      	fork = fork.parent;                         
	      
	      	// Each step up removes one indentation level. If no ancestor has a peer, fork becomes
	      	// null and the walk ends.
	      	while(fork != null) 
	      	{                            
	        	x -= INDENT_X;                                   
	        	if(fork.peer == null)       
	          	fork = fork.parent;       
	        	else 
	        	{                              
	          	fork = fork.peer;                              
	          	break;                                         
	        	}                                                
	      	}                                                  
	    	} 
	    	else 
	    	{                                   
	      	fork = null;                                   
	    	}                                                  
	  	}                                                  

	  	// Width only grows here: the row's right edge plus 200 pixels replaces it only when
	  	// larger, and only clearTree shrinks it back.
	  	width = MKIIApp.MAX(x + w + 200,width);      

	  	y += h;                                                 
	}                                                        

	height = y + YPAD;
	layoutValid=true;                                                                   

	setSize(width,height);                                                      
	// Revalidating lets the scroll pane pick up the new preferred size.
	treePane.validate();

	// Runs after positioning, because setPosition drops negImg for nodes whose image changed.
	setNegativeImages();                                 
}                                                      
      
 	/**
 	* ignore click...
 	*/
 	public void mouseClicked(MouseEvent e) 
 	{
 		
	}                                          
                                             
	/**
	 * Works in two modes. If the press hit no node (dragging false), it grows a rubber-band
	 * rectangle from x0,y0 to the mouse and selects the visible leaves whose icon corner lies
	 * inside. If the press hit a node, it moves an outline of the selection and reports it to the
	 * listener once it enters the drop area.
	 */
	public void mouseDragged(MouseEvent e) 
	{          
		boolean isCtrl=e.isControlDown();
	  
	  if(disableClicks) 
	  	return;    
		                                                    
 		x1=e.getX();
 		y1=e.getY();

 		if(! dragging) 
 		{                                                 
   		// Without ctrl the old selection is cleared once, at the start of the rubber band; with
   		// ctrl it is kept and extended.
   		if(! isCtrl && ! selecting )                                 
     		clearAllSelected();//else old,reselected                 

   		// Marks the rubber band as active, so paint draws it and later motions do not clear again.
   		selecting = true;                                    
			  	
   		// Rebuilt from the press point and the current point on every motion, so the box can be
   		// dragged out in any direction.
   		drag.setBounds(MKIIApp.MIN(x0,x1),MKIIApp.MIN(y0,y1),
     		MKIIApp.absDelta(x0,x1),
     		MKIIApp.absDelta(y0,y1));                

   		for(int z=0; z < allForks.size(); z++) 
   		{                        
     		ForkList currentItem=(ForkList)allForks.elementAt(z);                                                                                                              
	  	
	  		// Only displayed leaves can be rubber-band selected; parents and hidden nodes are
	  		// deselected even with ctrl held.
	  		if(currentItem.isDisplayed() && currentItem.subList == null) 
	  		{                                          
      		Rectangle itemRect=currentItem.treePosition;      
      		// The test point is the icon's top-left corner, OPCLS_X right of the row start. With
      		// ctrl, leaves outside the box keep their state.
      		if(drag.contains(itemRect.x+OPCLS_X,itemRect.y) &&	//does rect contain image?
      		! currentItem.noSelect) 
						currentItem.selected = true;                                          
      		else if(! isCtrl)                                        
			 			currentItem.selected = false;                                          
      	}                                                          
 				else                                                       
 					currentItem.selected = false;                                            
   	}                                                            

   	repaint();                                            
 	}   // not dragging                                        
 	else 
 	{                                                   
   	// Without drag-and-drop, pressing a node and dragging moves nothing.
   	if(! useDragDrop) 
   		return;                                                   

  	// On the first drag motion the outline is built from every selected node: four corners per
  	// rectangle, all relative to the first selected node. That node's icon corner becomes the
  	// outline's start position, dragX, dragY.
  	if(dragging && dragImg == null) 
  	{                                            
    	dragImg = new Polygon();                                      
	    int xStart,yStart;
    	xStart = yStart=-1;                                           

    	for(int z=0; z < allForks.size(); z++) 
    	{                                            
      	ForkList fork = (ForkList)allForks.elementAt(z);                                                                                   
      	if(fork.selected) 
	      {                                               
      		Rectangle rect= fork.treePosition;      

   			if(xStart==-1) 
   			{                                              
     			xStart=dragX=rect.x;                                        
     			yStart=dragY=rect.y;                                        
     			dragX+=OPCLS_X;                                                
   			}                                                              
   			dragImg.addPoint(rect.x-xStart,
     			rect.y+rect.height-yStart);                    
   			dragImg.addPoint(rect.x+rect.width-xStart,
     			rect.y+rect.height-yStart);                    
   			dragImg.addPoint(rect.x+rect.width-xStart,
     			rect.y-yStart);                                 
   			dragImg.addPoint(rect.x-xStart,
     			rect.y-yStart);
      	}                                                               
			}                                                                                                                                                     

    	int pl=dragImg.npoints;                  

    	// Repeats the first corner of the last rectangle so that rectangle's outline closes; with
    	// nothing selected, no point is added.
    	if(pl > 3)                                      
    		dragImg.addPoint(dragImg.xpoints[pl-4],
      	dragImg.ypoints[pl-4]); // add extra point to close the outline                   
  	} // build outline of selection first                                
  	else if(dragging) 
  	{
    	// Later motions shift the outline by the mouse movement since the previous event, then
    	// make the current point the new reference.
    	dragX+=x1-x0;                             
    	dragY+=y1-y0;                             
    	x0=x1;                                    
    	y0=y1;                                    

    	// Compares in tree coordinates: with the tree at screen x 100 and the drop area at 400,
    	// the outline counts as inside once dragX exceeds 300.
    	if(dragX > dragXY.x - treeXY.x) 
    	{   // drag image is within the drop area
	      if(! dragSeen) 
	      {
	        // Only the first motion inside triggers this repaint and sets dragSeen.
	        repaint();          
	        dragSeen=true;                
      	}                                   
      	if(treeListen != null) 
      	{   // positions relative to the drop area
        	// These offsets turn tree coordinates into drop-area ones; in the example above tx is
        	// -300, so a dragX of 320 becomes 20.
        	int tx = treeXY.x -dragXY.x;    
        	int ty = treeXY.y -dragXY.y;     
        
        	treeListen.dragEvent(dragImg,dragX+tx,dragY+ty,
        		x1+tx,y1+ty);
      	}                                   
			} 
			else 
			{                                                     
				// On leaving the drop area a null outline is sent once; after that the tree
				// repaints its own outline on every motion.
				if(dragSeen) 
				{                                                 
	        	dragSeen=false;                               
        	treeListen.dragEvent(null,0,0,0,0); // tells drop area the drag image isn't in it
      	}                                                 
      	repaint();                                      
    	}                                                 
  	}                                                     
	}                                                     
	}
                                                        
	public void mouseEntered(MouseEvent e) 
	{                
	}       
                                            
	public void mouseExited(MouseEvent e) 
	{                 
	}              
                                             
	public void mouseMoved(MouseEvent e) 
	{               
	}                                          
                     
	/**
	 * Hit-tests nodes in allForks order and acts only on the first hit. On a parent it toggles
	 * open or closed; on a leaf it updates the selection. Any hit arms dragging, lays the tree out
	 * again, and records the screen positions later used for drop coordinates. A press on empty
	 * space clears the selection unless ctrl is held.
	 */
	public void mousePressed(MouseEvent e) 
	{              
		if(disableClicks) return;                             

	  // x1,y1 start equal to the press point, so a release or first drag has a valid reference.
	  x0 = x1 =e.getX();
		y0 = y1 = e.getY();

		int z;
	  boolean isCtrl=e.isControlDown();              

		for(z=0; z < allForks.size(); z++) 
    {                     
      ForkList fork = (ForkList)allForks.elementAt(z);      

     	if(fork.isClicked(x0,y0)) 
     	{                              
       	if(fork.subList != null)                          
	       		fork.openSublist = ! fork.openSublist; // adjust vertical spacing,show kids next time
			else 
			{                                                 
	       	// Clear first only without ctrl, except that a plain click on an already selected leaf
	       	// in drag-and-drop mode keeps the whole group so it can be dragged; ctrl-click flips
	       	// the leaf.
	       	boolean clearFirst=(! isCtrl && useDragDrop && fork.selected) ? false : ! isCtrl;          

         if(clearFirst)                                           
         	clearAllSelected();                          
       	// Pressing a noSelect leaf can still clear the others, but the leaf itself never becomes
       	// selected.
       	if(! fork.noSelect)//sel/unsel   
         	fork.selected = isCtrl ? (! fork.selected) : true;                                                  
     	}  

     	// Set for parents too, so dragging after pressing a parent moves the selection outline
     	// rather than starting a rubber band.
     	dragging = true;                                     
     	// Opening or closing changes which rows are visible, so positions are recomputed before
     	// painting.
     	layoutTree();
     
    	if(treePane != null)
   			treePane.validate();
   		
     	repaint();                                           

     	if(treeListen != null) 
     	{                                    
       	// Captured on each hit, so later conversions to drop-area coordinates use the positions as
       	// they were at press time.
       	dragXY = treeListen.getDragABSPosition();         
       	treeXY = getLocationOnScreen();//on entire screen                 
     	}                                                    
     	return;                                              
   	}                                                      
 	}
                                                        
 	if(! isCtrl) 
 		clearAllSelected();                                
}                                                      

/**
 * Hands getSelected's items to the listener, together with the release point in drop-area
 * coordinates (0,0 if no positions were ever recorded) and whether the outline was seen inside the
 * drop area. An empty selection sends nothing. All drag state is then reset.
 */
public void mouseReleased(MouseEvent e) 
{             
	if(disableClicks) 
		return;        
                                 
 	if(treeListen != null) 
 	{                                            
   	Vector selectedItems = getSelected();                    
   	int dropX=0, dropY=0;  
                   
   	if(treeXY != null && dragXY != null) 
   	{                            
     	// Same conversion as in mouseDragged: tree point plus the tree's screen origin minus the
     	// drop area's screen origin.
     	dropX=e.getX()+treeXY.x-dragXY.x;                     
     	dropY=e.getY()+treeXY.y-dragXY.y;                     
   	}                                                      
	                                            
   	if(selectedItems.size() > 0) 
   	{                                     
    	treeListen.dropEvent(selectedItems,dragSeen,dropX,dropY);
  	}                                                             
 	}                                                               

 	dragging=selecting=dragSeen=false;                      	                             
 	dragImg=null;
 	repaint();
}                                                          

/**
 * Draws every displayed node from its stored row: the open/closed marker, the icon (washed-out for
 * noSelect), and a coloured label, then the rubber band or the drag outline. Any exception while
 * painting is swallowed, so a failing node just leaves the rest of the frame undrawn.
 */
public void paint(Graphics g) 
{                                         
	Dimension d = getSize();  
 
 	try 
 	{                                
   	if(g == null)
   		return;

   	// Retries the layout now that more images may be loaded, and asks for another paint shortly
   	// instead of drawing a partial tree.
   	if(! layoutValid) 
   	{                             
    // may now be some usable images                   
		layoutTree();
  	repaint(100);
  	return;                                            
		}                                                   
                                                       
	  g.setFont(app.smallFont);

  	g.clearRect(0,0,d.width,d.height);                 
  	g.setColor(Color.black);                           

  	int textRise = app.smallFont.getSize()/2;
  	                                                                  
  	for(int z=0; z < allForks.size(); z++) 
  	{                      
  		Image image;                           
    	String currentText;                        

    	image = null;                          
    	ForkList fork = (ForkList)allForks.
    		elementAt(z);                                                                        
    	if(fork.isDisplayed()) 
    	{                                
      	Rectangle currentRectangle = fork.treePosition;
      	// Only parents get a marker, minus when open and plus when closed; leaves draw none.
      	if(fork.openSublist && fork.subList != null)
      		image = TreeOpened;                               
				else if(fork.subList!=null)//Closed    	                           
        	image = TreeClosed;                           
				                           
 			if(image != null)
        	g.drawImage(image,currentRectangle.x,
          currentRectangle.y + currentRectangle.height/2 - 4,this);
                            
      	image = fork.noSelect ? 
      		fork.negImg : fork.img;                         
      	if(image != null) 	
        	g.drawImage(image,currentRectangle.x
        		+OPCLS_X,currentRectangle.y,this);
						          	
      	currentText=fork.text;                        
      	if(currentText != null) 
      	{                                      
        	// Colour precedence, first match wins: in another zone and unselected is white; a name
        	// server with a negative port number is reddish if selected, bluish if not; then
        	// selected and in zone is magenta, in zone but unselectable blue, selected yellow, in
        	// zone green, unselectable gray, else black.
        	Color textColor=(fork.inOtherZone &&          
          	! fork.selected) ? Color.white : (
          	fork.item instanceof NameServer && 
          	((NameServer)fork.item).portNumber<0) ? 
          	(fork.selected ? notInFabricRed : notInFabricBlue) :                    
          	(fork.selected && fork.inZone) ?
          	Color.magenta : (fork.inZone &&               
          	fork.noSelect) ? Color.blue :                 
          	fork.selected ? Color.yellow :                
          	fork.inZone ? treeGreen :                                                     
          	fork.noSelect ? Color.gray : Color.black;                               
        	g.setColor(textColor);                                
        	currentText=fork.text;                       

        	// The suffix is chosen by comparing the colour just picked, so colours and suffixes
        	// must change together; e.g. yellow adds the add-to-zone text, while green and black
        	// add only a space.
        	if(useToggle) 
        		currentText+=(textColor == Color.blue ? invalidSel :         
          	textColor == notInFabricBlue ? notInFabric : textColor == notInFabricRed ? deleteSel : textColor ==          
          	Color.yellow ? addToSel : textColor == Color.white
          	? usedSel : textColor == Color.magenta ? 
          	removeSel : " " );           
                                       
        	// The label starts after the marker, icon and gap: a row at x 5 with an 18-pixel icon
        	// puts text at 5+18+5+12 = 40, and without an icon at 22. The baseline is 4 pixels
        	// above the row's bottom.
        	g.drawString(currentText,currentRectangle.x+
          	((fork.img != null) ? currentRectangle.width :
          	0)+INDENT_X+OPCLS_X,currentRectangle.y+
          	currentRectangle.height-4);            

        	// Reset so the next marker, rectangle or outline is not drawn in the label's colour.
        	g.setColor(Color.black);                         
					
      	} // is text	                                      
    	} // displayed                                      
  	} // through all forks                                               

  	if(selecting)                                      
    	g.drawRect(drag.x,drag.y,drag.width,drag.height);           

  	// Outline points are joined in order and offset by dragX, dragY, so consecutive rectangles are
  	// also linked by connecting lines.
  	if(dragImg != null && dragging) 
  	{                        
    	g.setColor(Color.gray);
    	for(int z=1;z < dragImg.npoints; z++) 
    	{        
      	g.drawLine(dragImg.xpoints[z-1]+dragX,
        	dragImg.ypoints[z-1]+dragY,dragImg.xpoints[z]+
        	dragX,dragImg.ypoints[z]+dragY);                   
    	}                                         
  	}
	} // try                                                     
	catch(Exception ex) 
	{ // painting errors are ignored                                     
                                
	}                                                       
}                  


/**
 * Gives each node that has an image a washed-out copy for noSelect drawing. A copy already made
 * for another node with the same image object is reused, so each distinct image is filtered at
 * most once per pass.
 */
private void setNegativeImages() 
{
	for(int z=0; z < allForks.size(); z++) 
	{
		ForkList fork = (ForkList)allForks.elementAt(
			z);
		
		if(fork.img!=null && fork.negImg==null) 
		  {                      
		    // reuse a negative image already made for the same image
		    for(int y=0; y < allForks.size(); y++) 
		    {                      
		      ForkList otherFork = (ForkList)allForks.elementAt(
		      	y);                                                                        
		      
		      if(otherFork.img == fork.img && 
		      otherFork.negImg != null) 
		      {                    
		        fork.negImg = otherFork.negImg;          
		        break;                                    
		      }                                              
		    }                                                  
		               
		    if(fork.negImg == null) 
		    {                      
		    	// The copy is produced by passing the node's image source through ImageFilter.
		    	fork.negImg = createImage(new
		      	FilteredImageSource(fork.img.getSource(),
		      	filter));
		    }                                                  
		  }                                                    
		} // through all forks         
}                                            
                                                                
	/**
	 * Switches toggle mode on or off; it affects the next getSelected call and the next paint.
	 */
	public void setToggle(boolean toggle) 
	{                 
	  useToggle = toggle;                                           
		                                               
	}                                                  
	                                           
	/**
	 * Moves the insertion cursor to the first node holding item, searching each top-level node's
	 * subtree in turn. The found node's parent becomes curParent, so a following addPeer adds a
	 * sibling and addSubItem adds a child. If item is absent, the cursor stays where it was.
	 */
	public void setTree(Object item) 
	{            
	  ForkList fork=topFork;                              
	  ForkList returnFork;                                

	  for(fork=topFork,returnFork=null;fork != null;fork=fork.peer) 
	  {
	    if((returnFork=findFork(fork,item)) != null) 
	    {          
	      curFork = returnFork;                           
	      curParent = curFork.parent;                     
	      break;                                          
	    }                                                 
	  }         
	       
	  return;                                              
	}                                                

	/**
	 * Compares by identity across all nodes, hidden ones included.
	 */
	public boolean treeContains(Object item) 
	{              
	  for( int z=0;z < allForks.size(); z++) 
	    if(item == ((ForkList)allForks.elementAt(z)).item) 
	      return true;                                   
	                                                     
	  return false;                                      
	}                                                    

	/**
	 * Maps each colour channel c to (c + 576) / 4, squeezing 0..255 into 144..207. Black becomes
	 * 0x909090 and white 0xCFCFCF, which gives a light, low-contrast copy.
	 */
	static class ImageFilter extends RGBImageFilter 
	{

		private final Tree tree;		

		ImageFilter(Tree ref)
		{		

			this.tree=ref;			
	  	// Makes filterRGB run on every pixel rather than once per colour-table entry.
	  	canFilterIndexColorModel = false;                
		}                                                                
	
		@Override
		public int filterRGB(int x,int y,int rgb)
		{
	
			int newRGB;
	
			// gray
			newRGB = ((rgb & 0xff) + 0x240) /4 & 0xff |              
				((rgb & 0xff00) + 0x24000) / 4 & 0xff00   |              
				((rgb & 0xff0000) + 0x2400000) / 4  &  0xff0000;         

			// Pixels with zero alpha are made fully opaque, so their lightened colour becomes
			// visible.
			int alpha=rgb &  ~0xffffff;                             
			if(alpha==0)                                            
				alpha=0xff000000;                                     

			if(newRGB==0) 
				return rgb;                                         
			return alpha | newRGB;                                  
		}                                                       
	}                                                                
	// node of the tree                                        
	class ForkList 
	{                                                
	  /**
	   * Next sibling; siblings form a singly linked chain that starts at the parent's subList.
	   */
	  ForkList peer;                                  
	  ForkList parent;                                
	  Object item;                                    
		/**
		 * First child, or null for a leaf; only leaves can be selected by click or rubber band.
		 */
		ForkList subList;                               
		boolean selected;                               
		boolean inZone;                                 
		boolean inOtherZone; //-item is in another zone                        
		/**
		 * Set by dontSelect; such nodes gain no selection and are painted with negImg.
		 */
		boolean noSelect;                               
		/**
		 * New nodes start expanded, so their children appear at the first layout.
		 */
		boolean openSublist=true;                                       
	  Rectangle treePosition; // coordinates on tree                    
		/**
		 * img is set by setPosition; negImg is the washed-out copy made by setNegativeImages.
		 */
		Image img;                                      
		Image negImg;                                   
	  String text;                                    
                                                  
    /**
     * parent is null for top-level nodes; everything else starts empty, unselected and selectable.
     */
    ForkList(ForkList parent,Object item) 
    {                  
    	this.parent=parent;                             
      this.item=item;                                 
      peer=null;                                      
      treePosition = new Rectangle();                 
      noSelect = false;     
      selected=false;                          

      img=null;                                       
      negImg=null;                                    
    }                                                 
                                                  
    /**
     * Appends the new child at the end of this node's child chain and returns it.
     */
    ForkList appendSubList(Object subItem) 
    {                 
      ForkList childList = new ForkList(this,subItem);                                            
      ForkList lastChild;                             

      if(subList != null) 
      {                                         
	       lastChild = subList;                                  
	        while(lastChild.peer != null) 
	        	lastChild = lastChild.peer;                                
	        lastChild.peer = childList;                           
	        return childList;                                   
      }                                                   
      subList=childList;                             
      return subList;                                
    }                                                 
	                                              
    /**
     * When MKIIApp.absDelta of the click x and the row's left edge is below 100, the click is
     * treated as being at the edge, so the label area to the right also hits. The point then hits
     * if it lies in the row rectangle, or in that rectangle shifted right by OPCLS_X, which covers
     * the icon drawn after the marker.
     */
    boolean isClicked(int curX,int curY) 
    {          
      if(MKIIApp.absDelta(curX,treePosition.x) < 100)
      	curX=treePosition.x; // left margin tolerance   
                                   
      return isDisplayed() && (   
                 (treePosition.contains(curX,curY)) ||                                      
  	              (treePosition.contains(curX-OPCLS_X,curY)));             
    }                                                            

    /**
     * A node is visible only if every ancestor is open; top-level nodes always are.
     */
    boolean isDisplayed()
    {
    	ForkList ee=parent;                                
      boolean returning=true;

      for(;ee != null;ee=ee.parent) 
   	  {                  
        if(! ee.openSublist) 
        {                              
           returning=false;                             
           break;                                       
        }                                               
      }                                                 
      return returning;                                 
   	}      
  
    /**
     * Called by layoutTree on every pass with the row's rectangle, image and label.
     */
    void setPosition(int adjX,int adjY,int adjW,int adjH,Image adjImage,String adjText)
    {                                            
    	treePosition.setLocation(adjX,adjY);                 
      treePosition.setSize(adjW,adjH);                        
                                                   
    			// A null image keeps the earlier one, so the negative-image cache stays valid
    			// across layouts; another image drops the negative image of the old one.
    			if(adjImage != null && adjImage != this.img) 
    			{
    				this.img = adjImage;
    				negImg = null;
    			}
      	this.text = adjText;                                   
    }                                                                            
	}                                                                                         
}
