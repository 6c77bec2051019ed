/*
 * Runs the standard batch-import save, then reads its per-row results and keeps the ids of rows
 * that saved with success true and a non-empty id. It loads those perm_roleperm records with their
 * role id and, for each record, writes that role id into froleid of the t_perm_rolepermdetial rows
 * whose fid equals the record id. If the save result, the id set or the loaded records are empty,
 * it returns the base result unchanged.
 */
package kd.bos.permission.formplugin.plugin.impexp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 功能描述：授权关系批量导入后的操作
 * 
 */
public class RolePermImportPlugin extends BatchImportPlugin {
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		ApiResult save = super.save(rowdatas, logger);
		// The base save result is read as a list of maps with "dindex", "success" and "id" keys;
		// any other data shape fails at this cast.
		List<Map<String, Object>> saveResult = (List<Map<String, Object>>) save.getData();
		
		if (CollectionUtils.isEmpty(saveResult))
			return save;
		
		//序号
		Integer dindex;
		//是否成功
		Boolean success;
		//方案
		String rolePermId;
		//方案id列表 --- 只取存库成功的行id
		Set<String> rolePermIdSet = new HashSet<>(8);
				
		for (Map<String, Object> map : saveResult) {
			dindex = (Integer) map.get("dindex");
			success = (Boolean)map.get("success");
			rolePermId = (String) map.get("id");
			// A null success counts as failure, so only rows explicitly reported as saved feed the
			// update.
			if(Boolean.TRUE.equals(success) && StringUtils.isNotEmpty(rolePermId)){
				rolePermIdSet.add(rolePermId);
			}
		}
		
		if (CollectionUtils.isEmpty(rolePermIdSet))
			return save;
		
		// Only roleid_id is requested, which is the one field singleDeal needs besides the id.
		DynamicObject[] perm_roleperms = BusinessDataServiceHelper.load("perm_roleperm",
				"roleid_id", new QFilter[] {new QFilter("id", "in", rolePermIdSet)});
		
		if (null == perm_roleperms || 0 ==perm_roleperms.length)
			return save;
		
		for (DynamicObject perm_roleperm : perm_roleperms) {
			singleDeal(perm_roleperm);
		}
		return save;
	}

	private void singleDeal(DynamicObject perm_roleperm) {
		String rolepermId = perm_roleperm.getString("id");
		String roleId = perm_roleperm.getString("roleid_id");
		
		String sql ="update t_perm_rolepermdetial set froleid = ? where fid = ? ";
		// One update runs per record on the basedata route, so ten saved rows issue ten
		// statements.
		DB.execute(DBRoute.basedata, sql, new Object[] {roleId,rolepermId});
	}
	
}
