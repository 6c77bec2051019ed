/*
 * Holds a control-policy filter rule as an inherited entity plus rule text, and diffs two lists of
 * them. logCompare only marks entries DEL or ADD and puts deletions first. It sets no operation
 * text and never merges a pair into an update.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.Entity;

/**
 * 管控策略的过滤规则
 */
public class LogOldDataRule extends Entity implements Serializable {

    private static final long serialVersionUID = 5198944061987372605L;

    /**
     * 规则
     */
    private String rule;

    /**
     * Equal only when the classes match exactly, the inherited equality holds and the rule texts
     * match (two nulls match). hashCode mixes the same parts, so the two stay consistent. The same
     * entity with changed rule text therefore counts as a different entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        LogOldDataRule that = (LogOldDataRule) o;
        return Objects.equals(this.rule, that.rule);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), rule);
    }

    public static List<LogOldDataRule> logCompare(List<LogOldDataRule> preList, List<LogOldDataRule> afterList) {
        List<LogOldDataRule> delList = ListUtil.removeAll(preList, afterList);
        List<LogOldDataRule> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(lodr -> {
            lodr.setDataChangeType(EnumsDataChangeType.DEL);
            lodr.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(lodr -> {
            lodr.setDataChangeType(EnumsDataChangeType.ADD);
            lodr.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
