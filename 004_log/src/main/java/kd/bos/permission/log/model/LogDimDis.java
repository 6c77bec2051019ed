/*
 * Holds one disabled permission of a user under a dimension, extending PermItem with the
 * dimension, its type and the include-suborg flag. logCompareMutiThread puts both lists into hash
 * sets built on equals and hashCode, then reports elements present on only one side, labelled by
 * mark with the forbidden-permission op text. Because equality ignores names and descriptions, a
 * renamed dimension shows no change.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.PermItem;

/**
 * 用户在维度下的禁用权限
 */
public class LogDimDis extends PermItem implements Serializable {

    private static final long serialVersionUID = -3389143657810437921L;

    private Long dimId;

    private String dimNumber;

    private String dimName;

    /**
     * Compared in equals as stored; includesuborgDesc is its display text.
     */
    private String includesuborg;

    private String includesuborgDesc;

    private String dimType;

    private String dimTypeDesc;

    /**
     * Adds dimId, includesuborg and dimType to the inherited equality; numbers, names and
     * descriptions are display text only.
     */
    @Override
    public boolean equals(Object o) {
        // The cast below is reached only when the inherited check accepts o.
        if (!super.equals(o)) {
            return false;
        }
        LogDimDis that = (LogDimDis) o;
        return Objects.equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the same three fields equals adds, so equal objects
        // hash alike.
        return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
    }

    /**
     * Hash-set difference for large lists; the result always holds "del" (only in preList, marked
     * DEL) and "add" (only in afterList, marked ADD). Null lists count as empty.
     */
    public static Map<String, Object> logCompareMutiThread(List<LogDimDis> preList, List<LogDimDis> afterList) {
        // LinkedHashSet drops duplicates by equals and keeps first-seen order, so the output
        // follows input order with repeats removed.
        Set<LogDimDis> preSet = preList == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(preList);
        Set<LogDimDis> afterSet = afterList == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(afterList);
        List<LogDimDis> delList = new LinkedList<>();
        List<LogDimDis> addList = new LinkedList<>();
        for (LogDimDis one : preSet) {
            // Example: pre {X on dimId 1, Y}, after {X on dimId 1 with a new dimName, Z}; X
            // matches since names are ignored, giving del [Y] and add [Z].
            if (!afterSet.contains(one)) {
                delList.add(mark(one, EnumsDataChangeType.DEL, ConstantsHelper.getDel()));
            }
        }
        for (LogDimDis one : afterSet) {
            if (!preSet.contains(one)) {
                addList.add(mark(one, EnumsDataChangeType.ADD, ConstantsHelper.getAdd()));
            }
        }
        // An empty side yields an empty list under its key, never a missing key.
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", delList);
        map.put("add", addList);
        return map;
    }

    /**
     * Sets fields on the passed object and returns it, so the caller's elements are relabelled
     * rather than copied.
     */
    private static LogDimDis mark(LogDimDis one, EnumsDataChangeType type, String typeDesc) {
        one.setOpDesc(typeDesc + ConstantsHelper.getForbidPerm());
        one.setDataChangeType(type);
        one.setDataChangeTypeDesc(typeDesc);
        return one;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getIncludesuborgDesc() {
        return includesuborgDesc;
    }

    public void setIncludesuborgDesc(String includesuborgDesc) {
        this.includesuborgDesc = includesuborgDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }
}
