package kd.bos.permission.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.UserParam;

/**
 * Writes the outcome of user operations back onto the callers' UserParam objects.
 */
public class UserServiceUtils {

    /**
     * Sets both the flag and the message, replacing any earlier message.
     */
    public static void genErrorMsg(UserParam userParam, String msg) {
        userParam.setSuccess(false);
        userParam.setMsg(msg);
    }

    public static void genNoResultErrorMsg(UserParam userParam) {
        genErrorMsg(userParam, ResManager.loadKDString("执行结果为空。", "UserServiceUtils_0", "bos-mservice-permission", new Object[0]));
    }

    /**
     * Users saved successfully are marked so and get their id; each error or validation message is
     * set on the user whose id it names. Ids not in userParamMap are skipped.
     */
    public static void genOperationResult(OperationResult result, Map<Long, UserParam> userParamMap) {
        // A null result leaves every UserParam untouched.
        if (result == null) {
            return;
        }
        // Each id is read via toString and then parseLong, so an id that is not numeric throws
        // NumberFormatException.
        for (Object pk : result.getSuccessPkIds()) {
            UserParam userParam = userParamMap.get(Long.parseLong(pk.toString()));
            if (userParam != null) {
                userParam.setId(Long.parseLong(pk.toString()));
                userParam.setSuccess(true);
            }
        }
        // Errors are applied after successes, so a user in both lists ends up unsuccessful, with
        // the error message.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Object pk = info.getPkValue();
            // A message with no pk cannot be matched to a user and is dropped.
            UserParam userParam = pk == null ? null : userParamMap.get(Long.parseLong(pk.toString()));
            if (userParam != null) {
                genErrorMsg(userParam, info.getMessage());
            }
        }
    }
}
