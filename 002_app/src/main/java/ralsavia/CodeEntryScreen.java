/*
 * Collects a numeric code of up to 16 digits in the static inputCode and draws it in a box near
 * the bottom of the screen. On confirm it normalizes the code to 16 digits and passes it to
 * codeParser.parse. Confirm comes either from command -5002 or from the centre key. If soundState
 * is "NONE", a ParameterForm opens instead. If uuid is "NONE", pendingMode is set before the code
 * is submitted. Because inputCode is static, typed digits stay between instances of the screen
 * until command 10 clears them.
 */
package ralsavia;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.Renderable;
import app.ui2.ScreenLayout;
import app.util.Log;
import javax.microedition.lcdui.Graphics;

public final class CodeEntryScreen extends BaseScreen implements Renderable {
	private FontWrapper inputBox;
	private int margin;
	private int fieldY;
	private AppImage tagIcon = null;
	public static String inputCode = "";

	public CodeEntryScreen() {
		super("code");
		this.tagIcon = TagDecodeMidlet.loadImage("/mtag.png");
		this.setForeColor(TagDecodeMidlet.foregroundColor);
		this.addHeader(TagDecodeMidlet.headerTitle);
		// The label sits below the header image and tag icon. On 'S' screens this margin is
		// replaced by one at mid-height plus 12.
		this.setMargins(0, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + this.tagIcon.image.getHeight() + 10, 17);
		this.setText(Localization.getString(TagDecodeMidlet.codeLabelKey));
		int fontSize = 0;
		if (TagDecodeMidlet.getScreenSize() == 'S') {
			fontSize = 8;
			this.setMargins(0, ScreenLayout.contentTop + ScreenLayout.innerHeight / 2 + 12, 17);
		}
		// Big format sets 16 even on 'S' screens; otherwise the size stays 0 or 8.
		if (Localization.getBoolean(Localization.bigFormatIndex)) {
			fontSize = 16;
		}
		this.inputBox = FontWrapper.create(0, 1, fontSize);
		// fieldY is measured up from the bottom of the screen: the configured offset plus the
		// footer height plus one line of the input font. drawContent subtracts it from
		// screenHeight.
		this.fieldY = Localization.getInt(TagDecodeMidlet.inputOffsetKey) + ScreenLayout.footerHeight + this.inputBox.font.getHeight();
		this.margin = Localization.getInt(TagDecodeMidlet.inputMarginKey);
		this.setLabels(Localization.getString(Localization.confirmIndex), Localization.getString(Localization.backIndex));
	}

	public final void onCommand(int selectType) {
		if (selectType == -5002) {
			Registry.setText("back_screen", "code");
			TagDecodeMidlet.captureMode = "code";
			// Only the command path checks isReady; the centre-key path in handleSoftKey submits
			// without this check.
			if (!TagDecodeMidlet.isReady()) {
				return;
			}
			if (TagDecodeMidlet.soundState.compareTo("NONE") == 0) {
				ParameterForm configForm = new ParameterForm();
				Log.getDisplay().setCurrent(configForm);
			} else if (TagDecodeMidlet.uuid.compareTo("NONE") == 0) {
				CodeParser.pendingMode = true;
				submitCode();
			} else {
				submitCode();
			}
		} else if (selectType == -5001) {
			Action menuAction = new Action(6, "Menu");
			menuAction.execute();
		} else if (selectType == 10) {
			inputCode = "";
		}
	}

