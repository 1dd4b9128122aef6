package Mkii;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Button widget class....
 */
public class ToolButton extends Canvas
{

	private static final int WIDTH_PAD = 10;
	/**
	 * Extra height under the icon that holds the label text; paint places the text baseline at 4
	 * pixels above this pad's bottom.
	 */
	private static final int HEIGHT_PAD = 30;
	
	private Image 			image;
	private Image			disImage;
	private String			text;
	private String			description;
	private int				id;
	private int 			imgWidth;
	private int				imgHeight;
	private int				buttonWidth;
	private int				buttonHeight;
	private boolean			isPressed;
	private boolean			enabled;
	private boolean			savedState;
	
	private FontMetrics 	fontMet;
	private Dimension		bSize = new Dimension(57, 55);
	private Dimension		preferredSize = null;
	/**
	 * Holds a reference to this button, so instance fields are set before it; the constructors
	 * then use it to build the greyed icon.
	 */
	private ButtonFilter	filter = new ButtonFilter(this);
	

	public ToolButton(ToolBar parent, Image image, String description, int id)
		{
		super();
		
		this.image = image;
		this.text = description;
		this.id = id;
		getImageSize();
		disImage = createImage(new FilteredImageSource(this.image.getSource(), filter));
		addMouseListener(parent);
		isPressed = false;
		// Buttons start disabled until setEnabledState(true) is called.
		enabled = false;
		setEnabled(false);
		}
  
  	public ToolButton(ToolBar parent, Image image, String description, 
  		int id, Dimension buttonSize)
		{
		super();
		
		this.image = image;
		this.text = description;
		this.id = id;
		getImageSize();
		disImage = createImage(new FilteredImageSource(this.image.getSource(), filter));
		addMouseListener(parent);
		isPressed = false;
		enabled = false;
		setEnabled(false);
		preferredSize = buttonSize;
		}
  
   public void doPress(boolean flag)
   	{
	isPressed = flag;
	repaint();	
	}
   
   public String getDescription()
    { return description; }

   public int	getId() { return id; }
   
   // get width and height of image...
   private void getImageSize()
   	{
   	int w, h;
   	
	w = image.getWidth(this);
	h = image.getHeight(this);
	// Width or height is -1 while the image is still loading; sizing is then left to a later call,
	// which retries while imgWidth stays 0.
	if ( h > 0 && w > 0 )
		{
		imgHeight = h;
		buttonHeight = h;
		imgWidth = w;
		buttonWidth = w;
		// Font metrics come from a Graphics, which a button has only once it is displayable.
		if ( fontMet == null && isDisplayable() )
			{
			Graphics g = getGraphics();
			fontMet = g.getFontMetrics();
			g.dispose();
			}
		if ( fontMet != null && imgWidth < fontMet.stringWidth(text))
			buttonWidth = fontMet.stringWidth(text);
		// Example: a 32x24 image gives a 42x54 button. Only the image width is used; the text
		// widening of buttonWidth has no effect on bSize.
		bSize = new Dimension(imgWidth + WIDTH_PAD, buttonHeight + HEIGHT_PAD);
		setSize(bSize);
		}
   	}
   
   public Dimension getMinimumSize()
   	{
	int	width;
   	
   	if ( fontMet == null )
   		{
   		Graphics g = getGraphics();
   		fontMet = g.getFontMetrics();
   		g.dispose();
   		}
   		
   	if ( imgWidth == 0 )
   		getImageSize();
   		
 
	// default size is based on the icon 
	// if the button length is greater than the
	// icon length scale to match the button.
	width = fontMet.stringWidth(text);
		
	// if the button is less than the proffered width
	// fix the lay out to properly display the button.
	if ( bSize.width < (width+WIDTH_PAD))
		{
		bSize = new Dimension(width+WIDTH_PAD, bSize.height);
		setSize(bSize);
		}
	
	return bSize;

   	}
  
   public Dimension getPreferredSize()
   	{
	int	width;
   	
   	if ( fontMet == null )
   		{
   		Graphics g = getGraphics();
   		fontMet = g.getFontMetrics();
   		g.dispose();
   		}
   		
   	if ( imgWidth == 0 )
   		getImageSize();
   		
   	if ( this.preferredSize == null )
   		{
		// default size is based on the icon 
		// if the button length is greater than the
		// icon length scale to match the button.
		width = fontMet.stringWidth(text);
		
		// if the button is less than the proffered width
		// fix the lay out to properly display the button.
		if ( bSize.width < (width+WIDTH_PAD))
			{
			bSize = new Dimension(width+WIDTH_PAD, bSize.height);
			setSize(bSize);
			}
		}
	else
		{
		// A copy, so later edits of bSize do not touch the toolbar's shared size object.
		bSize = new Dimension(preferredSize);
		}
	
	return bSize;

   	}
   
   public void paint(Graphics g)
  	{
	int x, y;
	int width;
        boolean isEnabled;

        // Any exception during painting is swallowed, so a failure leaves the button partly drawn
        // with no report.
        try {
                isEnabled = isEnabled();
	if ( g == null ) return;
	g.setColor(Color.lightGray);
	g.fill3DRect(0,0,bSize.width,bSize.height, !isPressed);
	
	if (fontMet == null )
		fontMet = g.getFontMetrics();
	
	if ( imgWidth == 0 )
		getImageSize();
	
	setSize(bSize);
	
	// center the label text horizontally below the icon
	width = fontMet.stringWidth(text);
	x = (bSize.width - width)/2;
	if ( x < 0 ) x = 0;
	y = imgHeight+30-4;
	
	g.setColor((isEnabled ? Color.black : Color.gray));
	g.drawString(text, x,y);
	
	x = (bSize.width - imgWidth)/2;
	g.drawImage(isEnabled() ? image : disImage, x, 5, this);
	
  	} catch (Exception e) {  }

	}

   public void restoreState()
   	{
   	setEnabledState(savedState);
	}
	
   public void setDescription(String s)
	{ description = s; }
   
   public void setEnabledState(boolean flag)
   	{ 
   	// Records the previous state on every call, even when nothing changes, so restoreState returns
   	// to the state before the latest call.
   	savedState = enabled;
   	
   	if ( enabled == flag ) 
   		return;	
   		
   	setEnabled(flag);
   	enabled = flag;
   	repaint();
   	}
   
   // lightens each colour channel to produce the disabled look of the icon
   static class ButtonFilter extends RGBImageFilter
   	{
   	private int RGBbase;
   	private int RGBreplace;
   	
   	private final ToolButton	toolButton;
   	
   	public ButtonFilter(ToolButton tb)
   		{
   		super();
   		
   		this.toolButton = tb;
   		canFilterIndexColorModel = false;
   		
   		}
   		
   	public int filterRGB(int x, int y, int rgb)
		{
		int red = 0xFF0000;
		int green = 0xFF00;
		int blue = 0xFF;
		
		// Each channel is divided by 3 within its own bits, then ORed with 0xAF, e.g. red 0x30
		// becomes 0x10|0xAF = 0xBF; results stay at or above 0xAF, giving a pale icon.
		int col = ((rgb & red)/3 & red | 0xAF0000) | ((rgb & green)/3 & green | 0xAF00)  | ((rgb & blue)/3 | 0xAF);
		int op = rgb & 0xFF000000;
		// Fully transparent pixels become opaque, so the disabled icon has no transparent
		// background.
		if ( op == 0 ) op = 0xFF000000;
	
		return col | op;
		}
	}
}
