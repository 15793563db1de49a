/*
 * Packs fields into one int: bytes are written by index and six-bit fields are read by index.
 */
package app.codec;

public final class PackedBits {

	public int bits = 0;

	final void setByteAt(int idx, char val) {
		// Clears the byte's eight bits first, e.g. idx 1 covers bits 8 to 15.
		bits &= ~(0xFF << (idx << 3));
		bits |= (val & 0xFF) << (idx << 3);
	}

	final short getSixBitAt(int idx) {
		return (short) ((bits >> (idx * 6)) & 0x3F);
	}
}
