package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;

/**
 * Helpers that build SQL for user-dimension field permission queries (user group, user group
 * business role, user role and user business role variants) and wrap the query rows into the response.
 */
public class PermRoleHelper {
	
	private static Log logger = LogFactory.getLog(PermRoleHelper.class);
	
	/**
	 * 包装用户维度字段权限查询请求返回结果
	 */
	@SuppressWarnings("unchecked")
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req,String algoKey,StringBuilder sb,List<Object> paramList) {
		
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
		try {
			Set<UserDimFieldPerm> udfpSet = null;
			UserDimFieldPerm one = null;
			
			// Only returnType 1 builds entries. Any other value, including null, returns a
			// response with no set.
			Integer returnType = req.getReturnType();	//返回权限 1,全返
			if ( Objects.equals(1,returnType)) udfpSet = new HashSet<UserDimFieldPerm>(8);
			DataSet ds = DB.queryDataSet(algoKey,DBRoute.permission,sb.toString(),paramList.toArray((Object[])new Object[paramList.size()])).distinct();			
			while (ds.hasNext()) {
				Row row = ds.next();
				
				Long fuserid = row.getLong("fuserid");
				String fappid = row.getString("fappid");
				String fentnum = row.getString("fentnum");
				
				String fdimtype =  row.getString("fdimtype");
				Long fdimid = row.getLong("fdimid");
				String fincludesub = row.getString("fincludesub");
				// Only the exact string "1" counts as including sub-dimensions.
				Boolean includeSub = (StringUtils.isNotEmpty(fincludesub) && Objects.equals("1",fincludesub)) ? Boolean.TRUE:Boolean.FALSE;
				
				String ffieldname = row.getString("ffieldname");	// 字段
				String fcontrolmode = row.getString("fcontrolmode");	//操作权限
				if ( Objects.equals(1,returnType)) {
					one = new UserDimFieldPerm();
					one.setUserId(fuserid);
					one.setAppId(fappid);
					one.setEntityNumber(fentnum);
					one.setDimType(fdimtype);
					one.setDimId(fdimid);
					one.setIncludeSub(includeSub);
					one.setFieldName(ffieldname);
					one.setControlMode(fcontrolmode);
					udfpSet.add(one);
				}
			}
			if ( Objects.equals(1,returnType)) {
				response.setUdfpSet(udfpSet);
			}
		}
		catch ( Exception e) {
			// Errors are logged and an empty response is returned in place of a partial set.
			logger.error("PermRoleHelper.wrapUserDimFieldPermResult error",e);
		}
		return response;
	}


	/**
	 * 获取-用户组关联通用角色-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// The join on t_perm_role keeps only enabled roles. The where clause keeps only enabled
		// schemes whose ffieldfrom is "1".
		sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid,  a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_usrgrprole a")	// 用户组关联的角色
		  .append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid")
		  .append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid")	// 角色字段权限分配数据
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		// Values must stay in the same order as the ? marks appended below: these two first, then
  		// the business role id where present, then app ids, entity numbers and dimension types.
  		// User ids and dimension ids are written into the SQL text and add no entry here.
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		// A null or empty filter set adds no condition, so that dimension is not restricted.
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				// One ? per element, for example three app ids give "in (?,?,?)". addAll then
				// appends the elements in the same set iteration order.
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		// Dimension ids are written into the SQL as numbers and add no placeholder value.
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		// A null map is replaced by a local one, so entries looked up here are not seen by the
  		// caller.
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		// With no entity number filter nothing is looked up, so rows can only match entity numbers
  		// already in the map. All other rows are dropped by the wrapper.
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			// Only entity numbers not yet keyed in the map are looked up, and the result is merged
  			// into the map that was passed in. A caller that reuses one map across these queries
  			// therefore loads each entity once.
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		// The same map is handed on, so the wrapper sees the entities looked up above.
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}
	

	/**
	 * 获取-用户组关联业务角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// The aliases fdimid and fincludesub give this query the same column names as the others,
		// since the shared wrapper reads rows by those names.
		sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_usrgrpbizrole a")	// 用户组关联的业务角色(有维度)
		  .append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid")	//用户组对应的人员
		  .append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid")	//业务角色对应的维度
		  .append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid")	//取出业务角色对应的通用角色ID
		  .append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		// When present, this value goes right after the two fixed "1" values, matching the ? it
  		// appends.
  		Long singleBizRoleId = req.getSingleBizRoleId();
  		// Only a positive id narrows the query to one business role. Null, zero or a negative id
  		// leaves all business roles in.
  		if ( null != singleBizRoleId && singleBizRoleId > 0) {
  			sb.append(" and a.fbizroleid = ? ");
  			paramList.add(singleBizRoleId);
  		}
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and c.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and c.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}

	
	/**
	 * 获取-用户关联通用角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp  userComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// Dimension columns come straight from the user role row. The business role variants take
		// them from t_perm_bizroleorg instead.
		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_userrole a")	// 用户关联的-通用角色(有维度)
		 .append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}
		
	/**
	 * 获取-用户关联业务角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp  userBizComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// The business role is joined both to its dimensions and to its general roles. Each
		// pairing of a dimension with a role's field scheme gives its own row.
		sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_userbizrole a")	// 用户关联的-业务角色(有维度)
		  .append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid")
		  .append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid")
		 .append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Long singleBizRoleId = req.getSingleBizRoleId();
  		if ( null != singleBizRoleId && singleBizRoleId > 0) {
  			sb.append(" and a.fbizroleid = ? ");
  			paramList.add(singleBizRoleId);
  		}
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and b.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and b.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userBizComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}


	/**
	 * Runs the built query and turns rows into per-field permissions through entItemClassFieldMap,
	 * which maps entity number to field type to field names. algoKey names the query for the data
	 * set.
	 */
	@SuppressWarnings("unchecked")
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey,GetUserDimFieldPermReq req,List<Object> paramList,StringBuilder sb,  Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
		try {
			Set<UserDimFieldPerm> udfpSet = null;
			UserDimFieldPerm one = null;
			
			Integer returnType = req.getReturnType();	//返回权限 1,全返
			// Only returnType 1 collects entries. Any other value, including null, returns a
			// response with no set attached.
			if ( Objects.equals(1,returnType)) udfpSet = new HashSet<UserDimFieldPerm>(8);
			// distinct() collapses identical rows, such as one user reaching the same scheme
			// through more than one group or role.
			DataSet ds = DB.queryDataSet(algoKey,DBRoute.permission,sb.toString(),paramList.toArray((Object[])new Object[paramList.size()])).distinct();			
			while (ds.hasNext()) {
				Row row = ds.next();
				
				String fappid = row.getString("fappid");
				String fentnum = row.getString("fentnum");
				String fcontrolfieldtype = row.getString("fcontrolfieldtype");	//字段类型
				// A row without field type, entity number or app id cannot be mapped to field
				// names, so it is skipped.
				if ( StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) continue;
				Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(fentnum);
				// Entities or field types with no known field names yield no permission entries.
				if ( null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty() || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)) continue;
				
				Set<String> fieldNameSet = entityItemClassFieldMap.get(fcontrolfieldtype);
				if ( CollectionUtils.isEmpty(fieldNameSet)) continue;
				
				Long fuserid = row.getLong("fuserid");
				String fdimtype =  row.getString("fdimtype");
				Long fdimid = row.getLong("fdimid");
				String fincludesub = row.getString("fincludesub");
				// Only the exact string "1" means sub-dimensions are included. Null, empty or any
				// other value gives false.
				Boolean includeSub = (StringUtils.isNotEmpty(fincludesub) && Objects.equals("1",fincludesub)) ? Boolean.TRUE:Boolean.FALSE;
				String fcontrolmode = row.getString("fcontrolmode");	//操作权限
				
				// Each surviving row fans out into one entry per field name of its field type. For
				// example, a type that maps to three field names yields three entries that differ
				// only in fieldName.
				for (String fieldName : fieldNameSet) {
					
					if ( Objects.equals(1,returnType)) {
						one = new UserDimFieldPerm();
						one.setUserId(fuserid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setDimType(fdimtype);
						one.setDimId(fdimid);
						one.setIncludeSub(includeSub);
						one.setFieldName(fieldName);
						one.setControlMode(fcontrolmode);
						udfpSet.add(one);
					}
				}
			}
			// The set is attached only after every row is read. If reading fails midway, the
			// caller gets no set rather than a partial one.
			if ( Objects.equals(1,returnType)) {
				response.setUdfpSet(udfpSet);
			}
		}
		catch ( Exception e) {
			// Failures are logged and swallowed, so callers cannot tell an error from an empty
			// result.
			logger.error("PermRoleHelper.wrapUserDimFieldPermResultWithFieldType error",e);
		}
		return response;
	}
		

}
