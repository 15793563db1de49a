/*
 * Holds one list row's text, icon, selectability, value and hit rectangle.
 */
package app.ui.menu;

import app.ui.AppImage;
import app.util.Rect;

final class ListEntry {
      String  text;
      AppImage icon;
      boolean selectable;
      String  value;
      Rect    hitArea;

      ListEntry(ListCanvas list) {
      }
   }
