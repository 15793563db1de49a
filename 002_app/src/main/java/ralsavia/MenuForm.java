/*
 * Builds and runs the application's main list menu on top of InfoScreen. The constructor sizes
 * rows from the item font and prepares a selection banner, buildCommands fills the entries from
 * localized labels, and paintItem and drawContent draw them with a proportional scrollbar. Each
 * entry pairs a visible label with a fixed value string, and onItemSelected dispatches on that
 * value rather than on the label or position. onCommand routes the two handled key codes either to
 * exit handling or to the selected entry, and refresh rebuilds the entries from current
 * localization.
 */
package ralsavia;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui.menu.InputField;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.HelpScreen;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;

public final class MenuForm extends InfoScreen
{

	/**
	 * Width of the scrollbar in pixels; it is also subtracted from the banner width so the
	 * highlight stops short of the scrollbar column.
	 */
	private int margin = 6;
	private AppImage _banner = null;
	/**
	 * Row pitch in pixels, shared by the constructor and drawScrollbar, which multiplies it by the
	 * visible row count to get the track height.
	 */
	private int yoffset = 0;

	public MenuForm()
	{
		super("Menu");
		// Starts as font height plus 5, and the banner is sized from this value before row spacing
		// is added, so with a 15-pixel font the banner is 22 pixels tall.
		yoffset = TagDecodeMidlet.itemFont.font.getHeight() + 5;

		// Either a flat image in the theme color with the configured alpha or a bundled picture
		// scaled to the same size; both come out screenWidth - margin - 5 wide.
		if (Localization.getBoolean(TagDecodeMidlet.colorBannerKey))
			_banner = ImageUtil.createColorImage(ScreenLayout.screenWidth - margin - 3 - 2, yoffset + 2, TagDecodeMidlet.themeColor, true, Localization.getInt(TagDecodeMidlet.bannerAlphaKey));
		else
		{
			_banner = TagDecodeMidlet.loadImage("/bandeau_select.png");
			_banner = ImageUtil.scaleImage(_banner, ScreenLayout.screenWidth - margin - 3 - 2, yoffset + 2);
		}

		setSelectionImage(_banner);

		// Row spacing goes into the row height but not into the banner: with font 15 and spacing
		// 4, rows are 24 pixels apart and the banner covers 22 of them.
		yoffset += Localization.getInt(TagDecodeMidlet.rowSpacingKey);
		setRowHeight(yoffset);
		setTextX(10);

		resetItemOffset(0);

		setLeftLabel(Localization.getString(Localization.selectIndex));
		setRightLabel(Localization.getString(Localization.backIndex));

		buildCommands();
	}

	/**
	 * Ignores the supplied font and width and always draws with the shared item font, moving the
	 * text down by a configured offset within the row.
	 */
	public final void paintItem(Painter g, int x, int y, int i, int w, FontWrapper font)
	{
		String txt = getText(i);
		g.setFont(TagDecodeMidlet.itemFont);
		g.drawString(txt, x, y + Localization.getInt(TagDecodeMidlet.itemTextOffsetKey), 0);
	}

