/*
 * A final Canvas whose paint method issues no drawing calls.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BlankCanvas extends Canvas {

    public final void paint(Graphics p_g) {
       
    }
}
