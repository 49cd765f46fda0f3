/*
 * Decrypts hex-encoded ciphertext with a key derived from a text seed. decryptHex hex-decodes the
 * ciphertext and passes the key text's bytes to deriveAesKey, which turns them into raw key bytes
 * through a seeded KeyGenerator. aesDecrypt then runs a Cipher in decrypt mode over the decoded
 * bytes. Algorithm and provider names are built at run time by decodeString rather than written as
 * literals.
 */
package app.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {
    /**
     * Builds each output char from the input char at the same position, with the rule chosen by
     * position mod 4: XOR with a fixed constant at positions 0, 1 and 2, and bitwise complement at
     * 3. The cast to char keeps only the low 16 bits, and a five-char input uses the rules 0, 1,
     * 2, 3, 0.
     */
    private static String decodeString(String enc) {
        StringBuilder ret = new StringBuilder();
        char[] bytes = enc.toCharArray();

        for (int i = 0; i < bytes.length; i++) {
            switch (i % 4) {
                case 0: {
                    Integer in = 0x00031553;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 1: {
                    Integer in = 0x580e2cbd;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 2: {
                    Integer in = 0xe8ac5c87;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                default:
                    ret.append((char) ~bytes[i]);
            }

        }
        return ret.toString();
    }

    public static byte[] decryptHex(String encrypted, String keyHex) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key text is not hex-decoded: its bytes in the platform default charset become the
        // seed, while only the ciphertext goes through hexToBytes.
        return aesDecrypt(deriveAesKey(keyHex.getBytes()), hexToBytes(encrypted));
    }

    private static byte[] aesDecrypt(byte[] rawKey, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // One name serves as both the key algorithm of the SecretKeySpec and the Cipher
        // transformation; length or padding errors from doFinal reach the caller.
        String algorithm = decodeString("").intern();
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    private static byte[] deriveAesKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance(decodeString("").intern());
        SecureRandom sr = null;

        // Above JELLY_BEAN the SecureRandom is requested from a named provider, which can throw
        // NoSuchProviderException; older versions use the one-argument lookup.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            sr = SecureRandom.getInstance(decodeString("").intern(), decodeString("").intern());
        } else {
            sr = SecureRandom.getInstance(decodeString("").intern());
        }

        // The seed is set before init, so the generator draws its key from a source that has
        // already received the key text; the key size is fixed at 256 bits.
        sr.setSeed(seed);
        kgen.init(256, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }


    public static byte[] hexToBytes(String hex) {
        int size = hex.length();

        byte[] ret = new byte[size / 2];
        for (int i = 0; i < size / 2; ++i) {
            // Each pair of hex digits becomes one byte, e.g. "0aff" gives 0x0a and 255, which
            // byteValue turns into -1; an odd trailing digit is dropped and a non-hex pair throws
            // NumberFormatException.
            ret[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return ret;
    }

}
