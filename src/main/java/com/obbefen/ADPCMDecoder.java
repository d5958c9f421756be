/*
 * Turns the camera's ADPCM blocks into 16-bit PCM in two steps. First, calResultDataSize gives the
 * size of the output buffer. Then decode walks each block: it writes the header sample, then
 * expands every code byte into two samples by moving a predictor and a step index through the two
 * tables. decode does no bounds checks of its own, so the caller must allocate pcm from
 * calResultDataSize before calling it.
 */
package com.obbefen;

/**
 * Decodes the camera's IMA ADPCM sound: mono blocks of 256 bytes, each a 4-byte header (first
 * sample, 16-bit little endian; step index; one pad byte) and 252 bytes of 4-bit codes, low
 * nibble first. The result is 16-bit little-endian PCM.
 */
public class ADPCMDecoder
{
	private static final int BLOCK_SIZE = 256;
	private static final int HEADER_SIZE = 4;

	/** The IMA step index and step size tables. */
	public static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	public static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
			494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
			3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818,
			18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/** The PCM size in bytes of the decoded ADPCM data. */
	public static int calResultDataSize(byte[] adpcm)
	{
		int blocks = adpcm.length / BLOCK_SIZE;
		int rest = adpcm.length % BLOCK_SIZE;
		// A full block gives its header sample plus two per code byte, 1 + 2*252 = 505 samples or
		// 1010 bytes. A 600-byte input holds 2 full blocks and 88 bytes left over, so the size is
		// 2020 + (1 + 2*84)*2 = 2358 bytes.
		int size = blocks * samplesIn(BLOCK_SIZE) * 2;
		// A tail no longer than the header yields nothing, which matches the condition of decode's
		// block loop.
		if (rest > HEADER_SIZE)
		{
			size += samplesIn(rest) * 2;
		}
		return size;
	}

	private static int samplesIn(int blockBytes)
	{
		return 1 + 2 * (blockBytes - HEADER_SIZE);
	}

	/** Decodes adpcm into pcm, which must hold calResultDataSize(adpcm) bytes. */
	public static void decode(byte[] adpcm, byte[] pcm)
	{
		int out = 0;
		for (int start = 0; start + HEADER_SIZE < adpcm.length; start += BLOCK_SIZE)
		{
			int end = Math.min(start + BLOCK_SIZE, adpcm.length);
			// The short cast keeps the 16-bit sign, so header bytes 0x00 0x80 give -32768.
			int predictor = (short) ((adpcm[start] & 0xFF) | (adpcm[start + 1] << 8));
			// The index is clamped to 0..88, the valid indexes of the 89-entry STEP_TABLE.
			int index = Math.min(Math.max(adpcm[start + 2] & 0xFF, 0), 88);
			out = putSample(pcm, out, predictor);
			for (int i = start + HEADER_SIZE; i < end; i++)
			{
				for (int shift = 0; shift <= 4; shift += 4)
				{
					int code = (adpcm[i] >> shift) & 0x0F;
					int step = STEP_TABLE[index];
					int diff = step >> 3;
					if ((code & 4) != 0)
						diff += step;
					if ((code & 2) != 0)
						diff += step >> 1;
					if ((code & 1) != 0)
						diff += step >> 2;
					predictor += ((code & 8) != 0) ? -diff : diff;
					// Clamping keeps each sample within 16 bits before putSample splits it into a
					// low and a high byte.
					predictor = Math.min(Math.max(predictor, -32768), 32767);
					index = Math.min(Math.max(index + INDEX_TABLE[code], 0), 88);
					out = putSample(pcm, out, predictor);
				}
			}
		}
	}

	private static int putSample(byte[] pcm, int out, int sample)
	{
		pcm[out] = (byte) sample;
		pcm[out + 1] = (byte) (sample >> 8);
		return out + 2;
	}
}
