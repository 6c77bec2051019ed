/*
 * Holds one basic-data property rule under a dimension: the app, the entity and the property key
 * it applies to, the entity number of that property, a data rule id and a DataStatus marker.
 * UserDataRuleBean.resetAllDataStatus reads that marker to drop deleted rules. Two rules are equal
 * when their ids match or when their app, entity and property key all match.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;

import kd.bos.permission.formplugin.enumeration.DataStatus;

public class UserBdPropRuleBean implements Serializable {
	private Long id = null;
	private String appId = null;
	private String entityNum = null;
	
	private String propKey = null;  //基础资料属性字段
	private String propEntNum = null;   //基础资料字段对应的实体编号
	
	private Long dataRuleId = null;
	/**
	 * New rules start as NONE; resetAllDataStatus removes rules marked DELETE from their list and
	 * sets every rule it visits back to NONE.
	 */
	private DataStatus dataStatus = DataStatus.NONE;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getEntityNum() {
		return entityNum;
	}
	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}
	public DataStatus getDataStatus() {
		return dataStatus;
	}
	public void setDataStatus(DataStatus dataStatus) {
		this.dataStatus = dataStatus;
	}
	public String getPropKey() {
		return propKey;
	}
	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}
	public String getPropEntNum() {
		return propEntNum;
	}
	public void setPropEntNum(String propEntNum) {
		this.propEntNum = propEntNum;
	}
	public Long getDataRuleId() {
		return dataRuleId;
	}
	public void setDataRuleId(Long dataRuleId) {
		this.dataRuleId = dataRuleId;
	}
	
	
	
	
	/**
	 * List.contains, indexOf and remove use this check to find a rule in a dimension's
	 * bdPropRules.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserBdPropRuleBean)) {
			return false;
		}
	
		UserBdPropRuleBean pRuleBean = (UserBdPropRuleBean)obj;
		Long pRuleBeanId = pRuleBean.getId();
		String pAppId = pRuleBean.getAppId();
		String pEntNum = pRuleBean.getEntityNum();
		String pPropKey = pRuleBean.getPropKey();
		
		// The id counts only when the argument's id is non-null and non-zero, so two rules with id
		// 0 never match by id, while ids 12 and 12 do.
		boolean idEqual = (pRuleBeanId != null) && !pRuleBeanId.equals(0L) && pRuleBeanId.equals(id);
		// Only the argument's fields are tested for emptiness. For example, a, e, k against a, e,
		// k matches, but an argument with an empty property key never matches this way, whatever
		// this bean holds.
		boolean appEntPropEqual = (pAppId != null && !pAppId.isEmpty()) && (pEntNum != null && !pEntNum.isEmpty())  && (pPropKey != null && !pPropKey.isEmpty())
										&& pAppId.equals(appId) && pEntNum.equals(entityNum) && pPropKey.equals(propKey);
		
		return idEqual || appEntPropEqual;
	}
	
}
