/*
 * Tests the CommonUtils helpers for paths, substrings, integer parsing, percent coding, hex,
 * colours, config and display units. The unit test runs under the xhdpi qualifier, where the
 * density is 2, so each dp or sp doubles when converted to pixels.
 */
package app.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;

import com.iapp.app.DownList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void pathAndTextHelpers() {
        // Both / and \ count as separators, and the name keeps all of its dots.
        assertEquals("c.tar.gz", CommonUtils.getFileName("/a\\b/c.tar.gz"));
        assertEquals("gz", CommonUtils.getFileExtension("/a/c.tar.gz"));
        // Without a dot the results differ by input: the name "name" and "abc" come back whole,
        // but "abcdefghij" gives only its last six characters.
        assertEquals("name", CommonUtils.getFileExtension("/a/name"));
        assertEquals("efghij", CommonUtils.getFileExtension("abcdefghij"));
        assertEquals("abc", CommonUtils.getFileExtension("abc"));
        // The end marker is searched after the start marker; a null start marker means from the
        // beginning, and a missing end marker gives null.
        assertEquals("b", CommonUtils.substringBetween("a[b]c]", "[", "]"));
        assertEquals("a[b", CommonUtils.substringBetween("a[b]c", null, "]"));
        assertNull(CommonUtils.substringBetween("a[b", "[", "]"));
        assertEquals(12, CommonUtils.parseIntOrDefault("12", 7));
        assertEquals(7, CommonUtils.parseIntOrDefault("x", 7));
    }

    @Test
    public void percentCodingOfMultiByteUtf8() {
        // Hex digits of either case are accepted, + becomes a space, and the bytes of multi-byte
        // UTF-8 sequences are joined before decoding, including a four-byte one that becomes a
        // surrogate pair.
        assertEquals("中é a", CommonUtils.percentDecode("%E4%B8%ad%C3%A9+a"));
        assertEquals("\uD83D\uDE00", CommonUtils.percentDecode("%F0%9F%98%80"));
        // Characters that aren't escapes pass through unchanged.
        assertEquals("二é x", CommonUtils.percentDecode("二é%20x"));
        String encoded = CommonUtils.percentEncode("aé中\uD83D\uDE00", "UTF-8");
        // The regex matches only the order of the UTF-8 byte values, so the text between them
        // isn't pinned.
        assertTrue(encoded, encoded.matches("a.*C3.*A9.*E4.*B8.*AD.*F0.*9F.*98.*80"));
    }

    @Test
    public void hexColourAndConfig() {
        assertEquals("000fab7f", CommonUtils.bytesToHex(new byte[] {0, 15, (byte) 0xab, 127}));
        assertEquals(Color.RED, CommonUtils.parseColorOrInt("#ff0000"));
        // putConfig stores into ScriptSession.variables with the space in the value kept.
        CommonUtils.putConfig("k", "v 1");
        assertEquals("v 1", ScriptSession.variables.get("k"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void unitsAndActionBarSizeFollowTheDisplay() {
        Activity activity = Robolectric.buildActivity(DownList.class).setup().get();
        // At density 2, 10 dp or 10 sp is 20 px, and 20 px converts back to 10.
        assertEquals(20, CommonUtils.dpToPx(activity, 10));
        assertEquals(10, CommonUtils.pxToDp(activity, 20));
        assertEquals(20, CommonUtils.spToPx(activity, 10));
        assertEquals(10, CommonUtils.pxToSp(activity, 20));
        // Theme.AppCompat's 56dp; the first call's result is cached in a static
        assertEquals(112, CommonUtils.getActionBarSize(activity));
    }
}
