/*
 * Compares the new-style data rules bound to entity properties before and after a change and
 * returns diff entries. A deletion and an addition with the same cloud, app, entity, property key
 * and property entity number merge into one UPDATE. That entry records the old rule as pre and the
 * new one as after. The rest become DEL or ADD, with id 0 and a one-space name on the absent side.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityNewDrPr;

public class LogNewDataRuleProp extends EntityNewDrPr implements Serializable {

    private static final long serialVersionUID = 5308706898133442907L;

    public static List<LogNewDataRuleProp> logCompare(List<LogNewDataRuleProp> preList, List<LogNewDataRuleProp> afterList) {
        List<LogNewDataRuleProp> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write lists keep the removals made inside the forEach loops from disturbing the
        // streams, since each stream iterates a snapshot.
        CopyOnWriteArrayList<LogNewDataRuleProp> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogNewDataRuleProp> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogNewDataRuleProp> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogNewDataRuleProp> finalList = new ArrayList<>(8);

        // 同一属性先删后增的记录合并为修改
        delList.stream().forEach(x -> {
            // The five keys are compared by calling equals on the added entry's values, so those
            // getters need non-null results on added entries. The first match wins and is then
            // removed from addList, so it pairs with at most one deletion.
            Optional<LogNewDataRuleProp> first = addList.stream().filter(y -> y.getCloudId().equals(x.getCloudId()) && y.getAppId().equals(x.getAppId())
            && y.getEntityId().equals(x.getEntityId()) && y.getPropKey().equals(x.getPropKey()) && y.getPropEntNum().equals(x.getPropEntNum())).findFirst();
            if (first.isPresent()) {
                LogNewDataRuleProp ldrp = first.get();
                ldrp.setPreDataRuleId(x.getDataRuleId());
                ldrp.setPreDataRuleName(x.getDataRuleName());
                ldrp.setAfterDataRuleId(ldrp.getDataRuleId());
                ldrp.setAfterDataRuleName(ldrp.getDataRuleName());

                ldrp.setDataChangeType(EnumsDataChangeType.UPDATE);
                ldrp.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(ldrp);

                delList.remove(x);
                addList.remove(ldrp);
            }
        });

        // Deletions keep their rule as pre; after gets id 0 and a one-space name.
        delList.stream().forEach(ldrp -> {
            ldrp.setPreDataRuleId(ldrp.getDataRuleId());
            ldrp.setPreDataRuleName(ldrp.getDataRuleName());
            ldrp.setAfterDataRuleId(0L);
            ldrp.setAfterDataRuleName(" ");

            ldrp.setDataChangeType(EnumsDataChangeType.DEL);
            ldrp.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(ldrp -> {
            ldrp.setPreDataRuleId(0L);
            ldrp.setPreDataRuleName(" ");
            ldrp.setAfterDataRuleId(ldrp.getDataRuleId());
            ldrp.setAfterDataRuleName(ldrp.getDataRuleName());

            ldrp.setDataChangeType(EnumsDataChangeType.ADD);
            ldrp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The result lists updates, then deletions, then additions.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

}
