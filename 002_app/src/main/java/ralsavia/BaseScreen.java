/*
 * Base text panel for the app's screens. It sets the back command, header height, fonts, colours,
 * border, padding and key hint, and draws the header image. Subclasses call drawContent here first
 * and then draw on top, with the accent colour and small font already set.
 */
package ralsavia;

import app.config.Localization;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.ui2.TextPanel;
import javax.microedition.lcdui.Graphics;

public class BaseScreen extends TextPanel {
	public BaseScreen(String screenName) {
		super(true, screenName);
		super.setCommand(TagDecodeMidlet.backCommand);
		this.addHeader("$");
		this.setForeColor(TagDecodeMidlet.foregroundColor);
		// The header covers contentTop plus the header image height plus 6 pixels of gap.
		this.setHeaderHeight(ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 6);
		super.setLabelFont(TagDecodeMidlet.labelFont);
		super.setLabelColor(-1);
		super.setBorderColor(-4473925);
		super.setShadowColor(-3355444);
		super.setBorderWidth(1);
		super.setTextAnchor(64);
		super.setPadding(8);
		// Big format drops the 8-pixel padding set just above.
		if (Localization.getBoolean(Localization.bigFormatIndex)) {
			super.setPadding(0);
		}
		super.setRounded(true);
		super.setFrameColor(-4473925);
		super.setShadowEnabled(false);
		super.setLineSpacing(2);
		super.setScrollable(false);
		super.setOffset(0);
		super.setPanelColor(-1);
		// key hint letter depends on the device type
		super.setKeyHint(82);
		// Any screen size other than S, T or L keeps the default hint of 82.
		char deviceType = TagDecodeMidlet.getScreenSize();
		if (deviceType == 'S') {
			super.setKeyHint(78);
		} else if (deviceType == 'T') {
			super.setKeyHint(65);
		} else if (deviceType == 'L') {
			super.setKeyHint(70);
		}
	}

	/**
	 * Leaves the accent colour and small font selected on the painter for the subclass that draws
	 * after it.
	 */
	public void drawContent(Painter painter) {
		painter.drawImage(TagDecodeMidlet.headerImage, 0, ScreenLayout.contentTop, Graphics.TOP | Graphics.LEFT);
		painter.setColor(TagDecodeMidlet.accentColor);
		painter.setFont(TagDecodeMidlet.smallFont);
	}
}
