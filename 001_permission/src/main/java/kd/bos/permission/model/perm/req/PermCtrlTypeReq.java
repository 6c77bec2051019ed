/*
 * Serializable holder for six sets of string criteria, with no logic of its own. It is built
 * either empty, through the no-argument constructor, or with five of the sets, through the other
 * constructor. idSet can only be filled through its setter, and the class stores every set as
 * given without interpreting it.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 权限控制类型查询条件, 空集合表示不过滤
 */
public class PermCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> idSet;
    private Set<String> sysTreeFilterSet;
    private Set<String> myhasrightDrSet;
    private Set<String> numberSet;
    private Set<String> excludeBizEntNumSet;
    private Set<String> bizEntNumRangeSet;

    /**
     * All six sets start as null here; a null set is a different value from an empty one.
     */
    public PermCtrlTypeReq() {
    }

    /**
     * Fills five of the six sets. idSet is not a parameter and stays null unless setIdSet is
     * called afterwards. The sets are kept by reference, not copied.
     */
    public PermCtrlTypeReq(Set<String> sysTreeFilterSet, Set<String> myhasrightDrSet, Set<String> numberSet, Set<String> excludeBizEntNumSet, Set<String> bizEntNumRangeSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
        this.myhasrightDrSet = myhasrightDrSet;
        this.numberSet = numberSet;
        this.excludeBizEntNumSet = excludeBizEntNumSet;
        this.bizEntNumRangeSet = bizEntNumRangeSet;
    }

    public Set<String> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<String> idSet) {
        this.idSet = idSet;
    }

    public Set<String> getSysTreeFilterSet() {
        return sysTreeFilterSet;
    }

    public void setSysTreeFilterSet(Set<String> sysTreeFilterSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
    }

    public Set<String> getMyhasrightDrSet() {
        return myhasrightDrSet;
    }

    public void setMyhasrightDrSet(Set<String> myhasrightDrSet) {
        this.myhasrightDrSet = myhasrightDrSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }

    public Set<String> getExcludeBizEntNumSet() {
        return excludeBizEntNumSet;
    }

    public void setExcludeBizEntNumSet(Set<String> excludeBizEntNumSet) {
        this.excludeBizEntNumSet = excludeBizEntNumSet;
    }

    public Set<String> getBizEntNumRangeSet() {
        return bizEntNumRangeSet;
    }

    public void setBizEntNumRangeSet(Set<String> bizEntNumRangeSet) {
        this.bizEntNumRangeSet = bizEntNumRangeSet;
    }
}
