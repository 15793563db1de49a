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
			FirstTask ft = new FirstTask(this);
			firstTimer.schedule(ft, 200);

			secondTimer = new Timer();
			SecondTask st = new SecondTask(this);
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
			Dispatcher.dispatch(1);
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
