/*
 * Part of the camera stand-in: encodes 16-bit samples as one IMA ADPCM block, as the cameras send
 * their sound (4-byte header: first sample little endian, step index, pad; then 4-bit codes, low
 * nibble first).
 */
package com.obbefen.standin;

import com.obbefen.ADPCMDecoder;

class Adpcm
{
	private static final int[] INDEX_TABLE = ADPCMDecoder.INDEX_TABLE;
	private static final int[] STEP_TABLE = ADPCMDecoder.STEP_TABLE;

	/** samples.length must be odd: the first sample goes in the header, the rest in pairs. */
	static byte[] encode(short[] samples)
	{
		byte[] out = new byte[4 + (samples.length - 1) / 2];
		int predictor = samples[0];
		int index = 0;
		out[0] = (byte) predictor;
		out[1] = (byte) (predictor >> 8);
		out[2] = (byte) index;
		for (int k = 1; k < samples.length; k++)
		{
			int step = STEP_TABLE[index];
			int diff = samples[k] - predictor;
			int code = 0;
			if (diff < 0)
			{
				code = 8;
				diff = -diff;
			}
			int delta = step >> 3;
			if (diff >= step)
			{
				code |= 4;
				diff -= step;
				delta += step;
			}
			if (diff >= step >> 1)
			{
				code |= 2;
				diff -= step >> 1;
				delta += step >> 1;
			}
			if (diff >= step >> 2)
			{
				code |= 1;
				delta += step >> 2;
			}
			predictor += (code & 8) != 0 ? -delta : delta;
			predictor = Math.max(-32768, Math.min(32767, predictor));
			index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
			int pos = 4 + (k - 1) / 2;
			out[pos] |= (k % 2 == 1) ? code : code << 4;
		}
		return out;
	}
}
