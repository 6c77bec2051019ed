/*
 * Log entry for a disable (forbid) permission item. It adds to PermItem only a static diff of a
 * before list against an after list. logCompare returns one list in which entries missing from the
 * after list are marked as deletions and new entries as additions, each described with the
 * forbid-permission text from ConstantsHelper.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.PermItem;

/**
 * <p>Description:禁用log</p>
 *
 */
public class LogPermDis extends PermItem implements Serializable {
	private static final long serialVersionUID = -3846634044987756150L;

	/**
     * log list 比较
     */
    public static List<LogPermDis> logCompare(List<LogPermDis> preList, List<LogPermDis> afterList) {
        // Deletions are what ListUtil.removeAll leaves of preList after taking out afterList, and
        // additions are the mirror of that.
        List<LogPermDis> delList = ListUtil.removeAll(preList, afterList);
        List<LogPermDis> addList = ListUtil.removeAll(afterList, preList);
        // 标记删除
        delList.stream().forEach(lpd -> {
            // The description is the delete word followed by the forbid-permission word. The enum
            // and its text description are both set so that readers of either see the same change.
            lpd.setOpDesc(ConstantsHelper.getDel() +ConstantsHelper.getForbidPerm());
            lpd.setDataChangeType(EnumsDataChangeType.DEL);
            lpd.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // 标记新增
        addList.stream().forEach(lpd -> {
            lpd.setOpDesc(ConstantsHelper.getAdd() +ConstantsHelper.getForbidPerm());
            lpd.setDataChangeType(EnumsDataChangeType.ADD);
            lpd.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Deletions come first in the returned list and additions follow, all inside the list
        // object that removeAll produced for the deletions.
        delList.addAll(addList);
        return delList;
    }
}
