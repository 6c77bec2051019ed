package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用于角色服务辅助查询的方法.
 */
public class PermRoleHelper {
	/**
     * 用于根据用户ID、角色ID、数据维度ID、是否包含下级、功能点、应用、业务实体、授权功能点 查详情表基础数据.
     * @param param 参数
     *              <ul>
     *              <li>queryType:String, 查询获取数据的类型,<br>可用值为["getRoleIdSet","getDimIncludeSubInfo","getUserIdSet","getPermLevelHash","getPermItemIdSet","getRoleDimIncludeSubMap"]。</li>
     *              <li>enableValidateTime:Boolean, 是否校验有效期，必填。</li>
     *              <li>roleIdList:List<String>, 角色ID集合，非必填,默认为null。</li>
     *              <li>roleNumberList:List<String>, 角色编码集合，非必填，默认为null。</li>
     *              <li>selectTPermRole:Boolean, 是否带有角色表的属性信息，非必填，默认为null(不关联)。</li>
     *              <li>selectTPermRolePermDetail:Boolean, 是否带有角色授权功能点信息，非必填，默认为null(不关联)。</li>
     *              <li>userEnable:String, 指定该查询所关联的用户是否启用，非必填,默认为null(不过滤)，可指定为"1"(启用)或"0"(停用)。</li>
     *              <li>userId:String, 用户ID，非必填,默认为null。</li>
     *              <li>selectTSecUser:Boolean, 是否带T_SEC_USER表关联。默认为null(不关联)。</li>
     *              <li>enable:String, 指定该查询所关联的角色是否启用，非必填,默认为null(不过滤)，可指定为"1"(启用)或"0"(停用)。</li>
     *              <li>orgView:String, 组织视图，非必填,默认为null。</li>
     *              <li>dimIdList:List<Long>, 数据维度ID集合，非必填,默认为null。</li>
     *              <li>dimTypeList:List<String>, 数据维度类型集合，非必填,默认为null。</li>
     *              <li>includeSub:String, 是否包含下级，非必填,默认为null。</li>
     *              <li>appId:String, 应用标识，非必填,默认为null。</li>
     *              <li>entityNum:String, 业务实体标识，非必填,默认为null。</li>
     *              <li>permItemId:String, 授权功能点标识，非必填,默认为null。</li>
     *              <li>selectTOrgStructure:Boolean, //是否带T_ORG_STRUCTURE表关联。默认为null(不关联)。</li>
     *              </ul>
     *              <br /> 示例:<br />
     *              queryType="getPermLevelHash", : <br /> userId="1000";orgView="STD";--->该示例代表获取用户1000在STD视图下所有的管理范围数据.<br />
     *              queryType="getPermLevelHash", : <br /> userId="1000";--->该示例代表获取用户1000所有的管理范围数据.<br />
     *              queryType="getDimIncludeSubInfo",: <br /> My_Rel_RoleIdSet;--->该示例代表获取角色集合为My_Rel_RoleIdSet的数据维度下级关系 .<br />
     * @return Map值：<br>
     * <ul>
     *                  <li>map.put("roleIdSet", roleIdSet);//角色ID集合.</li>
     *                  <li>map.put("allDimIdSet", allDimIdSet);//数据维度ID集合(无论是否包含子组织).</li>
     *                  <li>map.put("includesubDimIdSet", includesubDimIdSet);//数据维度ID集合(仅包含设置为包含子组织的).</li>
     *                  <li>map.put("dimIdIncludesubMap", dimIdIncludesubMap);//key为数据维度ID,value为该数据维度是否包含子组织.其中value为false(不包含子组织)的数据维度,其施加方式为明细级别,true(包含子组织)的数据维度,施加方式为汇总级.</li>
     *                  <li>map.put("systemId", systemId);//角色ID所对应的管理范围系统ID.</li>
     *                  <li>map.put("permLevelHashCodeSet", permLevelHashCodeSet);//所有管理范围对应的哈希集合.</li>
     *                  <li>map.put("userIdSet", userIdSet);//用户ID集合.</li>
     *                  <li>map.put("permItemIdSet", permItemIdSet);//授权功能点ID集合.</li>
     *                  <li>map.put("roleDimIncludeSubMap", roleDimIncludeSubMap);{key:角色ID, vlue:{key:数据维度ID, value:是否包含下级}}</li>
     *               </ul>
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getUserCommRoleInfoMap(final Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap<>(8);
        Set<String> roleIdSet = null;
        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Set<Long> userIdSet = null;
        Set<String> permItemIdSet = null;
        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
        final String queryType = (String)param.get("queryType");
        // The "getPermLevelHash" type is handed off entirely, so none of the join, filter or
        // validity-time handling below applies to it.
        if("getPermLevelHash".equals(queryType)) {
            return getUsrPermLevelHashMap(param);
        }else if("getRoleIdSet".equals(queryType)) {
            // Only the container for the requested queryType is created. The others stay null, so
            // each select branch below must match exactly one collecting branch in the handler.
            // queryType must be one of the listed values.
            resultMap.put("roleIdSet", new HashSet<>(8));
            roleIdSet = (Set<String>)resultMap.get("roleIdSet");
        }else if("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet<>(8));
            resultMap.put("includesubDimIdSet", new HashSet<>(8));
            resultMap.put("dimIdIncludesubMap", new HashMap<>(8));

            allDimIdSet = (Set<Long>)resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set<Long>)resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map<Long, Boolean>)resultMap.get("dimIdIncludesubMap");
        }else if("getUserIdSet".equals(queryType)){
            resultMap.put("userIdSet", new HashSet<>(8));
            userIdSet = (Set<Long>)resultMap.get("userIdSet");
        }else if("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet<>(8));
            permItemIdSet = (Set<String>)resultMap.get("permItemIdSet");
        }else if("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
            roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
        }
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // 拼装查询字段
        if("getRoleIdSet".equals(queryType)) {
            sb.append("select distinct a.froleid ");
        }else if("getDimIncludeSubInfo".equals(queryType)) {
            sb.append("select distinct a.forgid, a.fisincludesuborg ");
        }else if("getUserIdSet".equals(queryType)) {
            sb.append("select distinct a.fuserid ");
        }else if("getPermItemIdSet".equals(queryType)) {
            sb.append("select distinct c.fpermitemid ");
        }else if("getRoleDimIncludeSubMap".equals(queryType)) {
            sb.append("select distinct a.froleid, a.forgid, a.fisincludesuborg ");
        }
        // This is unboxed directly, so "enableValidateTime" must always be present in param. A
        // missing value fails here with a NullPointerException.
        boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
        if(enableValidateTime) {
            // The time columns are selected only when the handler will read them. They also take
            // part in "distinct", so one role or dimension can come back in several rows, and the
            // sets absorb those repeats.
            sb.append(", a.fstarttime, a.fendtime ");
        }
        sb.append("from t_perm_userrole a ");
        // 拼装角色表关联
        Object selectTPermRole = param.get("selectTPermRole");
        // Only the key's presence matters. Passing Boolean.FALSE still adds the join. The
        // "roleNumberList" and "enable" filters use alias b and need this key set.
        if(null != selectTPermRole) {
            sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
        }
        // 拼装授权详情表关联
        Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
        // Alias c is used by the getPermItemIdSet select and by the "appId", "entityNum" and
        // "permItemId" filters, so those need this key set.
        if(null != selectTPermRolePermDetail) {
            sb.append("inner join t_perm_rolepermdetial c on c.froleid = a.froleid  ");
        }
        // 拼装组织结构表关联
        Object selectTOrgStructure = param.get("selectTOrgStructure");
        // Alias os is used by the "orgView" filter, so that filter needs this key set.
        if(null != selectTOrgStructure) {
            sb.append("inner join t_org_structure os on os.forgid = a.forgid ");
        }
        // 拼装用户表关联
        Object selectTSecUser = param.get("selectTSecUser");
        // Alias sc is used by the "userEnable" filter, so that filter needs this key set.
        if(null != selectTSecUser) {
            sb.append("inner join t_sec_user sc on sc.fid = a.fuserid ");
        }
        // "1=1" lets every later condition start with "and", whichever of them are present.
        sb.append("where 1=1 ");
        // 拼装验证用户是否具有该角色的条件
        Object userId = param.get("userId");
        if(null != userId) {
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }
        // 拼装角色ID
        Object roleIdList = param.get("roleIdList");
        if(null != roleIdList) {
            // Role IDs are inlined as quoted literals with each single quote doubled. For example,
            // O'X becomes 'O''X'. A null or empty list adds no role condition at all.
            List<String> roleIds = ((List<Object>) roleIdList).stream().map(String::valueOf).map(id -> id.replace("'", "''")).collect(Collectors.toList());
            if(null != roleIds && !roleIds.isEmpty()) {
                String roleIdsStr = String.join("','", roleIds);
                sb.append(" and a.froleid in ('").append(roleIdsStr).append("')");
            }
        }
        // 拼装角色编码编号
        Object roleNumberList = param.get("roleNumberList");
        if(null != roleNumberList) {
            List<String> roleNumbers = ((List<Object>) roleNumberList).stream().map(String::valueOf).map(num -> num.replace("'", "''")).collect(Collectors.toList());
            if(null != roleNumbers && !roleNumbers.isEmpty()) {
                String roleNumbersStr = String.join("','", roleNumbers);
                sb.append(" and b.fnumber in ('").append(roleNumbersStr).append("')");
            }
        }
        // 拼装数据规则的维度内容
        // 是否按维度集合查询
        List<Long> dimIdList = (List<Long>)param.get("dimIdList");
        // Dimension IDs are Longs but are inlined as quoted strings. For example, [1, 2] becomes
        // in ('1','2'). An empty list adds no condition.
        if(null != dimIdList && !dimIdList.isEmpty()) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            if(null != dimIds && !dimIds.isEmpty()) {
                String dimIdsStr = String.join("','", dimIds);
                sb.append(" and a.forgid in ('").append(dimIdsStr).append("')");
            }
        }
        // 是否按包含下级查询,无论true or false,进该判断
        Object includeSub = param.get("includeSub");
        // The value is bound exactly as given, so its type must match the stored column value.
        if(null != includeSub) {
            sb.append(" and a.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // 是否按维度类型集合查询
        List<String> dimTypeList = (List<String>)param.get("dimTypeList");
        if(null != dimTypeList && !dimTypeList.isEmpty()) {
            String dimTypeStr = dimTypeList.stream().map(type -> String.valueOf(type).replace("'", "''")).collect(Collectors.joining("','"));
            sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
        }

        // 拼装应用标识
        Object appId = param.get("appId");
        if(null != appId) {
            sb.append(" and c.fbizappid = ? ");
            paramList.add(appId);
        }
        // 拼装业务实体标识
        Object entityNum = param.get("entityNum");
        if(null != entityNum) {
            sb.append(" and c.fentitytypeid = ? ");
            paramList.add(entityNum);
        }
        // 拼装授权功能点标识
        Object permItemId = param.get("permItemId");
        if(null != permItemId) {
            sb.append(" and c.fpermitemid = ? ");
            paramList.add(permItemId);
        }
        // 拼装组织视图
        // 需要关联t_org_structure表
        Object orgView = param.get("orgView");
        if(null != orgView) {
            sb.append(" and os.fviewid = ? ");
            // Element 1 of the returned array is parsed with Long.valueOf and must be numeric. A
            // non-numeric value throws NumberFormatException before any query runs.
            String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
            paramList.add(Long.valueOf(suitableViewId[1]));
        }
        Object enable = param.get("enable");
        if(null != enable) {
            sb.append(" and b.fenable = ? ");
            paramList.add(enable);
        }
        Object userEnable = param.get("userEnable");
        if(null != userEnable) {
            sb.append(" and sc.fenable = ? ");
            paramList.add(userEnable);
        }
        // The anonymous handler needs effectively final references. Only the one matching
        // queryType is non-null.
        final Set<String> finalRoleIdSet = roleIdSet;
        final Set<Long> finalAllDimIdSet = allDimIdSet;
        final Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
        final Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
        final Set<Long> finalUserIdSet = userIdSet;
        final Set<String> finalPermItemIdSet = permItemIdSet;
        final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
        // This always runs against DBRoute.permission. Rows are collected straight into the
        // containers already stored in resultMap.
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>(){
                    @Override
                    public Void handle(ResultSet rs) throws SQLException {
                        while(rs.next()) {
                            if(enableValidateTime) {
                                String startTimeStr = rs.getString("fstarttime");
                                String endTimeStr = rs.getString("fendtime");
                                // 开始时间
                                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                // 结束时间
                                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                // 验证当前时间是否处于有效期间
                                if(!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                    // Rows outside the validity period are dropped before any
                                    // collection, so expired assignments add nothing to any
                                    // result.
                                    continue;
                                }
                            }
                            if("getRoleIdSet".equals(queryType)) {
                                finalRoleIdSet.add(rs.getString("froleid"));
                            }else if("getDimIncludeSubInfo".equals(queryType)){
                                // ResultSet.getLong returns 0 for SQL NULL, so a null org ID is
                                // collected as 0.
                                Long dimId = rs.getLong("forgid");
                                finalAllDimIdSet.add(dimId);
                                String includeSubStr = rs.getString("fisincludesuborg");
                                // Null, empty and "0" count as not including sub-orgs. Every other
                                // value counts as including them.
                                includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                                Boolean includeSub = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? Boolean.FALSE : Boolean.TRUE;
                                if(Boolean.TRUE.equals(includeSub)) {
                                    finalIncludesubDimIdSet.add(dimId);
                                }
                                // Once a dimension is recorded as true it stays true. A later
                                // false row for the same dimension does not downgrade it, so the
                                // outcome does not depend on row order.
                                if(null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
                                    continue;
                                }else {
                                    finalDimIdIncludesubMap.put(dimId, includeSub);
                                }
                            }else if("getUserIdSet".equals(queryType)) {
                                finalUserIdSet.add(rs.getLong("fuserid"));
                            }else if("getPermItemIdSet".equals(queryType)) {
                                finalPermItemIdSet.add(rs.getString("fpermitemid"));
                            }else if("getRoleDimIncludeSubMap".equals(queryType)) {
                                String froleid = rs.getString("froleid");
                                Long dimId = rs.getLong("forgid");
                                String includeSubStr = rs.getString("fisincludesuborg");
                                includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                                Boolean includeSub = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? Boolean.FALSE : Boolean.TRUE;
                                // True,覆盖;false,仅在不存在时放入.
                                if(Boolean.TRUE.equals(includeSub)) {
                                    // True always overwrites. False is stored only when the role
                                    // has no entry for that dimension yet, so true wins regardless
                                    // of row order. For example, rows (r1, 5, "0") then (r1, 5,
                                    // "1") give r1 → {5: true}.
                                    finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k->new HashMap<>(8)).put(dimId, includeSub);
                                }else {
                                    finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k->new HashMap<>(8)).putIfAbsent(dimId, includeSub);
                                }
                            }
                        }
                        return null;
                    }
        });
        return resultMap;
    }


    /**
	 * 获取某角色下所有的授权功能点信息
	 * @param roleId - 角色 ID
	 * @param pageId - 页面标识
	 * @return 授权功能点信息列表
	 */
	public static List<PermItem> getRolePlainPermItemList(final String roleId, final String pageId) {
	    List<PermItem> itemList = new ArrayList<>(1280);
	    // Class.toString includes the "class " prefix. The key therefore reads "class
	    // kd.bos.permission.cache.helper.PermRoleHelper.getPlainPermItemList.rolePermDS".
	    String algoKeyPrefix = PermRoleHelper.class + ".getPlainPermItemList.";
        DataSet rolePermDS = null;
	    try {
	        // 1-获取角色授权明细
            String sql = "select fbizappid, fentitytypeid, fpermitemid, fentryid, fid from t_perm_rolepermdetial where froleid = ?";
		    // The query returns one row per authorization detail of the role. The returned list
		    // keeps the order of the dataset.
		    rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, sql, new Object[]{roleId});

		    // 2-获取所有云
            Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();

		    // 3-获取所有应用
            Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));

		    // 4-获取所有授权功能点
            Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

		    // 5-获取所有实体设计
            Map<String, Map<String, Object>> entDesignInfoWithNumKey = FormHelper.getEntDesignInfoWithNumKey(null);

		    // 6-遍历构建授权功能点信息.
            PermItem item = null;
		    while(rolePermDS.hasNext()) {
		        Row row = rolePermDS.next();
		        String appId = row.getString("fbizappid");
		        String entNum = row.getString("fentitytypeid");
		        String permItemId = row.getString("fpermitemid");
		        String rolepermId = row.getString("fid");
		        String rolepermDetailId = row.getString("fentryid");
		        // A new PermItem is created per row, so the entries in the list never share state.
		        item = new PermItem();

		        // 6.1-设置云
                DynamicObject cloudObj = allCloudMap.get(appId);
                // If a lookup finds nothing, the related fields stay unset. The item is still
                // added with its raw IDs, and the same holds for app, entity and perm item below.
                if(null != cloudObj) {
                    item.setCloudId(cloudObj.getString("bizcloud.id"));
                    item.setCloudNumber(cloudObj.getString("bizcloud.number"));
                    item.setCloudName(cloudObj.getString("bizcloud.name"));
                }

		        // 6.2-应用
		        item.setAppId(appId);
		        Map<String, Object> appMap = appInfoMap.get(appId);
		        if(null != appMap && !appMap.isEmpty()) {
		            item.setAppNumber((String)appMap.get("number"));
		            item.setAppName((String)appMap.get("name"));
		        }

		        // 6.3-实体
		        item.setEntityNumber(entNum);
		        Map<String, Object> entMap = entDesignInfoWithNumKey.get(entNum);
		        if(null != entMap && !entMap.isEmpty()) {
		            item.setEntityId((String)entMap.get("id"));
		            item.setEntityName((String)entMap.get("name"));
		        }

		        // 6.4-授权功能点
		        item.setPermItemId(permItemId);
		        Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
		        if(null != permItemInfo && !permItemInfo.isEmpty()) {
		            item.setPermItemNumber(permItemInfo.get("number"));
		            item.setPermItemName(permItemInfo.get("name"));
		        }

		        // 6.5-角色授权头信息标识
		        item.setRolepermId(rolepermId);

		        // 6.6-角色授权明细标识
		        item.setRolepermDetailId(rolepermDetailId);
		        itemList.add(item);
            }
        }finally {
            // The dataset is closed on every exit, including when a lookup or row read throws.
            PermCommonUtil.closeDataSet(rolePermDS);
        }
        return itemList;
    }

    /**
     * 获取所有角色编号、名称与角色ID的映射.
     * @return Map<String, Object><br />
     * roleNumberIdSetMap:Map<String, Set<String>>，key:角色编号，value:该编号对应的角色ID集合.<br />
     * roleNameIdSetMap:Map<String, Set<String>>，key:角色名称，value:该名称对应的角色ID集合.<br />
     */
    public static Map<String, Object> getAllRoleNumOrNameIdSetMap(){
        Map<String, Object> resultMap = new HashMap<>(8);
        Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);
        Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);
        resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);
        resultMap.put("roleNameIdSetMap", roleNameIdSetMap);
        // No filter condition is passed, so every role is loaded and mapped.
        DynamicObject[] perm_roles = BusinessDataServiceHelper.load("perm_role", "id, number, name", null);
        for (DynamicObject perm_role : perm_roles) {
            String id = perm_role.getString("id");
            String number = perm_role.getString("number");
            String name = perm_role.getString("name");
            // Numbers and names can repeat across roles, so each key maps to a set of IDs. A null
            // number or name becomes a null key.
            roleNumberIdSetMap.computeIfAbsent(number, k-> new HashSet<>()).add(id);
            roleNameIdSetMap.computeIfAbsent(name, k-> new HashSet<>()).add(id);
        }
        return resultMap;
    }

    /**
     * 查询角色对应的：1）授权头，2）授权功能点明细.
     * @param roleIdSet: 角色ID集合.
     * @return map<br>
     * 1）map.put("roleRolePermFidMap", roleRolePermFidMap);{key:角色ID, value:授权ID集合}<br>
     * 2）map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);{key:角色ID|应用标识|实体标识|授权功能点标识,value:授功能点明细ID}<br>
     * 3）map.put("roleIdFuncPermMap", roleIdFuncPermMap);{key:角色ID,value:授功能点{应用标识|实体标识|授功能点}}<br>
     */
    public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);
        map.put("roleRolePermFidMap", roleRolePermFidMap);
        map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
        map.put("roleIdFuncPermMap", roleIdFuncPermMap);
        // An empty or null input returns the three empty maps without querying. Callers can always
        // read all three keys.
        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        // Each single quote is doubled before the IDs are inlined. For example, a'b becomes
        // 'a''b'.
        String roleIdStr = roleIdSet.stream().map(id -> String.valueOf(id).replace("'", "''")).collect(Collectors.joining("','"));
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(" a.fid afid, a.froleid afroleid, ");
        sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
        sb.append(" from t_perm_roleperm a ");
        // Because of the left join, a header with no detail rows yields null b columns. String
        // concatenation turns those into "null", so the key becomes "r1|null|null|null" and the
        // entry set receives a null element.
        sb.append(" left join t_perm_rolepermdetial b on a.fid = b.fid ");
        sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
        // This query uses DBRoute.base, unlike the user-role query, which uses DBRoute.permission.
        DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    // a.froleid
                    String afroleid = rs.getString("afroleid");
                    // b.fbizappid
                    String bfbizappid = rs.getString("bfbizappid");
                    // b.fentitytypeid
                    String bfentitytypeid = rs.getString("bfentitytypeid");
                    // b.fpermitemid
                    String bfpermitemid = rs.getString("bfpermitemid");
                    // b.fentryid
                    String bfentryid = rs.getString("bfentryid");
                    // a.fid
                    String afid = rs.getString("afid");
                    // Each role may own several authorization headers, and the set removes repeats
                    // from the join fan-out.
                    roleRolePermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(afid);
                    // The key combines role, app, entity and perm item. The values are the detail
                    // entry IDs under that combination.
                    roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k-> new HashSet<>()).add(bfentryid);
                    // The value combines app, entity and perm item with "|", without the role ID,
                    // because the role is already the map key.
                    roleIdFuncPermMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid);
                }
                return null;
            }});
        return map;
    }

    /**
     * 查询角色对应的：1）字段权限集头，2）字段权限集ID，3）字段权限集、字段权限明细ID，4）字段权限明细ID，5）角色字段权限集.
     * @param roleIdSet: 角色ID集合.
     * @return map<br>
     * 1）map.put("roleFieldPermFidMap", roleFieldPermFidMap);{key:角色ID, value:字段权限集头ID集合}<br>
     * 2）map.put("fieldPermFidMap", fieldPermFidMap);{key:角色ID, value:字段权限集ID集合}<br>
     * 3）map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);{key：角色ID,value:字段权限明细ID<br>
     * 4）map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);{key:角色ID|应用标识|业务实体标识|字段标识,value:字段权限集明细ID}<br>
     * 5）map.put("roleIdFieldPermMap", roleIdFieldPermMap);{key：角色ID,value:应用标识|实体标识|字段标识|字段权限动作}<br>
     */
    public static Map<String, Object> queryRoleFieldPermMap(Set<String> roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermMap = new HashMap<>(8);

        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

        // An empty or null input returns the five empty maps without querying.
        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        String roleIdStr = roleIdSet.stream().map(id -> String.valueOf(id).replace("'", "''")).collect(Collectors.joining("','"));
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(" a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
        sb.append(" b.fid bfid, b.fnumber bfnumber, ");
        sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
        sb.append(" from t_perm_rolefieldperm a  ");
        sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
        // Both joins are left joins. A role field-permission set with no matching set or detail
        // rows still produces a row with null b and c columns.
        sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
        sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
        DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>(){
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    // 角色ID
                    String afroleid = rs.getString("afroleid");
                    // 应用标识
                    String cfbizappid = rs.getString("cfbizappid");
                    // 实体标识
                    String cfentitytypeid = rs.getString("cfentitytypeid");
                    // 字段标识
                    String cffieldname = rs.getString("cffieldname");
                    // fieldpermdetail的分录ID
                    String cfentryid = rs.getString("cfentryid");
                    // 角色字段权限集ID
                    String afid = rs.getString("afid");
                    // 字段权限集ID
                    String bfid = rs.getString("bfid");
                    // 字段权限动作
                    String cfcontrolmode = rs.getString("cfcontrolmode");

                    roleFieldPermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(afid);
                    // This holds the field-permission set IDs the role points to. It differs from
                    // roleFieldPermFidMap, which holds the role-side header IDs.
                    fieldPermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(bfid);
                    roleIdFieldPermDetailEntryIdMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(cfentryid);
                    // The key combines role, app, entity and field name. Null detail columns
                    // appear in it as "null".
                    fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k-> new HashSet<>()).add(cfentryid);
                    // The control mode is part of the value, so one field with two modes gives two
                    // separate entries.
                    roleIdFieldPermMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(cfbizappid + "|" + cfentitytypeid + "|" + cffieldname + "|" + cfcontrolmode);
                }
                return null;
            }});
        return map;
    }

}
