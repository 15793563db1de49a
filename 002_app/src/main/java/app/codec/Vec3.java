package app.codec;

final class Vec3 {

	public float posX;
	public float posY;
	public float posZ;

	private Vec3(Renderer renderer, byte unused) {
	}

	Vec3(Renderer renderer) {
		this(renderer, (byte) 0);
	}
}
