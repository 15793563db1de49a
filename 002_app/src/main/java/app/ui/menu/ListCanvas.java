/*
 * Draws a scrollable list of ListEntry rows on top of CommandBar and lets the user select one with
 * keys or taps. paint works out how many rows fit, moves topVisibleIndex so selectedIndex stays on
 * screen, draws each visible row through paintItem and records a hit rectangle per row.
 * handlePointer later tests taps against those rectangles. handleKey moves the selection with
 * wrap-around and, on fire, calls onItemSelected. When the three-argument constructor supplies a
 * name, every selection also writes the entry's text and value to Registry under name+".list" and
 * name+".data". Hit and arrow rectangles are only meaningful after a paint.
 */
package app.ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.util.Log;
import app.util.Rect;
import app.util.TagAttributes;

public class ListCanvas extends CommandBar {
   /**
    * The background is drawn at areaX, areaY. The selection image is drawn one pixel above the
    * selected row.
    */
   private AppImage backgroundImage, selectionImage;
   private Vector entries                = new Vector(10, 10);
   /**
    * selectedIndex is the highlighted entry and topVisibleIndex is the entry in the first drawn
    * row. visibleRows is recomputed on every paint and stays 0 until the first paint.
    */
   private int    topVisibleIndex, selectedIndex, iconX = 2, textX = 30, padding = 0,
                  fontSize = Font.SIZE_LARGE, fontStyle = Font.STYLE_BOLD, fontFace = Font.FACE_SYSTEM,
                  rowHeight = 23, visibleRows, itemOffset = 0,
                  normalColor           = 0xff373737,
                  disabledColor         = 0xffa0a0a0,
                  selectedColor         = 0xff0000ff,
                  selectedDisabledColor = 0xffa0a0a0,
                  highlightColor        = 0xff000000,
                  backgroundColor       = 0xffffffff,
                  maxItemWidth          = 800,
                  separatorColor        = 0xff0000ff,
                  spare                 = 0,
                  arrowSize             = 6;
   private int areaX = 0, areaY = 0, areaWidth = 800, areaHeight = 800,
               headerHeight = 15, bottomMargin = 15;
   private boolean activateOnFire        = false,
                   wrapEnabled           = false,
                   scrollArrowsEnabled   = false,
                   highlightEnabled      = false;

