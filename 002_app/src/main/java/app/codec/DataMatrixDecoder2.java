package app.codec;

import app.util.Line;
import app.util.Point;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

/**
 * Finds an ECC200 Data Matrix in a grey image, samples it and corrects its errors (through ZXing), and hands back
 * the data codewords. The grey array is gray[x][y] with y = 0 the bottom row of the picture.
 */
public final class DataMatrixDecoder2 {

	/** Attempts made by the last detect(). */
	public static int trialIndex = 0;

	/** The last symbol found, in picture coordinates (debug mode): its four sides and corners. */
	public static Line cornerSeg0, cornerSeg1, cornerSeg2, cornerSeg3;
	/** The two solid sides of the L finder pattern (lSeg2 and lSeg3 stay null). */
	public static Line lSeg0, lSeg1, lSeg2, lSeg3;
	/** The corner of the L, the ends of its two sides, and the corner facing it. */
	public static Point cornerCurPoint, cornerNextPoint, cornerLastPoint, cornerPrecPoint;

	/**
	 * detect makes at most 4 attempts, whatever this is set to.
	 */
	private byte maxTrials = 1;
	private boolean debug = false;

	/** The picture's size is read from its grey array each time (a portrait picture is taller than wide). */
	public DataMatrixDecoder2(int width, int height, boolean ecc200, boolean mirrored) {
	}

	public void setMaxTrials(byte maxTrials) {
		this.maxTrials = maxTrials;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Puts the error-corrected data codewords of the symbol into code and their number into count.
	 * 
	 * @return 1 when a symbol was read, 0 otherwise
	 */
	public int detect(short[][] gray, char[] code, Index count) {
		// gray must have at least one column; every column must have the same height.
		int width = gray.length;
		int height = gray[0].length;
		byte[] luminance = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// ZXing rows run top to bottom, while gray has y = 0 at the bottom. With height
				// 480, row 0 comes from gray[x][479].
				luminance[y * width + x] = (byte) gray[x][height - 1 - y];
			}
		}
		LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
		count.value = 0;
		// trials: local then global threshold, on the picture then on its negative (light code on dark ground)
		for (trialIndex = 1; trialIndex <= maxTrials && trialIndex <= 4; trialIndex++) {
			// Trials 1 and 3 use HybridBinarizer, 2 and 4 GlobalHistogramBinarizer. Trials 3 and 4
			// read the negative.
			LuminanceSource trialSource = trialIndex > 2 ? new InvertedLuminanceSource(source) : source;
			try {
				DetectorResult symbol = new Detector(trialIndex % 2 == 1 ? new HybridBinarizer(trialSource).getBlackMatrix()
						: new GlobalHistogramBinarizer(trialSource).getBlackMatrix()).detect();
				if (debug) {
					outline(symbol.getPoints());
				}
				byte[] data = new Decoder().decode(symbol.getBits()).getRawBytes();
				// Too many codewords for code ends detect at once with 0, without trying the
				// remaining binarizers.
				if (data.length > code.length) {
					return 0;
				}
				for (int i = 0; i < data.length; i++) {
					code[i] = (char) (data[i] & 0xFF);
				}
				count.value = (short) data.length;
				return 1;
			} catch (Exception e) {
				// not found, not a valid symbol, or too many errors: next trial
			}
		}
		// The loop stops one past the last attempt. With maxTrials 2 it ends at 3 and reports 2;
		// with 0 it reports 0.
		trialIndex--;
		return 0;
	}

	/** corners = { top left, L corner, bottom right, top right } */
	private static void outline(ResultPoint[] corners) {
		cornerPrecPoint = point(corners[0]);
		cornerCurPoint = point(corners[1]);
		cornerNextPoint = point(corners[2]);
		cornerLastPoint = point(corners[3]);
		cornerSeg0 = lSeg0 = new Line(cornerPrecPoint, cornerCurPoint);
		cornerSeg1 = lSeg1 = new Line(cornerCurPoint, cornerNextPoint);
		cornerSeg2 = new Line(cornerNextPoint, cornerLastPoint);
		cornerSeg3 = new Line(cornerLastPoint, cornerPrecPoint);
	}

	private static Point point(ResultPoint p) {
		// Corner coordinates are truncated to whole pixels.
		return new Point((int) p.getX(), (int) p.getY());
	}
}
