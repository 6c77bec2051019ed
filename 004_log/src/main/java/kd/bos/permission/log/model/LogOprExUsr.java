/*
 * Diffs the operator's part-time users, each held as a user-position entry, between two snapshots.
 * Old-only entries are marked as deletions and new-only entries as additions. Each gets the
 * matching change label joined to the getExUsr label as operation text. Deletions come before
 * additions in the result.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.UserPosition;

/**
 * 操作者的兼职用户
 */
public class LogOprExUsr extends UserPosition implements Serializable {

    private static final long serialVersionUID = -4853344469799704834L;

    public static List<LogOprExUsr> logCompare(List<LogOprExUsr> preList, List<LogOprExUsr> afterList) {
        List<LogOprExUsr> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprExUsr> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(loeu -> {
            loeu.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExUsr());
            loeu.setDataChangeType(EnumsDataChangeType.DEL);
            loeu.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(loeu -> {
            loeu.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExUsr());
            loeu.setDataChangeType(EnumsDataChangeType.ADD);
            loeu.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }
}
