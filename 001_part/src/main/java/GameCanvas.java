/*
 * Full-screen canvas that paints a frame image set through setImage, passes key and pointer input
 * to the RichMedia object, and reports frame rates from each paint. With the overlay property on,
 * updateInsets copies the image into an ARGB buffer that paint draws instead of the image.
 * Otherwise the insets limit drawing to the strips around an inner rectangle. setImage must come
 * before updateInsets when the overlay is on, because the copy reads the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	private RichMedia media;
		
	private long lastFpsTime = 0L;
	private int  framesThisSecond = 0;
	private int  seconds = 0;
	private int  totalFrames = 0;
	private Image image = null;
	private int[] overlayPixels = null;	
	private boolean drawOverlay  = false;
	private boolean overlayEnabled;
	/**
	 * Inner rectangle as left x, top y, width, height; paint draws only the area outside it.
	 */
	private int[] insets  	 = null;
	
    public GameCanvas(RichMedia media)
	{
		super();
		setFullScreenMode(true);
		this.media = media;
		String overlay = media.getAppProperty("STZ-MIDlet-Overlay");
		// A missing property or any value other than exactly TRUE leaves the overlay off.
		if (overlay == null || (overlay != null && overlay.equals("FALSE"))) overlayEnabled = false;
		else if (overlay.equals("TRUE")) overlayEnabled = true;
		overlayPixels = null;
	}
	
    public final void setImage(Image image)
	{
		this.image = image;
	}

	public final void reset()
	{
		// Clearing the insets and the overlay flag makes the next paint draw the whole image;
		// serviceRepaints waits until that paint is done.
		insets = null;
		drawOverlay = false;
		repaint();
		serviceRepaints();
	}

	public final void updateInsets(int[] insets)
	{
		this.insets  = insets;
		
		if (overlayEnabled)
		{
			drawOverlay = true;
			
			// The buffer is sized to the canvas once and reused on later calls.
			if (overlayPixels == null) overlayPixels = new int[getWidth() * getHeight()]; 
			
			image.getRGB(overlayPixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		
		// turn transparent pixel color in overlay pixels to 0
		if (media.surfaceFactory.isFlagSet())
		{    
			int transColor = media.getEngine().getBackgroundColor();
			
			if (media.getEngine().getPixelFormat() != 6)
			{
				// Pixels equal to the background colour become 0, so the alpha-aware drawRGB shows
				// them as fully transparent; pixel format 6 skips this.
				for (int i = overlayPixels.length - 1; i >= 0; i--)
				{ if (overlayPixels[i] == transColor) overlayPixels[i] = 0; }
			}
		}
			
		}
	
		repaint();
		serviceRepaints();
	}
	
	protected final void keyPressed(int key)
	{		
		media.handleKeyCode(key);
	}

	protected final void pointerPressed(int x, int y)
	{
		media.sendPointerPressed(x, y);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		media.sendPointerReleased(x, y);
	}
	
	protected final void pointerDragged(int x, int y)
	{
		media.sendPointerDragged(x, y);
    }
	    
	protected final void hideNotify()
	{}

	/**
	 * Re-enables a disabled engine whenever the canvas becomes visible again.
	 */
	protected final void showNotify()
	{
		if (media.getEngine() != null)
		{
			if (!media.getEngine().isEnabled()) 
			{
				media.getEngine().setEnabled(true);
			}
		}
	}

    public final void paint(Graphics g)
    {                       
        if (drawOverlay && overlayPixels != null && overlayEnabled)
        {
            g.drawRGB(overlayPixels, 0, getWidth(), 0, 0, getWidth(), getHeight(), true);
        }
        else if (image != null)
        {
            // no insets
            if (insets == null)
            {
            	g.setClip(0, 0, image.getWidth(), image.getHeight());
				g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			// with insets: the image is always drawn at the origin, clipped to each strip
			else
			{
				int x = 0;
				int y = 0;
			
				// draw top strip				                     
				int ww  = image.getWidth();
				int hh  = insets[1];				
				if (hh > 0)
				{
					g.setClip(x, y, ww, hh);
					g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
				}
				
			    // draw left strip
			    x = 0;
			    y = insets[1];
			    ww  = insets[0];
			    hh  = insets[3];
			    if (ww > 0 && hh > 0)
			    {
					g.setClip(x, y, ww, hh);
					g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
			    }
			    
			    // draw right strip
			    x = insets[0] + insets[2];
			    y = insets[1];
			    ww  = image.getWidth() - x;
			    hh  = insets[3];
			    if (ww > 0 && hh > 0)
			    {
					g.setClip(x, y, ww, hh);
					g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
			    }
				
			    // draw bottom strip
			    x = 0;
			    y = insets[1] + insets[3];
			    ww  = image.getWidth();
			    // The bottom strip takes the rest of the image height below the inner rectangle.
			    hh  = image.getHeight() - y;
			    if (ww > 0 && hh > 0)
			    {
					g.setClip(x, y, ww, hh);
					g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
			    }
			}
		}
		// purely to calculate fps
		if (lastFpsTime==0L)
		{		
		    lastFpsTime = System.currentTimeMillis()   ;
			return;
		}
		
        long currentTime = System.currentTimeMillis();
	    // The paint that crosses a one-second mark reports the count and is not counted itself;
	    // the average is the whole frames over the whole seconds so far.
	    if(currentTime - lastFpsTime >= 1000L)
	    {
			seconds++;
			media.setRealFrameRate(framesThisSecond);
			media.setAverageFrameRate(totalFrames/seconds);
			String.valueOf(framesThisSecond);
		    framesThisSecond = 0;
		    lastFpsTime = System.currentTimeMillis();
		}
	
	    else
	    {
		    framesThisSecond++;
		    totalFrames++;
		}
	}
 }
