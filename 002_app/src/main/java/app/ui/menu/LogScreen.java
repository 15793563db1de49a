/*
 * Shows Log's buffered messages as list rows, newest first, copied once when the screen is built,
 * so later messages do not appear. RIGHT pops up the full text of the selected line. The -5001
 * command reopens the return list through fetch.
 */
package app.ui.menu;

import javax.microedition.lcdui.Font;

import app.util.Log;

final class LogScreen extends ListCanvas {
   private ListCanvas returnTo;
   
   public void onCommand(int cmd) {
      if (cmd == -5001) {
         returnTo.fetch();
      } 
   }
   public void onItemSelected(int index) {
   }
   public LogScreen(final DebugMenu parent, final ListCanvas returnTo) {
      super("/mobiletag.png", null);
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
      // walk the ring buffer backwards, newest entry first
      for (int i=Log.logIndex; ; ) {
         if (Log.logBuffer[i] != null)
            addEntry(null, Log.logBuffer[i]);
         if (--i < 0) i = 99;
         if (i == Log.logIndex) return;
      }
   }
}
