/*
 * Reads the current tenant's permission items into id-keyed maps and builds a flat
 * cloud–app–entity–permission-item list of PermItem objects for the current user.
 * getPlainPermItemList first gathers exclusion lists, the admin's apps and the blacklists. It then
 * joins four DataSets (cloud, app, entity, and the items from getPermItemDataSet), splits the
 * result by cloudId and hands the groups to wrapDetailParamCallable tasks on a shared two-thread
 * pool. Finally it merges each task's keyed map into one list. Smaller helpers look up one item's
 * name, parse a tree-node string into app id, entity number and item id, and check whether items
 * are referenced by perm_functionperm. All methods are static; the only shared state is the logger
 * and the pool.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 权限项的Helper类
 */
public class PermItemHelper {
    
    private static final Log logger = LogFactory.getLog(PermItemHelper.class);
    /**
     * Fixed pool of two threads held in a static field, so every call of getPlainPermItemList in
     * the JVM queues its tasks on the same two workers.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("PermItemHelper", 2);
    
    /**
     * 获取权限项信息
     * @return
     */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
    	//当前租户所有权限项
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number, name", null);
        
        // An empty or null cache result yields a fresh empty map, so callers never receive null.
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        
        Map<String, Map<String, String>> resultMap = new HashMap<>(dynMap.size());
        Map<String, String> valueMap = null;
        
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            // The cast assumes every cache key is a String id; any other key type would throw
            // ClassCastException here.
            String id = (String)dyn.getKey();
            DynamicObject value = (DynamicObject)dyn.getValue();
            // A new inner map is created per entry so no two ids share the same number/name map.
            valueMap = new HashMap<>(2);
            
            // A null cached object still produces an entry with empty number and name, so every
            // cached id stays present as a key.
            if (null == value) {
                valueMap.put("number", "");
                valueMap.put("name", "");
                resultMap.put(id, valueMap);
                continue;
            }
            
