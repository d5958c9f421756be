/*
 * Receiver of a stream's frames and of the messages for errors when the stream starts.
 */
package com.obbefen;

public interface IVideoSink
{
	/** One JPEG frame and the PCM sound that came with it (pcm may be null). */
	public void onFrame(byte[] img, byte[] pcm, int pcmLen);

	public void onInitError(String msg);
}
