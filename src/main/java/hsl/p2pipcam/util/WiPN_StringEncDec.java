package hsl.p2pipcam.util;

/**
 * The keyed, reversible encoding of the WiPN command and reply strings. Each byte of the text,
 * XORed with the key, becomes two printable letters; the text ends at a 0 byte or at the
 * array's end, and dest always gets a 0 byte after the text.
 */
public class WiPN_StringEncDec {

	private static int textLength(byte[] src) {
		int n = 0;
		while (n < src.length && src[n] != 0) {
			n++;
		}
		return n;
	}

	/** Returns the length of the encoded text, or -1 when dest can't hold it. */
	public int iPN_StringEnc(byte[] key, byte[] src, byte[] dest, int size) {
		int n = textLength(src);
		// size may cap dest below its length. For example, 3 text bytes need 7: 6 letters and the
		// 0.
		if (2 * n + 1 > Math.min(size, dest.length)) {
			return -1;
		}
		for (int i = 0; i < n; i++) {
			// The key must not be empty when there is text, since i % 0 throws.
			int v = (src[i] ^ key[i % key.length]) & 0xFF;
			// The high nibble becomes 'A' to 'P', the low nibble 'a' to 'p'.
			dest[2 * i] = (byte) ('A' + (v >> 4));
			dest[2 * i + 1] = (byte) ('a' + (v & 0x0F));
		}
		dest[2 * n] = 0;
		return 2 * n;
	}

	/** Returns the length of the decoded text, or -1 when dest can't hold it. */
	public int iPN_StringDnc(byte[] key, byte[] src, byte[] dest, int size) {
		// An odd last letter is dropped, so 5 letters decode to 2 bytes.
		int n = textLength(src) / 2;
		if (n + 1 > Math.min(size, dest.length)) {
			return -1;
		}
		for (int i = 0; i < n; i++) {
			int v = ((src[2 * i] - 'A') << 4) | ((src[2 * i + 1] - 'a') & 0x0F);
			dest[i] = (byte) (v ^ key[i % key.length]);
		}
		dest[n] = 0;
		return n;
	}
}