   public void onItemSelected(int index) { }
   /**
    * Default row painter for subclasses to override. The text is cut at the index findBreakIndex
    * returns for width mw, unless that index reaches the last character. Example: a 20-character
    * text with fit 12 is drawn as its first 12 characters plus "...".
    */
   public void paintItem(Painter painter, int x, int y, int i, int mw, FontWrapper f) {
      String s = getText(i);
      // shorten the text with an ellipsis when it does not fit into mw
      final int fit = TagAttributes.findBreakIndex(s, mw, f);
      if (fit < s.length() - 1)
         s = s.substring(0, fit) + "...";
      painter      .setFont(f);
      painter.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }
   /**
    * Moves selection and scroll back to the first entry before repainting and showing, so a
    * reopened list always starts at the top.
    */
   public void fetch() {
      selectedIndex= topVisibleIndex= 0;
      repaint ();
      show();
   }
   public final int size() {
      return entries.size();
   }
   /**
    * Returns the new entry's index. The index stays valid only until removeEntry shifts later
    * entries down.
    */
   public final int addEntry(AppImage icon, final String text) {
      final ListEntry entry = new ListEntry(this);
      entry.text       = text;
      entry.icon       = null;
      entry.selectable = true;
      entry.value      = null;
      synchronized (this) {
         entries.addElement(entry);
         return entries.size() - 1;
      }
   }
   /**
    * Like addEntry, but the description becomes the entry's value, which getValue returns and
    * selection writes to the ".data" registry key.
    */
   public final int addEntryWithDescription(AppImage icon, final String text, final String description) {
      final ListEntry entry = new ListEntry(this);
      entry.text       = text;
      entry.icon       = null;
      entry.selectable = true;
      entry.value      = description;
      synchronized (this) {
         entries.addElement(entry);
         return entries.size() - 1;
      }
   }
   /**
    * Out-of-range indexes are ignored. After a removal the selection resets to 0, because every
    * later entry's index has dropped by one.
    */
   public final void removeEntry(final int index) {
      synchronized (this) {
         if (index >= entries.size() ||
            index <  0)             return;
         entries.removeElementAt(index);
      }
      selectedIndex = topVisibleIndex = 0;
      this.repaint();
   }
   public final void clearEntries() {
      synchronized (this) {
         entries.removeAllElements();
      }
      selectedIndex = topVisibleIndex = 0;
      this.repaint();
   }
   public final int getSelectedIndex() {
      return selectedIndex;
   }
   /**
    * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1, and
    * the same holds for getValue and getIcon.
    */
   public final String getText(final int index) {
      ListEntry e = (ListEntry) entries.elementAt(index);
      return e.text;
   }
   public final String getValue(final int index) {
      ListEntry e = (ListEntry) entries.elementAt(index);
      return e.value;
   }
   public final AppImage getIcon(final int index) {
      ListEntry e = (ListEntry) entries.elementAt(index);
      return e.icon;
   }
   public final int getVisibleRows() {
      return visibleRows;
   }
   public final void setBackgroundImage(final AppImage image) {
      this.backgroundImage = image;
   }
   public final void setSelectionImage(AppImage image) {
      selectionImage = image;
   }
   public final void setArea(Rect rect){
      areaX= rect.left; areaY= rect.top;
      areaWidth = rect.width();  areaHeight = rect.height();
   }
   public void setSeparatorColor(int color){ separatorColor=color; }
   public void setScrollArrows(boolean state){ scrollArrowsEnabled= state;}
   public final void disableHighlight(boolean highlight) {
      highlightEnabled = false;
   }
   public final void setHighlightColor(int color) {
      highlightColor = color;
   }
   public final void setHeaderHeight(int height) {
      headerHeight = height;
   }
   public final void setBottomMargin(int margin) {
      bottomMargin = margin;
   }
   public final void resetIconX(int offset) {
      iconX = 0;
   }
   public final void setTextX(int offset) {
      textX = offset;
   }
   public final void setFontSize(int size) {
      fontSize = Font.SIZE_SMALL;
   }
   public final void setFontStyle(int style) {
      fontStyle = style;
   }
   public final void setFontFace(int face) {
      fontFace = face;
   }
   public final void setRowHeight(int height) {
      rowHeight = height;
   }
   public final void setNormalColor(int color) {
      normalColor = color;
   }
   public final void setSelectedColor(int color) {
      selectedColor = color;
   }
   public final void resetItemOffset(int offset) {
      itemOffset= 0;
   }
   public final void setActivateOnFire(final boolean activate) {
      activateOnFire = activate;
   }

