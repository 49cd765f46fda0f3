/*
 * Static helpers shared across the app: hex and digest formatting, string slicing, path and
 * extension parsing, percent encoding and decoding, dp/sp and pixel conversion, MIME lookup,
 * clipboard and theme access, and a cached device identifier. Most methods stand alone, but a few
 * chain together: substringByKey calls substringBetween, hashString calls hashBytes, getMimeType
 * falls back to getMimeTypeByExtension and its table, and getDeviceId2 uses hashString to build a
 * generated identifier. The static fields deviceId and actionBarSize cache results for the life of
 * the process, with no synchronization. Most string constants are built at runtime through
 * decryptString and interned.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.design.R;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.UUID;

public class CommonUtils {
	
	/**
	 * Returns "" for an empty array. A null array throws inside the try, so the method prints the
	 * trace and returns null.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
		    int j = bytes.length;
		    char str[] = new char[j * 2];
		    int k = 0;
		    for (int i = 0; i < j; i++) {
		        byte b = bytes[i];
		        // The & 0xf after the shift removes the sign extension, so a byte of -1 (0xFF)
		        // gives "ff" and not an index outside the table.
		        str[k++] = hexDigits[b >>> 4 & 0xf];
		        str[k++] = hexDigits[b & 0xf];
		    }
		    return new String(str);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The range is inclusive at both ends. For min 3 and max 5 the span is 3, so Math.random()*3
	 * falls in [0,3); adding 3 gives [3,6), and truncation yields 3, 4 or 5.
	 */
	public static int randomInt(int min, int max) {
		return (int) (Math.random() * (max + 1 - min) + min);
	}
	
	/**
	 * Builds an opening and a closing marker around key from runtime constants. The closing marker
	 * is searched only after the opening one, and a missing marker gives "" instead of null.
	 */
	public static String substringByKey(String str, String key) {
		String prefix = decryptString("").intern();
		String suffix = decryptString("").intern();
		String result = CommonUtils.substringBetween(str, prefix + key + suffix, decryptString("").intern() + key + suffix);
		return result == null ? "" : result;
	}
	
	/**
	 * Any parse failure returns defaultValue, including null, empty, non-numeric or
	 * out-of-int-range input.
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static String concat(String str1, String str2) {
		return str1 + str2;
	}
	
	/**
	 * Reads a file through FileUtil.readFile and reports whether its text contains a marker
	 * string.
	 */
	public static boolean checkAppFlag(Context context) {
		return String.valueOf(FileUtil.readFile(context, decryptString("").intern())).contains(decryptString("").intern());
	}
	
	// Does nothing.
	public static void bindViews(View sourceRoot, View destRoot) {
		
	}
	
	/**
	 * Uses the older android.text.ClipboardManager. The text is trimmed before it is stored, and a
	 * null content throws.
	 */
	public static void copyToClipboard(String content, Context context) {
		((ClipboardManager) context.getSystemService(decryptString("").intern())).setText(content.trim());
	}
	
	public static View findView(int id, View parent) {
		return parent.findViewById(id);
	}
	
	/**
	 * Adding 0.5 before truncating rounds positive results to the nearest pixel: 10dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Inverse of dpToPx with the same rounding: 100px at density 2.75 gives 36.36 + 0.5, truncated
     * to 36.
     */
    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * scaledDensity also includes the user's font-size setting, so sp values grow with that
     * setting while dp values do not.
     */
    public static int spToPx(Context context, float sp) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * fontScale + 0.5f);
    }

    public static int pxToSp(Context context, float px) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / fontScale + 0.5f);
    }
    
    /**
     * The two replacements run in sequence, so the second one sees the output of the first. The
     * result goes into the shared ScriptSession.variables map under key, and a null value throws.
     */
    public static void putConfig(String key, String value) {
    	value = value.replace(decryptString("").intern(), decryptString("").intern());
    	ScriptSession.variables.put(key, value.replace(decryptString("").intern(), decryptString("").intern()));
    }
    
    /**
     * Strings with a given prefix go to Color.parseColor; all others are parsed as decimal
     * integers. Malformed input throws from either branch.
     */
    public static int parseColorOrInt(String colorOrIntStr) {
    	if (colorOrIntStr.startsWith(decryptString("").intern())){
    		return Color.parseColor(colorOrIntStr);
    	} else {
    		return Integer.parseInt(colorOrIntStr);
    	}
    }
    
    /**
     * True when url begins with any one of four runtime prefixes.
     */
    public static boolean isHttpLike(String url) {
    	return url.startsWith(decryptString("").intern()) || url.startsWith(decryptString("").intern()) || url.startsWith(decryptString("").intern()) || url.startsWith(decryptString("").intern()) ;
    }
    
    /**
     * java.nio.file is only available from API 26, hence the version check. A probe that fails or
     * returns null falls through to the extension table.
     */
    public static String getMimeType(File file) {
        String type = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                type = Files.probeContentType(Paths.get(file.toURI()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (type != null) {
                return type;
            }
        } 
        return getMimeTypeByExtension(file);
    }


    /**
     * Once it holds a non-empty value, getDeviceId2 returns it without querying again.
     */
    private static String deviceId;

    /**
     * Tries the telephony identifier first, then a Settings.Secure value, then an identifier kept
     * in a file under the app's files directory. Errors from the system lookups are swallowed so
     * the next source is tried.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId2(Context context) {
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        }
        //如果 deviceId 是空，则尝试从系统获取设备 ID
        try {
        	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(decryptString("").intern());
            deviceId = telephonyManager.getDeviceId();
        } catch (Throwable t) {
        }
        if (deviceId == null || deviceId.length() == 0) {
            try {
                deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), decryptString("").intern());
            } catch (Throwable t) {}
            if (deviceId == null || deviceId.length() == 0) {
                // The path comes from a runtime format string applied to the app's files
                // directory.
                File deviceIdFile = new File(String.format(decryptString("").intern(), context.getFilesDir()));
                String uuid = null;
                if (deviceIdFile.exists()) {
                    uuid = FileUtil.readText(deviceIdFile.getAbsolutePath());
                }
                if (uuid == null || uuid.length() == 0) {
                    // Generates a random UUID, hashes it with hashString and drops the first 16
                    // hex characters.
                    uuid = CommonUtils.hashString(UUID.randomUUID().toString()).substring(16);
                    // Writing the value to the file lets later process starts reuse the same
                    // identifier instead of generating a new one.
                    FileUtil.writeText(deviceIdFile.getAbsolutePath(), uuid);
                }
                deviceId = uuid;
            }
        }
        return deviceId;
    }
    
    private static String getMimeTypeByExtension(File file) {
    	String fileName = file.getName();
        /* Get the extension of the file. */
        int index = fileName.lastIndexOf(decryptString("").intern());
        String type = decryptString("").intern();
        if (index < 0) {
            return type;
        }
        // Because substring starts at index and not after it, the extension includes the
        // separator, so the keys in mimeTypes must include it too. Matching is case-insensitive
        // because of toLowerCase.
        String extension = fileName.substring(index, fileName.length()).toLowerCase();
        if (extension.length() == 0) {
            return type;
        }
        // Linear scan; the first row whose key equals the extension wins.
        for (int i = 0, len = mimeTypes.length; i < len; i++) {
            if (extension.equals(mimeTypes[i][0])) {
                return mimeTypes[i][1];
            }
        }
        return type;
    }
    
    /**
     * Pairs of extension key and MIME type, looked up by getMimeTypeByExtension.
     */
    private final static String[][] mimeTypes = {
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {decryptString("").intern(), decryptString("").intern()},
            {"", decryptString("").intern()}
    };
    
    /**
     * Same hex layout as bytesToHex, applied to the digest. The algorithm name is a runtime
     * constant; an unknown algorithm or a null array is caught and yields null.
     */
    public static String hashBytes(byte[] bytes) {
		char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
		    MessageDigest mdInst = MessageDigest.getInstance(decryptString("").intern());
		    mdInst.update(bytes);
		    byte[] md = mdInst.digest();
		    int j = md.length;
		    char str[] = new char[j * 2];
		    int k = 0;
		    for (int i = 0; i < j; i++) {
		        byte b = md[i];
		        str[k++] = hexDigits[b >>> 4 & 0xf];
		        str[k++] = hexDigits[b & 0xf];
		    }
		    return new String(str);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return null;
	}
    
	public static String hashString(String inStr) {
		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		return hashBytes(inStr.getBytes());
	}
	
	/**
	 * A null first starts at index 0, and a null last runs to the end of the string. Example: str
	 * "key=val;", first "=", last ";" gives firstIndex 4 and lastIndex 7, so the result is "val".
	 */
	public static String substringBetween(String str, String first, String last) {
		int firstIndex = 0;
		if (first != null) {
			if ((firstIndex = str.indexOf(first)) == -1) {
				return null;
			} else {
				firstIndex += first.length();
			}
		}
		int lastIndex = str.length();
		if (last != null) {
			// The search for last starts after first, so a match of last before first is ignored.
			if ((lastIndex = str.indexOf(last, firstIndex)) == -1) {
				return null;
			}
		}
		return str.substring(firstIndex, lastIndex);
	}
    
    public static String getFileName(String filePath) {
    	// Replacing characters one for one keeps the indices valid for the original string.
    	// "C:\\dir\\a.txt" gives "a.txt", and a path with no separator returns whole.
    	return filePath.substring(filePath.replace('\\', '/').lastIndexOf('/') + 1);
    }
    
    public static String getFileNameWithoutExtension(String filePath) {
    	String name = getFileName(filePath);
    	int index = name.lastIndexOf('.');
    	// "archive.tar.gz" gives "archive.tar", and ".bashrc" gives "".
    	return index == -1 ? name : name.substring(0, index);
    }
    
    public static String getFileExtension(String filePath) {
        int index = filePath.lastIndexOf('.');
        // Without '.' or '/', fall back to the last six characters (or the whole of a shorter name)
        if (index == -1 && (index = filePath.replace('\\', '/').lastIndexOf('/')) == -1) {
            index = Math.max(0, filePath.length() - 6);
        } else {
            // Skips the found '.' or '/': "a/b.txt" gives "txt" and "a/readme" gives "readme".
            // With no '.' or '/', "abcdefgh" gives "cdefgh".
            index ++;
        }
        return filePath.substring(index);
    }
    
    /**
     * Turns %XX into bytes and '+' into a space, then rebuilds UTF-8 sequences by hand. Example
     * "%E4%B8%AD": E4 sets total 2 and code 4; B8 makes code 0x138 and total 1; AD makes code
     * 0x4E2D and total 0, so that code point is appended.
     */
    public static String percentDecode(String string) {
        StringBuffer sb = new StringBuffer();
        int code = 0, total = -1;
        for (int i = 0, len = string.length(); i < len; i++) {
            int c = string.charAt(i);
            if (c == '%') {
                // A '%' too close to the end of the string throws StringIndexOutOfBoundsException.
                c = string.charAt(++i);
                // Digits map through '0'; letters are lowercased and map through 'a' plus 10, so
                // both 'F' and 'f' give 15.
                c = (Character.isDigit((char) c) ? c - '0' : Character.toLowerCase((char) c) + 10 - 'a') & 0xF;
                int low = string.charAt(++i);
                low = Character.isDigit((char) low) ? low - '0' : Character.toLowerCase((char) low) + 10 - 'a';
                c = c << 4 | low & 0xF;
            } else if (c == '+') {
                c = ' ';
            } else if (c > 0x7F) {
                // a character that is not percent-encoded stays as it is
                sb.append((char) c);
                continue;
            }
            // A continuation byte outside a sequence drives total below zero, so it never reaches
            // 0 and the byte is dropped.
            if ((c & 0xC0) == 0x80) {
                code = (code << 6) | (c & 0x3F);
                if ((--total) == 0) {
                    // An out-of-range code keeps only its low 16 bits through the char cast.
                    c = Character.isValidCodePoint(code) ? code : (char) code;
                } else {
                    continue;
                }
            } else if ((c & 0x80) != 0) {
                // The leading bits of the first byte set how many continuation bytes follow
                // (total) and how many payload bits start the code point.
                if ((c & 0xE0) == 0xC0) {
                    total = 1;
                    code = c & 0x1F;
                } else if ((c & 0xF0) == 0xE0) {
                    total = 2;
                    code = c & 0x0F;
                } else if ((c & 0xF8) == 0xF0) {
                    total = 3 ;
                    code = c & 0x07;
                } else if ((c & 0xFC) == 0xF8) {
                    total = 4 ;
                    code = c & 0x03;
                } else {
                    total = 5 ;
                    code = c & 0x01;
                }
                continue;
            }
            // Plain ASCII characters arrive here directly and are appended even in the middle of
            // an unfinished sequence.
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }
    
    public static int getActionBarSize(Context context) {
        // -3 means not yet resolved and -2 means the attribute was not found. Setting -2 before
        // resolving stops a failed lookup from being retried, and the value from the first
        // Context's theme is reused for every later call.
        if (actionBarSize == -3) {
            actionBarSize = -2;
            final TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
        }
        return actionBarSize;
    }

    private static int actionBarSize = -3;
    
    // Sums the decimal digits of the array length.
    public static byte digitSum(byte[] data) {
        // For example, a length of 128 gives 1 + 2 + 8 = 11.
        int num = 0;
        for (char c : String.valueOf(data.length).toCharArray()) {
            num += Integer.parseInt(String.valueOf(c));
        }
        return (byte) num;
    }
    
    /**
     * Codes 0 to 3 pick one of four runtime patterns and any other code except 4 picks a fifth.
     * Code 4 returns epoch milliseconds as a decimal string. Locale.CHINA applies to
     * locale-dependent conversions.
     */
    public static String formatTime(int format) {
        Calendar calendar = Calendar.getInstance();
        long now = new Date().getTime();
        calendar.setTimeInMillis(now);
        // A fresh Formatter on each call means the returned text holds only this one formatted
        // pattern.
        Formatter formatter = new Formatter(Locale.CHINA);
        if (format == 0) {
            return formatter.format(decryptString("").intern(), calendar).toString();
        } else if (format == 1) {
            return formatter.format(decryptString("").intern(), calendar).toString();
        } else if (format == 2) {
            return formatter.format(decryptString("").intern(), calendar).toString();
        }else if (format == 3) {
            return formatter.format(decryptString("").intern(), calendar).toString();
        }else if (format == 4) {
            return String.valueOf(now);
        } else {
            return formatter.format(decryptString("").intern(), calendar).toString();
        }
    }
    
    // Decodes an obfuscated string literal.
    private static String decryptString(String obfuscated) {
        // Each character is XORed with a constant chosen by its position modulo 4, and every
        // fourth character is bitwise complemented. The char cast keeps the low 16 bits, and empty
        // input gives empty output.
        StringBuilder sb = new StringBuilder();
        char[] chars = obfuscated.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch(i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x2dc59));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x56cc653d));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xe25deb0c));
                    break;
                case 3:
                    sb.append((char) ~(chars[i]));
                    break;
            }
        }
        return sb.toString();
    }
    
    /**
     * URLEncoder uses form encoding, so spaces become '+'. An unsupported encoding name is caught
     * and yields null.
     */
    public static String urlEncode(String str, String enc) {
    	try {
    		return URLEncoder.encode(str, enc);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Malformed escapes or an unsupported encoding are caught and yield null.
     */
    public static String urlDecode(String str, String enc) {
    	try {
    		return URLDecoder.decode(str, enc);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * ASCII characters are copied as they are, except '%', which is replaced by a runtime
     * constant. Each non-ASCII character is encoded in enc, and every byte becomes a prefix plus
     * uppercase hex.
     */
    public static String percentEncode(String s, String enc) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, len = s.length(); i < len; i++){
			char c = s.charAt(i);
			if (c == '%') {
				result.append(decryptString("").intern());
			} else if (c >= 0 && c <= 127) {
				result.append(c);
			} else {
				// 将一个unicode字符依指定编码表拆分成多个byte。
				byte[] b;
				int cp = s.codePointAt(i);
				// Advances past the low surrogate of a pair, so a supplementary character is
				// encoded once as a whole code point.
				i += Character.charCount(cp) - 1;
				try {
					b = new String(Character.toChars(cp)).getBytes(enc);
				} catch (Exception e) {
					// If enc is unsupported, the character is dropped with no output.
					b = new byte[0];
				}
				// 将每个byte转换为大写十六进制
				for (int j = 0; j < b.length; j++) {  
					int k = b[j];
					if (k < 0) {
						// Moves the signed byte into 0..255; -28 becomes 228, written as "E4". A
						// value below 16 would give a single hex digit.
						k += 256;
					}
					result.append(decryptString("").intern() + Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return result.toString();
    }
}