	/**
	 * Returns true when a digit or LEFT is consumed. The centre key always ends in false, whether
	 * it opens the form or submits.
	 */
	public final boolean handleSoftKey(int keyCode) {
		int action = this.getGameAction(keyCode);
		if (keyCode == BaseCanvas.keyCenterButton) {
			Registry.setText("back_screen", "code");
			if (TagDecodeMidlet.soundState.compareTo("NONE") == 0) {
				ParameterForm configForm = new ParameterForm();
				Log.getDisplay().setCurrent(configForm);
				return false;
			}
			if (TagDecodeMidlet.uuid.compareTo("NONE") == 0) {
				CodeParser.pendingMode = true;
				submitCode();
			} else {
				submitCode();
			}
		} else {
			if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
				// A 17th digit is ignored but still consumed, so the key does not pass on.
				if (inputCode.length() < 16) {
					inputCode = new StringBuffer().append(inputCode).append(BaseCanvas.keyToDigitChar(keyCode)).toString();
					this.repaint();
				}
				return true;
			}
			// LEFT deletes the last digit, for example "123" becomes "12". An empty code stays
			// empty, and the screen repaints anyway.
			if (action == LEFT) {
				int codeLength = inputCode.length();
				if (codeLength > 0) {
					if (codeLength == 1) {
						inputCode = "";
					} else {
						inputCode = inputCode.substring(0, codeLength - 1);
					}
				}
				this.repaint();
				return true;
			}
		}
		return false;
	}

	public final void drawContent(Painter painter) {
		super.drawContent(painter);
		painter.drawString(Localization.getString(TagDecodeMidlet.codeHintKey), 5, TagDecodeMidlet.noticeY, 0);
		painter.drawImage(this.tagIcon, (ScreenLayout.screenWidth - this.tagIcon.image.getWidth()) / 2, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight(), 0);
		painter.setColor(-1);
		// The box top is at screenHeight - fieldY - 4 and its height is the font height plus 3.
		// The text drawn below starts 3 pixels under the box top.
		painter.fillRect(this.margin, ScreenLayout.screenHeight - this.fieldY - 4, ScreenLayout.screenWidth - 2 * this.margin, this.inputBox.font.getHeight() + 3);
		painter.setColor(-4737097);
		painter.drawRect(this.margin, ScreenLayout.screenHeight - this.fieldY - 4, ScreenLayout.screenWidth - 2 * this.margin, this.inputBox.font.getHeight() + 3);
		painter.setFont(this.inputBox);
		if (inputCode == null) {
			inputCode = "";
		}
		painter.setColor(TagDecodeMidlet.foregroundColor);
		painter.drawString(inputCode, this.margin + 2, ScreenLayout.screenHeight - this.fieldY - 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The returned code is ignored by both callers. An empty string fails the length check, so it
	 * shows the short-code message, not the empty-code one.
	 */
	private static String submitCode() {
		String resultCode;
		resultCode = null;
		if (inputCode == null) {
			MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.emptyCodeKey));
		} else if (inputCode.length() < 3) {
			MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.shortCodeKey));
		} else {
			// expand the two-digit prefix, then pad with zeros to 16 digits
			String prefix = inputCode.substring(0, 2);
			String digits = inputCode.substring(2);
			// Prefixes "51" to "60" become three digits; any other prefix is kept as typed. For
			// example, "5712345" gives prefix "574" and digits "12345", which is padded to
			// "5740000000012345".
			if (prefix.compareTo("51") == 0) {
				prefix = Integer.toString(511);
			} else if (prefix.compareTo("52") == 0) {
				prefix = Integer.toString(521);
			} else if (prefix.compareTo("53") == 0) {
				prefix = Integer.toString(531);
			} else if (prefix.compareTo("54") == 0) {
				prefix = Integer.toString(541);
			} else if (prefix.compareTo("55") == 0) {
				prefix = Integer.toString(551);
			} else if (prefix.compareTo("56") == 0) {
				prefix = Integer.toString(561);
			} else if (prefix.compareTo("57") == 0) {
				prefix = Integer.toString(574);
			} else if (prefix.compareTo("58") == 0) {
				prefix = Integer.toString(581);
			} else if (prefix.compareTo("59") == 0) {
				prefix = Integer.toString(591);
			} else if (prefix.compareTo("60") == 0) {
				prefix = Integer.toString(601);
			}
			int digitCount = digits.length();
			// For example, 15 typed digits leave 13 after the prefix; 3 + 13 = 16 is not over 16,
			// so the expanded prefix is kept.
			if (prefix.length() + digitCount > 16) {
				// a full 16-digit code is kept as typed
				prefix = inputCode.substring(0, 2);
			}
			// Zeros go between the prefix and the remaining digits until the total is 16. When the
			// prefix already fills its share, the loop does not run.
			while (prefix.length() < 16 - digitCount) {
				prefix = new StringBuffer().append(prefix).append("0").toString();
			}
			resultCode = new StringBuffer().append(prefix).append(digits).toString();
			TagDecodeMidlet.codeParser.parse(resultCode);
		}
		return resultCode;
	}
}
