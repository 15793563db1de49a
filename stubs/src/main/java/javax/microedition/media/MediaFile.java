/* Stand-in for the phone's media decoders (MicroEmulator 2.0.4 plays only WAV/AU/MIDI through the host's sound
   device): reads from the content what a stand-in player needs, its format, duration, picture size and metadata. */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Formats: WAV, AU (javax.sound), MIDI, MP3 (duration from the first frame's bit rate; ID3v2 text frames and ID3v1 as
 * metadata), AMR (20 ms frames), MP4/3GP (the mvhd duration; a track with a width in tkhd makes it a video) and the
 * camera stand-in's recordings, Motion JPEG at one frame a second.
 */
final class MediaFile {

	private static final int[] MPEG1_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] AMR_FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

	final String type;
	/** microseconds */
	long duration = Player.TIME_UNKNOWN;
	boolean video;
	int width = 176;
	int height = 144;
	/** Motion JPEG: where each frame starts */
	int[] frames;
	/** metadata key -> value: title, author, album, composer, genre, track_number, date, comment, duration (ms) */
	final Hashtable keys = new Hashtable();

	MediaFile(byte[] b, String givenType) throws MediaException {
		String format = sniff(b);
		if (format == null) {
			throw new MediaException("unknown content" + (givenType == null ? "" : " for " + givenType));
		}
		try {
			if (format.equals("audio/x-wav") || format.equals("audio/basic")) {
				AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(b));
				duration = (long) (f.getFrameLength() * 1000000.0 / f.getFormat().getFrameRate());
			} else if (format.equals("audio/midi")) {
				duration = MidiSystem.getSequence(new ByteArrayInputStream(b)).getMicrosecondLength();
			} else if (format.equals("audio/mpeg")) {
				mp3(b);
			} else if (format.equals("audio/amr")) {
				int frames = 0;
				for (int at = 6; at < b.length; frames++) {
					at += 1 + AMR_FRAME_BYTES[(b[at] >> 3) & 15];
				}
				duration = frames * 20000L;
			} else if (format.equals("video/x-mjpeg")) {
				Vector starts = new Vector();
				for (int at = indexOf(b, "\u00ff\u00d8\u00ff", 0); at >= 0; at = indexOf(b, "\u00ff\u00d8\u00ff", at + 3)) {
					starts.addElement(new Integer(at));
				}
				frames = new int[starts.size()];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = ((Integer) starts.elementAt(i)).intValue();
				}
				duration = frames.length * 1000000L;
				video = true;
				java.awt.image.BufferedImage first = ImageIO.read(new ByteArrayInputStream(b));
				width = first.getWidth();
				height = first.getHeight();
			} else {
				mp4(b);
				format = video ? format : "audio/" + format.substring(6);
			}
		} catch (Exception e) {
			throw new MediaException("cannot read the " + format + " content: " + e);
		}
		type = givenType != null ? givenType : format;
		video |= type.startsWith("video/");
		if (duration != Player.TIME_UNKNOWN) {
			keys.put("duration", String.valueOf(duration / 1000));
		}
	}

	static String sniff(byte[] b) {
		if (starts(b, 0, "RIFF") && starts(b, 8, "WAVE")) {
			return "audio/x-wav";
		} else if (starts(b, 0, ".snd")) {
			return "audio/basic";
		} else if (starts(b, 0, "MThd")) {
			return "audio/midi";
		} else if (starts(b, 0, "#!AMR\n")) {
			return "audio/amr";
		} else if (starts(b, 4, "ftyp")) {
			return starts(b, 8, "3g") ? "video/3gpp" : "video/mp4";
		} else if (starts(b, 0, "\u00ff\u00d8\u00ff")) {
			return "video/x-mjpeg";
		} else if (starts(b, 0, "ID3") || b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0) {
			return "audio/mpeg";
		}
		return null;
	}

	private void mp3(byte[] b) throws UnsupportedEncodingException {
		int start = 0;
		if (starts(b, 0, "ID3")) {
			start = 10 + (((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f));
			id3v2(b, 10, Math.min(start, b.length), b[3]);
		}
		while (start + 4 < b.length && !((b[start] & 0xff) == 0xff && (b[start + 1] & 0xe0) == 0xe0)) {
			start++;
		}
		int end = b.length;
		if (b.length >= 128 && starts(b, b.length - 128, "TAG")) {
			end -= 128;
			id3v1(b, end);
		}
		int index = (b[start + 2] >> 4) & 15;
		int kbps = ((b[start + 1] >> 3) & 3) == 3 ? MPEG1_KBPS[index] : MPEG2_KBPS[index];
		// Every frame is taken to have the first frame's bit rate, so for a variable-bit-rate MP3
		// this duration can differ from the playing time a real decoder would report.
		duration = (end - start) * 8000L / kbps;
	}

	private void id3v2(byte[] b, int at, int end, int version) throws UnsupportedEncodingException {
		while (at + 10 <= end && b[at] != 0) {
			String id = new String(b, at, 4, "ISO-8859-1");
			int size = version >= 4 ? ((b[at + 4] & 0x7f) << 21) | ((b[at + 5] & 0x7f) << 14)
					| ((b[at + 6] & 0x7f) << 7) | (b[at + 7] & 0x7f) : int32(b, at + 4);
			String key = id.equals("TIT2") ? "title" : id.equals("TPE1") ? "author" : id.equals("TALB") ? "album"
					: id.equals("TCOM") ? "composer" : id.equals("TCON") ? "genre" : id.equals("TRCK") ? "track_number"
					: id.equals("TYER") || id.equals("TDRC") ? "date" : id.equals("COMM") ? "comment" : null;
			at += 10;
			if (key != null && size > 1 && at + size <= end) {
				String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
				int language = key.equals("comment") ? 3 : 0;
				String text = new String(b, at + 1 + language, size - 1 - language, charsets[b[at] & 3]);
				if (language > 0) {
					text = text.substring(text.indexOf('\0') + 1);
				}
				keys.put(key, trim(text));
			}
			at += size;
		}
	}

	private void id3v1(byte[] b, int at) throws UnsupportedEncodingException {
		String[] names = { "title", "author", "album", "date", "comment" };
		int[] lengths = { 30, 30, 30, 4, b[at + 125] == 0 ? 28 : 30 };
		int from = at + 3;
		for (int i = 0; i < names.length; from += lengths[i++]) {
			String value = trim(new String(b, from, lengths[i], "ISO-8859-1"));
			if (!keys.containsKey(names[i]) && value.length() > 0) {
				keys.put(names[i], value);
			}
		}
		if (b[at + 125] == 0 && b[at + 126] != 0 && !keys.containsKey("track_number")) {
			keys.put("track_number", String.valueOf(b[at + 126] & 0xff));
		}
	}

	private void mp4(byte[] b) {
		int i = indexOf(b, "mvhd", 0);
		if (i >= 0) {
			boolean v1 = b[i + 4] == 1;
			long scale = int32(b, v1 ? i + 24 : i + 16) & 0xffffffffL;
			long units = v1 ? ((long) int32(b, i + 28) << 32) | (int32(b, i + 32) & 0xffffffffL) : int32(b, i + 20) & 0xffffffffL;
			duration = units * 1000000L / scale;
		}
		for (int t = indexOf(b, "tkhd", 0); t >= 0 && !video; t = indexOf(b, "tkhd", t + 4)) {
			int at = b[t + 4] == 1 ? t + 92 : t + 80;
			if (at + 8 <= b.length && int32(b, at) >>> 16 > 0) {
				video = true;
				width = int32(b, at) >>> 16;
				height = int32(b, at + 4) >>> 16;
			}
		}
	}

	private static String trim(String s) {
		int end = s.indexOf('\0');
		return (end < 0 ? s : s.substring(0, end)).replace("\uFEFF", "").trim();
	}

	private static int int32(byte[] b, int at) {
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	private static boolean starts(byte[] b, int at, String s) {
		if (at < 0 || at + s.length() > b.length) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if ((b[at + i] & 0xff) != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(byte[] b, String s, int from) {
		for (int at = from; at + s.length() <= b.length; at++) {
			if (starts(b, at, s)) {
				return at;
			}
		}
		return -1;
	}
}
