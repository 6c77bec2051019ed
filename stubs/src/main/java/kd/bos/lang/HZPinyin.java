// Stand-in for the host platform's kd.bos.lang.HZPinyin: pinyin of Chinese text. The initial letter of a common
// (GB2312 level-1) Han character comes from its GB2312 code, which that level orders by pinyin. No pinyin
// dictionary ships here, so the full spell of a Han character is also its initial letter; other Han characters
// are kept as they are. Letters and digits are kept (lower case), other characters dropped.
package kd.bos.lang;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class HZPinyin {

    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final int[] BOUNDS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062, 49324,
        49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290};
    private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();

    public static String getFirstSpell(String text) {
        return spell(text);
    }

    public static String getFullSpell(String text) {
        return spell(text);
    }

    /** The spell with the separator between the spells of the characters. */
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        String spell = spell(text);
        return separator == null || separator.isEmpty() ? spell : String.join(separator, spell.split(""));
    }

    private static String spell(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) {
            return "";
        }
        for (char c : text.toCharArray()) {
            if (c < 128) {
                if (Character.isLetterOrDigit(c)) {
                    sb.append(Character.toLowerCase(c));
                }
                continue;
            }
            byte[] b = String.valueOf(c).getBytes(GB2312);
            int code = b.length == 2 ? (b[0] & 0xff) * 256 + (b[1] & 0xff) : 0;
            if (code < BOUNDS[0] || code >= BOUNDS[BOUNDS.length - 1]) {
                if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                }
                continue;
            }
            int i = 0;
            while (code >= BOUNDS[i + 1]) {
                i++;
            }
            sb.append(LETTERS[i]);
        }
        return sb.toString();
    }
}
