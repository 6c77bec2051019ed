package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.UserFieldPermScheme;

/**
 * 用户在维度下的字段权限方案变化
 */
public class LogDimFps {

    /**
     * Holds only a static helper.
     */
    private LogDimFps() {
    }

    /**
     * "del": schemes only in preSet; "add": schemes only in afterSet (by the scheme's equality).
     * Null sets count as empty; both keys are always present.
     */
    public static Map<String, Object> logCompare(Set<UserFieldPermScheme> preSet, Set<UserFieldPermScheme> afterSet) {
        // The lists follow the iteration order of the given sets.
        List<UserFieldPermScheme> delList = new ArrayList<>(8);
        List<UserFieldPermScheme> addList = new ArrayList<>(8);
        if (preSet != null) {
            // A null afterSet makes every pre scheme a deletion. A null preSet makes every after
            // scheme an addition.
            preSet.stream().filter(one -> afterSet == null || !afterSet.contains(one)).forEach(delList::add);
        }
        if (afterSet != null) {
            afterSet.stream().filter(one -> preSet == null || !preSet.contains(one)).forEach(addList::add);
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", delList);
        map.put("add", addList);
        return map;
    }
}
