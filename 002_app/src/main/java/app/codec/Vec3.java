/*
 * Three float coordinates starting at zero; the renderer argument is not kept.
 */
package app.codec;

final class Vec3 {

	public float posX;
	public float posY;
	public float posZ;

	private Vec3(DataMatrixDecoder2 renderer, byte unused) {
	}

	Vec3(DataMatrixDecoder2 renderer) {
		this(renderer, (byte) 0);
	}
}