            String number = value.getString("number");
            // A null or empty number is stored as "" rather than null, and the name below is
            // handled the same way.
            valueMap.put("number", StringUtils.isEmpty(number) ? "" : number);
            String name = value.getString("name");
            valueMap.put("name", StringUtils.isEmpty(name) ? "" : name);
            resultMap.put(id, valueMap);
        }
        
        return resultMap;
    }
    
    /**
     * 获取权限项信息-ID-NAME
     * @return
     */
    public static Map<String, String> getAllPermItemIdNameMap() {
    	//当前租户所有权限项
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, name", null);
        
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        
        // Same scheme as getAllPermItemInfoMap but keeps only the name: ids with a null object or
        // an empty name map to "", so every cached id appears as a key.
        Map<String, String> map = new HashMap<>(dynMap.size());
        
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String)dyn.getKey();
            DynamicObject value = (DynamicObject)dyn.getValue();
            
            if (null == value) {
                map.put(id, "");
                continue;
            }
            
            String name = value.getString("name");
            map.put(id, StringUtils.isEmpty(name) ? "" : name);
        }
        
        return map;
    }
    
    /**
     * 获取权限项信息-ID-NUMBER
     * @return
     */
    public static Map<String, String> getAllPermItemIdNumberMap() {
    	//当前租户所有权限项
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number", null);
        
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        
        // Same scheme again, keeping only the number; ids with a null object or an empty number
        // map to "".
        Map<String, String> map = new HashMap<>(dynMap.size());
        
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String)dyn.getKey();
            DynamicObject value = (DynamicObject)dyn.getValue();
            
            if (null == value) {
                map.put(id, "");
                continue;
            }
            
            String number = value.getString("number");
            map.put(id, StringUtils.isEmpty(number) ? "" : number);
        }
        
        return map;
    }
 
    /**
     * <p>获取平铺的权限项列表：云 - 应用 - 实体 - 权限项</p>
     */
    public static List<PermItem> getPlainPermItemList(Map<String, Object> paraMap) {
        // A null or empty paraMap is replaced by a new map because this method writes
        // entNumNotInSet and fdeploystatus into it; a caller's non-empty map is modified in place.
        paraMap = null == paraMap || paraMap.isEmpty() ? new HashMap<>(8) : paraMap;
        String dimension = (String)paraMap.get("dimension");
        //是否是特殊场景-是否需要基于adminuser，adminuserentity获取
        boolean showForSpecial = false;
        // Only the exact string "true" turns on special mode, in which the worker skips the check
        // that the app is one the admin is responsible for.
        String showForSpecialUser = (String)paraMap.get("FormShowParam_ShowForSpecialUser");
        
        if ("true".equals(showForSpecialUser)) {
            showForSpecial = true;
        }
        
        // Entity numbers to exclude; the set travels through paraMap into the app and entity
        // DataSet queries below.
        Set<String> entNumNotInSet = new HashSet<>(8);
        Long curUserId = RequestContext.get().getCurrUserId();
        List<String> formnums = null;
        
        // The admin-excluded entities are added only when the current user passes isCosmicUser.
        if (PermCommonUtil.isCosmicUser(curUserId)) {
            formnums = PermCommonUtil.getAdminPermExcludedEntities();
        }
        
        if (null != formnums && !formnums.isEmpty()) {
            entNumNotInSet.addAll(formnums);
        }
        
        //运行模式下的实体黑名单
        Map<String, String> formBlackMap = RunModeServiceHelper.getAllEntityBlacklist();
        
        if (null != formBlackMap && !formBlackMap.isEmpty()) {
            // The values of the run-mode entity blacklist map are added, not its keys.
            entNumNotInSet.addAll(formBlackMap.values());
        }
        
        paraMap.put("entNumNotInSet", entNumNotInSet);
        // fdeploystatus "2" is also handed to the DataSet queries; the worker separately drops any
        // row whose app deploy status is not "2".
        paraMap.put("fdeploystatus", "2");
        Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
        Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
        formShowOnTreeStatusParaMap.put("dimension", dimension);
        PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        //获取不可以显示基础单据的列表
        List<String> formNumsFromStdBlackList = service.getFormBlackList();
        
        // The emptiness flag is computed once, also covering a null list, so the worker can test
        // the flag instead of the list on every row.
        boolean formNumsFromStdBlackListIsEmpty = true;
        if (formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty()) {
            formNumsFromStdBlackListIsEmpty = false;
        }
        
        //获取不可以显示的基础单据的应用编码
        List<String> appIdsInBlackList = null == service.getAppIdBlackList() || service.getAppIdBlackList().isEmpty() ? new ArrayList<>(1) : service.getAppIdBlackList();
        // If this returns null, both admin system maps stay null when passed to the workers.
        Map<String, Object> adminSysPermTwoMap = AdminPermCache.getAdminSysPermTwoMap(curUserId);
        Map<String, Set<String>> adminSysAppEntSetMap = null;
        Map<String, Set<String>> adminSysEntPermItemSetMap = null;
        
        if (adminSysPermTwoMap != null) {
            adminSysAppEntSetMap = (Map)adminSysPermTwoMap.get("adminSysAppEntSetMap");
            adminSysEntPermItemSetMap = (Map)adminSysPermTwoMap.get("adminSysEntPermItemSetMap");
        }
        
        // App ids the current admin is responsible for; outside special mode a row is kept only if
        // its app id is in this list.
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(curUserId);
        //是否开启按系统管理隔离权限项
        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        // App ids checked by the worker: rows of these apps are dropped unless system-based
        // isolation is enabled.
        List<String> sysCloudApp = AdminSchemeHelper.queryAllSysApp(false, false);
        Map<String, Set<String>> entityBlackMap = null;
        Map<String, Map<String, List<String>>> appEnNumPermBlackMap = null;
        // From the worker's use: "entityBlack" maps app id to hidden entity numbers, and
        // "permissionBlack" maps app id to entity number to hidden permission item ids.
        Map<String, Object> blackMap = PermCommonUtil.getImpleConfigBlack();
        
        if (!CollectionUtils.isEmpty(blackMap)) {
            entityBlackMap = (Map)blackMap.get("entityBlack");
            appEnNumPermBlackMap = (Map)blackMap.get("permissionBlack");
        }
        
        //应用黑名单
        String appIdBlackList = StringUtils.isEmpty(RunModeServiceHelper.getAppIdFromBlacklist()) ? "" : RunModeServiceHelper.getAppIdFromBlacklist();
        // Result list and merge map are presized for a large tenant to limit rehashing.
        List<PermItem> itemList = new ArrayList<>(1280);
        Map<String, PermItem> detailMap = new HashMap<>(1280);
        // finalDs is declared outside the nested try-with-resources so the outer finally can close
        // it; the four source DataSets and the two intermediate joins are closed by their own try
        // blocks.
        DataSet finalDs = null;

        // The join chain is cloud.cloudId = app.fbizcloudid, then app.oriAppId = entity.oriAppId,
        // then entity.oriEntNum = permitem.funcpermEntnum; each step selects the columns the
        // worker reads and applies distinct.
        try {
        	//租户应用云
        	try (DataSet cloudDataSet = CloudHelper.getCloudDataSet(enableSysAuthority);) {
				//租户应用
				try (DataSet appDataSet = AppHelper.getAppDataSet(paraMap);) {
	        		//租户实体
					try (DataSet entDataSet = FormHelper.getEntDataSet(paraMap);) {
						//租户权限项
						try (DataSet permItemDataSet = getPermItemDataSet();) {

			        		//租户应用云
			        		try (DataSet cloudAppDs = cloudDataSet.join(appDataSet).on("cloudId", "fbizcloudid")
			    					.select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq"}, new String[]{"oriAppId", "oriAppNum", "appName", "falluserapp", "fdeploystatus", "aseq"}).finish().distinct();) {
			        			
				        		//租户应用_实体
				        		try (DataSet cloudAppEntDs = cloudAppDs.join(entDataSet).on("oriAppId", "oriAppId")
				    					.select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq", "oriAppId", "oriAppNum", "appName", "falluserapp", "fdeploystatus", "aseq"}
				    					, new String[]{"oriEntId", "oriEntNum", "entName"}).finish().distinct();) {
				        			
				        			//租户应用_实体_权限项
				        			finalDs = cloudAppEntDs.join(permItemDataSet).on("oriEntNum", "funcpermEntnum")
							    			.select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq", "oriAppId", "oriAppNum", "appName", "falluserapp", "fdeploystatus", "aseq", "oriEntId", "oriEntNum", "entName"}
							    			, new String[]{"permItemId", "permItemNum", "permItemName"}).finish().distinct();
					    			
					    			// 当前用户拥有的应用-实体
					    			Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
					    			
					    			// 已禁用的云Id
					    			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
					    			// Precomputing this flag lets the worker skip contains() when
					    			// the set is null or empty; the app flag below works the same
					    			// way.
					    			boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
					    			
					    			// 已禁用的应用Id
					    			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
					    			boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
					    			
					    			// Suffix appended to an entity number to form the display name
					    			// when the entity has no usable name.
					    			String name_is_empty = ConstantsHelper.getNameIsEmpty();
					    			
								    try {
						    			//多线程处理
						    			DataSet[] dataSets = finalDs.splitByGroup(new String[] {"cloudId"});
						    			// splitByGroup yields one DataSet per distinct cloudId, so
						    			// a cloud's rows are never spread over two tasks.
						    			int length = dataSets.length;
						    			
						    			//多线程
						    			int m = SqlUtil.getBatchCount(10, length);
						    			List<List<DataSet>> listAvg = ListUtil.averageAssign(Arrays.asList(dataSets), m);
						    			List<Future> futureList = new ArrayList<>(m);
						    			
						    			for (List<DataSet> dataSetList : listAvg) {
											// Each task gets its own parameter map, but the
											// collections inside are the same instances for every
											// task; the worker only reads them.
											Map<String, Object> callacleParamMap = new HashMap<>(16);
											callacleParamMap.put("data", dataSetList);//数据集
											callacleParamMap.put("appIdBlackList", appIdBlackList);
											callacleParamMap.put("appIdsInBlackList", appIdsInBlackList);//不可以显示的基础单据的应用编码
											callacleParamMap.put("adminChargeApps", adminChargeApps);
											callacleParamMap.put("formShowOnTreeStatusMap", formShowOnTreeStatusMap);
											callacleParamMap.put("formNumsFromStdBlackListIsEmpty", formNumsFromStdBlackListIsEmpty);
											callacleParamMap.put("formNumsFromStdBlackList", formNumsFromStdBlackList);
											callacleParamMap.put("adminSysAppEntSetMap", adminSysAppEntSetMap);
											callacleParamMap.put("adminSysEntPermItemSetMap", adminSysEntPermItemSetMap);
											callacleParamMap.put("entityBlackMap", entityBlackMap);//隐藏实体的黑名单
											callacleParamMap.put("appEnNumPermBlackMap", appEnNumPermBlackMap);//隐藏权限项的黑名单
											callacleParamMap.put("allUserAppEntMap", allUserAppEntMap);
											callacleParamMap.put("enableSysAuthority", enableSysAuthority);
											callacleParamMap.put("sysCloudApp", sysCloudApp);
											callacleParamMap.put("showForSpecial", showForSpecial);
											callacleParamMap.put("disabledCloudIds", disabledCloudIds);//禁用的云Id
											callacleParamMap.put("cloudSetNotEmpty", cloudSetNotEmpty);//禁用的云Id
											callacleParamMap.put("disabledAppIds", disabledAppIds);//禁用的应用Id
											callacleParamMap.put("appSetNotEmpty", appSetNotEmpty);//禁用的应用Id
											callacleParamMap.put("name_is_empty", name_is_empty);
											
											//多线程方式处理
											futureList.add(pool.submit(wrapDetailParamCallable(callacleParamMap)));
										}
						    			
						    			//等待所有线程结束
						    			for (Future future : futureList) {
					        				// get() blocks in submission order; an exception
					        				// thrown inside a task surfaces here as an
					        				// ExecutionException and is caught below, logged and
					        				// rethrown wrapped in a RuntimeException.
					        				Map<String, Object> futureMap = (Map<String, Object>) future.get();//调用get()会使当前线程等待，直到future所引用的任务完成
					        				Map<String, PermItem> itemEntNameMap = (Map<String, PermItem>)futureMap.get("itemEntNameMap");
					        				// Keys have the form
					        				// cloudId|appId|entityNumber|permItemId, for example
					        				// "c1|a1|ent1|p1"; because each cloud's rows are
					        				// handled by one task, maps from different tasks
					        				// cannot share a key.
					        				detailMap.putAll(itemEntNameMap);
										}
						    		} catch (Exception futureError) {
						    			logger.error("PermItemHelper.getPlainPermItemList future error", futureError);
						    			throw new RuntimeException(futureError);
									}
					        		
					    			// When every row was filtered out, the empty list is returned;
					    			// finalDs is still closed by the finally block.
					    			if (detailMap.isEmpty()) {
					    				return itemList;
									}
					    			
					    			// List order follows HashMap iteration, not cloud or app
					    			// sequence; cseq and aseq are only carried on each PermItem.
					    			itemList.addAll(detailMap.values());
				        		}
			        		}
						}
					}
		        }
			} 
		} finally {
			// Runs on normal return, on the early return above and on exceptions.
			PermCommonUtil.closeDataSet(finalDs);
        }
        
        return itemList;
    }
    
    /**
     * 
     * 功能描述: 内部接口实现类
     *
     * @param paramMap
     *
     * @return Callable<Map<String, Object>>
     */
    private static Callable<Map<String, Object>> wrapDetailParamCallable(final Map<String, Object> paramMap) {
        // Each task drains its DataSets row by row, applies the filters in the order below and
        // keeps a PermItem for each surviving row.
        Callable<Map<String, Object>> callable = new Callable<Map<String, Object>>() {
            
            @Override
            public Map<String, Object> call() throws Exception {
                // The returned map holds itemEntNameMap and a "message" entry that stays "".
                Map<String, Object> map = new HashMap<>(3);
                Map<String, PermItem> itemEntNameMap = new HashMap<>(100);
                map.put("itemEntNameMap", itemEntNameMap);
                map.put("message", "");
                
                //待处理的数据
                List<DataSet> dataSetList = (List<DataSet>)paramMap.get("data");
                //应用的黑名单
                String appIdBlackList = (String)paramMap.get("appIdBlackList");
                List<String> appIdsInBlackList = (List<String>)paramMap.get("appIdsInBlackList");
                //管理员负责的应用
                List<String> adminChargeApps = (List<String>)paramMap.get("adminChargeApps");
                //实体是否在树上展示
                Map<String, String> formShowOnTreeStatusMap = (Map<String, String>)paramMap.get("formShowOnTreeStatusMap");
                
                // These unboxing casts rely on the caller always putting the flag keys, which
                // getPlainPermItemList does for every task.
                boolean formNumsFromStdBlackListIsEmpty = (boolean)paramMap.get("formNumsFromStdBlackListIsEmpty");
                List<String> formNumsFromStdBlackList = (List<String>)paramMap.get("formNumsFromStdBlackList");
                
                Map<String, Set<String>> adminSysAppEntSetMap = (Map<String, Set<String>>)paramMap.get("adminSysAppEntSetMap");
                Map<String, Set<String>> adminSysEntPermItemSetMap = (Map<String, Set<String>>)paramMap.get("adminSysEntPermItemSetMap");
                Map<String, Set<String>> entityBlackMap = (Map<String, Set<String>>)paramMap.get("entityBlackMap");
                Map<String, Map<String, List<String>>> appEnNumPermBlackMap = (Map<String, Map<String, List<String>>>)paramMap.get("appEnNumPermBlackMap");
                
                Map<String, Set<String>> allUserAppEntMap = (Map<String, Set<String>>)paramMap.get("allUserAppEntMap");
                boolean enableSysAuthority = (boolean)paramMap.get("enableSysAuthority");
                List<String> sysCloudApp = (List<String>)paramMap.get("sysCloudApp");
                boolean showForSpecial = (boolean)paramMap.get("showForSpecial");
                
                Set<String> disabledCloudIds = (Set<String>)paramMap.get("disabledCloudIds");
                boolean cloudSetNotEmpty = (boolean)paramMap.get("cloudSetNotEmpty");
                
                Set<String> disabledAppIds = (Set<String>)paramMap.get("disabledAppIds");
                boolean appSetNotEmpty = (boolean)paramMap.get("appSetNotEmpty");
                
                String name_is_empty = (String)paramMap.get("name_is_empty");
	            
				try {
					for (DataSet dataSet : dataSetList) {
						while (dataSet.hasNext()) {
							Row row = dataSet.next();
							String cloudId = row.getString("cloudId");
							String cloudNum = row.getString("cloudNum");
							String cloudName = row.getString("cloudName");
							int cloudSeq = row.getInteger("cseq");
							String appId = row.getString("oriAppId");
							int appSeq = row.getInteger("aseq");
							String appNum = row.getString("oriAppNum");
							String appName = row.getString("appName");
							String falluserapp = row.getString("falluserapp");
							String appDeploystatus = row.getString("fdeploystatus");
							String entdId = row.getString("oriEntId");
							String entdNum = row.getString("oriEntNum");
							String entdName = row.getString("entName");
							String permItemId = row.getString("permItemId");
							String permItemNum = row.getString("permItemNum");
							String permItemName = row.getString("permItemName");
							
							// Rows missing an app, entity or permission item id are skipped before
							// any other filter.
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entdId) || StringUtils.isEmpty(permItemId)) {
								continue;
							}
							
							//禁用的应用
							if (appSetNotEmpty && disabledAppIds.contains(appId)) {
								continue;
							}
							
							//禁用的云
							if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
								continue;
							}
							
							// The app must have deploy status "2", must not be in either app
							// blacklist and, outside special mode, must be an admin-charge app.
							// appIdBlackList is a single String, so it matches as a substring:
							// with "123,456", the app id "23" is also rejected.
							if (!"2".equals(appDeploystatus)
								|| appIdBlackList.contains(appId)
								|| appIdsInBlackList.contains(appId)
								|| (!showForSpecial && !adminChargeApps.contains(appId))//非特殊场景，应用必须在管理员负责的应用中
							) {
								continue;
							}
							
							//不在树上展示的实体忽略
							if ("false".equals(formShowOnTreeStatusMap.get(entdNum))) {
								continue;
							}
							
							// Entities on the product's standard form blacklist are dropped; the
							// flag avoids touching the list when it is null or empty.
							if (!formNumsFromStdBlackListIsEmpty 
								&& formNumsFromStdBlackList.contains(entdNum)
							) {
								continue;
							}
							
							//未开启按系统管理隔离时，忽略系统云的应用
							if (!enableSysAuthority && sysCloudApp.contains(appId)) {
								continue;
							}
							
							//元数据中心配置的隐藏实体的黑名单
							if (null != entityBlackMap && !entityBlackMap.isEmpty() && StringUtils.isNotEmpty(entdNum)) {
								Set<String> entityNums = entityBlackMap.get(appId);
								if (null != entityNums && !entityNums.isEmpty() && entityNums.contains(entdNum)) {
									continue;
								}
							}
							
							//元数据中心配置的隐藏的权限项的黑名单
							if (null != appEnNumPermBlackMap && !appEnNumPermBlackMap.isEmpty()) {
								// The hidden-permission blacklist is nested as app id to entity
								// number to a list of permission item ids; a missing level at any
								// step keeps the row.
								Map<String, List<String>> entityNumPerms = appEnNumPermBlackMap.get(appId);
								List<String> permissions = CollectionUtils.isEmpty(entityNumPerms) ? null
										: entityNumPerms.get(entdNum);
								
								if (null != permissions && !permissions.isEmpty() && permissions.contains(permItemId)) {
									continue;
								}
							}
							
							// For apps flagged "1", the entity must appear in the current user's
							// app-to-entity map; apps with any other flag skip this check.
							if ("1".equals(falluserapp)) {
								//当前用户拥有的应用-实体
								Set<String> allUserEntNumSet = allUserAppEntMap.get(appId);
								
								//过滤当前用户拥有的应用-实体
								if (null == allUserEntNumSet || allUserEntNumSet.isEmpty() || !allUserEntNumSet.contains(entdNum)) {
									continue;
								}
							}
							
							PermItem item = new PermItem();
							item.setCloudId(cloudId);
							item.setCloudSeq(cloudSeq);
							item.setCloudNumber(cloudNum);
							item.setCloudName(cloudName);
							item.setAppId(appId);
							item.setAppSeq(appSeq);
							item.setAppNumber(appNum);
							item.setAppName(appName);
							item.setEntityId(entdId);
							item.setEntityNumber(entdNum);
							// An empty name or a single space is replaced by the entity number
							// plus the suffix, e.g. "ent1" followed by name_is_empty.
							item.setEntityName(StringUtils.isEmpty(entdName) || " ".equals(entdName) ? entdNum + name_is_empty : entdName);
							item.setPermItemId(permItemId);
							item.setPermItemNumber(permItemNum);
							item.setPermItemName(permItemName);
							
							// A duplicate row with the same cloud, app, entity and item overwrites
							// the earlier PermItem, so the last one read wins.
							String key = cloudId + "|" + appId + "|" + entdNum + "|" + permItemId;
							itemEntNameMap.put(key, item);
						}
						
						// Each DataSet is closed as soon as it is drained.
						PermCommonUtil.closeDataSet(dataSet);
					}
				} catch (Exception e) {
					logger.error("UserDirectAssignPermTask.wrapDetailParamCallable error.", e);
					// Any failure becomes a KDBizException with code "0" and the original message;
					// the caller sees it through Future.get.
					throw new KDBizException(new ErrorCode("0", e.getMessage()));
				}
				
                return map;
            }
        };
        
        return callable;
    }

    /**
     * 权限项数据集
     * @return
     */
    public static DataSet getPermItemDataSet() {
    	// Joins function permissions to permission items and their localized name rows; because of
    	// the inner joins, an item with no name row in the current language is left out.
    	StringBuilder sb = new StringBuilder();
    	//按当前语言取权限项名称
		sb.append("select a.fentitytypeid funcpermEntnum, b.fid permItemId, bL.fname permItemName, b.fnumber permItemNum ");
		sb.append(" from t_perm_functionperm a ");
		sb.append(" inner join t_perm_permitem b on b.fid = a.fpermitemid ");
		sb.append(" inner join t_perm_permitem_l bL on bL.fid = b.fid and bL.flocaleid = ? ");
		
		String nameSpace = PermItemHelper.class.getName();
		// The language enum's name is bound to the locale placeholder, and the query runs on the
		// basedata route.
		DataSet dataset = DB.queryDataSet(nameSpace, DBRoute.basedata, sb.toString(), new Object[] {RequestContext.get().getLang().name()});
		return dataset;
    }
    
    /**
     * 通过权限项Id获取权限项名称
     * 
     * @param permItemId
     * @return
     */
    public static String getPermItemNameById(String permItemId) {
    	DynamicObject permitem = null;
    	
    	try {
    		// Any exception from the cache load is logged and then handled like a missing item.
    		permitem = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
		} catch (Exception e) {
			logger.error(e);
		}
    	
    	if (null == permitem) {
    		// A missing item yields "" rather than null.
    		return "";
		}
    	
    	// Returns the name in the current locale.
    	return permitem.getLocaleString("name").getLocaleValue();
    }
    
    /**
     * 解析功能达到入口点节点信息，获取应用ID、实体编码、权限项ID
     *
     * @param permItemNode
     * @return Map<String,String>
     */
    public static Map<String, String> getAEPFromPermItemNode(String permItemNode) {
    	// All three keys are preset to "", so every early return still gives a map with appId,
    	// entNum and permItemId.
    	Map<String, String> map = new HashMap<>(3);
    	map.put("appId", "");
    	map.put("entNum", "");
    	map.put("permItemId", "");
    	
    	if (StringUtils.isEmpty(permItemNode)) {
    		return map;
		}
    	
    	// The node must contain '|', '@' and '#'. For example, "ent1|p1@a1#r" gives appId "a1",
    	// entNum "ent1" and permItemId "p1".
    	if (permItemNode.indexOf('|') == -1 || permItemNode.indexOf('@') == -1 || permItemNode.indexOf('#') == -1) {
    		return map;
		}
    	
    	String[] split = permItemNode.split("@");
    	if (null == split || 0 == split.length) {
			return map;
		}
    	
    	// The app id is the text after the first '@' up to the first '#' within that part.
    	map.put("appId", split[1].substring(0, split[1].indexOf("#")));
    	// The pipe is escaped because String.split takes a regular expression; the part before '@'
    	// splits into entity number and item id.
    	String[] split1 = split[0].split("\\|");
    	if (null == split1 || 0 == split1.length) {
    		return map;
		}
    	
    	map.put("entNum", split1[0]);
    	map.put("permItemId", split1[1]);
    	
    	return map;
    }

    /**
     * 判断权限项是否在权限体系中被引用
     * 
     * @param permItemIdSet
     * @return boolean
     */
    public static boolean checkPermItemUsed(Set<Object> permItemIdSet) {
        // Returns true if at least one perm_functionperm row references any id in the set.
        return QueryServiceHelper.exists("perm_functionperm",
                new QFilter[] { new QFilter("permitem", "in", permItemIdSet) });
    }
    
}
