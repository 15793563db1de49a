package app.codec;

/**
 * ECC200 high-level decoding (ISO/IEC 16022, 5.2): turns the data codewords of a symbol into its bytes, one char
 * (0..255) a byte. An ECI is written as a backslash and its six digits, a backslash of the data as two backslashes.
 */
public final class DataMatrixDecoder {

	private static final int ASCII = 0, C40 = 1, TEXT = 2, X12 = 3, EDIFACT = 4, BASE256 = 5;

	/** C40 and Text shift 2 set; 27 is FNC1, 30 the upper shift */
	private static final String SHIFT2 = "!\"#$%&'()*+,-./:;<=>?@[\\]^_";

	private char[] out;
	private int outCount;
	private boolean upperShift;
	/** C40/Text: the set (1, 2, 3) the next value is read from, 0 for the basic set */
	private int shift;

	public DataMatrixDecoder() {
	}

	public void decode(char[] codewords, short n, char[] out, Index outCount) {
		this.out = out;
		this.outCount = 0;
		upperShift = false;
		shift = 0;
		int mode = ASCII;
		int i = 0;
		while (i < n) {
			if (mode == ASCII) {
				int c = codewords[i++];
				if (c == 129) {
					break; // pad: end of the data
				} else if (c >= 1 && c <= 128) {
					put(c - 1);
				} else if (c >= 130 && c <= 229) {
					put('0' + (c - 130) / 10);
					put('0' + (c - 130) % 10);
				} else if (c == 230) {
					mode = C40;
				} else if (c == 231) {
					mode = BASE256;
				} else if (c == 232) {
					put(29); // FNC1 as GS
				} else if (c == 235) {
					upperShift = true;
				} else if (c == 238) {
					mode = X12;
				} else if (c == 239) {
					mode = TEXT;
				} else if (c == 240) {
					mode = EDIFACT;
				} else if (c == 241 && i < n) {
					i = eci(codewords, i, n);
				}
			} else if (mode == EDIFACT) {
				if (n - i < 3) {
					mode = ASCII; // fewer than three codewords left: back to ASCII
					continue;
				}
				// four 6-bit values in three codewords
				PackedBits bits = new PackedBits();
				int start = i;
				bits.setByteAt(2, codewords[i++]);
				bits.setByteAt(1, codewords[i++]);
				bits.setByteAt(0, codewords[i++]);
				for (int k = 3; k >= 0; k--) {
					int v = bits.getSixBitAt(k);
					if (v == 31) {
						// unlatch: ASCII goes on at the codeword after the one that holds its last bit
						mode = ASCII;
						i = start + (6 * (4 - k) - 1) / 8 + 1;
						break;
					}
					put((v & 0x20) != 0 ? v : v | 0x40);
				}
			} else if (mode == BASE256) {
				int length = unrandomize(codewords[i], i++);
				if (length == 0) {
					length = n - i;
				} else if (length >= 250 && i < n) {
					length = 250 * (length - 249) + unrandomize(codewords[i], i++);
				}
				for (int k = 0; k < length && i < n; k++) {
					put(unrandomize(codewords[i], i++));
				}
				mode = ASCII;
			} else {
				// C40, Text, X12: three values in two codewords; a single codeword left is ASCII
				if (n - i < 2 || codewords[i] == 254) {
					if (n - i >= 2) {
						i++;
					}
					mode = ASCII;
					continue;
				}
				int v = (codewords[i] << 8) + codewords[i + 1] - 1;
				i += 2;
				int[] values = { v / 1600, (v / 40) % 40, v % 40 };
				mode = mode == X12 ? x12(values) : c40(values, mode == TEXT);
			}
		}
		outCount.value = (short) this.outCount;
	}

	/** C40 or Text values; a shift stays set into the next pair of codewords */
	private int c40(int[] values, boolean text) {
		for (int k = 0; k < 3; k++) {
			int v = values[k];
			if (shift == 0) {
				if (v < 3) {
					shift = v + 1;
				} else if (v == 3) {
					put(' ');
				} else if (v < 14) {
					put('0' + v - 4);
				} else {
					put((text ? 'a' : 'A') + v - 14);
				}
				continue;
			}
			if (shift == 1) {
				put(v);
			} else if (shift == 2) {
				if (v < 27) {
					put(SHIFT2.charAt(v));
				} else if (v == 27) {
					put(29);
				} else if (v == 30) {
					upperShift = true;
				}
			} else if (text && v > 0 && v < 27) {
				put('A' + v - 1);
			} else {
				put(v + 96);
			}
			shift = 0;
		}
		return text ? TEXT : C40;
	}

	private int x12(int[] values) {
		for (int k = 0; k < 3; k++) {
			int v = values[k];
			put(v == 0 ? '\r' : v == 1 ? '*' : v == 2 ? '>' : v == 3 ? ' ' : v < 14 ? '0' + v - 4 : 'A' + v - 14);
		}
		return X12;
	}

	/** ECI: one to three codewords after 241, written as a backslash and six digits */
	private int eci(char[] codewords, int i, int n) {
		int c1 = codewords[i++];
		int eci;
		if (c1 <= 127) {
			eci = c1 - 1;
		} else if (c1 <= 191 && i < n) {
			eci = (c1 - 128) * 254 + codewords[i++] - 1 + 127;
		} else if (i + 1 < n) {
			eci = (c1 - 192) * 64516 + (codewords[i++] - 1) * 254 + codewords[i++] - 1 + 16383;
		} else {
			return n;
		}
		putRaw('\\');
		for (int d = 100000; d > 0; d /= 10) {
			putRaw('0' + eci / d % 10);
		}
		return i;
	}

	/** Base 256 codewords are randomised by their position (the first codeword of the symbol is at 1) */
	private static int unrandomize(int codeword, int index) {
		int v = codeword - (149 * (index + 1)) % 255 - 1;
		return v >= 0 ? v : v + 256;
	}

	private void put(int c) {
		if (upperShift) {
			upperShift = false;
			c += 128;
		}
		if (c == '\\') {
			putRaw(c);
		}
		putRaw(c);
	}

	private void putRaw(int c) {
		if (outCount < out.length) {
			out[outCount++] = (char) c;
		}
	}
}
