/*
 * Presents a four-field contact form (name, mobile, home phone, e-mail), optionally prefilled from
 * a vector, and saves it to the device contact list through the PIM API. Save stores the
 * back-screen choice and starts run() on a new thread; cancel sends code 1 and stores the same
 * choice. run() builds a contact from the field values, commits it only when no matching contact
 * already exists, and reports success or error through MessageScreen.
 */
package ralsavia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

import app.action.Registry;
import app.config.Localization;
import app.util.Log;

public final class VcardComposerForm extends Form implements Runnable, CommandListener {
	private TextField nameField;
	private TextField mobileField;
	private TextField emailField;
	private Command saveCommand;
	private Command cancelCommand;
	private TextField homeField;
	private Vector vcardFields = null;

	public VcardComposerForm(Vector fields) {
		super(Localization.getString(TagDecodeMidlet.vcardTitleKey));
		this.vcardFields = fields;
		try {
			this.buildFields();
		} catch (Exception e) {
			Log.logException("VCARDComposer", e);
		}
	}

	private void buildFields() {
		this.nameField = new TextField("Nom :", "", 30, TextField.INITIAL_CAPS_WORD);
		this.mobileField = new TextField("Mobile:", "", 30, TextField.PHONENUMBER);
		this.homeField = new TextField("Tel domicile:", "", 30, TextField.PHONENUMBER);
		this.emailField = new TextField("E-mail:", "", 30, TextField.EMAILADDR);
		// Values fill fields by position: 0 name, 1 mobile, 2 home, 3 e-mail; extra elements are
		// ignored, and a null or empty vector leaves all fields blank.
		if (this.vcardFields != null && this.vcardFields.size() != 0) {
			for (int i = 0; i < this.vcardFields.size(); i++) {
				String value = (String) this.vcardFields.elementAt(i);
				if (i == 0) {
					this.nameField.setString(value);
				} else if (i == 1) {
					this.mobileField.setString(value);
				} else if (i == 2) {
					this.homeField.setString(value);
				} else if (i == 3) {
					this.emailField.setString(value);
				}
			}
		}
		this.append(this.nameField);
		this.append(this.mobileField);
		this.append(this.homeField);
		this.append(this.emailField);
		this.saveCommand = new Command(Localization.getString(TagDecodeMidlet.saveLabelKey), Command.SCREEN, 0);
		this.cancelCommand = new Command(Localization.getString(Localization.backIndex), Command.SCREEN, 1);
		this.addCommand(this.saveCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.saveCommand) {
			// The back screen is "camera" whenever cameraCanvas2 exists, otherwise "code".
			Registry.setText("back_screen", TagDecodeMidlet.cameraCanvas2 != null ? "camera" : "code");
			// Saving runs on a separate thread so PIM access happens outside this command
			// callback.
			new Thread(this).start();
		} else if (command == this.cancelCommand) {
			MainActionHandler.sendCode(1);
			Registry.setText("back_screen", TagDecodeMidlet.cameraCanvas2 != null ? "camera" : "code");
		}
	}

	public final void run() {
		try {
			// Opens the PIM contact list in read-write mode.
			ContactList contactList = (ContactList) PIM.getInstance().openPIMList(1, 3);
			PIMItem contact = contactList.createContact();
			// Sized by the list for the structured NAME field; elements the list does not support
			// stay null.
			String[] structuredValues = new String[contactList.stringArraySize(106)];
			String fullName = this.nameField.getString();
			if (contactList.isSupportedField(105)) {
				contact.addString(105, 0, this.nameField.getString());
			}
			String[] nameParts = Log.split(fullName, " ");
			// The structured name is written only for two or more space-separated words: "Jean
			// Dupont" gives family "Dupont" and given "Jean"; any third word is dropped.
			if (nameParts.length > 1) {
				if (contactList.isSupportedArrayElement(106, 0)) {
					structuredValues[0] = nameParts[1];
				}
				if (contactList.isSupportedArrayElement(106, 1)) {
					structuredValues[1] = nameParts[0];
				}
				contact.addStringArray(106, 0, structuredValues);
			}
			// Mobile and home numbers both need TEL support and are told apart by the mobile and
			// home attributes.
			if (contactList.isSupportedField(115)) {
				contact.addString(115, 16, this.mobileField.getString());
			}
			if (contactList.isSupportedField(115)) {
				contact.addString(115, 8, this.homeField.getString());
			}
			if (contactList.isSupportedField(103)) {
				contact.addString(103, 8, this.emailField.getString());
			}
			// The new contact serves as a matching template; any match counts as a duplicate, so
			// nothing is committed, yet the saved message still shows.
			Enumeration items = contactList.items(contact);
			if (items.hasMoreElements()) {
				Log.log("found same contact", 2);
			} else {
				Log.log("adding contact!", 2);
				contact.commit();
			}
			Log.sleep(200);
			MessageScreen.showMessage(MessageScreen.simpleScreen, Localization.getString(TagDecodeMidlet.contactSavedIndex));
		} catch (Exception e) {
			Log.logException("Exception", e);
			MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.contactErrorIndex));
		}
	}
}
