/*
 * Tests hex parsing, the two AES helpers, and ByteArrayUtils' search, extract, copy and concat on
 * plain byte arrays, without an Android runtime.
 */
package app.util;

import static org.junit.Assert.*;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class CipherAndBytesTest {

    @Test
    public void hexToBytesReadsPairsOfEitherCase() {
        // Digits are read two at a time in either case: "7F" is 127, "80" wraps to -128, and the
        // odd trailing "1" is dropped.
        assertArrayEquals(new byte[] {0, -1, 127, -128, (byte) 0xab}, AesHexCipher.hexToBytes("00ff7F80aB1"));
    }

    @Test
    public void ciphersWithTheHiddenNameFail() {
        // For these inputs decryptHex throws a GeneralSecurityException, while decryptBase64Aes
        // returns null instead of throwing.
        assertThrows(GeneralSecurityException.class, () -> AesHexCipher.decryptHex("00ff", "key"));
        assertNull(Base64AesCipher.decryptBase64Aes("AAAA", "0123456789abcdef"));
    }

    @Test
    public void indexOfFindsFromTheOffset() {
        byte[] data = "aabaaab".getBytes();
        assertEquals(0, ByteArrayUtils.indexOf(data, "aab".getBytes(), 0));
        // From offset 1 the first match is at 4, the "aab" at the end of "aabaaab".
        assertEquals(4, ByteArrayUtils.indexOf(data, "aab".getBytes(), 1));
        assertEquals(-1, ByteArrayUtils.indexOf(data, "abb".getBytes(), 0));
        // An offset past the end of the data gives -1 rather than an exception.
        assertEquals(-1, ByteArrayUtils.indexOf(data, "a".getBytes(), 8));
    }

    @Test
    public void extractBetweenCopyRangeConcat() {
        byte[] src = "<a>xyz</a><a></a>".getBytes();
        assertArrayEquals("xyz".getBytes(), ByteArrayUtils.extractBetween(src, "<a>".getBytes(), "</a>".getBytes(), 0));
        // The only other pair of markers encloses nothing, and empty content gives null rather
        // than an empty array.
        assertNull(ByteArrayUtils.extractBetween(src, "<a>".getBytes(), "</a>".getBytes(), 1));
        assertNull(ByteArrayUtils.extractBetween(src, "<b>".getBytes(), "</a>".getBytes(), 0));
        // copyRange takes start inclusive and end exclusive, so 1 to 4 is "a>x"; an empty range
        // gives null.
        assertArrayEquals("a>x".getBytes(), ByteArrayUtils.copyRange(src, 1, 4));
        assertNull(ByteArrayUtils.copyRange(src, 4, 4));
        assertArrayEquals("abc".getBytes(), ByteArrayUtils.concat("a".getBytes(), "bc".getBytes()));
    }
}
