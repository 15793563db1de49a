/*
 * Lists system property names read line by line from /properties.txt at construction, one row per
 * line. Selecting a row passes its text to System.getProperty and shows the value in an alert. The
 * -5001 command reopens the return list.
 */
package app.ui.menu;

import javax.microedition.lcdui.Font;

import app.util.Log;
import app.util.TextFileReader;

final class PropertiesScreen extends ListCanvas {
   private ListCanvas returnTo;
   
   public void onCommand(int cmd) {
      if (cmd == -5001) {
         returnTo.fetch();
      } 
   }
   public void onItemSelected(int index) { 
      // The row text read from the file is the property key. A null or empty value is reported as
      // "Unsupported Feature".
      final String val = System.getProperty(getText(index));
      Log.showAlert(null == val || "".equals(val) ? "Unsupported Feature" : val);
   }
   public PropertiesScreen(final DebugMenu parent, final ListCanvas returnTo) {
      super("/mobiletag.png", null);  // super req. 1st statement
      this.returnTo = returnTo;
      super.setRowHeight(15);
      super.setHeaderHeight(40);
      super.setTextX(10);
      super.setFontSize(Font.SIZE_SMALL);
      super.setFontStyle(Font.STYLE_PLAIN);
      super.setSelectedColor(0xffff0000);
      super.setNormalColor(0xff000000);
      super.setActivateOnFire(true);
      this.setRightLabel("Return");
      TextFileReader t;
      String line;
      // "$" marks the end of the property list
      for (t = new TextFileReader("/properties.txt"); (line = t.readLine())!="$";)
         addEntry(null, line);
   }
}
