/*
 * Builds a debug list whose nine rows are added in the constructor, with each row's position kept
 * in an id field. onItemSelected compares the selected index against those ids to view the log,
 * device properties or localization screens, force a garbage collection and show memory, or show
 * or change the log level through Log alerts. The three sub-screens are created up front with this
 * menu as their return target.
 */
package app.ui.menu;

import javax.microedition.lcdui.Font;

import app.util.Log;

public final class DebugMenu extends ListCanvas {
   /**
    * Each field holds the index addEntry returned, which is the same number onItemSelected
    * receives for that row.
    */
   private int memoryId, logId, levelId, errorLevelId, debugLevelId, verboseLevelId,
      propertiesId, localizationId, fsRootsId;
   private LogScreen          logScreen;
   private PropertiesScreen   propertiesScreen;
   private LocalizationScreen localizationScreen;
   private CommandBar parent;

   /**
    * -5002 reopens the log screen and -5001 shows the CommandBar passed to the constructor.
    */
   public void onCommand(int cmd) {
      if (cmd == -5002) logScreen.fetch();
      if (cmd == -5001)   parent.show();
   }
   
   public void onItemSelected(int index) {
      if (index == logId)   logScreen     .fetch();
      if (index == memoryId) {
         // Collects garbage and waits 1000 ms before the used and free figures are read, so the
         // alert reflects memory after collection.
         Log.collectGarbage();
         Log.sleep(1000);
         Log.showAlert("MEM:: Used: " + Log. usedMemoryKb() + " Free:" +  Log. freeMemoryKb() +
                  "\n[ATTN: free Mem. useless if dynamic alloc.]");
      }
      // The level name is looked up one slot past the value getLogLevel returns.
      if (index == levelId) Log.showAlert("Debug Level at "  + Log. levelNames[Log.getLogLevel() + 1]);
      if (index == errorLevelId) {
         // The alert texts pair level 0 with dERROR, 3 with dDEBUG and 10 with dVERBOSE.
         Log.setLogLevel(0);
         Log.showAlert("Debug Level set to dERROR");
      }
      if (index == debugLevelId) {
         Log.setLogLevel(3);
         Log.showAlert("Debug Level set to dDEBUG");
      }
      if (index == verboseLevelId) {
         Log.setLogLevel(10);
         Log.showAlert("Debug Level set to dVERBOSE");
      }
      if (index == propertiesId) propertiesScreen.fetch();
      if (index == localizationId) localizationScreen.fetch();
   }
   
   public DebugMenu(final CommandBar parent) {
      super("/mobiletag.png", null);  // super req. 1st statement
      this.parent = parent;
      logId          = addEntry(null, ">  Debug Log");
      propertiesId   = addEntry(null, ">  Device Properties");
      localizationId = addEntry(null, ">  Localization");
      memoryId       = addEntry(null, ">  Memory gc() & Show");
      levelId        = addEntry(null, ">  Show Debug Level");
      errorLevelId   = addEntry(null, ">  Set Debug to dERROR");
      debugLevelId   = addEntry(null, ">  Set Debug to dDEBUG");
      verboseLevelId = addEntry(null, ">  Set Debug to dVERBOSE");
      fsRootsId      = addEntry(null, ">  List FS Roots");
      super.setRowHeight(15);
      super.setHeaderHeight(40);
      super.resetIconX(0);
      super.setTextX(10);
      super.setFontSize(Font.SIZE_SMALL);
      super.setFontStyle(Font.STYLE_BOLD);
      super.setSelectedColor(0xffff0000);
      super.setNormalColor(0xff000000);
      // With this false, the RIGHT key in ListCanvas.handleKey does not pop up the full row text.
      super.setActivateOnFire(false);
      this.setLeftLabel("Log");
      this.setRightLabel("Exit");
      // Each sub-screen gets this menu as returnTo, so its -5001 command calls fetch here and the
      // menu reopens at the first row.
      logScreen           = new LogScreen(this, this);
      propertiesScreen    = new PropertiesScreen(this, this);
      localizationScreen  = new LocalizationScreen(this, this);
   }
   
}
