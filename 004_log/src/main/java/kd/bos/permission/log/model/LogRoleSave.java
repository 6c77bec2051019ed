/*
 * Collects what is logged for one role save on top of LogAffectUser. It holds the role's base
 * record plus five lists: function permission, field permission, old data-rule, new rule and new
 * rule property log entries. It only stores these values and has no logic of its own.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:角色保存</p>
 *
 */
public class LogRoleSave extends LogAffectUser implements Serializable {
	private static final long serialVersionUID = 6636620963760516662L;

	/**
	 * The no-argument form keeps each list as an empty ArrayList and leaves baseInfo null.
	 */
	public LogRoleSave() {
    }

    /**
     * Stores each argument as given, replacing the default empty lists. A null argument leaves
     * that list null, and later changes the caller makes to a passed list show through this
     * object's getters.
     */
    public LogRoleSave(LogRole baseInfo,
                       List<LogFuncPerm> funcPermList,
                       List<LogFieldPerm> filedPermList,
                       List<LogOldDataRule> oldDataRuleList,
                       List<LogNewDataRule> ruleList,
                       List<LogNewDataRuleProp> propList) {
        this.baseInfo = baseInfo;
        this.funcPermList = funcPermList;
        this.filedPermList = filedPermList;
        this.oldDataRuleList = oldDataRuleList;
        this.ruleList = ruleList;
        this.propList = propList;
    }

    /**
     * 基本信息
     */
    private LogRole baseInfo;

    /**
     * 功能权限
     */
    private List<LogFuncPerm> funcPermList = new ArrayList<>(8);

    /**
     * 字段权限
     */
    private List<LogFieldPerm> filedPermList = new ArrayList<>(8);

    /**
     * 按原有查询数据权限
     */
    private List<LogOldDataRule> oldDataRuleList = new ArrayList<>(8);

    /**
     * 新增规则
     */
    private List<LogNewDataRule> ruleList = new ArrayList<>(8);

    /**
     * 新增属性
     */
    private List<LogNewDataRuleProp> propList = new ArrayList<>(8);

    /**
     * Returns the LogRole reference held here. For a role save it may be a plain snapshot or a
     * result of LogRole.logCompare, whichever the caller stored.
     */
    public LogRole getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogRole baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * The list getters return the held list itself, not a copy, so adding to the returned list
     * changes this record.
     */
    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogFieldPerm> getFiledPermList() {
        return filedPermList;
    }

    public void setFiledPermList(List<LogFieldPerm> filedPermList) {
        this.filedPermList = filedPermList;
    }

    public List<LogOldDataRule> getOldDataRuleList() {
        return oldDataRuleList;
    }

    public void setOldDataRuleList(List<LogOldDataRule> oldDataRuleList) {
        this.oldDataRuleList = oldDataRuleList;
    }

    public List<LogNewDataRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogNewDataRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogNewDataRuleProp> getPropList() {
        return propList;
    }

    public void setPropList(List<LogNewDataRuleProp> propList) {
        this.propList = propList;
    }
}
