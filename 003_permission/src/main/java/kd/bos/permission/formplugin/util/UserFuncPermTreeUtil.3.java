package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

 /**
  * Listener helper around two trees: allFuncPermTreeView is read for checked nodes and
  * funcPermTreeView is updated along with it. It keeps checked permissions in funcPermSet and the
  * page cache.
  */
 public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
     
 	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
 	
     private TreeView funcPermTreeView = null;

     private TreeView allFuncPermTreeView = null;

     private Set<String> funcPermSet = new HashSet<String>(8);

     private PermPageCacheUtil permPageCacheUtil = null;
 	 
     private List<String> orgIds = null;
     
     private String orgId = "";
     
    
 	
 	/**
 	 * Turns the checked nodes of allFuncPermTreeView into the smallest set of cloud, app, entity
 	 * and permission item ids. It then loads the matching rows and caches them. A non-empty
 	 * filterAppId is added to the filter only when an admin charge range is cached.
 	 */
 	public void addFuncPermNode(String filterAppId) {		
 		//选中的当前应用的Id
 		List<String> filterAppIds = new ArrayList<String>(8);
 		List<String> customFilterAppNums=new ArrayList<String>();
         // The cached value is one app number or a comma-separated list. BASE and SCP are not
         // resolved to ids. A number that fails lookup is logged and skipped, so filterAppIds may
         // stay empty.
         String customFilterAppNumCache= permPageCacheUtil.get("FormShowParam_appNum");
         if(StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)){
         	//包含多个应用
         	if(customFilterAppNumCache.contains(",")){
         		customFilterAppNums=Arrays.asList(customFilterAppNumCache.split(","));
         		if(!CollectionUtils.isEmpty(customFilterAppNums)){
         			for(String customFilterAppNum:customFilterAppNums){
         				if(StringUtils.isEmpty(customFilterAppNum)){
         					continue;
         				}
         				customFilterAppNum=customFilterAppNum.trim();
         				try {
         					filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
         				}catch(Exception e) {
         					logger.error(e);
         				}
         			}
         		}
         	}else{
         		try {
     				filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
     			}catch(Exception e) {
     				logger.error(e);
     			}
         	}
         }
 		
	 		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
			String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppIds);
	 		
			//查询子应用管配列表
 	        List<String> adminChargeAppIds = null;
 	        
 	        String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
 	        if (!StringUtils.isEmpty(filterAppIdRangeCache)) {
 			  adminChargeAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache,List.class);
 			  
 			  /*
 			   *  系统级权限开关未开启时，需移除管配应用范围中的系统级应用
 			   */
 			  boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
 			  // System apps are removed first so that neither the intersection nor the fallback
 			  // below can bring them back.
 			  if(!enableSysAuthority && adminChargeAppIds != null && !adminChargeAppIds.isEmpty()){
 				  // 移除缓存中的所有系统应用
 				  adminChargeAppIds.removeAll(AdminSchemeHelper.queryAllSysApp(false, false, true));
 			  }
 			  
 			  if (StringUtils.isNotEmpty(filterAppId)) {
 			      filterAppIds.add(filterAppId);
 			  }

 			  if (!CollectionUtils.isEmpty(filterAppIds)) {
 			      // With a filter present, only ids inside the charge range survive. If none are
 			      // in the range the filter becomes empty.
 			      filterAppIds.retainAll(adminChargeAppIds);
 			  } else {
 			      // With no filter, the whole charge range becomes the filter.
 			      filterAppIds.addAll(adminChargeAppIds);
 			  }
 			} 
 			
 			List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
 			
 			Map<String, String> appInfos = new HashMap<String, String>();	
 			Map<String, String> entityInfos = new HashMap<String, String>();
 			Map<String, String> permItemInfos = new HashMap<String, String>();
 			
 			List<String> cloudIds = new ArrayList<String>();
 			List<String> appIds = new ArrayList<String>();
 			List<String> entityKeys = new ArrayList<String>();
 			List<String> funcPermIds = new ArrayList<String>();
 			
 			//解析选中的节点数据
 			for(Map<String, Object> selectNode : selectedNodes) {
 				
 				//节点Id、上级Id
 				String id = selectNode.get("id").toString();
 				String parentId = selectNode.get("parentid").toString();
 				
 				//跳过顶级节点
 				if(id.equals("root#FIRST")) {
 					continue;
 				}
 				
 				//解析节点类型，cloud/app/entity/permItem
 				String nodeType = null;
 				// Node ids are "key#type", e.g. "a1#app" gives "#app". An id without '#' makes
 				// substring(-1) throw. Types other than the four below are ignored.
 				nodeType = id.substring(id.indexOf('#'));
 				
 				//第一种情况：云节点
 				if(nodeType.equals("#cloud")) {
 					String cloudId = id.substring(0, id.indexOf('#'));
 					cloudIds.add(cloudId);
 				}
 				//第二种情况：应用节点
 				else if(nodeType.equals("#app")) {
 					appInfos.put(id, parentId);
 				}
 				//第三种情况：业务对象节点
 				else if(nodeType.equals("#entity")) {
 					entityInfos.put(id, parentId);
 				}
 				//第四种情况：权限点节点
 				else if(nodeType.equals("#permItem")) {
 					permItemInfos.put(id, parentId);
 				}
 			}
 			
 			//是否处于查找模式
 			String isSearchMode = permPageCacheUtil.get("isSearchMode");
 			// Normal mode drops a node when its parent is also checked, because the checked parent
 			// already covers it. Permission items are checked against entityInfos before entities
 			// are pruned. The order is harmless because a dropped entity's app is itself checked.
 			if(StringUtils.isEmpty(isSearchMode)) {
 				
 				//降低权限数据量逻辑：
 				//第一步：上级业务对象未被勾选时才挂权限点
 				Iterator<Map.Entry<String, String>> iter = permItemInfos.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    nodeId.substring(nodeId.indexOf('@')+1, nodeId.indexOf('#'));
                    String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    // The key before '#' is later parsed as "entityNum|permitemId@appId" in
                    // addPermItemNodeDataToCache.
                    if(entityInfos.containsKey(parentId)) {
                    	iter.remove();
                    }
                    else {
                    	funcPermIds.add(funcPermId);
                    }
                            
                }
                
                //第二步：上级应用未被勾选时才挂业务对象
                Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
                while (iter1.hasNext()) {
                    Map.Entry<String, String> entry = iter1.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                            
                    String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    if(appInfos.containsKey(parentId)) {    
                    	iter1.remove();
                    	
                    }
                    else {
                    	entityKeys.add(entityKey);
                    }
                }
                
              //第三步：上级云未被勾选时才挂应用
                Iterator<Map.Entry<String, String>> iter2 = appInfos.entrySet().iterator();
                while (iter2.hasNext()) {
                    Map.Entry<String, String> entry = iter2.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //应用节点，上级节点为云
                    String cloudId =parentId.substring(0,parentId.indexOf('#'));                    		
                    //取出应用Id
                    String appId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    //如果云节点被勾选，则不挂应用
                    if(cloudIds.contains(cloudId)) {
                    	iter2.remove();
                    	
                    }
                    else {
                    	appIds.add(appId);
                    }                             
                }
 			}
 			
 			//当前树处于查找模式
 			else {
 				 //第一步：应用存在则不挂云
                Iterator<Map.Entry<String, String>> iter = appInfos.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //应用节点，上级节点为云
                    String cloudId =parentId.substring(0,parentId.indexOf('#'));                    		
                    //取出应用Id
                    String appId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    //不管云节点在不在，均挂载应用
                    appIds.add(appId);       
                    
                    //如果云节点被勾选，则不挂云
                    if(cloudIds.contains(cloudId)) {
                    	cloudIds.remove(cloudId);
                    }
                    
                } 
                
                //第二步：业务对象存在则不挂应用
                Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
                while (iter1.hasNext()) {
                    Map.Entry<String, String> entry = iter1.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //取出应用Id
                    String appId = parentId.substring(0, parentId.indexOf('#'));
                    String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                    
                  //不管应用节点在不在，均挂载业务对象                 
                    entityKeys.add(entityKey);  
                    
                  //如果应用已经存在，则不挂应用
                    if(appIds.contains(appId)) {
                    	appIds.remove(appId);
                    }
                }
                
                //第三步：权限点存在则不挂业务对象
                Iterator<Map.Entry<String, String>> iter2 = permItemInfos.entrySet().iterator();
                while (iter2.hasNext()) {
                    Map.Entry<String, String> entry = iter2.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //取出业务对象Id
                    String entityKey = parentId.substring(0, parentId.indexOf('#'));
                    
                    parentId.substring(parentId.indexOf('@')+1,parentId.indexOf('#'));
                    
                    String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                    funcPermIds.add(funcPermId);
                    
                  //如果业务对象已经存在，则不挂业务对象
                    if(entityKeys.contains(entityKey)) {
                    	entityKeys.remove(entityKey);
                    }
                }
                
 			}
      
        String langStr        = RequestContext.get().getLang().name();
        
        String algoKeyPrefix  = this.getClass().getName() + ".addFuncPermNode.";
        
        DataSet appIdEntIdDS             = null;
        DataSet appIdEntIdOnlyAllUserAppDS = null;
        DataSet appIdEntIdNoAllUserAppDS = null;
        DataSet entNumPublishAppIdDS     = null;
        DataSet entNumPubAppIdOnlyAllUserAppDS = null;
        DataSet entNumPubAppIdNoAllUserAppDS = null;
        DataSet entityDesignDS           = null;
        DataSet entIdPubAppIdOnlyAllUserAppDS = null;
        DataSet entIdPubAppIdNoAllUserAppDS = null;
        DataSet allUserAppIdEntIdDS      = null;
        DataSet allUserAppIdEntNumDS     = null;
        DataSet appEntDS                 = null;
        DataSet funcPermDS               = null;
        DataSet appEntPermItemDS         = null;
        DataSet entDS                    = null;
        DataSet appEntPermItemDS2        = null;
        DataSet cloudAppDS               = null;
        DataSet finalDS                  = null;
    
        DataSet copyDS                   = null;
	 		 		
 		// Every DataSet created below is closed in the finally block, including when the size
 		// check throws.
 		try {
 			
 			 	  //只有数据库条件（适配应用授权）
 	 		 	  //业务对象与应用映射，应用对应的业务对象
 	 	    	  appIdEntIdDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
 	 	    	  // The original DataSet feeds the second filter, so the first filter works on a
 	 	    	  // copy.
 	 	    	  appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" +allUserAppIdSqlStr+ ")");
 	 	    	  appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " +allUserAppIdSqlStr+ ")");
 	 	    	  entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
 	 	    	  entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" +allUserAppIdSqlStr+ ")");
 	 	    	  entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in ("+ allUserAppIdSqlStr + ")");
 	 	    	  allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission, "SELECT fappid entapp_appid, fentitynum entapp_entnum " + "FROM t_perm_alluserappent");
 	 	    	  entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,"select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
 	 	    	  allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  // For all-user apps only the entities listed in t_perm_alluserappent for that
 	 	    	  // app are kept. Rows for other apps pass through unchanged.
 	 	    	  appIdEntIdOnlyAllUserAppDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id").select(new String[] {"burf_appid", "ent_id"}).finish();
 	 	    	  entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  // Joined on both entity and app, so an entity published to an all-user app
 	 	    	  // survives only if listed for that same app.
 	 	    	  entIdPubAppIdOnlyAllUserAppDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id").on("entapp_appid", "entapp_appid").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  
 	 	    	  //合并各来源的应用与业务对象映射
 	 	    	  appEntDS = appIdEntIdNoAllUserAppDS
 	 	    	           .union(entIdPubAppIdNoAllUserAppDS)
 	 	    	           .union(appIdEntIdOnlyAllUserAppDS) 
 	 	    	           .union(entIdPubAppIdOnlyAllUserAppDS);
 	 	    	  
 	 	  
 	 	  		  StringBuilder funcPermSql = new StringBuilder()
 	 	  		  .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
 	 	  		  .append(" permitem.fnumber permitem_num, permiteml.fid permiteml_id, permiteml.FNAME permiteml_name ")
 	              .append(" from t_perm_functionperm funcperm ")
 	              .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
 	              .append(" INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
 	           		
 			  // langStr is bound to FLOCALEID, so permission item names come in the request
 			  // language.
 			  funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),new Object[] {langStr}).distinct();
 	
 			  appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
 	 			                             .select(new String[] {"burf_appid"}, 
 	 			                          		   new String[] {"funcperm_entid","permitem_num","permiteml_id","permiteml_name"})
 	 			                             .finish();  
 
 
 			  StringBuilder sbEntSql = new StringBuilder()
 			  .append("select entd.FID entd_id, entd.fnumber entd_num ")
              .append(" from t_meta_entitydesign entd ")
              .append(" where entd.FISTEMPLATE = '0' ")
              .append(" and fmodeltype <> 'ReportQueryListModel' ");
 			  //超级管理员过滤权限缺失元数据
 			  if(PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())){
 	 			  // Entity numbers are put into the SQL as quoted literals.
 	 			  List<String> formnums = PermCommonUtil.getAdminPermExcludedEntities();
 	 			  // An empty list skips the clause. Otherwise length-1 below would be -1 and
 	 			  // substring would throw.
 	 			  if(!formnums.isEmpty()){
 	 				  StringBuilder sbStrFornum = new StringBuilder();
 	 				 for(String formnum : formnums){
 	 					 sbStrFornum.append('\'').append(formnum).append("',");
 	 				 }
 	 				 // Drops the trailing comma, e.g. "'a','b'," gives "'a','b'".
 	 				 String strFornum = sbStrFornum.substring(0, sbStrFornum.length()-1);
 	 				 sbEntSql.append(" and entd.fnumber not in (")
 	 				 .append(strFornum)
 	 				 .append(") ");
 	 			  }
 			  }
 			  
 			  // Only non-template entities that are not ReportQueryListModel are kept.
 			  entDS = DB.queryDataSet(algoKeyPrefix + "entDS",  DBRoute.meta, sbEntSql.toString(),null);  
 					  
 			  
 	 	  	  //将对应应用下拥有权限的实体过滤出来
 			  appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
 			  .select(new String[] {"burf_appid","permitem_num","permiteml_id","permiteml_name"},
             		  new String[] {"entd_num","entd_id"}).finish(); 
 			 
 		  
 			  //查询已部署的应用及其所属云
 			  StringBuilder sbCloudAppSql = new StringBuilder()
 	          .append("select cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fnumber cloudnum, ")
 	          .append(" app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
 	          .append(" from t_meta_bizapp app ")
 	          .append(" INNER JOIN t_meta_bizcloud cloud ON (app.fbizcloudid = cloud.fid)                        ")
 	          .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloud.fid = cloudl.fid and cloudl.FLOCALEID = ?) ")
 	          .append(" WHERE ") 
 	          .append("app.fdeploystatus = '2' ");  
 	  			  
              // App rows are already limited to deploy status '2'. These add the cloud,
              // filterAppIds and user type conditions.
              appendCloudFilter(sbCloudAppSql);
              appendAppFilter(sbCloudAppSql, filterAppIds);
              appendUserType(sbCloudAppSql);
              
              
 	  		  cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",  DBRoute.meta, sbCloudAppSql.toString(),new Object[] {langStr});  
      
 	  		  // Rows are ordered cloud, app, entity, permission item. Every later union or where
 	  		  // reapplies the same order.
 	  		  finalDS
 	  		  = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
 	  		                     .select(new String[] {"permitem_num","permiteml_id","permiteml_name","entd_num","entd_id"},
              		                   new String[] {"cloudl_id","cloudl_name","app_id", "app_num","app_industry","app_deploy"})
 	  		                     .finish()
 	  		                     .orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
 	  		   	    		   
 	 
 	  	  	  // Returns finalDS unchanged when there is no gray data.
 	  	  	  finalDS = addGrayInfoToDS(finalDS);
 	  		  	    		   
         	  // After a step that returned true its copy has been used, so the next step gets a
         	  // fresh copy of finalDS. A step returning false leaves the copy untouched for the
         	  // next one.
         	  copyDS = finalDS.copy();
              boolean addCloudFlag = addCloudNodeDataToCache(cloudIds,copyDS);
              if(addCloudFlag){
                 copyDS = finalDS.copy();
              }
              
              boolean addAppFlag = addAppNodeDataToCache(appIds,copyDS);
              if(addAppFlag) {
                 copyDS = finalDS.copy();
              }

              // An unused copy is closed here. The finally block closes copyDS again either way.
              boolean addEntFlag = addEntNodeDataToCache(entityKeys,copyDS);
              if(!addEntFlag) {
                 copyDS.close();
              }
              
              // finalDS itself is the last consumer, so no copy is taken.
              boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds,finalDS);
              if(!addPermItemFlag) {
            	  finalDS.close();
              }
              
	          // Keys are "orgId|funcPerm" for every org in orgIds. orgIds must be non-null
	          // whenever funcPermSet has entries.
	          if(null!=funcPermSet && !funcPermSet.isEmpty()){
	          	Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
	          	StringBuilder sb =null;
	              for (String funcPerm : funcPermSet) {
	              	for(String orgId:orgIds){
	              		sb=new StringBuilder().append(orgId).append("|").append(funcPerm);
	              		if(treeCachedFuncPermSet.contains(sb.toString())){
	              			continue;
	              		}else {
	              			treeCachedFuncPermSet.add(sb.toString());
	              			// The limit is 400000 keys. Throwing here happens before
	              			// setTreeCachedFuncPermSet, so the cached set is left unchanged.
	              			if(200000*2 < treeCachedFuncPermSet.size()) {
	              				throw new KDBizException(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。", "UserFuncPermTreeUtil_1", "bos-permission-formplugin"));
	              			}
	              		}
	              	}              	
	              }
	              setTreeCachedFuncPermSet(permPageCacheUtil,treeCachedFuncPermSet);
	          }

              addRightTreeNode();
              
              // The root is unchecked on both trees after the nodes are added.
              allFuncPermTreeView.uncheckNode("root#FIRST");
              funcPermTreeView.uncheckNode("root#FIRST");
			  updateCache();
 	 		
 		} finally {
 		   PermCommonUtil.closeDataSet(new DataSet[]{entityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, 
 		   entDS, appEntPermItemDS2, cloudAppDS, finalDS, copyDS});
 		}
 	}
 
 	
 	//追加灰度信息
	private DataSet addGrayInfoToDS(DataSet finalDS) {
		
		DataSet grayDataSet = getGrayInfoDataSet(finalDS);
		if(grayDataSet == null) {
			return finalDS;
		}
		// A union does not keep order, so the combined rows are sorted again.
		finalDS = finalDS.union(grayDataSet).orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
		return finalDS;
	}

	/**
	 * Returns false without touching ds when cloudIds is empty. Otherwise it filters with e.g. "
	 * cloudl_id IN ('c1','c2')" and returns true.
	 */
	private boolean addCloudNodeDataToCache(List<String> cloudIds,DataSet ds){

        if(CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }

        StringBuilder sbWhereExpr = new StringBuilder();
        sbWhereExpr.append(" cloudl_id IN (");

        for(int i=0;i<cloudIds.size();i++){
            String id = cloudIds.get(i);

            sbWhereExpr.append('\'').append(id).append('\'');

            if(i != cloudIds.size() -1) {
                sbWhereExpr.append(',');
            }
        }

        sbWhereExpr.append(')');
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
        queryDataBySQL(ds,true,false);

        return true;
    }


    /**
     * Each id is "entityNum|permitemId@appId", e.g. "fm|47@a1". It matches rows for entity fm and
     * item 47 in app a1 when deployed (app_deploy '2'), or in any extension app of a1 with no
     * deploy check. Clauses for all ids are joined with OR. An id without '|' or '@' throws.
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds,DataSet ds){

        if(CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }

        StringBuilder sbWhereExpr = new StringBuilder();

        // Extension app lookups are cached per app id for this call.
        Map<String, List<String>> tempMap = new HashMap<String, List<String>>(8);

        for(int i=0;i<funcPermIds.size();i++){
            String id         = funcPermIds.get(i);
            String entityNum  = id.substring(0,id.indexOf('|'));
            String permitemId = id.substring(id.indexOf('|')+1,id.indexOf('@'));
            String appId      = id.substring(id.indexOf('@')+1);

            List<String> extAppIds = tempMap.get(appId);
            if(extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }

            sbWhereExpr.append(" (entd_num = '").append(entityNum).append("' AND permiteml_id = '").append(permitemId).append('\'')
                       .append(" AND ((app_id = '").append(appId).append('\'').append(" AND app_deploy = '2' ")
                       .append(") ");

            if(extAppIds.size() > 0){
            	sbWhereExpr.append(" OR app_id in (");
            	for(int j=0;j<extAppIds.size();j++){
            		String extAppId = extAppIds.get(j);
            		sbWhereExpr.append('\'').append(extAppId).append('\'');
            		if(j != extAppIds.size() -1) {
            			sbWhereExpr.append(',');
            		}
            	}
            	sbWhereExpr.append(')');
            }

            sbWhereExpr.append(")) ");
            if(i != funcPermIds.size() -1) {
                sbWhereExpr.append(" OR ");
            }
        }

        String sbWhereExprStr = sbWhereExpr.toString();
        // The expression is never empty here because funcPermIds is non-empty.
        if(StringUtils.isNotEmpty(sbWhereExprStr)) {
        	ds
        	= ds.where(sbWhereExpr.toString());
        }

        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
        queryDataBySQL(ds,true,false);

        return true;
    }



}
