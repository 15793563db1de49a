package app.ui.menu;

import javax.microedition.lcdui.Font;

import app.config.Localization;
import app.util.Log;

/** Debug list of the Localization entries; choosing one shows its value. */
final class LocalizationScreen extends ListCanvas {
   private ListCanvas returnTo;

   public void onCommand(int cmd) {
      // -5001 is the right soft key, labelled Return.
      if (cmd == -5001) {
         returnTo.fetch();
      }
   }
   public void onItemSelected(int index) {
      Log.showAlert(getText(index) + " = " + getValue(index));
   }
   public LocalizationScreen(final DebugMenu parent, final ListCanvas returnTo) {
      super("/mobiletag.png", null);
      this.returnTo = returnTo;
      super.setRowHeight(15);
      super.setHeaderHeight(40);
      super.setTextX(10);
      super.setFontSize(Font.SIZE_SMALL);
      super.setFontStyle(Font.STYLE_PLAIN);
      super.setSelectedColor(0xffff0000);
      super.setNormalColor(0xff000000);
      this.setRightLabel("Return");
      // One row per entry, in Localization's index order: the key as text and the string as
      // description.
      for (int i = 0; i < Localization.count(); i++)
         addEntryWithDescription(null, Localization.getEntry(i).key, Localization.getStringAt(i));
   }
}
