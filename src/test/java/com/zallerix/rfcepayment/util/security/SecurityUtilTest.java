/*
 * Known-answer checks for SecurityUtil's padding and DES/3DES helpers. Each helper reads an offset
 * and length and writes to a caller's array at an output offset; the cases use non-zero offsets,
 * in-place output, and 8-, 16- and 24-byte keys.
 */
package com.zallerix.rfcepayment.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;

/** Expected values were computed with the JDK's javax.crypto (DES/DESede, NoPadding). */
public class SecurityUtilTest {

    @Test
    public void padAppends80ThenZerosToTheNextBlock() throws Exception {
        // Offset 1 and length 2 take 02 03 from the input; 80 follows, then zeros fill the block
        // to 8 bytes.
        assertEquals("0203800000000000", ByteUtil.byteArrayToHex(SecurityUtil.pad8LSB(new byte[] { 1, 2, 3 }, (short) 1, 2)));
        // An input that is already a whole block still gets a full block of padding, so 8 bytes
        // grow to 16.
        assertEquals(16, SecurityUtil.pad8LSB(new byte[8], (short) 0, 8).length);
    }

    @Test
    public void desAndTripleDesMatchKnownAnswers() throws Exception {
        byte[] k1k2 = ByteUtil.hexToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] out = new byte[16];

        // single DES uses the key's first 8 bytes
        SecurityUtil.encryptDES_CBC_NoPadding(k1k2, ByteUtil.hexToByteArray("1122334455667788"),
                ByteUtil.hexToByteArray("00112233445566778899AABBCCDDEEFF"), 0, 16, out, 0);
        assertEquals("56D2714E5AE1EE197FE7377F998D0B2E", ByteUtil.byteArrayToHex(out));

        // a 16-byte key is K1K2K1; written over its own input
        byte[] data = ByteUtil.hexToByteArray("FF00112233445566778899AABBCCDDEEFF");
        SecurityUtil.encryptDESede_ECB_NoPadding(k1k2, data, 1, 16, data, 1);
        // The leading FF lies before offset 1 and stays as it was.
        assertEquals("FF31A7364CAC91CA39C0489F69BEC54FA2", ByteUtil.byteArrayToHex(data));

        SecurityUtil.encryptDESede_CBC_NoPadding(k1k2, ByteUtil.hexToByteArray("1122334455667788"),
                ByteUtil.hexToByteArray("0011223344556677"), 0, 8, out, 8);
        // Output lands at offset 8, so the first 8 bytes keep the single-DES result and only hex
        // from character 16 on is checked.
        assertEquals("9E5907599A42C0B1", ByteUtil.byteArrayToHex(out).substring(16));

        // K1 = K2 = K3 is single DES: the classic 133457799BBCDFF1 vector
        byte[] same = ByteUtil.hexToByteArray("133457799BBCDFF1133457799BBCDFF1133457799BBCDFF1");
        byte[] block = ByteUtil.hexToByteArray("0123456789ABCDEF");
        SecurityUtil.encryptDESede_ECB_NoPadding(same, block, 0, 8, block, 0);
        assertArrayEquals(ByteUtil.hexToByteArray("85E813540F0AB405"), block);
    }
}
