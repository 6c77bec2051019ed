/*
 * Bundles the two kinds of dimension data rule, permission item rules and property rules, into one
 * serializable object so that both can be passed together.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/**
 * 维度数据规则(权限项规则与属性规则)的组合
 */
public class DimNewDrWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<DimNewDrPerm> dimNewDrPermSet;
    private Set<DimNewDrPrPerm> dimNewDrPrPermSet;

    public DimNewDrWrapper() {
    }

    /**
     * Stores both sets as given, null included, and keeps the caller's set objects; the
     * no-argument constructor leaves both null.
     */
    public DimNewDrWrapper(Set<DimNewDrPerm> dimNewDrPermSet, Set<DimNewDrPrPerm> dimNewDrPrPermSet) {
        this.dimNewDrPermSet = dimNewDrPermSet;
        this.dimNewDrPrPermSet = dimNewDrPrPermSet;
    }

    public Set<DimNewDrPerm> getDimNewDrPermSet() {
        return dimNewDrPermSet;
    }

    public void setDimNewDrPermSet(Set<DimNewDrPerm> dimNewDrPermSet) {
        this.dimNewDrPermSet = dimNewDrPermSet;
    }

    public Set<DimNewDrPrPerm> getDimNewDrPrPermSet() {
        return dimNewDrPrPermSet;
    }

    public void setDimNewDrPrPermSet(Set<DimNewDrPrPerm> dimNewDrPrPermSet) {
        this.dimNewDrPrPermSet = dimNewDrPrPermSet;
    }
}
