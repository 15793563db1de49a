package app.codec;

/** A count handed back by the decoders (an out-parameter). */
public final class Index {

	public short value;

	public Index(short value) {
		this.value = value;
	}
}
