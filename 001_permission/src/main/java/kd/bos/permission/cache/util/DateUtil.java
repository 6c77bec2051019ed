package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing for text read from the database or from cached keys.
 */
public class DateUtil {

    /**
     * Parses dateStr with the pattern; text that does not match throws IllegalArgumentException.
     */
    public static Date toDate(String dateStr, String pattern) {
        try {
            // A new formatter is made on every call because SimpleDateFormat keeps mutable parse
            // state; text after a matching prefix is ignored.
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + dateStr, e);
        }
    }
}
