/* Stand-in for the operator's SMS network: replaces the empty sms:// handler of microemu-jsr-120 2.0.3 (its open()
   returns null) when stubs.jar is ahead of that jar on the class path. Sent messages are appended to the outbox file
   user.home/.microemulator/sms-outbox.txt, or the file named by -Dsms.outbox=FILE. */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("the stand-in network carries text messages only");
		}
		return new Text(address);
	}

	public int numberOfSegments(Message message) {
		String text = ((TextMessage) message).getPayloadText();
		return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
	}

	public Message receive() throws IOException {
		throw new IOException("no message arrives on the stand-in network");
	}

	/** Appends "date TAB address TAB text" (line breaks of the text as \n) to the outbox file. */
	public void send(Message message) throws IOException {
		String to = message.getAddress() != null ? message.getAddress() : address;
		String text = String.valueOf(((TextMessage) message).getPayloadText());
		String outbox = System.getProperty("sms.outbox");
		File file = outbox != null ? new File(outbox) : new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt");
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + to + "\t"
					+ text.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
		} finally {
			out.close();
		}
		System.out.println("SMS-STANDIN sent to " + to + ": " + text);
	}

	public void setMessageListener(MessageListener listener) throws IOException {
	}

	public void close() throws IOException {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;
		private final Date timestamp = new Date();

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
