package kd.bos.permission.util;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;

/**
 * Compares data rule filter conditions kept as JSON text.
 */
public class PermFilterConditionUtil {

    /**
     * True when both texts hold the same condition: both empty, or equal once parsed as JSON
     * (object key order and spacing do not count). Text that is not JSON is compared as is.
     */
    public static boolean compareFilterCondition(String preRule, String curRule) {
        // Null and empty count alike. One empty text against one non-empty text is a mismatch.
        if (StringUtils.isEmpty(preRule) || StringUtils.isEmpty(curRule)) {
            return StringUtils.isEmpty(preRule) && StringUtils.isEmpty(curRule);
        }
        // Identical text skips parsing.
        if (preRule.equals(curRule)) {
            return true;
        }
        try {
            // If either text fails to parse, the result is false rather than an exception. Array
            // order still counts: [1,2] and [2,1] differ.
            return Objects.equals(JSON.parse(preRule), JSON.parse(curRule));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
