/*
 * Log record for a direct user authorization submit, built on LogAffectUser. It holds the user's
 * base info plus four lists: function permission, field permission, row rule and row rule property
 * entries. It only stores these values and performs no comparison itself.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:用户授权提交 log</p>
 *
 */
public class LogUserDirectSave extends LogAffectUser implements Serializable {
	private static final long serialVersionUID = 6636620963760516662L;

	/**
	 * The no-argument form leaves baseInfo null and each list as an empty ArrayList.
	 */
	public LogUserDirectSave() {
    }

    /**
     * Assigns every argument as given, replacing the default empty lists. A null list argument
     * leaves that list null rather than empty.
     */
    public LogUserDirectSave(User baseInfo,
                             List<LogDimFunc> funcPermList,
                             List<LogDimField> filedPermList,
                             List<LogDimNewDr> ruleList,
                             List<LogDimNewDrPr> propList) {
        this.baseInfo = baseInfo;
        this.funcPermList = funcPermList;
        this.filedPermList = filedPermList;
        this.ruleList = ruleList;
        this.propList = propList;
    }

    /**
     * 基本信息
     */
    private User baseInfo;

    /**
     * 功能权限列表
     */
    private List<LogDimFunc> funcPermList = new ArrayList<>(8);

    /**
     * 字段权限列表
     */
    private List<LogDimField> filedPermList = new ArrayList<>(8);

    /**
     * 行权列表
     */
    private List<LogDimNewDr> ruleList = new ArrayList<>(8);

    /**
     * 行权属性列表
     */
    private List<LogDimNewDrPr> propList = new ArrayList<>(8);

    /**
     * baseInfo is the User from the cache model package, not the log User that LogUser extends.
     */
    public User getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(User baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * The list getters hand out the held list itself, so callers adding entries change this
     * record.
     */
    public List<LogDimFunc> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogDimFunc> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogDimField> getFiledPermList() {
        return filedPermList;
    }

    public void setFiledPermList(List<LogDimField> filedPermList) {
        this.filedPermList = filedPermList;
    }

    public List<LogDimNewDr> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogDimNewDr> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogDimNewDrPr> getPropList() {
        return propList;
    }

    public void setPropList(List<LogDimNewDrPr> propList) {
        this.propList = propList;
    }
}
