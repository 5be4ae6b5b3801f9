/**
 * Glyph order for right-to-left lines, and the text of glyph codes for a message.
 */
public final class StreamUtil {
    // Punctuation codes and the characters the fonts draw for them; the digits, the lower and the
    // upper case letters take the codes 162..171, 190..215 and 216..241.
    private static final int[] punctuationCodes = new int[]{2, 152, 154, 155, 156, 158, 159, 160, 161, 172, 180, 181, 184, 186, 188, 189};
    private static final String punctuation = "@!\"'&,-.)(/+:<?;";

    /**
     * Puts glyphs 0..count-1 into right-to-left visual order; each run of left-to-right glyphs
     * keeps its inner order. src and dst may be the same array.
     */
    public static void reorderLine(int[] src, int[] dst, int count) {
        // The copy is taken first, so writing dst cannot overwrite glyphs still to be read when
        // src and dst are the same array.
        int[] line = new int[count];
        System.arraycopy(src, 0, line, 0, count);
        int out = 0;
        // Scans from the end. A glyph of class 1 starts a run that is copied forward as it stands,
        // and any other glyph is copied alone. For example, 10 20 190 191 151 192 30 40 gives 40
        // 30 190 191 151 192 20 10.
        for (int end = count - 1; end >= 0; --end) {
            if (MultiTapInput.classifyCode(line[end]) == 1) {
                int start = end;
                while (start > 0 && MultiTapInput.classifyCode(line[start - 1]) == 1) {
                    --start;
                }
                System.arraycopy(line, start, dst, out, end - start + 1);
                out += end - start + 1;
                // The loop's decrement then continues at start - 1.
                end = start;
            } else {
                dst[out++] = line[end];
            }
        }
    }

    public static void reorderGlyphs(int[] src, int[] dst, int lastIndex) {
        // lastIndex is the index of the last glyph, so the count is one more.
        reorderLine(src, dst, lastIndex + 1);
    }

    /**
     * Reverses a[from..to], both ends included.
     */
    public static void reverseRange(int[] a, int from, int to) {
        for (; from < to; ++from, --to) {
            int swap = a[from];
            a[from] = a[to];
            a[to] = swap;
        }
    }

    /**
     * The text of blob[from, to): 151 is a space and 255 a line break; a picture marker, its
     * number and codes with no character are left out.
     */
    public static String decodeRange(byte[] blob, int from, int to) {
        StringBuffer text = new StringBuffer();
        for (int index = from; index < to; ++index) {
            // Masking turns the signed byte into 0..255.
            int code = blob[index] & 255;
            if (code == 253) {
                // The marker takes the byte after it along; a marker in the last position takes
                // nothing.
                ++index;
            } else if (code == 151) {
                text.append(' ');
            } else if (code == 255) {
                text.append('\n');
            } else if (code >= 162 && code <= 171) {
                text.append((char) ('0' + code - 162));
            } else if (code >= 190 && code <= 215) {
                text.append((char) ('a' + code - 190));
            } else if (code >= 216 && code <= 241) {
                text.append((char) ('A' + code - 216));
            } else {
                // A code that is not in the table adds nothing.
                for (int p = 0; p < punctuationCodes.length; ++p) {
                    if (punctuationCodes[p] == code) {
                        text.append(punctuation.charAt(p));
                    }
                }
            }
        }
        return text.toString();
    }
}
