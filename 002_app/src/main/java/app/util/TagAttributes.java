package app.util;

import javax.microedition.lcdui.Graphics;

import app.ui.FontWrapper;
import app.ui.Painter;

/*
 * Break up attributes of XML tags
 */
public final class TagAttributes {
  private String text = null;

  public TagAttributes( String inText ) {
    if ( inText != null )
      text = new String( inText );
  }

  public final String getAttribute( String name ) {
    return findAttribute( text, name );
  }

  public final String getValue() {
    return text;
  }

  public final String toString() {
    return text;
  }

  /**
   * The output ends with a space so attributes can be concatenated. Quotes inside text are not
   * escaped, so findAttribute would read such a value only up to the first quote.
   */
  public final static String buildAttribute( String name, String text ) {
    return name + "=\"" + text + "\" ";
  }

  /**
   * The value runs from after name=" to the next quote, with no escaping. With a="1" b="22" and
   * name "b" it gives "22". A missing closing quote gives null.
   */
  public static String findAttribute( String text, String name ) {
    // name="value" name="value"
    if ( text == null ) {
      return null;
    }

    // The leading spaces make a match start at a name boundary, so "id" is not found inside
    // uid="x".
    name = " " + name + "=\"";
    text = " " + text;

    int pos = 0;
    String val = "";
    char ch;

    pos = text.indexOf( name );
    if ( pos < 0 ) {
      return null;
    }

    pos += name.length();
    int length = text.length();
    while ( pos < length ) {
      ch = text.charAt( pos );
      if ( ch == '\"' ) {
        break;
      }
      val += ch;
      pos++;
    }

    // No ending quote?
    if ( pos >= length )
      return null; // Format err
    else
      return val;
  }

  /**
   * Unescape '&#v;' to the character with decimal code v
   */
  public static String unescape( String s ) {
    if ( s == null ) {
      return null;
    }
    // "&#65;" gives "A". Input must be well formed: a trailing '&' or a reference without ';'
    // throws StringIndexOutOfBoundsException, and a non-decimal number throws
    // NumberFormatException.
    int length = s.length();
    int pos = -1;
    char ch = ' ';
    String n = "";
    while ( pos < length - 1 ) {
      ch = s.charAt( ++pos );

      if ( ch != '&' ) {
        n += ch;
        continue;
      }

      ch = s.charAt( ++pos );
      // Just an '&'
      if ( ch != '#' ) {
        // An '&' not followed by '#' is copied together with the character after it.
        n += '&';
        n += s.charAt( pos );
        continue;
      }

      // Char. ref follows, get the number
      String num = "";
      ch = s.charAt( ++pos );
      while ( ch != ';' ) {
        num += ch;
        ch = s.charAt( ++pos );
      }

      int i = Integer.parseInt( num );
      ch = ( char ) i;
      n += ch;
    }

    return n;
  }

  /*
   * Add spaces to  s  until it is at least 110 pixels wide on the font  f
   */
  public static String padToWidth( String s, int mir, FontWrapper f ) {
   
	        while (f.measureWidth(s) < 110) {
	            s += " ";
    	 }
    
    return s;
  } 
  /*
   * Return true if the parameter string contains only a numeric value ( + OK )
   */
  public static boolean isNumeric( String s ) {
    // A blank string throws at charAt(0). A lone "+" counts as numeric.
    String ds = s.trim();
    int len, i = 0;

    len = ds.length();
    if ( ds.charAt( 0 ) == '+' ) {
      i++;
    }

    for ( ;i < len;i++ ) {
      if ( ( ds.charAt( i ) < '0' ) || ( ds.charAt( i ) > '9' ) ) {
        return false;
      }
    }

    return true;
  }

  /*
   * Find character position in String ( must fit in window widt ) 
   */
  public static int findBreakIndex( String s, int windowWidth, FontWrapper f ) {
    // Returns length - 1 when the whole string fits. Otherwise it returns the length of the
    // longest prefix that fits, or 0 if even one character is too wide. The prefix is halved until
    // it fits, then grown one character at a time.
    int lastFit = 0;
    int length = s.length();
    int w = f.measureWidth( s );

    if ( w <= windowWidth ) {
      return length - 1;
    }

    int n = length - 1;
    w = f.measureWidth( s.substring( 0, n ) );

    while ( n > 0 && w > windowWidth ) {
      n /= 2;
      w = f.measureWidth( s.substring( 0, n ) );
    }

    while ( n < length ) {
      n++;
      w = f.measureWidth( s.substring( 0, n ) );
      if ( w > windowWidth ) {
        return n - 1; // Break just before overflow
      }
    }

    return n;
  }

