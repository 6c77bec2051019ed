// Stand-in for the host platform's MutexHelper: data locks held in memory: (entity, operation, pk) →
// the user holding it. require takes a free lock or one the current user holds; release frees it.
// A lock described by a MutexLockInfo is the same lock (its entity, operation key and data object id).
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static boolean require(String entity, Object pk, String operation, StringBuilder failInfo) {
        return require(entity, pk, operation, true, failInfo);
    }

    public static boolean require(String entity, Object pk, String operation, boolean strict, StringBuilder failInfo) {
        long user = RequestContext.get() == null ? 0L : RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(entity + "|" + operation + "|" + pk, user);
        if (holder == null || holder == user) {
            return true;
        }
        failInfo.append("The data (").append(entity).append(' ').append(pk).append(") is locked by ").append(operation)
                .append(" of user ").append(holder).append('.');
        return false;
    }

    public static boolean require(IFormView view, String entity, Object pk, String operation, boolean strict, StringBuilder failInfo) {
        return require(entity, pk, operation, strict, failInfo);
    }

    /** The lock a MutexLockInfo describes: its entity, operation and data object, as the require above. */
    public static boolean require(MutexLockInfo lockInfo, StringBuilder failInfo) {
        return require(lockInfo.getEntityKey(), lockInfo.getDataObjId(), lockInfo.getOperationKey(), lockInfo.isStrict(), failInfo);
    }

    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder failInfo) {
        return require(lockInfo, failInfo);
    }

    public static boolean release(String entity, String operation, String pk) {
        return LOCKS.remove(entity + "|" + operation + "|" + pk) != null;
    }
}
