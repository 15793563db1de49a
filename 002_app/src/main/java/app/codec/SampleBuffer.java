/*
 * Plain data holder with a tag, an offset array, a size and a four-entry histogram.
 */
package app.codec;

public final class SampleBuffer {

	short tag;
	int[] offsets;
	int size;
	int[] histogram = new int[4];
}
