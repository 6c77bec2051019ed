/*
 * Log entry for a business-control permission item. It adds to PermItem only a static diff of a
 * before list against an after list. logCompare turns the two lists into one list of changes:
 * entries gone from the after list are marked as deletions and new ones as additions, each
 * described with ConstantsHelper text.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.PermItem;

/**
 * <p>Description:业务控制 log</p>
 *
 */
public class LogPermBc extends PermItem implements Serializable {
	private static final long serialVersionUID = -3846634044987756150L;

	/**
     * log list 比较
     */
    public static List<LogPermBc> logCompare(List<LogPermBc> preList, List<LogPermBc> afterList) {
        // Each side is what ListUtil.removeAll leaves of one list after taking out the other, so
        // the deleted and added sets are found separately.
        List<LogPermBc> delList = ListUtil.removeAll(preList, afterList);
        List<LogPermBc> addList = ListUtil.removeAll(afterList, preList);
        // 标记删除
        delList.stream().forEach(lpb -> {
            // The description joins the delete word with the business-control permission word. The
            // type enum and its description are set together so that they stay in step.
            lpb.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getBcPerm());
            lpb.setDataChangeType(EnumsDataChangeType.DEL);
            lpb.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // 标记新增
        addList.stream().forEach(lpb -> {
            lpb.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getBcPerm());
            lpb.setDataChangeType(EnumsDataChangeType.ADD);
            lpb.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The returned list is delList, with deletions first and the additions appended after
        // them.
        delList.addAll(addList);
        return delList;
    }
}
