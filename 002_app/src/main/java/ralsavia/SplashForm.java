/*
 * Shows a localized splash text with a back command. Construction starts two one-shot timers, one
 * running a ScanCancelTask after 200 ms and one running a TimeoutTask after 500 ms, each given
 * this form. The static getters let package code reach those timers for a given form.
 */
package ralsavia;

import java.util.Timer;

import app.config.Localization;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SplashForm extends Form implements CommandListener
{

	private Timer firstTimer;
	/**
	 * Stays null if construction fails before the second timer is created.
	 */
	private Timer secondTimer = null;
	private Command exitCommand = new Command(Localization.getString(Localization.backIndex), Command.BACK, 1);

	public SplashForm()
	{
		super("ralsavia");

		try
		{
			setCommandListener(this);
			addCommand(exitCommand);

			append(Localization.getString(TagDecodeMidlet.splashTextKey));

			firstTimer = new Timer();
			ScanCancelTask ft = new ScanCancelTask(this);
			firstTimer.schedule(ft, 200);

			secondTimer = new Timer();
			TimeoutTask st = new TimeoutTask(this);
			secondTimer.schedule(st, 500);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			MainActionHandler.sendCode(1);
		}
	}

	static Timer getFirstTimer(SplashForm palette)
	{
		return palette.firstTimer;
	}

	static Timer getSecondTimer(SplashForm palette)
	{
		return palette.secondTimer;
	}
}
