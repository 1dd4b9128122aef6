package Mkii;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A clickable toggle drawn as an image with one or more lines of text to its right; the image
 * shown depends on the on/off state.
 */
public class IconBox extends Canvas implements MouseListener
{

    private static final int WIDTH_PAD = 10;
    private static final int HEIGHT_PAD = 4;
    private FontMetrics 	fontMet;
    private Image 			imageOn, imageOff;
    private boolean 		state;
    private int 			numStrings, id, imgWidth, imgHeight;
    private String 			text;
    private Dimension 		bSize;
    private IconBoxIntf 	listener;
    
    /**
     * Text for each of the nStrings lines comes from the listener set later through
     * addIconBoxListener.
     */
    public IconBox(Image onImage, Image offImage, int nStrings)
    {
    	imageOn = onImage;
    	imageOff = offImage;
    	numStrings = nStrings;
    	addMouseListener(this);
    }
		
    public IconBox(Image onImage, Image offImage, String s1)
    {
    	imageOn = onImage;
    	imageOff = offImage;
    	setText(s1);
    	addMouseListener(this);
    }
    
    /* ******************************************************************
     *
     *   Name:		addIconBoxListener
     *
     *   Purpose:	Sets the box listener.
     *
     *   Paramters:	IconBoxIntf callback - callback
     *
     *   Return:  	void
     *
     * ******************************************************************/

    public void addIconBoxListener(IconBoxIntf callback)
    {
    	listener = callback;
    }
    
    /* ******************************************************************
     *
     *   Name:		getImageSize
     *
     *   Purpose:	Loads image to determine size.
     *
     *   Paramters:	void
     *
     *   Return:  	void
     *
     * ******************************************************************/
    
    private void getImageSize()
    {
		int i, len, width, wTxt, wImg, hImg, hTxt, fontSize;

		wImg = imageOn.getWidth(this);
		hImg = imageOn.getHeight(this);		
		
		fontSize = 0;
		wTxt = 0;
		if (hImg <= 0 || wImg <= 0)
		return;
		
		imgHeight = hImg;
		imgWidth  = wImg;

		for (i=0; i<numStrings; i++) 
		{
			// When a listener is set it supplies every line, so the text from setText is
			// overwritten here.
			if (listener != null) 
		    text = listener.getIconText(this, i, state);
		    
		    if (fontMet == null)
		    {
				fontSize = getFont().getSize();
				len = text.length();
				// Without font metrics the text width is estimated as characters times font size,
				// so 10 characters at size 12 count as 120 pixels.
				wTxt = MKIIApp.MAX(wTxt, len*fontSize);
		    } 
		    else 
				wTxt = MKIIApp.MAX(wTxt, fontMet.stringWidth(text));
		}	
		// Box width is the widest text plus the image width plus WIDTH_PAD, so with a 32 pixel
		// image and 80 pixel text it is 122.
		width = wTxt+wImg+WIDTH_PAD;
		
		// Before a paint has supplied font metrics, each line's height is taken as the font point
		// size; afterwards the real line height is used.
		hTxt = fontMet != null ? fontMet.getHeight()*numStrings : fontSize*numStrings;
		hTxt = MKIIApp.MAX(hImg, hTxt);
		
		// The first sizing only creates bSize; later sizings resize the component to the new
		// values.
		if (bSize == null) 
		{
			bSize = new Dimension(width, hTxt+HEIGHT_PAD);
		} 
		else
		{
			bSize.width = width;
			bSize.height = hTxt+HEIGHT_PAD;
			setSize(bSize);
		}
    }

    /* ******************************************************************
     *
     *   Name:		getMinimumSize, needed by layout manager.
     *
     *   Purpose:	Gets the boxes perferred size.
     *
     *   Paramters:	void
     *
     *   Return:  	Dimension - bSize
     *
     * ******************************************************************/

    public Dimension getMinimumSize() { return getPreferredSize(); }

    /* ******************************************************************
     *
     *   Name:		getPreferredSize, needed by layout manager.
     *
     *   Purpose:	Gets the boxes perferred size.
     *
     *   Paramters:	void
     *
     *   Return:  	Dimension - bSize
     *
     * ******************************************************************/

    public Dimension getPreferredSize()
    {
	  	// Loops until getImageSize sets bSize, which it skips while the image width or height is
	  	// not yet known (zero or negative); this call blocks the caller until the image reports a
	  	// size, or fails to load, when the box has no size.
	  	while (bSize == null && (checkImage(imageOn, this) & (ERROR | ABORT)) == 0) 
		getImageSize();

		return bSize != null ? bSize : new Dimension(0, 0);
    }

