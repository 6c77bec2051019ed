/*
 * Describes one user group of the operator, by id, number, name and description, and diffs two
 * such lists. logCompare marks old-only groups DEL and new-only groups ADD, with the change label
 * joined to the getExUsrGrp label as operation text. It returns deletions first.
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
 * 操作者所有的用户组
 */
public class LogOprExUsrGrp extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -6998735913296434253L;

    /**
     * The entry's identity: equals and hashCode read nothing else. Groups with the same id but a
     * changed number, name or description are equal, and a null id equals only another null id.
     */
    private Long usrGrpId;

    /**
     * 用户组编码
     */
    private String usrGrpNumber;

    /**
     * 用户组名称
     */
    private String usrGrpName;

    /**
     * 用户组说明
     */
    private String usrGrpDesc;

    public LogOprExUsrGrp() {
    }

    public LogOprExUsrGrp(Long usrGrpId, String usrGrpNumber, String usrGrpName, String usrGrpDesc) {
        this.usrGrpId = usrGrpId;
        this.usrGrpNumber = usrGrpNumber;
        this.usrGrpName = usrGrpName;
        this.usrGrpDesc = usrGrpDesc;
    }

    public static List<LogOprExUsrGrp> logCompare(List<LogOprExUsrGrp> preList, List<LogOprExUsrGrp> afterList) {
        List<LogOprExUsrGrp> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprExUsrGrp> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(loeug -> {
            loeug.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExUsrGrp());
            loeug.setDataChangeType(EnumsDataChangeType.DEL);
            loeug.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(loeug -> {
            loeug.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExUsrGrp());
            loeug.setDataChangeType(EnumsDataChangeType.ADD);
            loeug.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    /**
     * Requires the exact same class, then compares usrGrpId through Objects.equals, so Long ids
     * match by value, not by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprExUsrGrp that = (LogOprExUsrGrp) o;
        return Objects.equals(this.usrGrpId, that.usrGrpId);
    }

    /**
     * Hashes usrGrpId alone, consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId);
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpDesc() {
        return usrGrpDesc;
    }

    public void setUsrGrpDesc(String usrGrpDesc) {
        this.usrGrpDesc = usrGrpDesc;
    }
}
