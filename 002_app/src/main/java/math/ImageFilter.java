package math;

/**
 * Filters a picture before decoding. Each filter returns a new ARGB array of the same width and height
 * (the grey level of a pixel is the mean of its red, green and blue).
 */
public final class ImageFilter {

	private final int[] argb;
	private final int width;
	private final int height;

	public ImageFilter(int[] argb, int width, int height) {
		this.argb = argb;
		this.width = width;
		this.height = height;
	}

	/** Brightness and contrast: stretches the grey levels over the whole 0..255 range. */
	public int[] applyFilterA() {
		int min = 255;
		int max = 0;
		for (int i = 0; i < argb.length; i++) {
			int g = grey(argb[i]);
			min = Math.min(min, g);
			max = Math.max(max, g);
		}
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			out[i] = max > min ? rgb((grey(argb[i]) - min) * 255 / (max - min)) : argb[i];
		}
		return out;
	}

	/** Noise: the mean of each 3x3 neighbourhood. */
	public int[] applyFilterB() {
		return convolve(new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, 9);
	}

	/** Cleaner: the median of each 3x3 neighbourhood (takes out isolated specks). */
	public int[] applyFilterC() {
		int[] out = new int[argb.length];
		int[] window = new int[9];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int n = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int v = grey(at(x + dx, y + dy));
						int j = n++;
						for (; j > 0 && window[j - 1] > v; j--) {
							window[j] = window[j - 1];
						}
						window[j] = v;
					}
				}
				out[y * width + x] = rgb(window[4]);
			}
		}
		return out;
	}

	/** Sharpen (unsharp mask): each pixel plus half its difference from the mean of its 3x3 neighbourhood. */
	public int[] applyFilterD() {
		return convolve(new int[] { -1, -1, -1, -1, 26, -1, -1, -1, -1 }, 18);
	}

	/** Enlarges the middle of the picture by sx, sy, keeping its size. */
	public int[] applyScale(float sx, float sy) {
		int[] out = new int[argb.length];
		for (int y = 0; y < height; y++) {
			int srcY = (int) (height / 2 + (y - height / 2) / sy);
			for (int x = 0; x < width; x++) {
				out[y * width + x] = at((int) (width / 2 + (x - width / 2) / sx), srcY);
			}
		}
		return out;
	}

	private int[] convolve(int[] kernel, int divisor) {
		int[] out = new int[argb.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sum = 0;
				for (int k = 0; k < 9; k++) {
					sum += kernel[k] * grey(at(x + k % 3 - 1, y + k / 3 - 1));
				}
				out[y * width + x] = rgb(Math.max(0, Math.min(255, sum / divisor)));
			}
		}
		return out;
	}

	/** the pixel at x, y; the edge pixels stand for those outside */
	private int at(int x, int y) {
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		return argb[y * width + x];
	}

	private static int grey(int pixel) {
		return (((pixel >> 16) & 255) + ((pixel >> 8) & 255) + (pixel & 255)) / 3;
	}

	private static int rgb(int grey) {
		return 0xFF000000 | grey << 16 | grey << 8 | grey;
	}
}