    /* ******************************************************************
     *
     *   Name:		boolean getState
     *
     *   Purpose:	Gets the boxes state.
     *
     *   Paramters:	void
     *
     *   Return:  	boolean - state.
     *
     * ******************************************************************/

    public boolean getState() { return state; }

    /* ******************************************************************
     *
     *   Name:		mouseClicked, needed by mouseListener.
     *
     *   Purpose:	Handle mouse double clicks.
     *
     *   Paramters:	void
     *
     *   Return:  	void
     *
     * ******************************************************************/

    public void mouseClicked(MouseEvent me)
    {
		// No double click action
    }

    /* ******************************************************************
     *
     *   Name:		mouseEntered, needed by mouseListener.
     *
     *   Purpose:	Handle mouse entered.
     *
     *   Paramters:	void
     *
     *   Return:  	void
     *
     * ******************************************************************/
    
    public void mouseEntered(MouseEvent me) { }

    /* ******************************************************************
     *
     *   Name:		mouseExited, needed by mouseListener.
     *
     *   Purpose:	Handle mouse exited.
     *
     *   Paramters:	void
     *
     *   Return:  	void
     *
     * ******************************************************************/

    public void mouseExited(MouseEvent me) { }

    /* ******************************************************************
     *
     *   Name:		mousePressed, needed by mouseListener.
     *
     *   Purpose:	Handle mouse pressed.
     *
     *   Paramters:	void
     *
     *   Return:  	void
     *
     * ******************************************************************/

    public void mousePressed(MouseEvent me)
    {
		// The state flips on press and is reported to the listener on release with the new value.
		state = !state;
		repaint();
    }

    /* ******************************************************************
     *
     *   Name:		mouseReleased, needed by mouseListener.
     *
     *   Purpose: sends message that the mouse is released.
     *
     *   Paramters:	void
     *
     *   Return: 	void
     *
     * ******************************************************************/

    public void mouseReleased(MouseEvent me)
    {	    
		if (listener != null)
	    	listener.iconBoxClicked(me, state);
    }

    /* ******************************************************************
     *
     *   Name:		paint
     *
     *   Purpose:	paints the image and the texts
     *
     *   Paramters:	Graphics g
     *
     *   Return: 	void
     *
     * ******************************************************************/

    public void paint(Graphics g)
    {
    	try 
		{		
			int yoff;
	
			if (fontMet == null) 
			{
				// Font metrics are only available from a Graphics, so the first paint captures
				// them and sizes the box again with real text widths.
				fontMet = g.getFontMetrics();	
				getImageSize();
			}
			
			// imgWidth stays zero until the image has reported its size, so sizing is tried again
			// on each paint until then.
			if (imgWidth == 0)
			getImageSize();
			
			g.setColor(Color.black);		
			g.drawImage(state ? imageOn : imageOff, 0, 0, this);	
			// Line spacing is the font height less 2, and line i is drawn at a baseline of spacing
			// times (i+1).
			yoff = fontMet.getHeight()-2;

			for (int i=0; i<numStrings; i++)
			{
				if (listener != null) 
				text = listener.getIconText(this, i, state);
				
				// Text starts WIDTH_PAD pixels to the right of the image.
				g.drawString(text, imgWidth+WIDTH_PAD, yoff*(i+1));
			}			
    	} catch (Exception ex) { }
    }
    
    /* ******************************************************************
     *
     *   Name:		resetImageSize
     *
     *   Purpose:	Call this to reset the image size
     *
     *   Paramters:	void
     *
     *   Return: 	Dimension - bSize.
     *
     * ******************************************************************/

    public Dimension resetImageSize()
    {
		getImageSize();
		return bSize;
    }

    /* ******************************************************************
     *
     *   Name:		setState
     *
     *   Purpose: Sets the boxes state.
     *
     *   Paramters:	boolean - state.
     *
     *   Return: 	void
     *
     * ******************************************************************/

    public void setState(boolean s)
    {
		state = s;
		repaint();
    }

    /* ******************************************************************
     *
     *   Name:		setText
     *
     *   Purpose: Replace a current string in the iconbox on the 
     *			  fly.
     *
     *   Paramters:	String
     *
     *   Return: 	void
     *
     * ******************************************************************/

    public void setText(String s)
    { 
		// Setting fixed text drops the listener, so neither text callbacks nor click callbacks are
		// made afterwards.
		listener = null;
		text =  s;
		// Fixed text is always a single line.
		numStrings = 1;
    }
}
