/*
 * Shows a scanned contact code whose fields are separated by "|" as a list, and lets the user save
 * it to the phone's contacts or edit it. Each field's meaning comes from its position: 0 is the
 * name, 1 the mobile number, 2 the home number and 3 the e-mail. The constructor keeps every
 * trimmed field in contacts. run() then turns these fields into a PIM contact on a separate
 * thread, and the edit command passes the same vector to VcardComposerForm.
 */
package ralsavia;

import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.util.Log;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class VCardScreen extends InfoScreen implements Runnable
{
	/**
	 * Holds every trimmed field, including empty ones, so positions stay aligned with the switch
	 * in run().
	 */
	private Vector contacts = null;

	/**
	 * Constructeur de l'ecran VCard.
	 * @param scanCode : le code stocke en tant que VCard
	 */
	public VCardScreen(String scanCode)
	{
		super("ecranvcard");

		String subs = scanCode;

		String[] t = null;

		Vector v = new Vector();

		Log.log(subs,2);

		// Without a "|" nothing is split: t stays null, contacts becomes an empty vector, and
		// saving later shows the error message.
		int index = subs.indexOf("|");
		if (index != -1)
		{
			t = Log.split(subs, "|");
		}

		// enlever les espaces
		for (int cpt = 0; t != null && cpt < t.length; cpt++)
		{
			Log.log("t["+cpt+"]="+t[cpt],2);

			t[cpt] = t[cpt].trim();

			v.addElement(t[cpt]);

			// Blank fields are kept in contacts to preserve positions, but they are not added as
			// visible entries.
			if (t[cpt].compareTo("") != 0 && t[cpt].compareTo(" ") != 0) addEntry(null, t[cpt]);
		}

		contacts = v;
		setTitle(Localization.getStringAt(TagDecodeMidlet.vcardTitleIndex));
		setLeftLabel(Localization.getStringAt(TagDecodeMidlet.saveLabelKey));
		setRightLabel(Localization.getStringAt(Localization.backIndex));
		// Menu id 2 is the value onCommand checks to open the editor.
		addMenuItem(2, -9999999, Localization.getStringAt(TagDecodeMidlet.editLabelIndex), true);

		// Mettre un peu d'espace entre le texte et le bord grauche
		super.setTextX(12);
		// Selected and normal text share one colour, so selection does not change the text colour.
		setSelectedColor(TagDecodeMidlet.textColor);
		setNormalColor(TagDecodeMidlet.textColor);
	} // Constructeur

	public final void drawContent(Painter g)
	{
		super.drawContent(g);
		g.drawString(
			Localization.getStringAt(TagDecodeMidlet.vcardHeaderIndex),
			5,
			TagDecodeMidlet.titleY,
			0);
	} // drawContent

	public final void paintItem(
		Painter g,
		int x,
		int y,
		int pos,
		int width,
		FontWrapper font)
	{
		String txt = getText(pos);
		AppImage img = getIcon(pos);

		if (img != null) g.drawImage(img, 2, y, Graphics.TOP | Graphics.LEFT);

		g.setFont(TagDecodeMidlet.listFont);
		// Only on 'S' or 'M' screens, text over 20 characters is cut; for example, a 25-character
		// line becomes its first 20 characters plus "..".
		if (txt.length() > 20 && (TagDecodeMidlet.getScreenSize() == 'S' || TagDecodeMidlet.getScreenSize() == 'M'))
			txt = txt.substring(0, 20) + "..";
		g.drawString(txt, x, y, 0);
	} // drawItem

	/**
	 * Execution de la commande contextuelle.
	 * @param command : le code de la commande passee en parametre.
	 */
	public final void onCommand(int command)
	{
		if (command == -5001)
		{
			// Generer un evenement
			MainActionHandler.sendCode(1);
		}
		else if (command == -5002)
		{
			// Starts run() on a new thread, so the PIM list work does not execute on the caller's
			// thread.
			new Thread(this).start();
		}
		else if (command == 2)
		{
			// Records this screen as the one to go back to before the composer form is shown.
			Registry.setText("back_screen","ecranvcard");
			VcardComposerForm f = new VcardComposerForm(contacts);
			Log.getDisplay().setCurrent(f);
		}
	}

	/**
	 * Stocke une nouvelle vCard dans la memoire du telephone
	 */
	public final void run()
	{
		try
		{
			ContactList list = (ContactList) PIM.getInstance().openPIMList(
					PIM.CONTACT_LIST, PIM.READ_WRITE);
			// Sized to the list's NAME array length; elements the list does not support are left
			// null.
			String[] t1 = new String[((PIMList)list).stringArraySize(Contact.NAME)];
	
			PIMItem pc = list.createContact();
	
			// An empty contacts vector skips building the contact and shows the error message
			// instead.
			if (contacts != null && contacts.size() != 0)
			{
				Enumeration enumeration;
				
				for (int cpt = 0; cpt < contacts.size(); cpt++)
				{
					String txt = (String) contacts.elementAt(cpt);

					switch (cpt)
					{
						case 0:
							if (((PIMList)list).isSupportedField(Contact.FORMATTED_NAME)) pc.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, txt);
							// The first word becomes the given name and the second the family
							// name, and further words are ignored. For example, "Jean Dupont
							// Martin" gives Jean and Dupont. A single word adds no NAME array at
							// all.
							String[] words = Log.split(txt, " ");
							if (words.length > 1)
							{
							    if (((PIMList)list).isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) t1[Contact.NAME_FAMILY] = words[1];
							    if (((PIMList)list).isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) t1[Contact.NAME_GIVEN] = words[0];
							    pc.addStringArray(Contact.NAME, Contact.ATTR_NONE, t1);
							}
							break;
						case 1:
							if (((PIMList)list).isSupportedField(Contact.TEL)) pc.addString(Contact.TEL, Contact.ATTR_MOBILE, txt);
							break;
						case 2:
							if (((PIMList)list).isSupportedField(Contact.TEL)) pc.addString(Contact.TEL, Contact.ATTR_HOME, txt);
							break;
						case 3:
							if (((PIMList)list).isSupportedField(Contact.EMAIL)) pc.addString(Contact.EMAIL, Contact.ATTR_HOME, txt);
							break;
					}
				}
	
				// Searches the list for items matching the new contact; it is committed only when
				// no match is found, but the saved message is shown either way.
				enumeration = ((PIMList)list).items(pc);
				if (enumeration.hasMoreElements()) Log.log("found same contact", 2);
				else
				{
					Log.log("adding contact!", 2);
					// On envoie le nouveau contact dans la memoire
					pc.commit();
				}
	
				Log.sleep(200);

				MessageScreen.showMessage(MessageScreen.simpleScreen, Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
			}
			else MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.contactErrorIndex));
			((PIMList)list).close();
		}
		catch (Exception e){
                    // Any failure while opening the list or building and saving the contact is
                    // logged, and no message screen is shown.
                    Log.logException("EcranVCARD Exception",e);
               }
	}
}
