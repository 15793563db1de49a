/**
 * Forwards each written string to the wrapped ContentPipe's endRecording method.
 */
public final class StreamWriter
	{
	private ContentPipe stream;

	public StreamWriter(ContentPipe stream)
		{
		this.stream = stream;
		}

	public final void write(String text)
		{
		stream.endRecording(text);
		}
	}
