/*
 * Turns a camera snapshot into a checked tag string. getImageToDecode takes the snapshot from
 * whichever camera canvas exists, or a bundled image when the application property asks for it,
 * and scales it to the configured decode size. decodeImage reads the image held in
 * TagDecodeMidlet.capturedImage, optionally filters it, converts it to a grey array, then runs the
 * matrix detector and the symbol decoder. It rewrites escapes and extended characters into UTF-8
 * bytes and checks the text. Both decoders are static and shared by all instances, and decodeImage
 * clears shared image references in TagDecodeMidlet as it goes.
 */
package ralsavia;

import app.config.Localization;
import app.ui.AppImage;
import app.util.ImageUtil;
import app.util.Log;
import app.codec.DataMatrixDecoder;
import app.codec.DataMatrixDecoder2;
import app.codec.Index;
import javax.microedition.lcdui.Image;
import math.ImageFilter;

public final class TagDecoder
{

	/**
	 * Final value after a successful decode: the text with matrixPrefix added for six-digit codes,
	 * otherwise the validated text; null after any failure.
	 */
	public String result; // tag
	/**
	 * Text as decoded, set before the prefix and validation step, so it can be non-null even when
	 * decodeImage returns false.
	 */
	public String decodedText; // text
	/**
	 * Prepended to codes that are exactly six digits, so "123456" becomes "5410000000123456".
	 */
	private String matrixPrefix = "5410000000";
	public static DataMatrixDecoder2 decoder = null;
	private static DataMatrixDecoder codec = null;
	/**
	 * Read once at class load; in getImageToDecode, DM_SIZE is the long side of a non-square image
	 * and DM_SIZE_BIS the short side.
	 */
	private static int DM_SIZE = Localization.getInt(TagDecodeMidlet.decodeWidthKey);
	private static int DM_SIZE_BIS = Localization.getInt(TagDecodeMidlet.decodeHeightKey);

	public TagDecoder()
	{
		decoder = new DataMatrixDecoder2(DM_SIZE, DM_SIZE_BIS, true, false);
		// The trial count is cast to byte, so configured values above 127 wrap around.
		decoder.setMaxTrials((byte) Localization.getInt(TagDecodeMidlet.maxTrialsKey));
		decoder.setDebug(TagDecodeMidlet.debugMode);
		codec = new DataMatrixDecoder();
	}

