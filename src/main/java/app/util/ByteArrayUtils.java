/*
 * Byte-array helpers for slicing, joining and searching. extractBetween finds a start marker and
 * then an end marker through indexOf, which builds a fresh KmpMatcher for each call, and copies
 * the bytes between them. The slicing helpers return null rather than an empty array when the
 * range holds no bytes.
 */
package app.util;

public class ByteArrayUtils {
    /**
     * Maps each char by position mod 4: XOR with one of three constants at positions 0 to 2,
     * bitwise complement at position 3.
     */
    private static String decodeString(String enc) {
        StringBuilder ret = new StringBuilder();
        char[] bytes = enc.toCharArray();

        for (int i = 0; i < bytes.length; i++) {
            switch (i % 4) {
                case 0: {
                    Integer in = 0x0003480a;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 1: {
                    Integer in = 0x581da135;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 2: {
                    Integer in = 0x1da20825;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                default:
                    ret.append((char) ~bytes[i]);
            }

        }
        return ret.toString();
    }

    /**
     * Copies src[from] up to but not including src[to], e.g. from 1 to 3 of {1,2,3,4} gives {2,3};
     * returns null when to is not above from, and indexes outside src throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] copyRange(byte[] src, int from, int to) {
        byte[] out;
        int length = (to - from);

        if (length < 1) {
            return null;
        }

        out = new byte[length];

        for (int i = from, c = 0; i < to; i++, c++) {
            out[c] = src[i];
        }

        return out;
    }

    public static byte[] extractBetween(byte[] src, byte[] from, byte[] to, int fromOffset) {
        int index = indexOf(src, from, fromOffset);
        if (index == -1) {
            return null;
        }

        byte[] out;
        // The end marker is searched only after the whole start marker, so the two cannot overlap,
        // e.g. src "a[xy]b" with "[" and "]" yields "xy"; adjacent markers give length 0 and null.
        int start = index + from.length;
        index = indexOf(src, to, start);

        if (index == -1) {
            return null;
        }

        int length = (index - start);

        if (length < 1) {
            return null;
        }

        out = new byte[length];

        for (int i = start, c = 0; i < index; i++, c++) {
            out[c] = src[i];
        }

        return out;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Returns the start of the first match at or after fromOffset, or -1.
     */
    public static int indexOf(byte[] data, byte[] pattern, int fromOffset) {
        KmpMatcher matcher = new KmpMatcher();
        matcher.setPattern(pattern);
        return matcher.search(data, fromOffset);
    }

    /**
     * Knuth-Morris-Pratt matcher: setPattern must run before search, and the failure table lets
     * search continue after a mismatch without stepping back in the source.
     */
    static class KmpMatcher {
        // failure中存储模式串中字符匹配失败时下一步应该指向模式串的那个位置
        private int[] failure;
        // 保存上一次匹配的起始下标
        private int matchIndex;
        // 存放模式串的所有字符
        private byte[] pattern;

        private static String decodeString(String enc) {
            StringBuilder ret = new StringBuilder();
            char[] bytes = enc.toCharArray();

            for (int i = 0; i < bytes.length; i++) {
                switch (i % 4) {
                    case 0: {
                        Integer in = 0x00031d90;
                        ret.append((char) (bytes[i] ^ in));
                        break;
                    }
                    case 1: {
                        Integer in = 0x580f195a;
                        ret.append((char) (bytes[i] ^ in));
                        break;
                    }
                    case 2: {
                        Integer in = 0xe9014e8e;
                        ret.append((char) (bytes[i] ^ in));
                        break;
                    }
                    default:
                        ret.append((char) ~bytes[i]);
                }

            }
            return ret.toString();
        }

        /**
         * 设置模式串
         *
         * @param pattern byte[]，将要被设置的模式串
         */
        public void setPattern(byte[] pattern) {
            // failure[q] ends up as the length of the longest proper prefix of pattern[0..q] that
            // is also its suffix; for "ABAB" the table is {0,0,1,2}.
            this.pattern = pattern;
            int patternLength = pattern.length;
            int q;
            int k;
            failure = new int[patternLength];
            k = 0;
            for (q = 1; q < patternLength; q++) {
                // 处理pattern[q]与pattern[k]不等的情况
                while ((k > 0) && (this.pattern[k] != this.pattern[q]))
                    k = failure[k - 1];
                // 如果pattern[q] == pattern[k]
                if (this.pattern[k] == this.pattern[q])
                    k++;
                failure[q] = k;
            }

        }

        public int search(byte[] source, int offset) {

            // An offset equal to the source length passes this check, runs no loop iterations and
            // also yields -1.
            if ((source.length == 0) || (offset > source.length))
                return -1;

            int patternLength = pattern.length;
            int q = 0;

            int size = source.length;

            for (int i = offset; i < size; i++) {
                // 处理source[i]与pattern[q]不等的情况
                while ((q > 0) && (pattern[q] != source[i]))
                    q = failure[q - 1];
                // 如果source[i] == pattern[q]
                if (pattern[q] == source[i])
                    q++;
                // 如果已经找到匹配的子串
                if (q == patternLength) {
                    // i is the last matched byte, so the start is i - patternLength + 1; finding
                    // "ABAB" in "xABAB" completes at i = 4 and returns 1.
                    matchIndex = i - patternLength + 1;
                    return matchIndex;
                }
            }

            return -1;
        }
    }
}
