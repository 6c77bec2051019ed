// Stand-in for the host platform's kd.bos.login.utils.DateUtils: the current date and time as "yyyy-MM-dd HH:mm:ss".
package kd.bos.login.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getDate() {
        return LocalDateTime.now().format(FORMAT);
    }
}