	public final boolean decodeImage(boolean rotate)
	{
		result = null;
		decodedText = null;
		
		int width, height;
		width = height = 0;

		char[] code;
		char[] decodeded;
		short position;

		Index codeCount;
		Image image;

		int[] rgbdata = null;
		int size = 0;
		// filtre B desactive
		boolean useFilterB = false;

		try
		{
			image = TagDecodeMidlet.capturedImage.image;
			width = image.getWidth();
			height = image.getHeight();

			rgbdata = new int[width * height];
			image.getRGB(rgbdata, 0, width, 0, 0, width, height);

			// Fixed from the captured dimensions; the filters below are also built with the
			// original width and height.
			size = rgbdata.length;
			short[][] rgb = new short[width][height];

			if (useFilterB)
			{
				ImageFilter filter = new ImageFilter(rgbdata, width, height);
				rgbdata = filter.applyFilterB();
			}

			if (Localization.getBoolean(TagDecodeMidlet.noiseFilterIndex))
			{
				// Filtrages preliminaires de l'image a decoder
				ImageFilter filter = new ImageFilter(rgbdata, width, height);
				rgbdata = filter.applyFilterA();
			}

			if (Localization.getBoolean(TagDecodeMidlet.sharpenFilterKey))
			{
				// Sharpening runs twice, and each pass works on the previous pass's output.
				for (int i = 0; i < 2; i++)
				{
					ImageFilter filter = new ImageFilter(rgbdata, width, height);
					rgbdata = filter.applyFilterD();
				}
			}
			if (Localization.getBoolean(TagDecodeMidlet.scaleFilterKey))
			{
				// Stretch de l'image
				ImageFilter filter = new ImageFilter(rgbdata, width, height);
				rgbdata = filter.applyScale(1.4f, 1.4f);
			}

			if (Localization.getBoolean(TagDecodeMidlet.cleanerFilterIndex))
			{
				// Filtrages preliminaires de l'image a decoder
				ImageFilter filter = new ImageFilter(rgbdata, width, height);
				rgbdata = filter.applyFilterC();
			}

			for (int i = 0; i < size; i++)
			{
				int RGB16 = rgbdata[i];
				// Masking drops alpha; grey is the plain mean of the channels, so 0xFFFFFF gives
				// 255.
				int R8 = (RGB16 >> 16) & 255;
				int G8 = (RGB16 >> 8) & 255;
				int B8 = (RGB16) & 255;

				int RGB8 = (R8 + G8 + B8) / 3;

				// Stores the image as [x][y] with rows flipped vertically: for width 4 and height
				// 3, pixel i=1 (x 1, row 0) goes to rgb[1][2].
				rgb[i % width][height - 1 - i / width] = (short) (RGB8);
			}

			if (TagDecodeMidlet.debugMode)
			{
				// mode debug : conserve l'image filtree
				TagDecodeMidlet.decodedImage = AppImage.fromRgb(rgbdata, width, height, false);
			}

			// Drops the full-colour images before detection so that only the grey array stays in
			// memory.
			TagDecodeMidlet.capturedImage.image = null;
			TagDecodeMidlet.rotatedSnapshot.image = null;
			System.gc();

			// Decodage
			code = new char[45];
			codeCount = new Index((short) 0);

			// Any result other than 1 counts as no symbol found.
			if (decoder.detect(rgb, code, codeCount) != 1)
			{
				TagDecodeMidlet.capturedImage = null;
				System.gc();
				return false;
			}

			decodeded = new char[100];
			Index decodedCount = new Index((short) 0);

			codec.decode(code, codeCount.value, decodeded, decodedCount);

			short outCount = 0;
			char[] output = new char[256];
			// Translate from Data Matrix ids to ISO-8859-1
			int channel = 0; // channel set
			// Escapes: a doubled backslash gives one backslash, a backslash before a pipe gives a
			// pipe, and a backslash before six digits selects a channel and skips all six. An
			// unmatched backslash is dropped.
			for (position = 0; position < decodedCount.value; position++)
			{
				switch (decodeded[position])
				{
					case '\\':
						if (decodeded[position + 1] == '\\')
						{
							output[outCount++] = '\\';
							position++;
							break;
						}
						if (decodeded[position + 1] == '|')
						{
							output[outCount++] = '|';
							position++;
							break;
						}
						if ((decodeded[position + 1] >= '0' && decodeded[position + 1] <= '9')
								&& (decodeded[position + 2] >= '0' && decodeded[position + 2] <= '9')
								&& (decodeded[position + 3] >= '0' && decodeded[position + 3] <= '9')
								&& (decodeded[position + 4] >= '0' && decodeded[position + 4] <= '9')
								&& (decodeded[position + 5] >= '0' && decodeded[position + 5] <= '9')
								&& (decodeded[position + 6] >= '0' && decodeded[position + 6] <= '9'))
						{
							// The last two digits choose the channel: "\\000027" sets channel 1
							// and "\\000004" sets channel 0; other digits leave it unchanged.
							if ((decodeded[position + 5] == '0' && decodeded[position + 6] == '4'))
								channel = 0;
							else
								if ((decodeded[position + 5] == '2' && decodeded[position + 6] == '7'))
									channel = 1;
							position += 6;
						}
						break;
					default: // encodage UTF-8 des caracteres etendus
						// In channel 0, 0x80 to 0xBF get a 0xC2 lead byte and are kept as they
						// are, while 0xC0 to 0xFE become 0xC3 plus the value minus 64. For example
						// 0xE9 becomes 0xC3 0xA9, the UTF-8 form of U+00E9. Channel 1 copies bytes
						// unchanged.
						if (decodeded[position] >= 0x80 && decodeded[position] < 0xC0 && channel == 0)
							output[outCount++] = (char) 0xC2;
						else
							if (decodeded[position] >= 0xC0 && decodeded[position] < 0xFF && channel == 0)
							{
								output[outCount++] = (char) 0xC3;
								output[outCount++] = (char) (decodeded[position] - 64);
								break;
							}
						output[outCount++] = decodeded[position];
						break;
				}
			}
			output[outCount] = 0;
			// From here on the count is a byte count, so isNumericCode sees the number of UTF-8
			// bytes.
			decodedCount.value = outCount;

			byte[] decode = new byte[outCount];
			for (int i = 0; i < outCount; i++)
			{
				// The byte cast keeps the low 8 bits, which matches the lead bytes and values
				// written above.
				decode[i] = (byte) output[i];
				decodeded[i] = output[i];
			}

			String tmpDecoded = new String(decode, "UTF-8");
			decodedText = tmpDecoded;

			Log.log("tagcode=" + tmpDecoded, 2);

			// Six-byte numeric codes skip isValidTag and receive the prefix instead.
			if (isNumericCode(decodedCount.value, tmpDecoded))
				tmpDecoded = matrixPrefix + tmpDecoded;
			else
			{
				if (!isValidTag(tmpDecoded))
					return false;
			}

			// ok c'est valid
			result = tmpDecoded;

			// Releases the snapshot of whichever canvas exists, checking cameraCanvas first.
			if (TagDecodeMidlet.cameraCanvas != null)
				TagDecodeMidlet.cameraCanvas.snapshot = null;
			else
				if (TagDecodeMidlet.cameraCanvas2 != null)
					TagDecodeMidlet.cameraCanvas2.snapshot = null;

			TagDecodeMidlet.capturedImage = null;
			System.gc();

			if (result == null)
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			// Any exception, including an index past the 100- or 256-character buffers, is logged
			// and reported as a failed decode.
			Log.log("Echec Decodage:" + e.getMessage(), 2);			
			return false;
		}
	}

