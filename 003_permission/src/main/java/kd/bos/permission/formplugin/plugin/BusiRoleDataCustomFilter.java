/*
 * Narrows a role list to rows whose organisation entries lie in the organisations the current user
 * administers. It merges the admin-charge organisations from views "01" and "15", then adds one
 * filter. That filter keeps bos_org entries inside the merged set, plus entries of any other
 * dimension entity. Users with full organisation permission in either view, or with no result from
 * either call, get no extra filter.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.IBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

public class BusiRoleDataCustomFilter implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    	// The filter is applied only when the list is not opened as a lookup; lookups keep their
    	// unfiltered data.
    	if(!e.getListShowParameter().isLookUp()){
    		this.addOrgFilter(e);
    	}    	
    }
    
    /**
     * 添加组织过滤，角色追加分配组织下的组织数据集
     */
    private void addOrgFilter(BaseDataCustomControllerEvent e) {
    	long currUserId = RequestContext.get().getCurrUserId();
    	// 根据用户标识获取管理的组织(01、15两种组织视图)
		HasPermOrgResult adminOrgResult = PermissionServiceHelper.getAdminChargeOrg(currUserId, "01", false);
		HasPermOrgResult orgUnitResult = PermissionServiceHelper.getAdminChargeOrg(currUserId, "15", false);
		
		// Either view granting all organisations, or returning null, leaves the list unrestricted.
		if(adminOrgResult == null || adminOrgResult.hasAllOrgPerm() ||
				orgUnitResult == null || orgUnitResult.hasAllOrgPerm()) {
			return;
		}
		
		// A set is used, so an organisation that appears in both views is listed once.
		Set<Long> chargeOrgIds = new HashSet<>();
		List<Long> hasPermAdminOrgIds = adminOrgResult.getHasPermOrgs();
		List<Long> hasPermOrgUnitIds = orgUnitResult.getHasPermOrgs();
		if(!CollectionUtils.isEmpty(hasPermAdminOrgIds)) {
			chargeOrgIds.addAll(hasPermAdminOrgIds);
		}
		if(!CollectionUtils.isEmpty(hasPermOrgUnitIds)) {
			chargeOrgIds.addAll(hasPermOrgUnitIds);
		}
		
		// 构建角色有(分配记录数据集)分配权限的组织过滤条件
		QFilter chargeOrgFilter = new QFilter("org_entry.dim_num","in", chargeOrgIds)
				.and(new QFilter("org_entry.dimentitynum", "=", "bos_org"));
		
		// 构建角色无分配记录数据集(已分配的数据集已经在列表基础过滤条件中了) 
		QFilter otherDimFilter = new QFilter("org_entry.dimentitynum", "!=", "bos_org");
		
		// The two parts are joined with OR. If both id lists are empty, the "in" part matches
		// nothing and only entries of other dimension entities remain.
		QFilter dimFilter = chargeOrgFilter.or(otherDimFilter);
		e.getQfilters().add(dimFilter);
	}
}
