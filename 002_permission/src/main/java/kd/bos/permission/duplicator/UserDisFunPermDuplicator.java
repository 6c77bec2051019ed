/*
 * Copies a user's disabled function permission rows to another user within one table. The source
 * user's rows are left-joined to the target user's on org, dim type, permission item, app and
 * entity type. Unmatched source rows are inserted for the target. A matched target row gains the
 * include-subordinates flag when only the source has it. Target rows with no source counterpart
 * stay as they are.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UserDisFunPermDuplicator {
	private static Log logger = LogFactory.getLog(UserDisFunPermDuplicator.class);

	/**
	 * 复制用户禁用功能权限
	 */
	public static void copy(Long sourceUserId, Long targetUserId) {
	    // The class name serves as the algo key for both queries.
	    String algoKey = UserDisFunPermDuplicator.class.getName();
	    String perm_disfunperm = "perm_disfunperm";
	    ORM orm = ORM.create();

		QFilter[] qFilters = new QFilter[]{new QFilter("user.id", "=", sourceUserId)};

		DataSet sourceDS = orm.queryDataSet(algoKey, perm_disfunperm,
				"org.id, dimtype, bizapp.id, entitytype.id, permitem.id, includesuborg", qFilters);

		qFilters = new QFilter[]{new QFilter("user.id", "=", targetUserId)};
		DataSet targetDS = orm.queryDataSet(algoKey, perm_disfunperm,
				"id, user.id, org.id, dimtype, bizapp.id, entitytype.id, permitem.id, includesuborg", qFilters);

		// A left join keeps every source row; the target id, user and flag stay empty when the
		// target has no row with all five keys equal.
		DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
				.on("org.id", "org.id")
				.on("dimtype", "dimtype")
				.on("permitem.id", "permitem.id")
				.on("bizapp.id", "bizapp.id")
				.on("entitytype.id", "entitytype.id")
				.select(new String[]{"org.id", "dimtype", "bizapp.id", "entitytype.id", "permitem.id", "includesuborg"},
						new String[]{"id as targetFId", "user.id as targetuser", "includesuborg as targetIncludesub"})
				.finish();

		List<Map> insertList = new LinkedList<>();// 待插入的
		List<String> updateUserRoleFidList = new LinkedList<>();

		Map<String, Object> innerMap = null;
		for (Row row : preCopyDS) {
            Boolean sourceIncludeSub = row.getBoolean("includesuborg");
            Boolean targetIncludesub = row.getBoolean("targetIncludesub");
            boolean finalIncludeSub = false;

            // An empty target user marks a source row missing on the target, so it is queued with
            // the target user id and the source row's flag.
            if(StringUtils.isEmpty(row.getString("targetuser"))){// 待插入的
				 innerMap = new HashMap<>(8);
				 innerMap.put("forgid", row.get("org.id"));
				 innerMap.put("fuserid", targetUserId);
				 innerMap.put("fpermitemid", row.get("permitem.id"));
				 innerMap.put("fentitytypeid", row.get("entitytype.id"));
				 innerMap.put("fbizappid", row.get("bizapp.id"));
				 innerMap.put("fdimtype", row.get("dimtype"));

				 innerMap.put("fisincludesuborg", sourceIncludeSub);

				 insertList.add(innerMap);
			 }else{
				 // The combined test reduces to source true and target false; e.g. source true
				 // with target false queues the target id, and any other pair leaves it as it is.
				 if(sourceIncludeSub || targetIncludesub){
					 finalIncludeSub = true;
				 }
				 if(finalIncludeSub && sourceIncludeSub && !targetIncludesub){
					 // 待更新的
					 updateUserRoleFidList.add(row.getString("targetFId"));
				 }
			 }
        }

		 /**
		  * 含有待插入的
		  */
		 if(!CollectionUtils.isEmpty(insertList)){
			 int size = insertList.size();
		     // One new id per queued row, consumed in list order.
		     String[] ids = DB.genStringIds("t_perm_disfunperm", size);

		     List<Object[]> paramList = new ArrayList<>(size);
		     int index = 0;
		     for (Map<String, Object> map : insertList) {
		    	  // Map values are laid out in the insert column order, with the generated id
		    	  // first.
		    	  paramList.add(new Object[]{ids[index++], map.get("fuserid"), map.get("forgid"), map.get("fpermitemid"),
		                map.get("fentitytypeid"), map.get("fbizappid"), map.get("fdimtype"), map.get("fisincludesuborg")});
			 }

		     String sql = "insert into t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fbizappid, fdimtype, fisincludesuborg) " +
		             "values (?,?,?,?,?,?,?,?)";

		     SqlUtil.asyncInsertThrowE(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
		 }

		 /**
		  * 含有待更新的
		  */
		 if(!CollectionUtils.isEmpty(updateUserRoleFidList)){
			 // Ids are quoted and joined into an IN list, e.g. [a, b] gives ('a','b'); the flag is
			 // only ever raised to '1'.
			 String updateUserRoleFidsStr = String.join("','", updateUserRoleFidList);
			 StringBuilder updateSql = new StringBuilder();
			 updateSql.append("update t_perm_disfunperm set fisincludesuborg = '1'");
			 updateSql.append(" where fid in ('").append(updateUserRoleFidsStr).append("')");
			 DB.execute(DBRoute.basedata, updateSql.toString());
		 }
	}
}
