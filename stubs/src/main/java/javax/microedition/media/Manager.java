/* Replacement of MicroEmulator 2.0.4's javax.microedition.media.Manager (stubs.jar goes ahead of the emulator jar on
   the class path). It keeps the emulator's members and behaviour: its WAV/AU/MP3 and MIDI players on the host's sound
   device. It adds what the phone has and the emulator lacks (its createPlayer(String) returned null):
   the camera, capture:// (CapturePlayer), and a stand-in player (StandInPlayer) for file:// and http:// locators and
   for the content the emulator cannot play, or cannot open without a sound device. */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

	private static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/mp3",
			"audio/midi", "audio/amr", "audio/3gpp", "audio/mp4", "video/3gpp", "video/mp4", "video/x-mjpeg" };

	public static String[] getSupportedContentTypes(String protocol) {
		return (String[]) CONTENT_TYPES.clone();
	}

	public static String[] getSupportedProtocols(String content_type) {
		return new String[] { "capture", "file", "http", "https" };
	}

	/** capture://... : the camera; file://, http://, https://: the media read from there; other locators: null. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (locator.startsWith("capture://")) {
			return new CapturePlayer(locator);
		}
		if (locator.startsWith("file://") || locator.startsWith("http://") || locator.startsWith("https://")) {
			return new StandInPlayer(locator, null, null);
		}
		return null;
	}

	/** The type may be null: the content tells it. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		byte[] content = StandInPlayer.readAll(stream);
		try {
			if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
				SampledAudioPlayer audPlayer = new SampledAudioPlayer();
				if (audPlayer.open(new ByteArrayInputStream(content), type)) {
					MIDletBridge.addMediaPlayer(audPlayer);
					return audPlayer;
				}
			} else if ("audio/midi".equals(type)) {
				MidiAudioPlayer midiPlayer = new MidiAudioPlayer();
				if (midiPlayer.open(new ByteArrayInputStream(content), type)) {
					MIDletBridge.addMediaPlayer(midiPlayer);
					return midiPlayer;
				}
			}
		} catch (RuntimeException e) {
			// no sound device on this host ("No line matching interface Clip"): the stand-in plays it
		}
		return new StandInPlayer(null, content, type);
	}
}
