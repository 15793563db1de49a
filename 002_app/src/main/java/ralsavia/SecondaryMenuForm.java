/*
 * Shows a three-entry secondary menu (help, update, about) built on MainMenuScreen and dispatches
 * selections by each entry's value string, recording in the registry which screen the next one
 * should return to.
 */
package ralsavia;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui2.HelpScreen;

/**
 * Displays the secondary menu screen with help, update, and about options.
 */
public final class SecondaryMenuForm extends MainMenuScreen
{

	public SecondaryMenuForm(MainMenuScreen previous, String tileset)
	{
		super(tileset);
		setRightLabel(Localization.getString(Localization.backIndex));
	}

	protected final void buildMenu()
	{
		addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help"); // NON TRADUISIBLE
		addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update"); // NON TRADUISIBLE
		addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about"); // NON TRADUISIBLE
	}

	public final void onItemSelected(int id)
	{
		String s = getValue(id);
		if (s.compareTo("help") == 0) // NON TRADUISIBLE
		{
			// Help and about set back_screen to "Menu2", while the update branch with networking
			// denied writes "Menu" instead.
			Registry.setText("back_screen", "Menu2"); // NON TRADUISIBLE
			HelpScreen helpscreen = (HelpScreen) Registry.getValue("help1"); // NON
			// TRADUISIBLE
			helpscreen.setHelpText(TagDecodeMidlet.helpText);
			helpscreen.setScrollColor(TagDecodeMidlet.helpScrollColor);
			(new Action(6, "help1")).execute(); // NON
			// TRADUISIBLE
		}
		else if (s.compareTo("update") == 0) // NON TRADUISIBLE
		{
			if (TagDecodeMidlet.isNetworkAllowed())
			{
				// When networking is allowed, back_screen is left unchanged, the update URL is
				// opened, and an action with code 5 follows if exit-after-update is set.
				String url = TagDecodeMidlet.buildUrl(Localization.getString(TagDecodeMidlet.updateUrlKey), null); // NON
				// TRADUISIBLE
				(new Action(1, url)).execute();
				if (Localization.getBoolean(TagDecodeMidlet.exitAfterUpdateKey))
				{
					(new Action(5, "")).execute();
				}
			}
			else
				Registry.setText("back_screen", "Menu");
		}
		else if (s.compareTo("about") == 0) // NON TRADUISIBLE
		{
			Registry.setText("back_screen", "Menu2");
			MessageScreen.showMessage(MessageScreen.textScreen, ""); // NON TRADUISIBLE
		}
	}

	public final void onCommand(int key)
	{
		// Key -5001 sets back_screen to "Menu" before sending code 1, and -5002 selects the
		// highlighted entry only when the list is not empty.
		if (key == -5001)
		{
			Registry.setText("back_screen", "Menu");
			MainActionHandler.sendCode(1);
		}
		else
			if (key == -5002 && size() != 0)
			{
				onItemSelected(getSelectedIndex());
			}
	}
}