	/**
	 * True only for exactly six characters that Integer.parseInt accepts; a leading minus as in
	 * "-12345" also passes.
	 */
	private static boolean isNumericCode(short size, String code)
	{
		if (size == 6)
		{
			try
			{
				Integer.parseInt(code);
				// le code ne comporte que des entiers (pas de lettres)
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Rejects empty text and any character below 0x19, then requires the first two characters to
	 * parse to 1–10 or 51–60. "05AB" passes and "50AB" fails. A one-character string makes
	 * substring throw, and decodeImage's catch handles it.
	 */
	private static boolean isValidTag(String tmpDecoded)
	{
		if (tmpDecoded.length() == 0)
			return false;

		char[] chars = tmpDecoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] < (short) 0x19)
			{
				return false;
			}
		}
		// tag must begin with 01|02|03|04|05|06|07|08|09|10|51|52|53|54|55|56|57|58|59|60
		int r1 = 0;
		try
		{
			r1 = Integer.parseInt(tmpDecoded.substring(0, 2));
			if ((r1 < 1) || (r1 > 10))
			{
				if ((r1 < 51) || (r1 > 60))
				{
					return false;
				}
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		return true;
	}	

	public final AppImage getImageToDecode(boolean transform)
	{
		AppImage initImg = null;

		// cameraCanvas takes priority; if the chosen canvas has no snapshot, nothing is returned.
		if (TagDecodeMidlet.cameraCanvas != null)
		{
			if (TagDecodeMidlet.cameraCanvas.snapshot == null)
			{
				Log.log("getImageToDecode(): image null!", 2);
				return null;
			}
			initImg = TagDecodeMidlet.cameraCanvas.getPicture();
		}
		else
		{
			if (TagDecodeMidlet.cameraCanvas2 != null)
			{
				if (TagDecodeMidlet.cameraCanvas2.snapshot == null)
				{
					Log.log("getImageToDecode(): image null!", 2);
					return null;
				}
				initImg = TagDecodeMidlet.cameraCanvas2.getPicture();
			}
		}

		// mode debug avec image statique
		String sandbox = TagDecodeMidlet.instance.getAppProperty("MIDlet-IMAGE_CAMERA");
		// When the property is present and not "true", initImg keeps the camera picture; the
		// message is sent only when no image results.
		if (sandbox != null)
		{
			if (sandbox.compareTo("true") == 0) // NON TRADUGUISIBLE
				initImg = TagDecodeMidlet.loadImage("/camera.png"); // NON
			// TRADUISIBLE

			if (initImg == null)
			{
				MainActionHandler.sendCodeWithText(110, "Vous \u00eates en mode debug et camera.png est absent!!");
			}
		}

		if (TagDecodeMidlet.debugMode)
		{
			if (initImg != null)
			{
				TagDecodeMidlet.originalImage = new AppImage(initImg.image);
			}
		}

		AppImage image = initImg;
		if (image == null)
		{
			Log.log("getImageToDecode(): image null!", 2);
			return null;
		}

		int w = image.image.getWidth();
		int h = image.image.getHeight();
		Log.log("IMG_INIT=" + w + "x" + h, 2);
		// Portrait images become DM_SIZE_BIS wide by DM_SIZE high, and landscape ones the reverse.
		if (w < h)
		{

			if (w != DM_SIZE_BIS || h != DM_SIZE)
			{
				image = ImageUtil.scaleImage(image, DM_SIZE_BIS, DM_SIZE);
			}
		}
		else if (w > h)
		{

			if (w != DM_SIZE || h != DM_SIZE_BIS)
			{
				image = ImageUtil.scaleImage(image, DM_SIZE, DM_SIZE_BIS);
			}
		}
		else if (w == h)
		{
			// Square images are always rescaled, even when they already match DM_SIZE.
			image = ImageUtil.scaleImage(image, DM_SIZE, DM_SIZE);
		}

		return image;
	}	
}
