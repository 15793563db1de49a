/*
 * Shows a contact taken from tag content and lets the user call it, save it to the device address
 * book, or edit it. The constructor splits the '|'-separated content into contactFields, and
 * drawContent, onCommand and run all read that Vector. drawContent draws element 0 as the number;
 * run stores it as the contact's formatted name and element 1 as a mobile telephone entry. Menu
 * item 2 starts run() on a new thread.
 */
package ralsavia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.util.Log;
import app.util.TagAttributes;

public final class ContactSaveForm extends BaseScreen
  implements Runnable
{
  /**
   * Holds the raw, untrimmed parts of the tag content; drawContent trims its own copies, but run()
   * stores the parts as they are.
   */
  private Vector contactFields = null;

  public ContactSaveForm(String content)
  {
    super("ecrantel");

    String str = content;

    Vector vect = new Vector();

    // If the content has no '|', only the first split part is kept and vect has one element;
    // otherwise every part is kept, e.g. "0612|Ann" gives two fields.
    String[] t = Log.split(str, "|");

    if (str.indexOf("|") != -1) {
      for (int h = 0; h < t.length; h++)
        vect.addElement(t[h]);
    }
    else {
      vect.addElement(t[0]);
    }

    Log.log("content: " + str, 2);

    // A part becomes a screen entry only if it is non-blank after trimming; trim creates new
    // strings, so vect keeps the untrimmed originals.
    for (int i = 0; i < t.length; i++) {
      Log.log("t[" + i + "]=" + t[i], 2);

      t[i] = t[i].trim();

      if ((t[i].compareTo("") != 0) && (t[i].compareTo(" ") != 0))
        addEntry(null, t[i]);
    }
    this.contactFields = vect;

    // Menu ids 1 to 3 are the keys onCommand dispatches on: call, save and edit.
    setLeftLabel(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex));
    setRightLabel(Localization.getStringAt(TagDecodeMidlet.noLabelIndex));
    addMenuItem(1, -9999999, Localization.getStringAt(TagDecodeMidlet.callPromptIndex), true);
    addMenuItem(2, -9999999, Localization.getStringAt(TagDecodeMidlet.saveLabelKey), true);
    addMenuItem(3, -9999999, Localization.getStringAt(TagDecodeMidlet.editLabelIndex), true);

    super.setTextX(12);

    super.setSelectedColor(TagDecodeMidlet.textColor);
    super.setNormalColor(TagDecodeMidlet.textColor);
  }

  public final void drawContent(Painter g)
  {
    super.drawContent(g);

    g.drawString(Localization.getStringAt(TagDecodeMidlet.contactTitleIndex), 5, TagDecodeMidlet.titleY, 0);
    g.setFont(TagDecodeMidlet.textFont);

    String number = "";
    String msg = "";

    // The fallback message is reached only when contactFields is null.
    if (this.contactFields != null)
    {
      String output = null;

      if (this.contactFields.size() > 1)
      {
        output = (String)this.contactFields.elementAt(1);
        output = output.trim();
      }

      number = (String)this.contactFields.elementAt(0);
      number = number.trim();

      if (this.contactFields.size() > 1) {
        msg = Localization.getStringAt(TagDecodeMidlet.callPromptIndex) + " " + number;
      }
      else msg = Localization.getStringAt(TagDecodeMidlet.callPromptIndex) + " " + number;

    }
    else
    {
      msg = "The tag content is not valide !!";
    }

    // The call icon is loaded on every redraw.
    AppImage icon = TagDecodeMidlet.loadImage("/CALL.png");

    String compagny = Localization.getStringAt(TagDecodeMidlet.operatorIndex);

    compagny = compagny.trim();

    // With the operator setting "sfr", the icon is dropped and a suffix is added after '$', the
    // separator drawSplitText breaks lines on.
    if (compagny.compareTo("sfr") == 0) {
      icon = null;
      msg = Localization.getStringAt(TagDecodeMidlet.operatorPromptIndex) + " " + number + '$' + Localization.getStringAt(TagDecodeMidlet.operatorSuffixIndex);
    }

    int decallage = 0;

    // The icon is centred horizontally just below the header image. Its height shifts the text
    // down, e.g. a header of 40 and an icon of 32 put the text top at contentTop + 82.
    if (icon != null)
    {
      g.drawImage(icon, (ScreenLayout.screenWidth - icon.image.getWidth()) / 2, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 5, 0);

      decallage = icon.image.getHeight();
    }

    TagAttributes.drawSplitText(msg, "$", ScreenLayout.screenWidth - 4, TagDecodeMidlet.textFont, ScreenLayout.topMargin + 2, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + decallage + 10, 17, g);
  }

  public final void onCommand(int key)
  {
    // The negative codes -5001 and -5002 are handled apart from the menu ids. -5002 hands the
    // first field to CodeParser.payload before sending code 23, while menu item 1 sends 23 without
    // setting it.
    if (key == -5001)
    {
      MainActionHandler.sendCode(1);
    }
    else if (key == -5002) {
      CodeParser.payload = ((String)this.contactFields.elementAt(0));

      MainActionHandler.sendCode(23);
    }
    else if (key == 1)
    {
      MainActionHandler.sendCode(23);
    }
    else if (key == 2)
    {
      new Thread(this).start();
    }
    else if (key == 3) {
      // Records this screen's id as back_screen, then hands the same fields Vector to the vCard
      // editor.
      Registry.setText("back_screen", "ecrantel");
      VcardComposerForm vcardForm = new VcardComposerForm(this.contactFields);

      Log.getDisplay().setCurrent(vcardForm);
    }
  }

  public final void run()
  {
    ContactList contactList = null;
    try
    {
      PIM pim = PIM.getInstance();
      // Opens the contact list (PIM.CONTACT_LIST) for reading and writing (PIM.READ_WRITE).
      contactList = (ContactList)pim.openPIMList(1, 3);

      PIMItem c = null;

      c = contactList.createContact();

      if ((this.contactFields != null) && (this.contactFields.size() != 0))
      {
        // Only the first two fields are used and later ones are ignored. 105 is
        // Contact.FORMATTED_NAME; 115 is Contact.TEL, stored with attribute 16
        // (Contact.ATTR_MOBILE). Each is skipped if the list does not support that field.
        for (int i = 0; i < this.contactFields.size(); i++) {
          String val = (String)this.contactFields.elementAt(i);

          if (i == 0) {
            if (contactList.isSupportedField(105)) {
              c.addString(105, 0, val);
            }
          }
          else if ((i == 1) && 
            (contactList.isSupportedField(115))) {
            c.addString(115, 16, val);
          }

        }

        // items(c) matches existing contacts against the filled-in template, so an identical
        // contact is not committed twice; the saved message is shown in both cases.
        Enumeration count = contactList.items(c);

        boolean found = count.hasMoreElements();

        if (found) {
          Log.log("found same contact", 2);
        } else {
          Log.log("adding contact!", 2);

          c.commit();
        }

        Log.sleep(200);

        MessageScreen.showMessage(MessageScreen.simpleScreen, Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
      }
      else {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.contactErrorIndex));
      }

    }
    catch (PIMException pe)
    {
      Log.logException("PIMException", pe);

      MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.contactErrorIndex));
    }
    finally
    {
      // The list is closed even after an error, and a failing close is only logged.
      if (contactList != null) {
        try
        {
          contactList.close();
        }
        catch (PIMException pe)
        {
          Log.logException("PIMException", pe);
        }
      }
    }
  }
}
