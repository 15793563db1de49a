package app.codec;

final class Matrix3 {

	float[][] matrix = new float[3][3];

	private Matrix3(Renderer renderer, byte unused) {
	}

	Matrix3(Renderer renderer) {
		this(renderer, (byte) 0);
	}
}
