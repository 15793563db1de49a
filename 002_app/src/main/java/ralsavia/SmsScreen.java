/*
 * Shows a title text with commands to send or edit the SMS. Commands -5001 and -5002 call
 * MainActionHandler.sendCode with 1 and 22. Menu item 2 opens an SmsForm on the payload captured
 * when the screen was built.
 */
package ralsavia;

import app.action.Registry;
import app.config.Localization;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.util.Log;

public final class SmsScreen extends BaseScreen {
	/**
	 * Copied from CodeParser.payload in the constructor, so later changes to the payload are not
	 * seen by this screen.
	 */
	private String target = null;

	public SmsScreen(String title) {
		super("ecransms");
		this.target = CodeParser.payload;
		setRightLabel(Localization.getString(Localization.backIndex));
		setLeftLabel(Localization.getString(TagDecodeMidlet.smsSendLabelKey));
		addMenuItem(2, -9999999, Localization.getString(TagDecodeMidlet.editLabelIndex), true);
		setMargins(5, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 10, 20);
		addHeader(TagDecodeMidlet.headerTitle);
		setText(title);
	}

	public final void drawContent(Painter painter) {
		super.drawContent(painter);
		painter.drawString(Localization.getString(TagDecodeMidlet.smsHintKey), 5, TagDecodeMidlet.noticeY, 0);
	}

	public final void onCommand(int keyCode) {
		if (keyCode == -5001) {
			MainActionHandler.sendCode(1);
		} else if (keyCode == -5002) {
			MainActionHandler.sendCode(22);
		} else if (keyCode == 2) {
			// Records this screen name under back_screen before the form replaces the display.
			Registry.setText("back_screen", "ecransms");
			SmsForm smsForm = new SmsForm(this.target);
			Log.getDisplay().setCurrent(smsForm);
		}
	}
}
