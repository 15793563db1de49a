/*
 * On its own thread, shows the wait message on the blank screen, pauses, then sends code 107.
 */
package ralsavia;

import app.config.Localization;
import app.util.Log;

final class SendingThread extends Thread {
	SendingThread(MainActionHandler main) {
	}

	public final void run() {
		MessageScreen.showMessage(MessageScreen.blankScreen, Localization.getString(TagDecodeMidlet.waitMessageKey));
		Log.sleep(100);
		MainActionHandler.sendCode(107);
	}
}
