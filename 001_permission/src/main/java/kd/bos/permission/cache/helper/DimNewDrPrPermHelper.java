/*
 * Works out how users' per-property, per-dimension data-rule assignments change and writes the
 * differences to a log table. getUserIdDimNewDrPrPermSetMap loads the current assignments for a
 * set of users and groups them per user. compareMutiThread takes a before set and an after set,
 * groups the dimension ids by dimension type, and hands each group of ids to diff on a shared
 * pool. diff runs compare, which sorts entries into delete, add and update. saveLogDiff2DB then
 * enriches the tagged entries with display names and batch-inserts them on the log route.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class DimNewDrPrPermHelper {
    private static Log log = LogFactory.getLog(DimNewDrPrPermHelper.class);
    /**
     * Shared by every caller and limited to one thread, so the groups queued by compareMutiThread
     * run one after another, never in parallel.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_DimNewDrPrPermHelper_Pool", 1);
    public DimNewDrPrPermHelper() {
    }

    /**
     * Needs "userIdSet" in paraMap, and also "allDrDetailMap" (data rule id to detail map)
     * whenever rows can come back, because that map is read for every row. A user with no rows
     * gets no key in the result.
     */
    public static Map<String, Set<DimNewDrPrPerm>> getUserIdDimNewDrPrPermSetMap(Map<String, Object> paraMap) {
        Set<String> userIdSet = (Set)paraMap.get("userIdSet");
        if (null != userIdSet && !userIdSet.isEmpty()) {
            Map<Long, Map<String, Object>> allDrDetailMap = (Map)paraMap.get("allDrDetailMap");
            // The ids are joined into the IN clause as they stand, so each must already be a valid
            // numeric literal; for {"11","12"} the clause becomes "fuserid in (11,12)".
            String userIdSetStr = String.join(",", userIdSet);
            StringBuilder sb = new StringBuilder();
            sb.append(" select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype ");
            sb.append(" from t_perm_userdatarule_prop ");
            sb.append(" where fuserid in (").append(userIdSetStr).append(") ");
            // Runs on the base route and builds the whole result inside the handler while the
            // ResultSet is open.
            return (Map) DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<String, Set<DimNewDrPrPerm>>>() {
                public Map<String, Set<DimNewDrPrPerm>> handle(ResultSet rs) throws Exception {
                    Map<String, Set<DimNewDrPrPerm>> map = new HashMap(8);

                    DimNewDrPrPerm one = null;
                    while (rs.next()) {
                        one = new DimNewDrPrPerm();
                        one.setAppId(rs.getString("fappid"));
                        one.setEntityId(rs.getString("fentitynum"));
                        one.setPropKey(rs.getString("fpropkey"));
                        one.setPropEntNum(rs.getString("fpropentnum"));
                        long fdataruleid = rs.getLong("fdataruleid");
                        one.setDataRuleId(fdataruleid);
                        // Looked up with the boxed long rule id. A rule id missing from
                        // allDrDetailMap is given an empty detail map, so its name comes out null.
                        Map<String, Object> drDetailMap = (Map)allDrDetailMap.get(fdataruleid);
                        if (null == drDetailMap) {
                            drDetailMap = new HashMap(1);
                        }
                        one.setDataRuleName(null == drDetailMap ? " " : (String)drDetailMap.get("fname"));
                        one.setDimId(rs.getLong("fdimid"));
                        one.setIncludesuborg(rs.getString("fisincludesub"));
                        one.setDimType(rs.getString("fdimtype"));
                        ((Set)map.computeIfAbsent(rs.getString("fuserid"), (k) -> {
                            return new HashSet();
                        })).add(one);
                    }

                    return map;
                }
            });
        } else {
            // Returns the shared immutable empty map, so callers must not add to the result.
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Returns "delDrPr", "addDrPr" and "updateDrPr" lists, which are all present even when an
     * error occurs. Those lists may then be partly filled or empty, since any failure is logged
     * rather than thrown.
     */
    public static Map<String, Object> compareMutiThread(Set<DimNewDrPrPerm> prePropList, Set<DimNewDrPrPerm> afterPropList) {
        Map<String, Object> map = new HashMap(3);
        map.put("delDrPr", new LinkedList());
        map.put("addDrPr", new LinkedList());
        map.put("updateDrPr", new LinkedList());

        try {
            // Collects the dimension ids seen on either side, keyed by dimension type. An id that
            // appears only before or only after still gets a group, so pure deletes and pure adds
            // are diffed too.
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap(8);

            for (DimNewDrPrPerm one : prePropList) {
                ((Set)dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), (k) -> {
                    return new HashSet(8);
                })).add(one.getDimId());
            }

            for (DimNewDrPrPerm one : afterPropList) {
                ((Set)dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), (k) -> {
                    return new HashSet(8);
                })).add(one.getDimId());
            }

            if (null != dimTypeDimIdSetMap && !dimTypeDimIdSetMap.isEmpty()) {
                List<DimNewDrPrPerm> del = (List)map.get("delDrPr");
                List<DimNewDrPrPerm> add = (List)map.get("addDrPr");
                List<DimNewDrPrPerm> update = (List)map.get("updateDrPr");

                // Each dimension type is processed fully, with its tasks submitted, awaited and
                // merged, before the next type starts.
                for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                    Set<Long> preDimIdSet = (Set)dimTypeDimIdSet.getValue();
                    int size = preDimIdSet.size();
                    // m is both the latch count and the number of id groups requested from
                    // averageAssign. The await below only returns if exactly m tasks are
                    // submitted.
                    int m = SqlUtil.getBatchCount(2, size);
                    CountDownLatch countDownLatch = new CountDownLatch(m);
                    List<Future<Map<String, List<DimNewDrPrPerm>>>> futureList = new ArrayList(m);
                    // split the dimension ids into groups and diff each group in the pool
                    List listAvg = ListUtil.averageAssign(new ArrayList(preDimIdSet), m);

                    // Each task only sees entries whose dim id is in its own group, so a before
                    // entry and its matching after entry land in the same task and can pair as an
                    // update.
                    for(int i = 0; i < listAvg.size(); ++i) {
                        List<Long> dimIds = (List)listAvg.get(i);
                        List<DimNewDrPrPerm> oneThreadPreList = (List)prePropList.stream().filter((x) -> {
                            return dimIds.contains(x.getDimId());
                        }).collect(Collectors.toList());
                        List<DimNewDrPrPerm> oneThreadAfterList = (List)afterPropList.stream().filter((x) -> {
                            return dimIds.contains(x.getDimId());
                        }).collect(Collectors.toList());
                        // diff wraps compare so that the latch is counted down even if compare
                        // throws.
                        futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList, countDownLatch)));
                    }

                    // Blocks until every task of this dimension type has counted down. The
                    // future.get calls below therefore do not wait on unfinished work.
                    countDownLatch.await();
                    if (!CollectionUtils.isEmpty(futureList)) {
                        for (Future<Map<String, List<DimNewDrPrPerm>>> future : futureList) {
                            try {
                                Map<String, List<DimNewDrPrPerm>> futureMap = (Map)future.get();
                                List<DimNewDrPrPerm> futureDel = (List)futureMap.get("del");
                                List<DimNewDrPrPerm> futureAdd = (List)futureMap.get("add");
                                List<DimNewDrPrPerm> futureUpdate = (List)futureMap.get("update");
                                del.addAll(futureDel);
                                add.addAll(futureAdd);
                                update.addAll(futureUpdate);
                            } catch (Exception e) {
                                // Stops at the first failed future and returns whatever has been
                                // merged so far. Later futures and later dimension types are not
                                // added.
                                log.error("DimNewDrPrPermHelper.compareMutiThread --> error, prePropList:{}, afterPropList:{}", new Object[]{prePropList, afterPropList, e});
                                return map;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Covers failures outside the per-future loop, including an interrupted await. The
            // three lists keep whatever was merged before the failure.
            log.error("DimNewDrPrPermHelper.compareMutiThread --> error, prePropList:{}, afterPropList:{}", new Object[]{prePropList, afterPropList, e});
        }

        return map;
    }

    /**
     * The Callable always returns a map with "del", "add" and "update" keys. On failure these are
     * immutable empty lists, so the merging addAll calls still work.
     */
    private static Callable<Map<String, List<DimNewDrPrPerm>>> diff(List<DimNewDrPrPerm> preList, List<DimNewDrPrPerm> afterList, CountDownLatch countDownLatch) {
        return new Callable<Map<String, List<DimNewDrPrPerm>>>() {
            public Map<String, List<DimNewDrPrPerm>> call() throws Exception {
                Map result;
                try {
                    result = DimNewDrPrPermHelper.compare(preList, afterList);
                } catch (Exception ex) {
                    DimNewDrPrPermHelper.log.error("DimNewDrPrPermHelper.diff --> error, preList:{}, afterList:{}", new Object[]{preList, afterList, ex});
                    Map<String, List<DimNewDrPrPerm>> map = new HashMap(3);
                    map.put("del", Collections.EMPTY_LIST);
                    map.put("add", Collections.EMPTY_LIST);
                    map.put("update", Collections.EMPTY_LIST);
                    return map;
                } finally {
                    // Counting down in finally releases the waiting caller whether compare
                    // succeeds or throws; a null latch is skipped.
                    if (null != countDownLatch) {
                        countDownLatch.countDown();
                    }

                }

                return result;
            }
        };
    }

    /**
     * Works in three passes: take the set differences, pair them into updates, then tag whatever
     * is left. It sets fields on the entries it returns, so those objects change in place.
     */
    public static Map<String, List<DimNewDrPrPerm>> compare(List<DimNewDrPrPerm> lddppreList, List<DimNewDrPrPerm> lddpafterList) {
        Map<String, List<DimNewDrPrPerm>> map = new HashMap(3);
        // delList holds the before entries that are gone after, and addList holds the after
        // entries that did not exist before, each as ListUtil.removeAll computes them.
        List<DimNewDrPrPerm> delList_ = ListUtil.removeAll(lddppreList, lddpafterList);
        // CopyOnWriteArrayList streams iterate a snapshot, so removing from delList and addList
        // inside the forEach below does not throw ConcurrentModificationException.
        CopyOnWriteArrayList<DimNewDrPrPerm> delList = new CopyOnWriteArrayList(delList_);
        List<DimNewDrPrPerm> addList_ = ListUtil.removeAll(lddpafterList, lddppreList);
        CopyOnWriteArrayList<DimNewDrPrPerm> addList = new CopyOnWriteArrayList(addList_);
        List<DimNewDrPrPerm> updateList = new ArrayList(8);
        // a removed and an added entry that differ only in the data rule count as one update
        delList.stream().forEach((x) -> {
            Optional<DimNewDrPrPerm> first = addList.stream().filter((y) -> {
                // Every field except the data rule must match, so a pair that differs only in its
                // rule id becomes an update. A pair that also differs in, for example,
                // includesuborg stays a separate delete and add.
                return Objects.equals(x.getCloudId(), y.getCloudId()) && Objects.equals(x.getAppId(), y.getAppId()) && Objects.equals(x.getEntityId(), y.getEntityId()) && Objects.equals(x.getPropKey(), y.getPropKey()) && Objects.equals(x.getPropEntNum(), y.getPropEntNum()) && Objects.equals(x.getDimType(), y.getDimType()) && Objects.equals(x.getDimId(), y.getDimId()) && Objects.equals(x.getIncludesuborg(), y.getIncludesuborg());
            }).findFirst();
            if (first.isPresent()) {
                DimNewDrPrPerm lddp = first.get();
                // The after entry is the one kept as the update. Example: before has rule 5 and
                // after has rule 7 on the same app, entity, property and dim 10, giving one update
                // with pre 5 and after 7.
                lddp.setPreDataRuleId(x.getDataRuleId());
                lddp.setPreDataRuleName(x.getDataRuleName());
                lddp.setAfterDataRuleId(lddp.getDataRuleId());
                lddp.setAfterDataRuleName(lddp.getDataRuleName());
                lddp.setDataChangeType(EnumsDataChangeType.UPDATE);
                lddp.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                lddp.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                updateList.add(lddp);
                // Removing the matched added entry means that each added entry pairs with at most
                // one deleted entry. Later streams over addList see the list without it.
                delList.remove(x);
                addList.remove(lddp);
            }

        });
        // Unpaired deletions keep their old rule as the "pre" value and get 0 and " " as the
        // "after" value.
        delList.stream().forEach((lddp) -> {
            lddp.setPreDataRuleId(lddp.getDataRuleId());
            lddp.setPreDataRuleName(lddp.getDataRuleName());
            lddp.setAfterDataRuleId(0L);
            lddp.setAfterDataRuleName(" ");
            lddp.setDataChangeType(EnumsDataChangeType.DEL);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getDel());
            lddp.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        // Unpaired additions mirror this, with 0 and " " before and their own rule after.
        addList.stream().forEach((lddp) -> {
            lddp.setPreDataRuleId(0L);
            lddp.setPreDataRuleName(" ");
            lddp.setAfterDataRuleId(lddp.getDataRuleId());
            lddp.setAfterDataRuleName(lddp.getDataRuleName());
            lddp.setDataChangeType(EnumsDataChangeType.ADD);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            lddp.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });
        map.put("del", delList);
        map.put("add", addList);
        map.put("update", updateList);
        return map;
    }

    /**
     * The lookup maps and descriptions passed to this overload are not used. It calls the main
     * overload with a null paraMap, so every lookup is loaded fresh.
     */
    public static void saveLogDiff2DB(List<DimNewDrPrPerm> diffList, Long fid, String langStr, Map<String, DynamicObject> allCloudMap, Map<String, String> allAppIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermItemMap, String includeDesc, String notIncludeDesc) {
        saveLogDiff2DB(diffList, fid, langStr, null);
    }

    public static void saveLogDiff2DB(List<DimNewDrPrPerm> diffList, Long fid, String langStr, Map<String, Object> paraMap) {
        // Collectors.groupingBy throws NullPointerException for a null key, so every entry must
        // have a non-null dim type.
        Map<String, List<DimNewDrPrPerm>> dimTypeRecordMap = (Map)diffList.stream().collect(Collectors.groupingBy(DimNewDrPrPerm::getDimType));
        if (null != dimTypeRecordMap && !dimTypeRecordMap.isEmpty()) {
            // When no paraMap is given, all lookups are loaded here, with entity names in the
            // current request's language. Callers logging many diffs can pass a prepared paraMap
            // to reuse them.
            if (null == paraMap) {
                paraMap = new HashMap(8);
                paraMap.put("allCloudMap", AppHelper.getAllCloudMap());
                paraMap.put("allAppIdNameMap", AppHelper.getAllAppIdNameMap());
                paraMap.put("entityNameMap", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
                paraMap.put("allPermItemMap", PermItemHelper.getAllPermItemIdNameMap());
                paraMap.put("includeDesc", ConstantsHelper.getInclude());
                paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
                paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
            }

            Map<String, DynamicObject> allCloudMap = (Map)paraMap.get("allCloudMap");
            Map<String, String> allAppIdNameMap = (Map)paraMap.get("allAppIdNameMap");
            Map<String, String> entityNameMap = (Map)paraMap.get("entityNameMap");
            Map<String, String> allPermItemMap = (Map)paraMap.get("allPermItemMap");
            Map<String, PermCtrlType> entPermCtrlTypeMap = (Map)paraMap.get("entPermCtrlTypeMap");
            String includeDesc = (String)paraMap.get("includeDesc");
            String notIncludeDesc = (String)paraMap.get("notIncludeDesc");
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_dimnewdrp");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = diffList.size();
            // One id is generated per input entry. The index i only advances for rows that are
            // actually built, so entries that are skipped leave trailing ids unused.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            String cloudId = "";
            String cloudName = "";
            String dimNumber = "";
            String dimName = "";
            String dimTypeDesc = "";
            int i = 0;
            // The same map is handed to getEntityFieldNameMultiEnt for every record in every
            // dimension type.
            Map<String, Map<String, Object>> hasLoadMap = new HashMap(8);

            for (Map.Entry<String, List<DimNewDrPrPerm>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
                String dimType = (String)dimTypeRecord.getKey();
                List<DimNewDrPrPerm> recordList = (List)dimTypeRecord.getValue();
                // Records with an empty dim type string are left out of the insert.
                if (!StringUtils.isEmpty(dimType) && null != recordList && !recordList.isEmpty()) {
                    Set<Long> dimIdSet = (Set)recordList.stream().map(DimNewDrPrPerm::getDimId).collect(Collectors.toSet());
                    // Dimension numbers and names are fetched once per dimension type for all of
                    // that type's ids, not once per record.
                    Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList(dimIdSet), dimType);

                    for (DimNewDrPrPerm one : recordList) {
                        String appId = StrUtil.nullAbleStr(one.getAppId());
                        DynamicObject cloudObj = (DynamicObject)allCloudMap.get(appId);
                        if (null != cloudObj) {
                            cloudId = cloudObj.getString("bizcloud.id");
                            cloudName = cloudObj.getString("bizcloud.name");
                        }

                        String appName = (String)allAppIdNameMap.get(appId);
                        String entityNumber = StrUtil.nullAbleStr(one.getEntityId());
                        String entityName = (String)entityNameMap.get(entityNumber);
                        String propKey = StrUtil.nullAbleStr(one.getPropKey());
                        String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, propKey);
                        String propEntNum = StrUtil.nullAbleStr(one.getPropEntNum());
                        String propEntName = (String)entityNameMap.get(propEntNum);
                        Long dimId = one.getDimId();
                        Dim dim = (Dim)dimMap.get(dimId);
                        if (null != dim) {
                            dimNumber = dim.getDimNumber();
                            dimName = dim.getDimName();
                        }

                        String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
                        // "1" maps to includeDesc, any other non-empty value maps to
                        // notIncludeDesc, and an empty value gives "".
                        String includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : ("1".equals(includesuborg) ? includeDesc : notIncludeDesc);
                        String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
                        String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
                        String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                        PermCtrlType permCtrlType = (PermCtrlType)entPermCtrlTypeMap.get(dimType);
                        // Dimension types with no entry in entPermCtrlTypeMap get " " as their
                        // description.
                        dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();
                        // The values follow the 27 columns in the insert above. getDataChangeType
                        // is dereferenced, so every record needs a change type, such as the one
                        // compare sets.
                        obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityNumber, entityName, propKey, propName, propEntNum, propEntName, dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType, dimTypeDesc, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                        ++i;
                    }
                }
            }

            // The rows are written in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000 on the
            // log route.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
        }
    }
}
