/*
 * Presents an editable SMS text prefilled with the given string. On send, the edited text is
 * handed to CodeParser.payload before code 22 is sent; back sends code 1 instead. Both commands
 * set back_screen to "camera" when cameraCanvas2 exists and to "code" otherwise.
 */
package ralsavia;

import app.config.Localization;
import app.action.Registry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SmsForm extends Form implements CommandListener
{

	private TextField inputField;
	private Command sendCommand;
	private Command cancelCommand;
	private String initialText;

	public SmsForm(String text)
	{
		super("SMS");
		initialText = text;

		try
		{
			// The field accepts at most 160 characters of any kind; if the constructor throws, the
			// stack trace is printed and the form may be left without its field or commands.
			inputField = new TextField(Localization.getString(TagDecodeMidlet.smsTextLabelKey), initialText, 160, TextField.ANY);
			append(inputField);

			sendCommand = new Command(Localization.getString(TagDecodeMidlet.smsSendLabelKey), Command.SCREEN, 0);
			cancelCommand = new Command(Localization.getString(Localization.backIndex), Command.SCREEN, 1);

			addCommand(sendCommand);
			addCommand(cancelCommand);

			setCommandListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == sendCommand)
		{
			Registry.setText("back_screen", TagDecodeMidlet.cameraCanvas2 != null ? "camera" : "code");
			CodeParser.payload = inputField.getString();
			MainActionHandler.sendCode(22);
		}
		else
		{
			if (command == cancelCommand)
			{
				// Unlike the send branch, this one writes back_screen only after sendCode returns.
				MainActionHandler.sendCode(1);
				Registry.setText("back_screen", TagDecodeMidlet.cameraCanvas2 != null ? "camera" : "code");
			}
		}
	}
}
