/*
 * Shows each value line of a vCard text as a list entry, with header height, colors and scrolling
 * fixed in the constructor. Selecting an entry whose text, with spaces removed, is all numeric
 * runs an action of type 4 with that number; other entries pass key code 5 to handleKey. Command
 * -5001 clears the entered code and sends code 1.
 */
package ralsavia;

import app.action.Action;
import app.config.Localization;
import app.ui2.Screen;
import app.ui2.ScreenLayout;
import app.util.Log;
import app.util.TagAttributes;

public final class VcardListScreen extends Screen {
	private StringBuffer vcardText;

	public VcardListScreen(String vcard) {
		super(true, null, null, "vcardlist");
		this.vcardText = new StringBuffer(vcard);
		Log.log(new StringBuffer().append("VcardList.VcardList(): ").append(this.vcardText.toString()).toString(),
				2);
		setCommand(TagDecodeMidlet.backCommand);
		if (TagDecodeMidlet.headerImage != null) {
			// The header reserves room for the header image plus 6 pixels, or 5 pixels without an
			// image.
			setHeaderHeight(ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 6);
		} else {
			setHeaderHeight(ScreenLayout.contentTop + 5);
		}
		setTextX(10);
		setTopOffset(0);
		setLineSpacing(8);
		setSeparatorWidth(1);
		setScrollOffset(0);
		setHighlightColor(7443387);
		setTextColor(TagDecodeMidlet.accentColor);
		setSelectedColor(TagDecodeMidlet.accentColor);
		setWrapping(false);
		setCircular(true);
		setScrollbarVisible(true);
		setRowHeight(TagDecodeMidlet.listFont.font.getHeight());
		setRightLabel(Localization.getString(Localization.backIndex));
	}

	public final void loadItems() {
		// each "key:value" line of the vCard becomes an entry, until the "$" terminator
		String line = TagAttributes.readLine(this.vcardText);
		while (line.compareTo("$") != 0) {
			int colon = line.indexOf(":");
			if (colon > 0 && colon < line.length()) {
				String value = line.substring(colon + 1).trim();
				// Values of three characters or fewer, and "VCARD" in any case, are skipped:
				// "BEGIN:VCARD" and "VERSION:2.1" give nothing, while "N:Dupont;Jean" gives
				// "Dupont Jean".
				if (value.length() > 3 && value.toUpperCase().compareTo("VCARD") != 0) {
					this.addEntry(null, value.replace(';', ' ').trim());
				}
			}
			line = TagAttributes.readLine(this.vcardText);
		}
	}

	public final void onCommand(int key) {
		if (key == -5001) {
			CodeEntryScreen.inputCode = "";
			MainActionHandler.sendCode(1);
		}
	}

	public final void onItemSelected(int index) {
		String line = this.getText(index);
		String num = line.trim();
		// Strips every inner space, so "06 12 34" becomes "061234".
		while (num.indexOf(" ") > 0) {
			num = new StringBuffer().append(num.substring(0, num.indexOf(" "))).append(num.substring(num.indexOf(" ") + 1)).toString();
		}
		if (TagAttributes.isNumeric(num.trim())) {
			Action action = new Action(4, num);
			action.execute();
		} else {
			handleKey(this.getKeyCode(5));
		}
	}
}
