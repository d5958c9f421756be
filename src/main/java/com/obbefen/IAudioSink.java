/*
 * Callback that receives raw PCM audio as a byte array.
 */
package com.obbefen;

public interface IAudioSink {
	public void onPCM(byte[] pcm);
}
