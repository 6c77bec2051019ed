/*
 * Holds one business unit in an admin group's range, and logCompare turns a before and after list
 * into change records labelled DEL or ADD, with operation text from ConstantsHelper. Identity is
 * the unit id alone, used by both equals and hashCode.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;

/**
 * 管理员组的业务单元范围
 */
public class LogBusiUnit extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 3350245390707160823L;

    /**
     * Boxed Long and the only field that takes part in equality, so number and name changes never
     * make two units differ.
     */
    private Long busiUnitId;

    private String busiUnitNumber;

    private String busiUnitName;

    /**
     * Units only in preList are marked DEL and come first, then units only in afterList marked
     * ADD. Matching is by unit id.
     */
    public static List<LogBusiUnit> logCompare(List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
        List<LogBusiUnit> delList = ListUtil.removeAll(preList, afterList);
        List<LogBusiUnit> addList = ListUtil.removeAll(afterList, preList);
        delList.forEach(lbu -> {
            // The op text joins the delete label with the business-unit-range label; the
            // change-type description keeps the delete label alone.
            lbu.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getBusiUnitRange());
            lbu.setDataChangeType(EnumsDataChangeType.DEL);
            lbu.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.forEach(lbu -> {
            // Same pattern with the add label.
            lbu.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getBusiUnitRange());
            lbu.setDataChangeType(EnumsDataChangeType.ADD);
            lbu.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison: a subclass instance is never equal to a LogBusiUnit.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Objects.equals compares the Long values, so two separate boxed ids of 5 match; two null
        // ids also match.
        return Objects.equals(busiUnitId, ((LogBusiUnit) o).busiUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(busiUnitId);
    }

    public Long getBusiUnitId() {
        return busiUnitId;
    }

    public void setBusiUnitId(Long busiUnitId) {
        this.busiUnitId = busiUnitId;
    }

    public String getBusiUnitNumber() {
        return busiUnitNumber;
    }

    public void setBusiUnitNumber(String busiUnitNumber) {
        this.busiUnitNumber = busiUnitNumber;
    }

    public String getBusiUnitName() {
        return busiUnitName;
    }

    public void setBusiUnitName(String busiUnitName) {
        this.busiUnitName = busiUnitName;
    }
}
