/*
 * Round-trips a command through the string encoder and decoder with the shared key, and checks
 * that both refuse a destination that is too small without writing any partial output.
 */
package hsl.p2pipcam.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WiPN_StringEncDecTest {

	private final WiPN_StringEncDec encDec = new WiPN_StringEncDec();
	private final byte[] key = "YOUR_WIPN_ENC_KEY".getBytes();

	@Test
	public void decodingGivesBackWhatWasEncoded() {
		String command = "DID=CAMA-000001-AAAAA&INFO=token&";
		byte[] enc = new byte[256];
		byte[] dec = new byte[256];
		int length = encDec.iPN_StringEnc(key, command.getBytes(), enc, enc.length);
		for (int i = 0; i < length; i++) {
			// Each encoded byte must be printable ASCII other than space, and a terminating zero
			// byte must follow them.
			assertTrue(enc[i] > ' ' && enc[i] < 127);
		}
		assertEquals(0, enc[length]);
		assertTrue(!new String(enc, 0, length).contains("DID"));
		assertEquals(command.length(), encDec.iPN_StringDnc(key, enc, dec, dec.length));
		assertEquals(command, new String(dec, 0, command.length()));
	}

	@Test
	public void aDestTooSmallIsRefusedWithNoPartialText() {
		byte[] enc = new byte[8];
		// Eight bytes cannot hold the encoding of this six-byte command, so the call must fail and
		// leave the buffer all zeros.
		assertTrue(encDec.iPN_StringEnc(key, "DID=A&".getBytes(), enc, enc.length) < 0);
		assertArrayEquals(new byte[8], enc);
		byte[] dec = new byte[3];
		assertTrue(encDec.iPN_StringDnc(key, "AbCdEfGh".getBytes(), dec, dec.length) < 0);
		assertArrayEquals(new byte[3], dec);
	}
}
