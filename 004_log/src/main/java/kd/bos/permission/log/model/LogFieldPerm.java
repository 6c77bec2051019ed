/*
 * Works out which field permission entries were removed or added between two snapshots, leaving
 * out entries whose control mode is "0" on either side before comparing.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityField;

public class LogFieldPerm extends EntityField implements Serializable {
	private static final long serialVersionUID = 5198944061987372605L;


	/**
	 * Returns deletions followed by additions, each labeled with the field permission text; for
	 * example pre {F1 mode 1, F2 mode 0} and after {F1 mode 1, F3 mode 2} give only F3 as added. A
	 * null control mode throws, since equals is called on it.
	 */
	public static List<LogFieldPerm> logCompare(List<LogFieldPerm> preList, List<LogFieldPerm> afterList) {
		List<LogFieldPerm> preList_ = preList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());
		List<LogFieldPerm> afterList_ = afterList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());

		List<LogFieldPerm> delList = ListUtil.removeAll(preList_, afterList_);
		List<LogFieldPerm> addList = ListUtil.removeAll(afterList_, preList_);

		delList.stream().forEach(lfp -> {
			lfp.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
			lfp.setDataChangeType(EnumsDataChangeType.DEL);
			lfp.setDataChangeTypeDesc(ConstantsHelper.getDel());
		});
		addList.stream().forEach(lfp -> {
			lfp.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
			lfp.setDataChangeType(EnumsDataChangeType.ADD);
			lfp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
		});

		// Additions are appended to the list removeAll returned, so that list has to accept
		// additions.
		delList.addAll(addList);
		return delList;
	}
}