   /**
    * CommandBar gets the key first, so soft keys never reach the list. An empty list consumes
    * nothing.
    */
   public boolean handleKey(final int keyCode) {
      if (super.handleKey(keyCode)) return true;
      final int action = this.getGameAction(keyCode);
      if (entries.size() <= 0)  return false;
      if ( keyCode == BaseCanvas.keyCenterButton ||
           action  == Canvas.FIRE)                   {
         if (entries.size()  <= 0) return false;
         // A fire on a non-selectable entry is still consumed but triggers no registry write and
         // no callback.
         boolean selectable =
            ((ListEntry) entries.elementAt(selectedIndex)).selectable;
         if (selectable) {
            // registryKey is set only by the three-argument constructor.
            if (registryKey != null) {
               final ListEntry entry =
                  (ListEntry) entries.elementAt(selectedIndex);
               Registry.setText(registryKey+".list",entry.text);
               Registry.setText(registryKey+".data",entry.value);
            }
            onItemSelected(selectedIndex);
            this.repaint();
         }
         return true;
      } else {
         Log.log("listcanvas.S=" + selectedIndex, 10);
         // UP wraps from the first entry to the last. For example, with 5 entries, index 0 becomes
         // 4.
         if ( action == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex == -1)
               selectedIndex = entries.size() - 1;
            this.repaint();
            return true;
         } else if (   action != Canvas.DOWN ||
                     entries.size () == 0)  {
            if (action == Canvas.RIGHT && activateOnFire) {
               Log.setAlertTimeout(Alert.FOREVER);
               Log.showAlert(
                  this.getText(selectedIndex));
               Log.setAlertTimeout(3000);
               return true;
            }
            return false;
         }
         // DOWN wraps from the last entry to the first. For example, with 3 entries, index 2
         // becomes 3 and then 0.
         selectedIndex = (selectedIndex + 1);
         if ( selectedIndex == entries.size())
            selectedIndex = 0;
         this.repaint();
         return true;
      }

   }
   
   /**
    * Tests the hit rectangles left by the last paint. Only rows drawn then have one, because paint
    * clears all of them first. A tap selects and triggers the row at once.
    */
   public boolean handlePointer(final int x, final int y) {
      for (int i= 0; i < entries.size(); i++) {
         Rect rect = ((ListEntry) entries.elementAt(i)).hitArea;
         if (rect != null && rect.contains(x, y)) {
            selectedIndex= i;
            this.repaint();
            if (registryKey != null) {
               final ListEntry entry =
                  (ListEntry) entries.elementAt(selectedIndex);
               Registry.setText(registryKey+".list",entry.text);
               Registry.setText(registryKey+".data",entry.value);
            }
            onItemSelected(i);
            return true;
         }
      }
      // A tap on a scroll arrow is turned into the matching UP or DOWN key, so it wraps the same
      // way.
      if (scrollArrowsEnabled &&   entries.size() != 0) {
         if (upArrowArea != null && upArrowArea.contains(x,y)) {handleKey(getKeyCode(Canvas.UP)); return true;}
         if (downArrowArea !=null && downArrowArea.contains(x,y)) {handleKey(getKeyCode(Canvas.DOWN));return true;}
      }
      return false;
   }
   private Rect upArrowArea = null, downArrowArea = null;
   public void paint(Painter painter) {
      Log.log("listcanvas.repaint",10);
      int i, top, textWidth;
      synchronized (this) {
         // Clearing every rectangle first means rows scrolled out of view cannot be hit by a tap.
         for (i= 0; i<entries.size(); i++)
            ((ListEntry) entries.elementAt(i)).hitArea= null;
      }
      final int height = this.getHeight();
      final int width  =  this.getWidth();
      final int size   = entries.size();
      // The full-screen background fill happens only when the Localization flag at
      // cleanScreenIndex is set.
      if (Localization.getBooleanAt(Localization.cleanScreenIndex))
      { painter.setColor(backgroundColor);
        painter.fillRect(0,0,width,height); }
      if ( backgroundImage != null)
         painter.drawImage(backgroundImage, areaX, areaY, Graphics.TOP | Graphics.LEFT);
      // An empty list shows only the background, with no rows and no arrows.
      if (size <= 0) return;
      final FontWrapper font = FontWrapper.create(fontFace, fontStyle, fontSize);
      painter.setFont(font);
      synchronized (this) {
         // Rows that fit between header and bottom margin. For example, height 320, header 40,
         // margin 15 and row height 15 give (320 - 55) / 15 = 17.
         visibleRows =
            (height - (headerHeight + bottomMargin)) /
               rowHeight;
         if (visibleRows <  1) return;
         // Scrolls just enough to show the selection. With 17 visible rows, top 0 and selection
         // 20, top becomes 20 - 17 + 1 = 4, so the selection sits on the last row. After UP wraps
         // to the last entry, the list jumps to the end the same way.
         if (selectedIndex < topVisibleIndex)
            topVisibleIndex = selectedIndex;
         else if (selectedIndex >= topVisibleIndex + visibleRows)
                 topVisibleIndex = (selectedIndex - visibleRows) + 1;
         for (int row=  0; row < visibleRows; ++row) {
            int  hh = rowHeight * row;
            int index = row +  topVisibleIndex;
               top = headerHeight + hh;
            if (index >= size)
               break;
            if (selectedIndex == index) {
               if (highlightEnabled){
                  painter.setColor (highlightColor);
                  painter.fillRect(0, headerHeight + hh,width, rowHeight);
               }
               if (selectionImage != null)
                  painter.drawImage(selectionImage, 0, (headerHeight + hh) - 1, Graphics.TOP | Graphics.LEFT);
            }
            final ListEntry entry = (ListEntry) entries.elementAt(index);
            AppImage icon = entry.icon;
            if (icon != null)
               painter.drawImage(icon, iconX, top, 0);
            String text = entry.text;
            boolean selectable = entry.selectable;
            // Chooses selected or normal colour first. A non-selectable entry then overrides it
            // with the matching disabled colour.
            if ( selectedIndex == index)
            { painter.setColor(selectedColor);
                 if (!selectable)
              painter.setColor(selectedDisabledColor); }
            else     { painter.setColor(normalColor);
                 if (!selectable)
              painter.setColor(disabledColor); }
            // Text width is capped by maxItemWidth and by the screen width minus textX and an
            // 8-pixel right gap.
            int w =Math.min(maxItemWidth, width-(textX+8));
            paintItem( painter, textX, top+itemOffset, index, w, font);
            textWidth= font.measureWidth(text);
            // The hit rectangle uses the full measured text width, not the width of the shortened
            // text paintItem drew.
            entry.hitArea= new Rect(textX, top+itemOffset, textWidth, rowHeight);
            // The arrow rectangles are reset and rebuilt inside the row loop, so handlePointer
            // sees the values left by the last drawn row. The up arrow is omitted at the first
            // entry and the down arrow at the last entry.
            upArrowArea= downArrowArea= null;
            if (scrollArrowsEnabled &&   size != 0) {
               // Both arrows sit centred above the soft-key bar. With arrowSize 6, the up
               // triangle's tip is at height - (softKeyHeight + 16) and the down triangle's tip is
               // at height - (softKeyHeight + 1). The down tap area starts 8 pixels below y.
               final int xmid= width/2+1,
                         y  = height-(softKeyHeight+(2*arrowSize)+2+2),
                        y2 = height-(softKeyHeight+1);
               painter.setColor(separatorColor);
               if (selectedIndex != 0) {
                  painter.fillTriangle(xmid, y, xmid-arrowSize, y+arrowSize, xmid+arrowSize, y+arrowSize);
                  upArrowArea= new Rect(xmid-arrowSize, y, 2*arrowSize, arrowSize+2);
               }
               if (selectedIndex != size-1) {
                  painter.fillTriangle(xmid, y2, xmid-arrowSize, y2-arrowSize, xmid+arrowSize, y2-arrowSize);
                  downArrowArea= new Rect(xmid-arrowSize, y+arrowSize+2, 2*arrowSize, arrowSize+2);
               }
            }
         }
         
      }
      
   }
   
   /**
    * Loads only the background image and sets no registry key, so selections made on such a list
    * are not written to Registry. A failed load is logged and leaves the background null.
    */
   public ListCanvas(final String backImage, final String selImage) {
      try {
         this.backgroundImage = AppImage.fromPath(backImage);
      } catch (Exception e1) { Log.logException("Invalid List fond image: " + backImage, e1); }
   }
   
   /**
    * Each image loads separately, and a failed load is only logged. Registering the two keys here
    * gives the ".list" and ".data" writes in handleKey and handlePointer their target, and a
    * registry failure is logged instead of stopping construction.
    */
   public ListCanvas(final String backImage, 
                     final String selImage,
                     final String name    ){
      super.registryKey     = name;
      if (backImage != null) {
         try {
            this.backgroundImage = AppImage.fromPath(backImage);
         } catch (Exception e1) { Log.logException("Invalid List fond image: " + backImage, e1); }
      }
      if (selImage!=null) {
         try {
            this.selectionImage = AppImage.fromPath(selImage);
         } catch (Exception e1) { Log.logException("Invalid List selection image: " + selImage, e1); }
      }
      try {
         Registry.registerDisplayable(
                  10, name, this, true);
         Registry.register(name+".list");
         Registry.register(name+".data");
      } catch ( Exception e ) { Log.logException("ListCanvas -> Registry", e); }
   } 
   
}
