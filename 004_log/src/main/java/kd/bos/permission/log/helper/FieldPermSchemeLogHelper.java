/*
 * Turns one field permission scheme into JSON for the permission log, or an empty string when
 * there is no scheme.
 */
package kd.bos.permission.log.helper;

import java.util.Collections;
import java.util.HashSet;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.model.perm.FieldPermScheme;

/**
 * 字段权限方案的日志镜像
 */
public class FieldPermSchemeLogHelper {

    private FieldPermSchemeLogHelper() {
    }

    /**
     * 方案当前数据（FieldPermScheme 的 JSON）；变更前后取法相同（isAfter 只标明镜像时点）。
     * 方案不存在（新建前、删除后）时为空串。
     */
    public static String snapshot(Long fpsId, boolean isAfter) {
        // A null or 0 id stands for no scheme, and returns "" without any lookup.
        if (fpsId == null || fpsId == 0L) {
            return "";
        }
        // getFpsMap takes a set of ids, so the one id is wrapped in a set and its entry is read
        // back from the result.
        FieldPermScheme scheme = FieldPermSchemeHelper.getFpsMap(new HashSet<>(Collections.singleton(fpsId))).get(fpsId);
        // An id that matches no scheme also yields "".
        if (scheme == null) {
            return "";
        }
        try {
            return new ObjectMapper().writeValueAsString(scheme);
        } catch (Exception e) {
            // A serialization failure is rethrown as KDBizException with code "0" and the cause's
            // message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
