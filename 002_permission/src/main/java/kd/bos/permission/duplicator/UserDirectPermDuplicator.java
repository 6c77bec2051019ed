/*
 * Copies one user's direct permission grants to another user across a header table and its detail
 * table. Two callables run on a one-thread pool. Each one left-joins the source user's rows with
 * the target user's rows and splits them into rows to insert and target rows whose
 * include-subordinates flag must be raised. The header task also fills a key-to-fid map, which
 * copy extends with new header ids. Detail rows take their parent fid from that map, so header ids
 * must be assigned before detail rows are prepared. Target rows with no source counterpart are
 * never touched.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UserDirectPermDuplicator {
	private static Log logger = LogFactory.getLog(UserDirectPermDuplicator.class);

    // Key format user-dim-type that links detail rows to header rows; e.g. target user 7, dim 100
    // and mapped type A give "7-100-A".
    private static final String USER_DIM_DIMTYPE = "%s-%s-%s";
	// Sized to one thread, so the two analysis tasks that copy submits run one after the other,
	// not in parallel.
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserDirectPermDuplicator_Pool", 1);

	/**
	 * 复制用户直接权限
	 */
	public static void copy(Long sourceUserId, Long targetUserId) {
		// Any failure is logged and reissued as a KDBizException that carries only the message.
		// This includes a failure inside an analysis task, which Future.get rethrows wrapped in an
		// ExecutionException.
		try{

            // The class name serves as the algo key for every query issued during this copy.
            String algoKey = UserDirectPermDuplicator.class.getName();

            // Read once and used both by the header analysis and by the key building below, so
            // keys made in either place use the same mapped dim-type values.
            Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();

            Future<Map<String, Object>> mainMapF = pool.submit(analyzMain(algoKey, sourceUserId, targetUserId, permCtrlTypeMap));

            Future<Map<String, Object>> detailMapF = pool.submit(analyzDetail(algoKey, sourceUserId, targetUserId));

            // get blocks until each task finishes; with the one-thread pool the detail analysis
            // starts only after the header analysis is done.
            Map<String, Object> mainMap = mainMapF.get();
            Map<String, Object> detailMap = detailMapF.get();

            /**
             * diff出来的含有待插入的主记录
             */
            List<Object[]> insertMainParamList = (List<Object[]>)mainMap.get("insertParamList");
            // Starts with entries for target header rows that already exist; the loop below adds
            // one for each header row about to be inserted, so afterwards every detail row can
            // look up its fid.
            Map<String, String> mainFidMap = (Map<String, String>)mainMap.get("mainFidMap");

            if(!CollectionUtils.isEmpty(insertMainParamList)){
                int size = insertMainParamList.size();
                // One new id per pending header row, consumed in list order through index.
                String[] ids = DB.genStringIds("t_perm_userperm", size);

                int index = 0;
                for (Object[] obj : insertMainParamList) {
                    String newFid = ids[index];
                    // Header params are {fid, userid, orgid, includesub, dimtype}, so indexes 1, 2
                    // and 4 give user, dim and raw dim type for the key, and the empty fid at
                    // index 0 is replaced with the new id.
                    mainFidMap.put(String.format(USER_DIM_DIMTYPE, obj[1], obj[2], permCtrlTypeMap.get(obj[4])), newFid);
                    obj[0] = newFid;
                    index++;
                }

                String mainTSql = "insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) values(?,?,?,?,?)";

                SqlUtil.asyncInsertThrowE(insertMainParamList, mainTSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }

            /**
             * diff出来的含有待更新的主记录
             */
            List<String> updateMainPkidList = (List<String>)mainMap.get("updatePkidList");
            // Lists only target header rows whose source counterpart includes subordinates while
            // they do not; the flag is only ever set to '1' here, never cleared.
            if(!CollectionUtils.isEmpty(updateMainPkidList)){
                // Ids are quoted and joined into a literal IN list; e.g. [a, b] becomes ('a','b').
                String updateFIdsStr = String.join("','", updateMainPkidList);
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update t_perm_userperm set fisincludesuborg = '1'");
                updateSql.append(" where fid in ('").append(updateFIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }

            /**
             * diff出来的含有待插入的明细记录
             */
            List<Object[]> insertDetailParamList = (List<Object[]>)detailMap.get("insertParamList");

            if(!CollectionUtils.isEmpty(insertDetailParamList)){
                int size = insertDetailParamList.size();
                // One new entry id per pending detail row, taken in list order.
                String[] ids = DB.genStringIds("t_perm_userpermdetail", size);

                int index = 0;
                for (Object[] obj : insertDetailParamList) {
                    String newFentryid = ids[index];
                    // Detail params hold user, dim and raw dim type at indexes 8, 9 and 11,
                    // mirroring indexes 1, 2 and 4 used to build the header keys.
                    String fid = mainFidMap.get(String.format(USER_DIM_DIMTYPE, obj[8], obj[9], permCtrlTypeMap.get(obj[11])));

                    // A detail row whose user, dim and type match neither an existing nor a newly
                    // assigned header row aborts the copy, after any header insert above has
                    // already been issued.
                    if(StringUtils.isEmpty(fid)){
                        throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.copy mainFid is empty. "));
                    }
                    // Index 0 receives the parent header fid and index 1 the new entry id,
                    // replacing the empty placeholders set during analysis.
                    obj[0] = fid;
                    obj[1] = newFentryid;

                    index++;
                }

                String detailSql = "insert into t_perm_userpermdetail (fid, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid , " +
                        "fsource, fuserid, fdimid, fisincludesub, fdimtype) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?)";

                SqlUtil.asyncInsertThrowE(insertDetailParamList, detailSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
            }

            /**
             * diff出来的含有待更新的明细记录
             */
            List<String> updateDetailPkidList = (List<String>)detailMap.get("updatePkidList");
            // Same raise-only rule as for header rows, applied to detail entry ids.
            if(!CollectionUtils.isEmpty(updateDetailPkidList)){
                String updateFentryIdsStr = String.join("','", updateDetailPkidList);
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update t_perm_userpermdetail set fisincludesub = '1'");
                updateSql.append(" where fentryid in ('").append(updateFentryIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }
		}catch(Exception e){
			logger.error("UserDirectPermDuplicator.copy error.", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
    }

	// Builds the header analysis task. Its result map has three keys. insertParamList holds one
	// param array per source header row missing on the target. updatePkidList holds target fids
	// that need the include-subordinates flag. mainFidMap holds user-dim-type keys for target rows
	// that already exist.
	private static Callable<Map<String, Object>> analyzMain(String algoKey, Long sourceUserId, Long targetUserId, Map<String, String> permCtrlTypeMap) {
		return new Callable<Map<String, Object>>(){
			@Override
            public Map<String, Object> call() throws Exception {
				Map<String, Object> map = new HashMap<>(2);
				List<Object[]> insertParamList = new ArrayList<>(5);
				List<String> updatePkidList = new LinkedList<>();
				Map<String, String> mainFidMap = new HashMap<>(8);

				map.put("insertParamList", insertParamList);
				map.put("updatePkidList", updatePkidList);
				map.put("mainFidMap", mainFidMap);

				try{
					 String form = "perm_userperm";
					 ORM orm = ORM.create();
					 QFilter[] qFilters = new QFilter[]{new QFilter("user.id", "=", sourceUserId)};

					 // Source rows need no user column; the target query adds user.id so that a
					 // missing match shows up as an empty value after the left join.
					 DataSet sourceDS = orm.queryDataSet(algoKey, form, "org.id, dimtype, includesuborg, id", qFilters);

					 qFilters = new QFilter[]{new QFilter("user.id", "=", targetUserId)};
					 DataSet targetDS = orm.queryDataSet(algoKey, form, "user.id, org.id, dimtype, includesuborg, id", qFilters);

					 // A left join on org and dim type keeps every source row, and its target
					 // columns are empty when the target user has no row for that pair.
					 DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
							 .on("org.id", "org.id")
							 .on("dimtype", "dimtype")
							 .select(new String[]{"org.id as sourceDimId", "dimtype as sourceDimType", "includesuborg as sourceIncludesub"},
									 new String[]{"user.id as targetuser", "includesuborg as targetIncludesub", "id as targetFid"})
							 .finish();
					 Object[] insertParamObj = null;
					 for (Row row : preCopyDS) {
						 Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
						 Object sourceDimId = row.get("sourceDimId");
						 Object sourceDimType = row.get("sourceDimType");
						 String sourceDimType_ = permCtrlTypeMap.get(sourceDimType);
						 Boolean targetIncludesub = row.getBoolean("targetIncludesub");
						 String targetuser = row.getString("targetuser");
						 String targetFid = row.getString("targetFid");

						 boolean finalIncludeSub = false;

						 // An empty target user means no matching target row, so a new header row
						 // is queued with an empty fid that copy fills in.
						 if(StringUtils.isEmpty(targetuser)){// 待插入的
							 insertParamObj = new Object[]{"", targetUserId, sourceDimId, sourceIncludeSub, sourceDimType};
							 insertParamList.add(insertParamObj);
							 continue;
						 }else{// 设置map
							 // Keyed with the mapped dim type, the same form copy uses for new
							 // rows, so a detail row resolves whether its header is old or new.
							 mainFidMap.put(String.format(USER_DIM_DIMTYPE, targetuser, sourceDimId, sourceDimType_), targetFid);
						 }

						 // The combined test reduces to source true and target false. For example,
						 // a source with subordinates and a target without them queues the target
						 // fid. If the target is already true, or both are false, nothing is
						 // queued.
						 if(sourceIncludeSub || targetIncludesub){
							 finalIncludeSub = true;
						 }
						 if(finalIncludeSub && sourceIncludeSub && !targetIncludesub){
							 // 待更新的
							 updatePkidList.add(targetFid);
						 }
					 }
				}catch(Exception e){
					logger.error("UserDirectPermDuplicator.analyzMain error.", e);
					throw new KDBizException(new ErrorCode("0", e.getMessage()));
				}
				// When nothing differs, the lists come back empty, and copy treats that as no
				// work.
				return map;
			}
		};
	}

	// Builds the detail analysis task. It returns insertParamList and updatePkidList with the same
	// meaning as the header task, but for detail entries matched on app, entity type, permission
	// item, dim and dim type.
	private static Callable<Map<String, Object>> analyzDetail(String algoKey, Long sourceUserId, Long targetUserId) {
		return new Callable<Map<String, Object>>(){
			@Override
            public Map<String, Object> call() throws Exception {
				Map<String, Object> map = new HashMap<>(2);
				List<Object[]> insertParamList = new ArrayList<>(12);
				List<String> updatePkidList = new LinkedList<>();

				map.put("insertParamList", insertParamList);
				map.put("updatePkidList", updatePkidList);

				try{
					 String form = "perm_userperm";
					 ORM orm = ORM.create();
					 // Both queries filter on the entry's user field, so only entries that belong
					 // to each user are compared.
					 QFilter[] qFilters = new QFilter[]{new QFilter("entryentity.userfield.id", "=", sourceUserId)};

					 DataSet sourceDS = orm.queryDataSet(algoKey, form, "entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, " +
					         "entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub", qFilters);

					 qFilters = new QFilter[]{new QFilter("entryentity.userfield.id", "=", targetUserId)};

					 DataSet targetDS = orm.queryDataSet(algoKey, form, "entryentity.id, entryentity.userfield.id, entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, " +
					         "entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub", qFilters);

					 DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
							 .on("entryentity.bizapp.id", "entryentity.bizapp.id")
							 .on("entryentity.entitytype.id", "entryentity.entitytype.id")
							 .on("entryentity.permitem.id", "entryentity.permitem.id")
							 .on("entryentity.dim_id.id", "entryentity.dim_id.id")
							 .on("entryentity.dim_type", "entryentity.dim_type")
							 .select(new String[]{"entryentity.bizapp.id as sourceAppId", "entryentity.entitytype.id as sourceEntId", "entryentity.permitem.id as sourcePermitemId",
							 "entryentity.dim_id.id as sourceDimId", "entryentity.dim_type as sourceDimType", "entryentity.includesub as sourceIncludesub"},
							         new String[]{"entryentity.id as targetFentryId", "entryentity.userfield.id as targetuser", "entryentity.includesub as targetIncludesub"})
							 .finish();
					 Object[] insertParamObj = null;
					 for (Row row : preCopyDS) {
						 Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
						 Boolean targetIncludesub = row.getBoolean("targetIncludesub");

						 boolean finalIncludeSub = false;
						 // An empty target user means the left join found no target entry with all
						 // five keys equal.
						 if(StringUtils.isEmpty(row.getString("targetuser"))){// 待插入的
							 // Twelve params in insert column order. fid and fentryid start empty
							 // and are set in copy, while seq 0, control mode "10" and source "1"
							 // are written as fixed values.
							 insertParamObj = new Object[]{"", "", 0, "10", row.get("sourcePermitemId"), row.get("sourceEntId"),
									 row.get("sourceAppId"), "1", targetUserId, row.get("sourceDimId"), sourceIncludeSub, row.get("sourceDimType")};
							 insertParamList.add(insertParamObj);
						 }else{
							 // Raise-only rule: only source true with target false queues the
							 // target entry id.
							 if(sourceIncludeSub || targetIncludesub){
								 finalIncludeSub = true;
							 }
							 if(finalIncludeSub && sourceIncludeSub && !targetIncludesub){
								 // 待更新的
								 updatePkidList.add(row.getString("targetFentryId"));
							 }
						 }
					 }
				}catch(Exception e){
					logger.error("UserDirectPermDuplicator.analyzDetail error.", e);
					throw new KDBizException(new ErrorCode("0", e.getMessage()));
				}
				return map;
			}
		};
	}
}
