/*
 * Compares a permission item's new-style data rules before and after a change and returns three
 * kinds of diff entry. A deletion and an addition with the same cloud, app, entity and permission
 * item id merge into one UPDATE that carries both rule ids and names. Entries left unmatched
 * become DEL or ADD, with id 0 and a one-space name on the side that has no rule.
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
import kd.bos.permission.log.model.common.PermItemNewDr;

public class LogNewDataRule extends PermItemNewDr implements Serializable {

    private static final long serialVersionUID = 6397744293909162343L;

    public static List<LogNewDataRule> logCompare(List<LogNewDataRule> preList, List<LogNewDataRule> afterList) {
        List<LogNewDataRule> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write lists let the loops below remove entries while they stream, because each
        // stream walks a snapshot taken when it starts.
        CopyOnWriteArrayList<LogNewDataRule> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogNewDataRule> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogNewDataRule> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogNewDataRule> finalList = new ArrayList<>(8);

        // 同一权限项先删后增的记录合并为修改
        delList.stream().forEach(x -> {
            // addList is streamed again for each deleted entry, so an added entry that was already
            // merged and removed cannot pair twice. Example: before holds rule A on item P and
            // after holds rule B on P; they merge into one UPDATE with pre A and after B, and both
            // lists end empty.
            Optional<LogNewDataRule> first = addList.stream().filter(y -> y.getCloudId().equals(x.getCloudId()) &&
                    y.getAppId().equals(x.getAppId()) && y.getEntityId().equals(x.getEntityId())
                    && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            if (first.isPresent()) {
                LogNewDataRule ldr = first.get();
                ldr.setPreDataRuleId(x.getDataRuleId());
                ldr.setPreDataRuleName(x.getDataRuleName());
                ldr.setAfterDataRuleId(ldr.getDataRuleId());
                ldr.setAfterDataRuleName(ldr.getDataRuleName());

                ldr.setDataChangeType(EnumsDataChangeType.UPDATE);
                ldr.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(ldr);

                delList.remove(x);
                addList.remove(ldr);
            }
        });

        // A pure deletion keeps its rule as pre and has no after rule.
        delList.stream().forEach(ldr -> {
            ldr.setPreDataRuleId(ldr.getDataRuleId());
            ldr.setPreDataRuleName(ldr.getDataRuleName());
            ldr.setAfterDataRuleId(0L);
            ldr.setAfterDataRuleName(" ");

            ldr.setDataChangeType(EnumsDataChangeType.DEL);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(ldr -> {
            ldr.setPreDataRuleId(0L);
            ldr.setPreDataRuleName(" ");
            ldr.setAfterDataRuleId(ldr.getDataRuleId());
            ldr.setAfterDataRuleName(ldr.getDataRuleName());

            ldr.setDataChangeType(EnumsDataChangeType.ADD);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Updates come first in the result, then deletions, then additions.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }
}