	public final void onItemSelected(int index)
	{
		// The value string, not the label, decides the action, so translated labels never affect
		// dispatch; a value that matches none of the branches does nothing.
		String code = getValue(index);

		// traitement des entres du menu
		if (code.compareTo("code") == 0)
		{
			TagDecodeMidlet.captureMode = "code";
			// back_screen names the screen to return to and is written before the action runs; the
			// history, exit and debug branches leave it unchanged.
			Registry.setText("back_screen", "Menu");
			(new Action(6, "code")).execute();
		}
		else
		{
			if (code.compareTo("histo") == 0)
			{
				// The history branch sets the capture mode to "video", unlike the code entry, then
				// builds a fresh HistoryList, loads its records and refreshes it.
				TagDecodeMidlet.captureMode = "video";
				HistoryList dataHisto = new HistoryList();
				dataHisto.listRecords();
				dataHisto.refresh();
			}
			else
			{
				if (code.compareTo("send") == 0)
				{
					Registry.setText("back_screen", "Menu");
					// The input form opens only when networking is allowed, but back_screen is
					// written either way.
					if (TagDecodeMidlet.isNetworkAllowed())
					{
						InputField sendForm = new InputField(Localization.getString(TagDecodeMidlet.sendFormTitleKey), null, 20, 3, "iform");
						sendForm.submitAction = new Action(0, 103, "");
						sendForm.cancelAction = new Action(0, 104, "");
						sendForm.show();
					}
				}
				else
				{
					if (code.compareTo("update") == 0)
					{
						// Here back_screen is written only when networking is denied; when it is
						// allowed, the update URL is opened, and a second action with code 5
						// follows if the exit-after-update setting is on.
						if (TagDecodeMidlet.isNetworkAllowed())
						{
							String appx = TagDecodeMidlet.buildUrl(Localization.getString(TagDecodeMidlet.updateUrlKey), null); // NON-TRADUISIBLE
							(new Action(1, appx)).execute();
							if (Localization.getBoolean(TagDecodeMidlet.exitAfterUpdateKey))
							{
								(new Action(5, "")).execute();
							}
						}
						else			
							Registry.setText("back_screen", "Menu");	
					}
					else
					{
						if (code.compareTo("param") == 0)
						{
							Registry.setText("back_screen", "Menu");
							ParameterForm settingsScreen = new ParameterForm();
							Log.getDisplay().setCurrent(settingsScreen);
						}
						else
						{
							if (code.compareTo("help") == 0)
							{
								Registry.setText("back_screen", "Menu");
								// The help screen is fetched from the registry under "help1" and
								// given its text and scroll color before the action that shows it
								// runs.
								HelpScreen helpScreen = (HelpScreen) Registry.getValue("help1");
								helpScreen.setHelpText(TagDecodeMidlet.helpText);
								helpScreen.setScrollColor(TagDecodeMidlet.helpScrollColor);
								(new Action(6, "help1")).execute();
							}
							else
							{
								if (code.compareTo("about") == 0)
								{
									Registry.setText("back_screen", "Menu");
									MessageScreen.showMessage(MessageScreen.textScreen, "");
								}
								else
								{
									if (code.compareTo("exit") == 0)
										MainActionHandler.sendCode(106);
									else
									{
										// This entry and "info" are added only in debug mode, see
										// buildCommands.
										if (code.compareTo("user-agent") == 0) // NON TRADUISIBLE
										{
									        (new UserAgentShowThread(this)).start(); 
									    }
										else
										{
											if (code.compareTo("info") == 0) // NON TRADUISIBLE
												(new Action(0, 105, "")).execute();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	public final void onCommand(int keyCode)
	{
		// Key code -5001 never selects anything; it sends 108 or 107 depending on the confirm-exit
		// setting. Key code -5002 activates the highlighted entry, and the size() guard keeps an
		// empty list from being indexed.
		if (keyCode == -5001)
		{
			if (Localization.getBoolean(TagDecodeMidlet.confirmExitKey))
				MainActionHandler.sendCode(108);
			else
				MainActionHandler.sendCode(107);	
		}
		else 
			if (keyCode == -5002 && size() != 0)
				onItemSelected(getSelectedIndex());
	}
	
	public final void drawContent(Painter g)
	{
		// The base content is painted first so the title and scrollbar are drawn on top of it.
		super.drawContent(g);
		
		g.drawString(Localization.getString(TagDecodeMidlet.titleKey), 5, TagDecodeMidlet.titleY, 0);
		g.setColor(0xFF000000);
		// process a draw Scrollbar
		drawScrollbar(g);
	}

	private void drawScrollbar(Painter g)
	{
		int scrollBarWidth = margin;

		// ajout de la Scrollbar
		int n = getVisibleRows();
		int J = size();
		// The scrollbar appears only when some entries are hidden; with zero entries this guard
		// also keeps the division below from dividing by zero.
		if (J != 0 && n < J)
		{
			// Track height k is the visible rows times the row pitch, and the thumb height l is k
			// / J rounded down. With n = 4, yoffset = 20 and J = 6: k = 80, l = 13, j2 = 78, so
			// the 2 lost pixels go into k2 and the thumb is drawn 15 tall.
			int k = n * yoffset;
			int l = k / J;
			int i2 = getSelectedIndex() * l;
			int j2 = l * size();
			int k2 = 0;
			if (j2 != k)
			{
				// Adding the rounding remainder lets the thumb reach the track bottom on the last
				// entry: index 5 gives i2 = 65, and 65 + 15 = 80.
				k2 = k - j2;
			}
			g.setColor(TagDecodeMidlet.themeColor);
			int scrollBarHeight = l;
			// The track starts 5 pixels below the header image, and its x position, margin + 3
			// from the right edge, lies in the strip the banner width leaves free.
			int i3 = ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 5;
			g.drawRect(ScreenLayout.screenWidth - (margin + 3), i3, scrollBarWidth, k);
			g.fillRect(ScreenLayout.screenWidth - (margin + 3), i3 + i2, scrollBarWidth, scrollBarHeight + k2);
		}
	}
	
	public final void refresh()
	{
		super.refresh();
		// Entries are cleared before rebuilding, or each refresh would append a second copy;
		// rebuilding also rereads every label and the operator setting.
		clearEntries();
		buildCommands();
	}

	private void buildCommands()
	{
		// The trimmed operator string picks the entry order: for the second recognized value,
		// settings moves up to second place, while the first value and any unrecognized value give
		// the same default order.
		String oper = Localization.getString(TagDecodeMidlet.operatorIndex).trim();
		
		if (oper.compareTo("orange") == 0) // NON TRADUISIBLE
		{
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.sendLabelKey), "send"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about"); // NON TRADUISIBLE
			addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit"); // NON TRADUISIBLE
		}
		else
			if (oper.compareTo("sfr") == 0) // NON TRADUISIBLE
			{
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.sendLabelKey), "send"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit"); // NON TRADUISIBLE
			}
			else
			{
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.sendLabelKey), "send"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about"); // NON TRADUISIBLE
				addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit"); // NON TRADUISIBLE
			}
		
		// Debug mode appends two extra entries with fixed, untranslated labels after the exit
		// entry.
		if (TagDecodeMidlet.debugMode)
		{
			addEntryWithDescription(null, "User-Agent", "user-agent");
			addEntryWithDescription(null, "Image & Info", "info");
		}
	}
}
