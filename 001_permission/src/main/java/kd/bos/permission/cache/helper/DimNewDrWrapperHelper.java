/*
 * Bundles each user's two kinds of data-rule assignments into one wrapper and diffs a before
 * wrapper against an after wrapper. The per-user load and the diff are each delegated to
 * DimNewDrPermHelper and DimNewDrPrPermHelper, using the same paraMap or the same pair of
 * wrappers.
 */
package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.DimNewDrWrapper;

public class DimNewDrWrapperHelper {
    private static Log log = LogFactory.getLog(DimNewDrWrapperHelper.class);
    public DimNewDrWrapperHelper() {
    }

    /**
     * Both loaders get the same paraMap, so it has to carry the keys each one reads. Every
     * requested user gets a wrapper, and a user without rows has null sets in it.
     */
    public static Map<String, DimNewDrWrapper> getUserIdDimNewDrWrapperMapByUser(Map<String, Object> paraMap) {
        Set<String> userIdSet = (Set)paraMap.get("userIdSet");
        if (null != userIdSet && !userIdSet.isEmpty()) {
            Map<String, Set<DimNewDrPerm>> dimNewDrPermSetMap = DimNewDrPermHelper.getUserIdDimNewDrPermSetMap(paraMap);
            Map<String, Set<DimNewDrPrPerm>> dimNewDrPrPermSetMap = DimNewDrPrPermHelper.getUserIdDimNewDrPrPermSetMap(paraMap);
            Map<String, DimNewDrWrapper> map = new HashMap(userIdSet.size());
            DimNewDrWrapper wrapper = null;

            for (String userId : userIdSet) {
                Set<DimNewDrPerm> dimNewDrPermSet = (Set)dimNewDrPermSetMap.get(userId);
                Set<DimNewDrPrPerm> dimNewDrPrPermSet = (Set)dimNewDrPrPermSetMap.get(userId);
                wrapper = new DimNewDrWrapper(dimNewDrPermSet, dimNewDrPrPermSet);
                map.put(userId, wrapper);
            }

            return map;
        } else {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Returns "newDrMap" and "newDrPrMap", each holding the diff result of one helper. A null
     * wrapper or a null or empty set counts as an empty side, so a new user's assignments all come
     * out as adds.
     */
    public static Map<String, Object> compare(DimNewDrWrapper pre, DimNewDrWrapper after) {
        try {
            Set<DimNewDrPerm> preRuleList = null != pre && null != pre.getDimNewDrPermSet() && !pre.getDimNewDrPermSet().isEmpty() ? pre.getDimNewDrPermSet() : Collections.emptySet();
            Set<DimNewDrPrPerm> prePropList = null != pre && null != pre.getDimNewDrPrPermSet() && !pre.getDimNewDrPrPermSet().isEmpty() ? pre.getDimNewDrPrPermSet() : Collections.emptySet();
            Set<DimNewDrPerm> afterRuleList = null != after && null != after.getDimNewDrPermSet() && !after.getDimNewDrPermSet().isEmpty() ? after.getDimNewDrPermSet() : Collections.emptySet();
            Set<DimNewDrPrPerm> afterPropList = null != after && null != after.getDimNewDrPrPermSet() && !after.getDimNewDrPrPermSet().isEmpty() ? after.getDimNewDrPrPermSet() : Collections.emptySet();
            Map<String, Object> newDrMap = DimNewDrPermHelper.compareMutiThread(preRuleList, afterRuleList);
            Map<String, Object> newDrPrMap = DimNewDrPrPermHelper.compareMutiThread(prePropList, afterPropList);
            Map<String, Object> map = new HashMap(2);
            map.put("newDrMap", newDrMap);
            map.put("newDrPrMap", newDrPrMap);
            return map;
        } catch (Exception e) {
            // After a failure both keys hold empty maps, without the del, add and update lists
            // that a normal result carries.
            log.error("DimNewDrWrapperHelper.compare --> error, pre:{}, after:{}", new Object[]{pre, after, e});
            Map<String, Object> map = new HashMap(2);
            map.put("newDrMap", Collections.emptyMap());
            map.put("newDrPrMap", Collections.emptyMap());
            return map;
        }
    }
}
