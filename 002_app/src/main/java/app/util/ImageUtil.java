package app.util;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.AppImage;

public final class ImageUtil {

  /*
   * Scale the parameter image. This may take a while.
   */
  public static AppImage scaleImage( AppImage i, int newWidth, int newHeight ) {
    // Sizes
    int originalWidth = i.image.getWidth();
    int originalHeight = i.image.getHeight();

    // Create a new image to hold an intermediate scaling
    Image scaledImg = Image.createImage( newWidth, originalHeight );
    Graphics g = scaledImg.getGraphics();

    // Horizontal scaling
    int xRatio = ( originalWidth << 16 ) / newWidth;
    int sx = xRatio >> 1;
    for ( int x = 0; x < newWidth; x++ ) {
      g.setClip( x, 0, 1, originalHeight );
      g.drawImage( i.image, x - ( sx >> 16 ), 0, Graphics.LEFT | Graphics.TOP );
      sx += xRatio;
    }

    // Create a new (scaled) image
    Image minimage = Image.createImage( newWidth, newHeight );
    g = minimage.getGraphics();
    // Vertical scaling
    int yRatio = ( originalHeight << 16 ) / newHeight;
    int sy = yRatio >> 1;
    for ( int y = 0; y < newHeight; y++ ) {
      g.setClip( 0, y, newWidth, 1 );
      g.drawImage( scaledImg, 0, y - ( sy >> 16 ), Graphics.LEFT | Graphics.TOP );
      sy += yRatio;
    }
    // return the new (scaled) image, immutable so that it can go into an Alert or an ImageItem as it is
    int[] argb = new int[ newWidth * newHeight ];
    minimage.getRGB( argb, 0, newWidth, 0, 0, newWidth, newHeight );
    return new AppImage( Image.createRGBImage( argb, newWidth, newHeight, false ) );
  }

  /*
   * Read an image file through a JSR 75 file connection
   */
  public static AppImage loadImage( String sUrl ) {
	  try {
		  FileConnection fc = (FileConnection) Connector.open(sUrl, Connector.READ);
		  InputStream get = fc.openInputStream();
		  byte arr[] = new byte[(int) fc.fileSize()];
		  int iLength = get.read(arr, 0, arr.length);
		  get.close();
		  fc.close();

		  if (iLength <= 0) {
			  return null;
		  } else {
			  return new AppImage(Image.createImage(arr, 0, iLength));
		  }
	  } catch (Exception e) {
		  Log.logException("JSR 75 readImage:" + sUrl, e);
		  return null;
	  }
  }

  /*
   * A block of one color, either solid or fading out in 20 steps
   */
  public static AppImage createColorImage( int width, int height, int color, boolean translucent, int alpha ) {
    int data[] = new int[width * height];
    int n = 0;

    int r = ( color >> 16 ) & 0xff;
    int g = ( color >> 8 ) & 0xff;
    int b = color & 0xff;

    int pix = ( ( ( alpha & 0x000000ff ) << 24 ) | ( ( r & 0x000000ff ) << 16 ) | ( ( g & 0x000000ff ) << 8 ) | ( b & 0x000000ff ) );

    n = 0;
    int len = data.length;

    if ( !translucent ) {
      for ( int j = 0; j < len; j++ ) {
        data[n++] = pix;
      }
    } else {
      int fadePix = len / 20;
      for ( int j = 0; j < len; j++ ) {
        if ( j % fadePix == 0 ) {
          alpha -= 4;
          pix = ( ( ( alpha & 0x000000ff ) << 24 ) | ( ( r & 0x000000ff ) << 16 ) | ( ( g & 0x000000ff ) << 8 ) | ( b & 0x000000ff ) );
        }

        data[n++] = pix;
      }
    }

    return AppImage.fromRgb( data, width, height, true );
  }

  /*
   * Parse a color from a comma delimited string ( parmsE:6,9,5 ) for
   * red,green,blue
   */
  public static int parseColor( String p ) {
    int red = 0, green = 0, blue = 0;
    String rs, gs, bs;

    rs = p.substring( 0, p.indexOf( "," ) );
    gs = p.substring( p.indexOf( "," ) + 1 );
    bs = gs.substring( gs.indexOf( "," ) + 1 );
    gs = gs.substring( 0, gs.indexOf( "," ) );

    red = Integer.parseInt( rs );
    green = Integer.parseInt( gs );
    blue = Integer.parseInt( bs );

    return ( red << 8 << 8 ) + ( green << 8 ) + blue;
  }
}
