/*
 * Fetches the configured user-agent URL on a separate fetcher thread, using the configured
 * timeout. It logs the body at level 2 and shows it in a TextPanel with the accent colour, a back
 * label and the back command. The constructor keeps nothing from its MainMenuScreen argument.
 */
package ralsavia;

import app.action.Action;
import app.config.Localization;
import app.net.HttpFetcher;
import app.ui2.ScreenLayout;
import app.ui2.TextPanel;
import app.util.Log;

final class UserAgentThread extends Thread {
	UserAgentThread(MainMenuScreen form) {
	}

	public final void run() {
		HttpFetcher fetcher = new HttpFetcher(Localization.getString(TagDecodeMidlet.userAgentUrlKey),
				Localization.getInt(TagDecodeMidlet.timeoutKey));
		Thread fetchThread = new Thread(fetcher);
		fetchThread.start();
		String content = new String(fetcher.getBody());
		Log.log(content, 2);
		TextPanel panel = new TextPanel(true, "User Agent");
		panel.setText(content);
		panel.setMargins(5, ScreenLayout.contentTop + 10, 17);
		panel.setForeColor(TagDecodeMidlet.accentColor);
		panel.setLabels("", Localization.getString(Localization.backIndex));
		// Maps key -5001 to action type 6 labelled "Menu", the same mapping the menu screen's
		// thread uses.
		panel.addAction(-5001, new Action(6, "Menu"));
		panel.setCommand(TagDecodeMidlet.backCommand);
		panel.show();
	}
}