  /*
   * Find break index in String such that (left) fits to window width 
   */
  public static int findSpaceBreak( String s, int windowWidth, FontWrapper f ) {
    int  lastSpace = 0;
    int length = s.length();
    int bWidth = f.measureWidth( "W" );
    int n;

    // Quick accept that treats "W" as the widest character. With a 100 px window and a 10 px "W",
    // strings of up to 10 characters are accepted without being measured.
    n = windowWidth / bWidth;
    if ( n >= length ) {
      return length - 1;
    }

    n = 0;

    char w = 'f';

    // Candidate breaks are just after each space or dash, and at length - 1. The longest fitting
    // candidate wins, and -9999999 is returned when the first candidate already overflows.
    while ( n < length ) {
      n++;
      w = s.charAt( n - 1 );
      if ( w != ' ' && w != '-' && n != length-1 ) {
        continue;
      }

      int fits = f.measureWidth( s.substring( 0, n ) );

      if ( fits <= windowWidth ) {
        lastSpace = n;
      } else {
        return ( lastSpace > 0 ? lastSpace : -9999999 );
      }
    }

    return length - 1;
  }

  /*
   * Wrap long text ( dText ) to a width and draw it line by line.
   *  maxlines: When it stops wrapping ( 0 or less means 1000 ).
   */
  public static void drawWrappedText( String dText, 
		                              int wrapWidth, 
		                              int maxlines, 
		                              FontWrapper fw, 
		                              int x1, int y,
		                              int anchor, 
		                              Painter gg ) {
    int yy = y;
    int xx = x1;
    int dStart = 0, n;
    int lineBreak;
    String theLine;

    if ( maxlines <= 0 ) {
      maxlines = 1000;
    }
    // The HCENTER and RIGHT anchors shift x by half or all of wrapWidth. Any other anchor keeps
    // x1.
    if ( anchor == ( Graphics.LEFT | Graphics.TOP ) ) {
      xx = x1;
    }
    if ( anchor == ( Graphics.HCENTER | Graphics.TOP ) ) {
      xx = x1 + ( wrapWidth / 2 );
    }
    if ( anchor == ( Graphics.RIGHT | Graphics.TOP ) ) {
      xx = x1 + ( wrapWidth );
    }
    if ( anchor == ( Graphics.LEFT | Graphics.BOTTOM ) ) {
      xx = x1;
    }
    if ( anchor == ( Graphics.HCENTER | Graphics.BOTTOM ) ) {
      xx = x1 + ( wrapWidth / 2 );
    }
    if ( anchor == ( Graphics.RIGHT | Graphics.BOTTOM ) ) {
      xx = x1 + ( wrapWidth );
    }

    for ( n = 0; n < maxlines; n++ ) {
      lineBreak = findSpaceBreak( dText, wrapWidth, fw );
      if ( lineBreak == -9999999 ) {
        lineBreak = findBreakIndex( dText, wrapWidth, fw );
      }
      // Both helpers return length - 1 for "the rest fits", so the remainder is drawn as the last
      // line.
      if ( lineBreak >= dText.length() - 1 ) {
        theLine = dText;
        gg.setFont( fw );
        gg.drawString( theLine, xx, yy, anchor );
        return;
      }
      // dStart stays 0. The break character ends the drawn line, and dText keeps only what
      // follows.
      theLine = dText.substring( dStart, lineBreak );
      dText = dText.substring( lineBreak );
      gg.setFont( fw );
      gg.drawString( theLine, xx, yy, anchor );
      yy += fw.font.getHeight( );
    }
  }


