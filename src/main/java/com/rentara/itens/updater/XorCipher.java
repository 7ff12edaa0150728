package com.rentara.itens.updater;

/**
 * Transforms bytes with a repeating key and a running sum seeded by the XOR of all key bytes; null
 * or empty input or key returns null.
 */
public class XorCipher {
	public static byte[] xorTransform(byte[] src, byte[] key) {
		byte[] result = null;
		if (src != null && src.length > 0 && key != null && key.length > 0) {
			result = new byte[src.length];
			// seed the running value with the xor of all key bytes
			byte xor = 0;
			for (int i = 0; i < key.length; i++) {
				xor ^= key[i];
			}
			
			int keyIndex = 0;
			for (int i = 0; i < src.length; i++) {
				final byte orig = src[i];
				final byte k = key[keyIndex];
				xor += k;
				// With key {1, 2} the seed is 3, so the first output byte is (src[0] + 4) ^ 1.
				result[i] = (byte)((orig + xor) ^ k);
				keyIndex++;
				keyIndex %= key.length;
			}
		}
		return result;
	}
}
