// Stand-in for the host platform's BaseMessage: base-data messages by code; the stand-in knows the codes used.
package kd.bos.base.utils.msg;

import java.util.Map;

public class BaseMessage {
    private static final Map<String, String> MESSAGES = Map.of(
            "M00002", "The user id must not be empty.",
            "M00062", "The user does not exist.");

    public static String getMessage(String code) {
        return MESSAGES.getOrDefault(code, code);
    }
}
