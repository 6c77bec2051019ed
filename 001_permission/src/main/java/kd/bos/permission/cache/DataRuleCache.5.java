package kd.bos.permission.cache;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IDataRuleExt;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则缓存处理类
 *
 */
public class DataRuleCache {
	private static Log logger = LogFactory.getLog(DataRuleCache.class);
	
	/**
	 * 角色分配数据规则
	 * @param roleId 角色ID
	 * @param dataRulesInfo 数据规则集合定义信息
	 * @param assignMode 分配模式
	 * @param processInfo 处理信息
	 * 
	 * @return boolean 是否成功，true-成功；false-失败
	 */
	public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo,
			String assignMode, StringBuilder processInfo) {
		// A null processInfo is replaced by a local builder so the appends below cannot fail, but
		// the caller then sees none of the messages.
		if(processInfo==null)
			processInfo = new StringBuilder();
		if(roleId==null)
		{
			processInfo.append(ResManager.loadKDString("roleId不能为空。","DataRuleCache_35","bos-permission-cache"));
			return false;
		}
		
		boolean isAdd = true;
		// Only the cancel code means removal; any other value, null included, takes the assign
		// path.
		if(AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignMode))
		{
			isAdd = false;
		}
		if(isAdd)
		{
			// Assigning needs at least one entry, and every entry must carry a non-detail rule.
			// The first bad entry stops the call before anything is loaded or saved.
			if(dataRulesInfo==null)
			{
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo不能为空。","DataRuleCache_36","bos-permission-cache"));
				return false;
			}
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos =  dataRulesInfo.getEntryInfos();
			if(CollectionUtils.isEmpty(entryInfos))
			{
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo的分录entryInfos不能都为空。","DataRuleCache_37","bos-permission-cache"));
				return false;
			}
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
			{
				DataRuleInfo dri = drei.getDataRule();
				if(dri==null)
				{
					processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）为空。","DataRuleCache_38","bos-permission-cache"));
					return false;
				}
				if(dri.isDetail())
				{
					processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）是明细方案，应为非明细，请调整。","DataRuleCache_39","bos-permission-cache"));
					return false;
				}
			}
		} else {
			//取消分配时，dataRulesInfo可以为空
			if(dataRulesInfo!=null)
			{
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
				// On cancel, a null dataRulesInfo means "remove everything", so a supplied but
				// empty one is rejected rather than read as "remove all".
				if(CollectionUtils.isEmpty(entryInfos))
				{
					//如果指定了dataRulesInfo，则需要保证dataRulesInfo.entryInfos分录集合至少有一条
					processInfo.append(ResManager.loadKDString("取消分配数据规则时，如果指定了dataRulesInfo，分录entryInfos不能为空。","DataRuleCache_40","bos-permission-cache"));
					return false;
				}
			}
		}
		
		Date now = new Date();
		DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingle(
				"perm_roledatarules", "id,datarules,role,modifier,modifytime,createtime,creator",
				new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if(!isAdd)
		{
			// Nothing is assigned to this role, so there is nothing to remove; this counts as
			// success.
			if(roleDataRuleObj==null)
			{
				//未匹配到行的异常场景-算成功
				processInfo.append(ResManager.loadKDString("找不到需要删除的记录。","DataRuleCache_41","bos-permission-cache"));
				return true;
			}
			DynamicObject dataRulesObj0 = roleDataRuleObj.getDynamicObject("datarules");
			DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj0.getPkValue(), 
					"perm_datarules", "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
			// The role points to a rule set that no longer loads. The link row is deleted and the
			// call still succeeds.
			if(dataRulesObj==null)
			{
				//清理脏数据，并放过去
				DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
				processInfo.append(ResManager.loadKDString("发现数据规则集合的引用不存在，可能已被删除。","DataRuleCache_42","bos-permission-cache"));
				//异常场景-算成功
				return true;
			}
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			// A rule set with no entries is deleted at once; execution still continues below.
			if(CollectionUtils.isEmpty(entDoc))
			{
				//分录为空时，直接删除数据规则集合。
				DeleteServiceHelper.delete("perm_datarules", new QFilter[]{
						new QFilter("id", "=", dataRulesObj.getPkValue())	
				});
			}
			//entryInfos为null的情况在上面已经排除
			if(dataRulesInfo==null)
			{
				//取消所有 清空
				//全删perm_roledatarules里面的行（profile数据规则组）
				DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
				processInfo.append(ResManager.loadKDString("角色下所有数据规则清空成功。","DataRuleCache_43","bos-permission-cache"));
				return true;
			}

			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			Iterator<DynamicObject> iter = entDoc.iterator();
			// Each stored row is removed at most once. The break after iter.remove() is required,
			// because a second remove on the same row would throw IllegalStateException. A row
			// missing its app or entity id is removed whether or not any entry matches it.
			while(iter.hasNext())
			{
				DynamicObject entRow = iter.next();
				for(DataRulesInfo.DataRulesEntryInfo dataRulesEntryInfo : entryInfos)
				{
					String appId1 = entRow.getString("bizapp.id");
					String entityNum1 = entRow.getString("entity.id");
					if(StringUtils.isEmpty(appId1)||StringUtils.isEmpty(entityNum1))
					{
						//脏数据
						iter.remove();
						break;
					}
					String appId2 = dataRulesEntryInfo.getAppId();
					String entityNum2 = dataRulesEntryInfo.getEntityNum();
					if(appId1.equals(appId2)&&entityNum1.equals(entityNum2))
					{
						//删除当前行
						iter.remove();
						break;
					}
				}
			}
			//保存角色数据规则中间表和单据体。
			//考虑不能同时保证提交，加事务。
			try (TXHandle h = TX.required();) {
				try {
					if(CollectionUtils.isEmpty(entDoc))
					{
						//将此数据规则集合删除
						DeleteServiceHelper.delete("perm_datarules", new QFilter[]{
								new QFilter("id", "=", dataRulesObj.getPkValue())	
						});
						DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
								new QFilter("role", "=", roleId)	
						});
					}
					else 
					{
						//更新此数据规则集合
						SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
					}
				} catch (Exception ex) {
					logger.error("角色数据规则保存发生异常：",ex);
					h.markRollback();
					return false;
				}
			}
			return true;
		}

		DynamicObject dataRulesObj = null;
		// A first assignment builds a new rule set from all entries; replace and increment make no
		// difference here.
		if(roleDataRuleObj==null)
		{
			//角色之前没有分配过任何的数据规则。
			roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
			roleDataRuleObj.set("role", roleId);
			//创建新的时候，直接覆盖。不考虑replace和increment的区别。
			dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType rowType = entDoc.getDynamicObjectType();
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
			{
				DynamicObject rowObj = new DynamicObject(rowType);
				rowObj.set("bizapp", drei.getAppId());
				rowObj.set("entity", drei.getEntityNum());
				DataRuleInfo dri = drei.getDataRule();
				if(dri==null)
					continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
				// A rule with no id is created and its id is read back from dri after newDataRule;
				// otherwise the rule is modified in place. In this branch and in replace, the
				// result of either call is ignored.
				Long dataRuleId = dri.getId();
				if(dataRuleId==null)
				{
					//新增
					StringBuilder newDataRuleProcessInfo = new StringBuilder();
					newDataRule(dri, newDataRuleProcessInfo);
					dataRuleId = dri.getId();
				} else {
					//修改
					StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
					modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
				}
				rowObj.set("datarule", dataRuleId);
				entDoc.add(rowObj);
			}
			dataRulesObj.set("creator", userId);
			dataRulesObj.set("createtime", now);
			//创建时，状态即审核。
			dataRulesObj.set("status", "C");
			dataRulesObj.set("enable", "1");
			//角色数据规则关系-新增
			roleDataRuleObj.set("creator", userId);
			roleDataRuleObj.set("createtime", now);
		} else {
			//角色已经之前已经分配过数据规则了（可能）。
			dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
			dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), 
					"perm_datarules", "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType rowType = entDoc.getDynamicObjectType();
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			
			// If the mode is neither replace nor increment, the entries stay as they are. Number,
			// name and modifier are still updated and saved.
			if(AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode))
			{
				//replace
				//把数据规则集合中所有的数据分录清空
				entDoc.clear();

				//然后全部重新赋值
				for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					DynamicObject rowObj = new DynamicObject(rowType);
					rowObj.set("bizapp", drei.getAppId());
					rowObj.set("entity", drei.getEntityNum());
					DataRuleInfo dri = drei.getDataRule();
					if(dri==null)
						continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
					Long dataRuleId = dri.getId();
					if(dataRuleId==null)
					{
						//新增
						StringBuilder newDataRuleProcessInfo = new StringBuilder();
						newDataRule(dri, newDataRuleProcessInfo);
						dataRuleId = dri.getId();
					} else {
						//修改
						StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
						modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
					}
					rowObj.set("datarule", dataRuleId);
					entDoc.add(rowObj);
				}
			}
			else if(AssignModEnum.ASSIGNMODE_INCREMENT.getCode().equals(assignMode))
			{
				//increment
				//循环已传输分配的范围数据规则
				for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					String appIdNew = drei.getAppId();
					String entNumNew = drei.getEntityNum();
					DataRuleInfo dri = drei.getDataRule();
					if(dri==null)
						continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
					Long dataRuleId = dri.getId();
					if(dataRuleId==null)
					{
						//新增
						StringBuilder newDataRuleProcessInfo = new StringBuilder();
						boolean newDataRule = newDataRule(dri, newDataRuleProcessInfo);
						if(!newDataRule)
						{
							processInfo.append(newDataRuleProcessInfo);
							return false;
						}
						dataRuleId = dri.getId();
					} else {
						//修改
						StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
						boolean modifyDataRule = modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
						if(!modifyDataRule)
						{
							processInfo.append(modifyDataRuleProcessInfo);
							return false;
						}
					}
					//找是否已有，如果有就替换，如果无就新增。
					boolean newFindInOld = false;
					// An entry matches a stored row by app id and entity id together, and only the
					// first such row is updated. Rows without ids are kept here, not removed as on
					// cancel.
					for(DynamicObject rowObj : entDoc)
					{
						String appIdOld = rowObj.getString("bizapp.id");
						String entNumOld = rowObj.getString("entity.id");
						if(StringUtils.isEmpty(appIdOld)||StringUtils.isEmpty(entNumOld))
						{
							//跳过没有实体标识的旧行。
							continue;
						}
						if(appIdOld.equals(appIdNew) && entNumOld.equals(entNumNew))
						{
							rowObj.set("datarule", dataRuleId);
							newFindInOld = true;
							break;
						}
					}
					if(!newFindInOld)
					{
						//新增分录一行
						DynamicObject rowObj = new DynamicObject(rowType);
						rowObj.set("bizapp", drei.getAppId());
						rowObj.set("entity", drei.getEntityNum());
						rowObj.set("datarule", dataRuleId);
						entDoc.add(rowObj);
					}
				}
				
				//数据规则集合-更新
				dataRulesObj.set("modifier", userId);
				dataRulesObj.set("modifytime", now);
			}
			//角色数据规则关系-更新
			roleDataRuleObj.set("modifier", userId);
			roleDataRuleObj.set("modifytime", now);
		}
		// Number and name overwrite stored values only when supplied.
		String number = dataRulesInfo.getNumber();
		if(StringUtils.isNotEmpty(number))
			dataRulesObj.set("number", number);
		ILocaleString name = dataRulesInfo.getName();
		if(name!=null)
			dataRulesObj.set("name", name);
		
		//数据规则集合-确保更新到
		SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
		
		//保存角色数据规则关系
		roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
		SaveServiceHelper.save(new DynamicObject[]{roleDataRuleObj});
		return true;
	}
	
	public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if(customServInfo != null) {
			//服务名
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();//业务应用标识
			//是否跳过平台标准功能
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			//最终是否与
			boolean isAnd = customServInfo.isAnd();
			//服务调用有关应用标识
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			try {
				DispatchService service =  ServiceLookup.lookup(DispatchService.class,servAppNum);
                // The key is removed from the caller's map itself, so it is neither sent to the
                // remote service nor present for the standard path afterwards.
                customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
				customResult = service.invoke(servFactory, servName, "getDataRule", new Object[] {userId, appId, entityNum, permItemId, customParam});
				//过滤条件
				QFilter customQFilter = (QFilter)customResult;
				if(skipPlatformImp) {
			        return customQFilter;
			    }
				QFilter standardResult = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, null, customParam);
				// If either side is null, the other is returned unchanged; the two are combined
				// only when both exist.
				if(standardResult==null) {
                    return customQFilter;
                }
                if(customQFilter==null) {
                    return standardResult;
                }
                QFilter finalQFilter = null;
				if(isAnd) {
                    finalQFilter = standardResult.and(customQFilter);
                }else {
                    finalQFilter = standardResult.or(customQFilter);
                }
				return finalQFilter;
			} catch (Exception e) {
				String errorMag = getMessage1() + appNum + "）" + 
				ResManager.loadKDString("自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_44", "bos-permission-cache") + e.getMessage();
				logger.error(errorMag);
			}
		}
		QFilter finalFilter = getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
		return finalFilter;
	}
	
	@SuppressWarnings({ "serial" })
	public static QFilter getDataRuleWithExtPlugin(Map<String, Object> customParam, long userId, String appId, String entityNum, String permItemId) {
		QFilter orgnlQFilter = getDataRule(customParam, userId, appId, entityNum, permItemId);
		QFilter finalFilter = orgnlQFilter;
		try {
			//调用业务插件
            PluginProxy<IDataRuleExt> pluginProxy = PluginProxy.create(null, IDataRuleExt.class, IDataRuleExt.class.getName(), null);
            PluginCall<IDataRuleExt, QFilter> call = p -> p.getDataRule(userId, appId, entityNum, permItemId, customParam);
            // Null plugin results are skipped. When the base filter is null, the first non-null
            // plugin filter becomes the result.
            List<QFilter> filterList = pluginProxy.callReplaceIfPresent(call);
            if(filterList!=null && !filterList.isEmpty()) {
            	for(QFilter tempFilter : filterList) {
            		if(tempFilter == null)
            			continue;
            		if(finalFilter == null)
            			finalFilter = tempFilter;
            		else
            			finalFilter.and(tempFilter);
            	}
            }
		} catch (Exception e) {
			// A plugin failure is only logged, and the filter built so far is returned.
			logger.error(e);
		}
		return finalFilter;
	}
	
	public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
		// A fresh map is used so that changes made by services or plugins cannot reach any
		// caller's map.
		Map<String,Object> customParam = new HashMap<>(8);
		return getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
	}

}
