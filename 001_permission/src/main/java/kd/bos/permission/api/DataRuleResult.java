package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A user's data rules on an entity: one entry per rule with the dimension objects it covers, and
 * whether the entity is controlled by dimension. Cached as JSON.
 */
public class DataRuleResult implements Serializable {

    private static final long serialVersionUID = 2081765317406613728L;
    private boolean needDimCtrl = true;
    private List<DataRuleSingleResult> singleResultList = new ArrayList<>();
    /**
     * A ready filter that stands for the whole result when set (it wins over the rule list).
     */
    private transient QFilter noResultFilter;

    public boolean isNeedDimCtrl() {
        return needDimCtrl;
    }

    public void setNeedDimCtrl(boolean needDimCtrl) {
        this.needDimCtrl = needDimCtrl;
    }

    public List<DataRuleSingleResult> getSingleResultList() {
        return singleResultList;
    }

    public void setSingleResultList(List<DataRuleSingleResult> singleResultList) {
        this.singleResultList = singleResultList;
    }

    public QFilter getNoResultFilter() {
        return noResultFilter;
    }

    public void setNoResultFilter(QFilter noResultFilter) {
        this.noResultFilter = noResultFilter;
    }
}
