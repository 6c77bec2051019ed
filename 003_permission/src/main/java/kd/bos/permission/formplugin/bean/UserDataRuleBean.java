/*
 * Holds one user's data rules as a list of dimension beans, each carrying its own permission-item
 * rules and basic-data property rules. getDimBean finds a dimension by type and id.
 * resetAllDataStatus walks all three levels, removing entries marked DELETE and setting the rest
 * to NONE. After that call, every non-null entry still in these lists has status NONE.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.util.StringUtils;

/**
 * 用户下的数据规则
 *
 */
public class UserDataRuleBean implements Serializable {
	private Long userId = null;
	/**
	 * Has no setter and is returned directly by getDimList, so callers add and remove dimensions
	 * through the returned list.
	 */
	private List<UserDataRuleDimBean> dimList = new ArrayList<UserDataRuleDimBean>();
	
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public List<UserDataRuleDimBean> getDimList() {
		return dimList;
	}
	
	
	public UserDataRuleDimBean getDimBean(String dimType, Long dimId) {
		// Returns null when the type is empty or the id is null, and also when nothing matches.
		// Otherwise it returns the first non-null dimension whose type and id both equal the
		// arguments; for example, type T with id 5 matches only a bean holding T and 5.
		if (StringUtils.isEmpty(dimType) || dimId == null) {
			return null;
		}
		
		for (int i = 0; i < dimList.size(); i++) {
			UserDataRuleDimBean userDataRuleDimBean = dimList.get(i);
			if (userDataRuleDimBean != null && dimType.equals(userDataRuleDimBean.getDimType()) && dimId.equals(userDataRuleDimBean.getDimId())) {
				return userDataRuleDimBean;
			}
			
		}
		
		return null;
	}
	
	/**
	 * 重置所有脏数据
	 * @return
	 */
	public UserDataRuleBean resetAllDataStatus() {
		List<UserDataRuleDimBean> dimBeanList = this.getDimList();
		Iterator<UserDataRuleDimBean> iterator = dimBeanList.iterator();		
		while (iterator.hasNext()) {
			UserDataRuleDimBean dimBean = iterator.next();
			// Null entries are skipped and left in the list.
			if (dimBean == null) {
				continue;
			}
			
			DataStatus dataStatus = dimBean.getDataStatus();
			if (DataStatus.DELETE == dataStatus) {
				// The removal goes through the iterator to avoid ConcurrentModificationException.
				// The removed bean still has its status and child rules reset below, which only
				// touches that detached object.
				iterator.remove();
			}
			dimBean.setDataStatus(DataStatus.NONE);
			
			//resetAllDataStatus
			List<UserPermItemRuleBean> permItemRules = dimBean.getPermItemRules();
			// The getters return the dimension's own lists, so removals here change the dimension
			// in place.
			if (!permItemRules.isEmpty()) {
				Iterator<UserPermItemRuleBean> permItemRuleIter = permItemRules.iterator();
				while (permItemRuleIter.hasNext()) {
					UserPermItemRuleBean userPermItemRule = permItemRuleIter.next();
					if (userPermItemRule == null) {
						continue;
					}
					
					DataStatus permItemRuleDataStatus = userPermItemRule.getDataStatus();
					if (DataStatus.DELETE == permItemRuleDataStatus) {
						permItemRuleIter.remove();
					}
					
					userPermItemRule.setDataStatus(DataStatus.NONE);
				}
				
			}
			
			//resetAllDataStatus
			List<UserBdPropRuleBean> bdPropRules = dimBean.getBdPropRules();
			if (!bdPropRules.isEmpty()) {
				Iterator<UserBdPropRuleBean> bdPropIter = bdPropRules.iterator();
				while (bdPropIter.hasNext()) {
					UserBdPropRuleBean bdPropRule = bdPropIter.next();
					if (bdPropRule == null) {
						continue;
					}
					
					DataStatus bdPropRuleDataStatus = bdPropRule.getDataStatus();
					if (DataStatus.DELETE == bdPropRuleDataStatus) {
						bdPropIter.remove();
					}
					
					bdPropRule.setDataStatus(DataStatus.NONE);
				}
				
			}
			
		}
		
		
		// Returns this, so the call can be chained.
		return this;
		
	}
	
}
