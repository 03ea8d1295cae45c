/*
 * Turns a seed into length bytes by running SHA-1 over the seed followed by a 64-bit counter, one
 * 20-byte block for each counter value. The full 64-byte blocks of the seed are compressed once at
 * the start. The tail words, padding and length stay in w and are reused for every counter, and
 * hash keeps running from one counter to the next instead of restarting. compress also writes the
 * expanded schedule into w[16..79], so nextBytes saves the words that must survive a compress.
 */
package com.lanretia.sandbox.crypt;

import java.util.Arrays;

/**
 * 旧平台"Crypto"提供者的SHA1PRNG：设种子后第一次取出的字节，连同它计算上的特点（计数器的位置、
 * 块之间不重置的摘要）。API 24起平台去掉了该提供者，由此导出同样的密钥，旧文件仍能读出
 */
final class Sha1Prng {

	/**
	 * END_FLAGS places the 0x80 padding byte at byte position 0 to 3 of a word. The shift and mask
	 * tables place the counter's bytes when it starts n bytes into a word, n being the seed tail
	 * length mod 4.
	 */
	private static final int[] END_FLAGS = { 0x80000000, 0x800000, 0x8000, 0x80 };
	private static final int[] RIGHT1 = { 0, 40, 48, 56 };
	private static final int[] RIGHT2 = { 0, 8, 16, 24 };
	private static final int[] LEFT = { 0, 24, 16, 8 };
	private static final int[] MASK = { 0xFFFFFFFF, 0x00FFFFFF, 0x0000FFFF, 0x000000FF };

	static byte[] nextBytes(byte[] seed, int length) {
		int[] hash = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
		int[] w = new int[80];
		int[] extra = new int[16];
		for (int i = 0; i < seed.length; i++) {
			// (i & 3) picks the byte within a big-endian word: shift 24 for the first byte, which
			// also clears the old word, down to 0 for the fourth byte.
			int shift = 24 - ((i & 3) << 3);
			w[(i >> 2) & 15] = (shift == 24 ? 0 : w[(i >> 2) & 15]) | (seed[i] & 0xFF) << shift;
			if ((i & 63) == 63) {
				compress(hash, w);
			}
		}
		int used = seed.length & 63;
		// A 20-byte seed gives used 20, lastWord 6 and n 0, so the counter fills words 6 and 7 and
		// the flag goes in word 8. A 21-byte seed gives lastWord 7 and n 1.
		int lastWord = used == 0 ? 0 : (used + 7) >> 2;
		int n = used & 3;
		// Zeroes the words after the counter and flag, up to word 17, so that seed bytes or
		// expanded words from an earlier compress do not leak into the padding.
		for (int i = lastWord + 3; i < 18; i++) {
			w[i] = 0;
		}
		// Counts the seed bits plus the 64 counter bits, so a 20-byte seed gives 160 + 64 = 224.
		long bits = ((long) seed.length << 3) + 64;
		int[] lengthWords = used < 48 ? w : extra;
		lengthWords[14] = (int) (bits >>> 32);
		lengthWords[15] = (int) bits;
		byte[] out = new byte[length];
		// A length of 32 runs counters 0 and 1, taking 20 bytes and then 12.
		for (long counter = 0; counter * 20 < length; counter++) {
			if (n == 0) {
				w[lastWord] = (int) (counter >>> 32);
				w[lastWord + 1] = (int) counter;
				w[lastWord + 2] = END_FLAGS[0];
			} else {
				w[lastWord] |= (int) ((counter >>> RIGHT1[n]) & MASK[n]);
				w[lastWord + 1] = (int) (counter >>> RIGHT2[n]);
				w[lastWord + 2] = (int) ((counter << LEFT[n]) | END_FLAGS[n]);
			}
			if (used > 48) {
				extra[0] = w[16];
				extra[1] = w[17];
			}
			compress(hash, w);
			if (used > 48) {
				// The second block overwrites w[0..15], so the first frame is saved here and put
				// back for the next counter.
				int[] frame = Arrays.copyOf(w, 16);
				System.arraycopy(extra, 0, w, 0, 16);
				compress(hash, w);
				System.arraycopy(frame, 0, w, 0, 16);
			}
			for (int i = 0; i < 20 && counter * 20 + i < length; i++) {
				// Output bytes come big-endian from the running hash words.
				out[(int) counter * 20 + i] = (byte) (hash[i >> 2] >>> (24 - ((i & 3) << 3)));
			}
		}
		return out;
	}

	/**
	 * SHA-1的一轮压缩：w的前16个字是这一块，其余写入扩展出的字
	 */
	private static void compress(int[] hash, int[] w) {
		// Message schedule: each new word is the left-rotated XOR of four earlier words.
		for (int t = 16; t < 80; t++) {
			w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
		}
		int a = hash[0], b = hash[1], c = hash[2], d = hash[3], e = hash[4];
		for (int t = 0; t < 80; t++) {
			// f adds the round constant to choose for rounds 0-19, parity for 20-39 and 60-79, and
			// majority for 40-59.
			int f = t < 20 ? ((b & c) | (~b & d)) + 0x5A827999 : t < 40 ? (b ^ c ^ d) + 0x6ED9EBA1
					: t < 60 ? ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC : (b ^ c ^ d) + 0xCA62C1D6;
			int temp = Integer.rotateLeft(a, 5) + f + e + w[t];
			e = d;
			d = c;
			c = Integer.rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		hash[0] += a;
		hash[1] += b;
		hash[2] += c;
		hash[3] += d;
		hash[4] += e;
	}
}
