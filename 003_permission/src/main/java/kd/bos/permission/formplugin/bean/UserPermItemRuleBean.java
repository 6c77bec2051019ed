/*
 * Holds one permission-item rule under a dimension: app id, entity number, permission item id,
 * data rule id and a DataStatus marker. UserDataRuleBean.resetAllDataStatus uses that marker to
 * drop DELETE entries, and UserDataRuleDimBean.getPermItemRulesByAppEnt selects these rules by app
 * id and entity number.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;

import kd.bos.permission.formplugin.enumeration.DataStatus;

public class UserPermItemRuleBean implements Serializable {
	private Long id = null;
	private String appId = null;
	private String entityNum = null;
	private String permItemId = null;
	
	private Long dataRuleId = null;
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
	public String getPermItemId() {
		return permItemId;
	}
	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}
	public Long getDataRuleId() {
		return dataRuleId;
	}
	public void setDataRuleId(Long dataRuleId) {
		this.dataRuleId = dataRuleId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserPermItemRuleBean)) {
			return false;
		}
	
		UserPermItemRuleBean pRuleBean = (UserPermItemRuleBean)obj;
		Long pRuleBeanId = pRuleBean.getId();
		String pAppId = pRuleBean.getAppId();
		String pEntNum = pRuleBean.getEntityNum();
		String pPermItemId = pRuleBean.getPermItemId();
		
		// An id match needs a non-null, non-zero id in the argument, so id 0 never matches this
		// way.
		boolean idEqual = (pRuleBeanId != null) && !pRuleBeanId.equals(0L) && pRuleBeanId.equals(id);
		// Otherwise all three of the argument's fields must be non-empty and equal this bean's.
		// For example, two unsaved rules with null ids but the same app, entity and permission
		// item are equal.
		boolean appEntPermEqual = (pAppId != null && !pAppId.isEmpty()) && (pEntNum != null && !pEntNum.isEmpty()) && (pPermItemId != null && !pPermItemId.isEmpty()) 
										&& pAppId.equals(appId) && pEntNum.equals(entityNum) && pPermItemId.equals(permItemId);
		
		return idEqual || appEntPermEqual;
	}
	
	
}
