/*
 * Pairs an LCDUI Font with the face, style and size requested for it; the private constructor
 * means new instances come only through create.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class FontWrapper {

    public Font font;
    /**
     * Plain copies of create's arguments; changing them later does not change font.
     */
    public int face;
    public int style;
    public int pointSize;
    
    private FontWrapper(Font p_font) {
        font = p_font;
    }

    public static FontWrapper create(int P_face, int P_style, int P_pointSize) {
        FontWrapper font = new FontWrapper(Font.getFont(P_face,P_style,P_pointSize));
        font.face = P_face;
        font.style = P_style;
        font.pointSize = P_pointSize;
        return font;
    }
    
    public final int measureWidth(String P_str) {
        return font.stringWidth(P_str);
    }


}
