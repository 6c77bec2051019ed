/*
 * Represents one core dimension of a user's data rules, identified by type and id, with an
 * include-subordinates flag, a DataStatus marker and two child lists: permission-item rules and
 * basic-data property rules. The two ByAppEnt methods filter those lists by app and entity into
 * new lists. equals compares dimensions by id and type, and this is what List.contains, indexOf
 * and remove rely on.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.util.StringUtils;

/**
 * 核心维度
 *
 */
public class UserDataRuleDimBean implements Serializable {
	private Long dimId = null;
	private String dimType = null;
	/**
	 * The field is a boxed Boolean, so setIsIncludeSub can store null even though the default is
	 * false.
	 */
	private Boolean isIncludeSub = false;  //是否包含下级
	
	private DataStatus dataStatus = DataStatus.NONE;  //数据状态
	/**
	 * Both rule lists are created here and have no setters. Callers change them through the
	 * getters, and UserDataRuleBean.resetAllDataStatus removes DELETE entries from them.
	 */
	private List<UserPermItemRuleBean> permItemRules = new ArrayList<UserPermItemRuleBean>();
	private List<UserBdPropRuleBean> bdPropRules = new ArrayList<UserBdPropRuleBean>();
	
	public List<UserPermItemRuleBean> getPermItemRulesByAppEnt(String appId, String entityNum) {
		// Returns a fresh list of the non-null permission-item rules whose app id and entity
		// number both equal the arguments. The list is empty when either argument is empty or when
		// nothing matches. The rules in it are the same objects held here.
		if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
			return new ArrayList<UserPermItemRuleBean>();
		}
		
		List<UserPermItemRuleBean> resultList = new ArrayList<UserPermItemRuleBean>();
		for (int i = 0; i < permItemRules.size(); i++) {
			UserPermItemRuleBean userPermItemRule = permItemRules.get(i);
			if (userPermItemRule == null) {
				continue;
			}
			
			if ((appId.equals(userPermItemRule.getAppId()) && entityNum.equals(userPermItemRule.getEntityNum()))) {
				resultList.add(userPermItemRule);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Applies the same filter as getPermItemRulesByAppEnt to the basic-data property rules.
	 */
	public List<UserBdPropRuleBean> getBdPropRulesByAppEnt(String appId, String entityNum) {
		if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
			return new ArrayList<UserBdPropRuleBean>();
		}
		
		List<UserBdPropRuleBean> resultList = new ArrayList<UserBdPropRuleBean>();
		for (int i = 0; i < bdPropRules.size(); i++) {
			UserBdPropRuleBean userBdPropRule = bdPropRules.get(i);
			if (userBdPropRule == null) {
				continue;
			}
			
			if ((appId.equals(userBdPropRule.getAppId()) && entityNum.equals(userBdPropRule.getEntityNum()))) {
				resultList.add(userBdPropRule);
			}
		}
		
		return resultList;
	}
	
	public List<UserPermItemRuleBean> getPermItemRules() {
		return permItemRules;
	}
	public List<UserBdPropRuleBean> getBdPropRules() {
		return bdPropRules;
	}
	
	public Long getDimId() {
		return dimId;
	}
	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}
	public String getDimType() {
		return dimType;
	}
	public void setDimType(String dimType) {
		this.dimType = dimType;
	}
	public Boolean getIsIncludeSub() {
		return isIncludeSub;
	}
	public void setIsIncludeSub(Boolean isIncludeSub) {
		this.isIncludeSub = isIncludeSub;
	}
	public DataStatus getDataStatus() {
		return dataStatus;
	}
	public void setDataStatus(DataStatus dataStatus) {
		this.dataStatus = dataStatus;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserDataRuleDimBean)) {
			return false;
		}
		
		UserDataRuleDimBean pBean = (UserDataRuleDimBean)obj;
		Long pDimId = pBean.getDimId();
		String pDimType = pBean.getDimType();
		
		// Returns false when the argument has no id or no type, even if this bean lacks them too,
		// so two blank dimensions are never equal. For example, id 7 with type T equals id 7 with
		// type T, but an argument with id 7 and a null type equals nothing.
		if (pDimId == null || StringUtils.isEmpty(pDimType)) {
			return false;
		}
		
		return pDimId.equals(dimId) && pDimType.equals(dimType);
	}
}
