/*
 * A zero-filled 3x3 float matrix; the renderer argument is not stored.
 */
package app.codec;

final class Matrix3 {

	float[][] matrix = new float[3][3];

	private Matrix3(DataMatrixDecoder2 renderer, byte unused) {
	}

	Matrix3(DataMatrixDecoder2 renderer) {
		this(renderer, (byte) 0);
	}
}
