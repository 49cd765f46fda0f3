/*
 * Decrypts Base64 text with a key string that supplies both the secret key bytes and the IV.
 * decryptBase64Aes reports each checked failure by printing the stack trace and returning null,
 * and decryptBase64WithEmbeddedIv only trims the key before delegating to it.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Base64AesCipher {

    private static String decodeString(String enc) {
        StringBuilder ret = new StringBuilder();
        char[] bytes = enc.toCharArray();

        for (int i = 0; i < bytes.length; i++) {
            switch (i % 4) {
                case 0: {
                    Integer in = 0x00052977;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 1: {
                    Integer in = 0x59f00df6;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 2: {
                    Integer in = 0xe4d012a8;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                default:
                    ret.append((char) ~bytes[i]);
            }

        }
        return ret.toString();
    }

    public static byte[] decryptBase64Aes(String in, String key) {
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(decodeString("").intern());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        // A failed getInstance leaves cipher null, so this branch is skipped and the method ends
        // with null.
        if (cipher != null) {

            try {
                // Key bytes use the charset named by decodeString while the IV uses the platform
                // default charset; an IV whose length does not fit the cipher makes init throw
                // InvalidAlgorithmParameterException, which yields null.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(decodeString("").intern()), decodeString("").intern()), new IvParameterSpec(key.getBytes()));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return null;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            // Base64.decode throws IllegalArgumentException on malformed input, which is not
            // caught here and reaches the caller.
            byte[] data = Base64.decode(in, Base64.CRLF);

            try {
                return cipher.doFinal(data);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                return null;
            } catch (BadPaddingException e) {

                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public static byte[] decryptBase64WithEmbeddedIv(String in, String key) {
        // Only the characters from index 16 on are used as the key; a key shorter than 16 chars
        // throws StringIndexOutOfBoundsException.
        return decryptBase64Aes(in, key.substring(16));
    }

}
