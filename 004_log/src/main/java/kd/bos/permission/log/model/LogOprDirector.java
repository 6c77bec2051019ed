/*
 * Diffs the operator's direct supervisors between two snapshots, each held as a user-position
 * entry. Entries only in the old list become deletions, with the getDel label joined to the
 * getDirector label as operation text. Entries only in the new list become additions, labelled the
 * same way with getAdd. Deletions come first in the returned list.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.UserPosition;

/**
 * 操作者的直接主管
 */
public class LogOprDirector extends UserPosition implements Serializable {

    private static final long serialVersionUID = -5760378125012651667L;

    public static List<LogOprDirector> logCompare(List<LogOprDirector> preList, List<LogOprDirector> afterList) {
        List<LogOprDirector> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprDirector> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(lod -> {
            lod.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDirector());
            lod.setDataChangeType(EnumsDataChangeType.DEL);
            lod.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(lod -> {
            lod.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDirector());
            lod.setDataChangeType(EnumsDataChangeType.ADD);
            lod.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }
}