  /*
   * Split and Wrap long text ( dText ) to a width and draw it line by line. 
   * Splitting is inserted
   * when the parameter ( splitter ) is found in the text. If there is not enough 
   * splitter in the given text, the width is still enforced by
   * splitting at spaces and dashes. Draws at most 1000 lines.
   */
  public static void drawSplitText( String dText, String splitter, int wrapWidth, 
		                            FontWrapper fw, int x1, int y, int anchor, Painter gg ) {
    int maxlines = 1000, yy = y, xx = x1;
    int n;
    int lineBreak, spaceBreak, splitBreak;
    String theLine;
    boolean splitFound = false;
    int lim = wrapWidth;

    if ( anchor == ( Graphics.LEFT | Graphics.TOP ) ) {
      xx = x1;
    }
    if ( anchor == ( Graphics.HCENTER | Graphics.TOP ) ) {
      xx = x1 + ( lim / 2 );
    }
    if ( anchor == ( Graphics.RIGHT | Graphics.TOP ) ) {
      xx = x1 + ( lim );
    }
    if ( anchor == ( Graphics.LEFT | Graphics.BOTTOM ) ) {
      xx = x1;
    }
    if ( anchor == ( Graphics.HCENTER | Graphics.BOTTOM ) ) {
      xx = x1 + ( lim / 2 );
    }
    if ( anchor == ( Graphics.RIGHT | Graphics.BOTTOM ) ) {
      xx = x1 + ( lim );
    }

    for ( n = 0; n < maxlines; n++ ) {
			
      spaceBreak = findSpaceBreak( dText, lim, fw );
      splitBreak = dText.indexOf( splitter);
      lineBreak = findBreakIndex( dText, lim, fw );
      // Uses a hard break when no space break fits and the splitter is absent or beyond the hard
      // break. Uses a space break when it comes no later than the splitter, or when there is no
      // splitter. Otherwise the text breaks at the splitter, which is dropped from the output.
      if ( spaceBreak == -9999999 && ( splitBreak < 0 || splitBreak > lineBreak ) ) {
        splitFound = false;
      } else if ( ( spaceBreak <= splitBreak && spaceBreak > 0 ) || splitBreak < 0 ) {
        splitFound = false;
        lineBreak = spaceBreak;
      } else {
        splitFound = true;
        lineBreak = splitBreak;
      }

      if ( lineBreak + ( splitFound ? 0 : splitter.length( ) ) >= dText.length( ) - 1 ) {
        theLine = dText;
        gg.setFont( fw );
        gg.drawString( theLine, xx, yy, anchor );
        return;
      }
			
    // Leave break character at end of break line
      theLine = dText.substring( 0, lineBreak );
      if ( splitFound ) { 
        dText = dText.substring( lineBreak + splitter.length( ) );
      } else { 
        dText = dText.substring( lineBreak );
      }
      gg.setFont( fw );
      gg.drawString( theLine, xx, yy, anchor );

      yy += fw.font.getHeight( );

    }
  }  
  
  
  /*
   * Read first line from buffer and remove it from the buffer
   */
  public static String readLine( StringBuffer buff ) {
	    
	  char nextCh;
	  StringBuffer out = new StringBuffer();
	  int read = 0;
	   
	    if (buff.length() == 0){
		    // "$" marks an empty buffer, so it cannot be told apart from a line holding just "$".
		    return "$";
	    }
	   
	    // The line is consumed with its terminator, and "\r\n" counts as one terminator.
	    // "ab\r\ncd" returns "ab" and leaves "cd". Without a terminator the whole buffer is
	    // consumed.
	    int dataLen = buff.length();
	   
	    while (read < dataLen ) {
	    	nextCh = buff.charAt(read++);
	    	
	    	// This per-character trace is kept only at log level 10.
	    	Log.log(":" + read + ":" + (int) nextCh, 10);

	    	if (nextCh == '\r' || nextCh == '\n') {
	    		// Only one terminator character at the very start is skipped, so "\nab" gives "ab"
	    		// while "\r\nab" gives an empty line.
	    		if( read == 1) {
	    			continue;
	    		}
	    		else {
	    			break;
	    		}  
	    	}
	    	else {
	    		out.append(nextCh);
	    	}
	    }
	    
	    // the line and its end: "\r\n" or a single '\r' or '\n'
	    buff.delete(0, read < dataLen && buff.charAt(read - 1) == '\r' && buff.charAt(read) == '\n' ? read + 1 : read);
	    
	    Log.log(out.toString(), 3);
	    return out.toString();  
  }
  	
}
