/*
 * Shows a sprite animation with a localized message while a task is attached to the screen. The
 * static show method picks the case: type 3 builds an SMS sender for the parsed service and
 * payload, type 1 builds a ConnectTask with the parsed payload and code, and type 2 builds a
 * ConnectTask with an empty payload and zero. The constructor loads both animation strips, picks
 * the sprite for the type, registers the task with setFinishTask and then shows itself. The
 * screens it builds are kept in two static fields so that stopAll can reset their sprites.
 */
package ralsavia;

import javax.microedition.lcdui.game.Sprite;

import app.action.Action;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.Painter;
import app.sms.SmsSender;
import app.ui2.Anchor;
import app.ui2.ScreenLayout;
import mobile.kit.core.screen.SpriteScreen;
import app.util.TagAttributes;

public final class AnimationScreen extends SpriteScreen {
	private String message;
	private int margin = 5;
	private int topY = ScreenLayout.contentTop + 5;
	/**
	 * Holds the last type 1 or type 2 screen; it stays null until one is shown.
	 */
	private static AnimationScreen currentAnimation = null;
	/**
	 * Holds the last type 3 screen; it stays null until one is shown.
	 */
	private static AnimationScreen connectAnimation = null;
	/**
	 * Read once when the class loads, so a later change to this setting is not seen.
	 */
	private static boolean animationsEnabled = Localization.getBoolean(TagDecodeMidlet.animationsKey);

	/**
	 * Both strips are loaded for every type, even though only one sprite is used.
	 */
	private AnimationScreen(int animationType, String displayText, Runnable task) {
		super(true, "animation");
		super.setCommand(TagDecodeMidlet.backCommand);
		this.message = displayText;
		ScreenLayout.setBackgroundColor(-1);
		AppImage smsAnimImage = TagDecodeMidlet.loadImage("/anim_sms.png");
		AppImage cnxAnimImage = TagDecodeMidlet.loadImage("/anim_cnx.png");
		// each animation strip holds 5 frames side by side
		int smsFrameSize = smsAnimImage.image.getWidth() / 5;
		// Integer division gives the frame width; for example, a 200-pixel strip gives 40-pixel
		// frames. The frame height is the full image height.
		int cnxFrameSize = cnxAnimImage.image.getWidth() / 5;
		Sprite smsSprite = new Sprite(smsAnimImage.image, smsFrameSize, smsAnimImage.image.getHeight());
		Sprite cnxSprite = new Sprite(cnxAnimImage.image, cnxFrameSize, cnxAnimImage.image.getHeight());
		if (animationType == 3) {
			// The frame width is used to offset both axes; for example, innerWidth 176 and a
			// 40-pixel frame give x = 68.
			this.setSprite(smsSprite, (ScreenLayout.innerWidth - smsFrameSize) / 2, ScreenLayout.contentTop + (ScreenLayout.innerHeight - smsFrameSize) / 2);
		} else {
			this.setSprite(cnxSprite, (ScreenLayout.innerWidth - cnxFrameSize) / 2, ScreenLayout.contentTop + (ScreenLayout.innerHeight - cnxFrameSize) / 2);
		}
		this.setFinishTask(task);
		this.setListener(new Action(0, 100, ""));
		// The constructor displays the screen itself, so creating one is enough to show it.
		super.show();
	}

	public final void drawContent(Painter painter) {
		Anchor textBuffer = new Anchor();
		ScreenLayout.alignAnchor(0, true, textBuffer);
		painter.setFont(TagDecodeMidlet.bodyFont);
		painter.setColor(TagDecodeMidlet.foregroundColor);
		if (this.message != null && !TagDecodeMidlet.hideText) {
			// Text is split on "$" and wrapped to innerWidth minus both margins; for example, 176
			// - 10 = 166 pixels.
			TagAttributes.drawSplitText(this.message, "$", ScreenLayout.innerWidth - 2 * this.margin, TagDecodeMidlet.bodyFont, this.margin, this.topY, 20, painter);
		}
	}

	/**
	 * Any type other than 1, 2 or 3 does nothing.
	 */
	public static void show(int animationType) {
		if (animationType == 3) {
			SmsSender sender = new SmsSender(CodeParser.service, CodeParser.payload);
			// A sent SMS fires action 101 and a failed one fires action 102.
			sender.setSentListener(new Action(0, 101, ""));
			sender.setFailedListener(new Action(0, 102, ""));
			connectAnimation = new AnimationScreen(animationType, Localization.getString(TagDecodeMidlet.connectingKey), sender);
		} else if (animationType == 1) {
			// With animations off, the connect task runs on a bare thread with no screen, and
			// currentAnimation keeps its old value. Types 2 and 3 do not check this flag.
			if (!animationsEnabled) {
				new Thread(new ConnectTask(CodeParser.payload, CodeParser.code)).start();
				return;
			}
			ConnectTask connectTask = new ConnectTask(CodeParser.payload, CodeParser.code);
			currentAnimation = new AnimationScreen(animationType, Localization.getString(TagDecodeMidlet.waitMessageKey), connectTask);
		} else if (animationType == 2) {
			ConnectTask stopTask = new ConnectTask("", 0);
			currentAnimation = new AnimationScreen(animationType, Localization.getString(TagDecodeMidlet.waitMessageKey), stopTask);
		}
	}

	/**
	 * Each field is checked separately, because either may still be null when its type was never
	 * shown.
	 */
	public static void stopAll() {
		if (currentAnimation != null) {
			currentAnimation.resetSprite();
		}
		if (connectAnimation != null) {
			connectAnimation.resetSprite();
		}
	}
}
