/*
 * Computes the difference between the before and after lists of dimension property data-rule log
 * entries, sorts each entry into added, deleted or updated, and writes the results to the
 * permission log table. logCompareMutiThread groups the entries by dimension id, two ids per task,
 * and submits each group to the shared one-thread pool. Each task runs logCompare through diff,
 * and the caller collects the del/add/update lists from the futures in submission order.
 * logCompare fills in the pre/after data-rule fields and the change type on each entry, and
 * save2DB reads those fields to build one insert row per entry.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityDimNewDrPr;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 新维度权限方案表-日志
 *
 */
public class LogDimNewDrPr extends EntityDimNewDrPr implements Serializable {

    private static final long serialVersionUID = -8429086046248019879L;

    private static final Log log = LogFactory.getLog(LogDimNewDrPr.class);

    /**
     * Shared by every call in this class. With a single worker the submitted batches run one after
     * another rather than in parallel, while the calling thread blocks on each future in turn.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_LogDimNewDrPr_Pool", 1);


    /**
     * @desc 比较元素为 LogDimNewDrPr 的两个list的新增/删除/修改项
     * @param lddppreList 需要记录日志的维度权限实体变更前的LogDimNewDrPr数据列表
     * @param lddpafterList 需要记录日志的维度权限实体变更后的LogDimNewDrPr数据列表
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    @Deprecated
    public static Map<String, Object> logCompareMutiThread(List<LogDimNewDrPr> lddppreList, List<LogDimNewDrPr> lddpafterList) {
        try {
            // The set is the union of the dimension ids from both sides, so a dimension present on
            // only one side still gets a batch. Each id lands in exactly one batch, so all entries
            // for one dimension are always compared together.
            Set<Long> lddpdimIdSet = lddppreList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = lddpafterList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet());
            lddpdimIdSet.addAll(afterDimIdSet);
            // 按照维度分批，每批两个维度提交到线程池处理
            Iterator<Long> lddpiterator = lddpdimIdSet.iterator();
            int i = 0;
            final int oneThreadDeal = 2;
            List<Long> list = new ArrayList<Long>(oneThreadDeal);
            List<Future> ldndfutureList = new ArrayList<>(lddpdimIdSet.size() / oneThreadDeal + 1);
            while (lddpiterator.hasNext()) {
                Long dimId = lddpiterator.next();
                list.add(dimId);
                // True on odd i, that is after every second id. With 5 ids, batches close at i=1
                // and i=3, and the fifth id is left for the remainder block below. That gives 3
                // futures, which matches the initial capacity 5/2+1.
                if (i % oneThreadDeal != 0) {
                    List<Long> oneThreadList = list;
                    // The filters are collected eagerly, so clearing the shared list afterwards
                    // does not change the lists the task already holds.
                    List<LogDimNewDrPr> oneThreadPreList = lddppreList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimNewDrPr> oneThreadAfterList = lddpafterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    ldndfutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }
            // 提交剩下的维度
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogDimNewDrPr> oneThreadPreList = lddppreList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDrPr> oneThreadAfterList = lddpafterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                ldndfutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
            }
            // Reached only when both input lists are empty; the result is then an empty map rather
            // than the three keys.
            if (CollectionUtils.isEmpty(ldndfutureList)) {
                return new HashMap<>(1);
            }

            List<LogDimNewDrPr> del = new LinkedList<>();
            List<LogDimNewDrPr> add = new LinkedList<>();
            List<LogDimNewDrPr> update = new LinkedList<>();
            // Results are merged in submission order. Any failure from future.get, including the
            // task's own exception wrapped in an ExecutionException, is logged and rethrown as a
            // KDBizException with error code "0". The outer catch then logs it and wraps it again.
            for (Future<Map<String, List<LogDimNewDrPr>>> future : ldndfutureList) {
                try {
                    Map<String, List<LogDimNewDrPr>> futureMap = future.get();
                    List<LogDimNewDrPr> futureDel = futureMap.get("del");
                    List<LogDimNewDrPr> futureAdd = futureMap.get("add");
                    List<LogDimNewDrPr> futureUpdate = futureMap.get("update");
                    del.addAll(futureDel);
                    add.addAll(futureAdd);
                    update.addAll(futureUpdate);
                } catch (Exception e) {
                    log.error("LogDimNewDrPr.logCompareMutiThread --> error, lddppreList:{}, lddpafterList:{}", lddppreList, lddpafterList, e);
                    String msg = e.getMessage();
                    throw new KDBizException(new ErrorCode("0", msg));
                }
            }
            // Callers receive an empty map when nothing changed. Otherwise they get all three
            // keys, even if some of the lists are empty.
            if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(update)) {
                return new HashMap<>(1);
            }

            // The output keys differ from the per-batch keys: del, add and update become delDrPr,
            // addDrPr and updateDrPr.
            Map<String, Object> map = new HashMap<>(3);
            map.put("delDrPr", del);
            map.put("addDrPr", add);
            map.put("updateDrPr", update);
            return map;
        } catch (Exception e) {
            log.error("LogDimNewDrPr.logCompareMutiThread --> error, lddppreList:{}, lddpafterList:{}", lddppreList, lddpafterList, e);
            String msg = e.getMessage();
            throw new KDBizException(new ErrorCode("0", msg));
        }
    }


    @Deprecated
    private static Callable<Map<String, List<LogDimNewDrPr>>> diff(List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        return new Callable<Map<String, List<LogDimNewDrPr>>>() {
            @Override
            public Map<String, List<LogDimNewDrPr>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception ex) {
                    log.error("LogDimNewDrPr.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    String msg = ex.getMessage();
                    throw new KDBizException(new ErrorCode("0", msg));
                }
            }
        };
    }


    /**
     * @desc 比较元素为 LogDimNewDrPr 的两个list的新增/删除/修改项
     * @param lddppreList 需要记录日志的维度权限实体变更前的LogDimNewDrPr数据列表
     * @param lddpafterList 需要记录日志的维度权限实体变更后的LogDimNewDrPr数据列表
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.permission.log.model.LogDimNewDrPr>>
     */
    @Deprecated
    public static Map<String, List<LogDimNewDrPr>> logCompare(List<LogDimNewDrPr> lddppreList, List<LogDimNewDrPr> lddpafterList) {
        Map<String, List<LogDimNewDrPr>> map = new HashMap<>(3);
        // Delete candidates are the pre entries that ListUtil.removeAll leaves after taking out
        // the after entries; add candidates come from the same call with the lists reversed.
        List<LogDimNewDrPr> delList_ = ListUtil.removeAll(lddppreList, lddpafterList);
        // Streams over a CopyOnWriteArrayList iterate a snapshot, so the update loop below can
        // remove from delList and addList while streaming without a
        // ConcurrentModificationException.
        CopyOnWriteArrayList<LogDimNewDrPr> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogDimNewDrPr> addList_ = ListUtil.removeAll(lddpafterList, lddppreList);
        CopyOnWriteArrayList<LogDimNewDrPr> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogDimNewDrPr> updateList = new ArrayList<>(8);

        delList.stream().forEach(x -> {
            // A del entry and an add entry pair up when every key field matches except the data
            // rule. addList.stream() is created anew for each del entry, so an add entry that was
            // already paired and removed cannot be matched twice. The add entry's getters are
            // dereferenced, so its key fields must be non-null.
            Optional<LogDimNewDrPr> first = addList.stream().filter(y -> y.getCloudId().equals(x.getCloudId()) && y.getAppId().equals(x.getAppId())
                && y.getEntityId().equals(x.getEntityId()) && y.getPropKey().equals(x.getPropKey()) && y.getPropEntNum().equals(x.getPropEntNum())
                && y.getDimType().equals(x.getDimType()) && y.getDimId().equals(x.getDimId()) && y.getIncludesuborg().equals(x.getIncludesuborg())).findFirst();
            if (first.isPresent()) {
                // The after-side object is reused as the update record: its own data rule becomes
                // the after rule, and the matched del entry supplies the pre rule. For example, if
                // rule 10 is removed and rule 20 is added for the same dimension and property, the
                // result is one update from 10 to 20 and neither a del nor an add.
                LogDimNewDrPr lddp = first.get();
                // 数据规则修改前为del中的旧数据，修改后为add中的新数据
                lddp.setPreDataRuleId(x.getDataRuleId());
                lddp.setPreDataRuleName(x.getDataRuleName());
                lddp.setAfterDataRuleId(lddp.getDataRuleId());
                lddp.setAfterDataRuleName(lddp.getDataRuleName());
                lddp.setDataChangeType(EnumsDataChangeType.UPDATE);
                lddp.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                lddp.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                updateList.add(lddp);
                delList.remove(x);
                addList.remove(lddp);
            }
        });

        // The entries still left have no counterpart. Deletions keep their rule as the pre rule,
        // with after rule 0 and a single-space name; additions below get the mirror values.
        delList.stream().forEach(lddp -> {
            lddp.setPreDataRuleId(lddp.getDataRuleId());
            lddp.setPreDataRuleName(lddp.getDataRuleName());
            lddp.setAfterDataRuleId(0L);
            lddp.setAfterDataRuleName(" ");
            lddp.setDataChangeType(EnumsDataChangeType.DEL);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getDel());
            lddp.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        addList.stream().forEach(lddp -> {
            lddp.setPreDataRuleId(0L);
            lddp.setPreDataRuleName(" ");
            lddp.setAfterDataRuleId(lddp.getDataRuleId());
            lddp.setAfterDataRuleName(lddp.getDataRuleName());
            lddp.setDataChangeType(EnumsDataChangeType.ADD);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            lddp.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });

        // The keys del, add and update are the ones logCompareMutiThread reads from each future.
        map.put("del", delList);
        map.put("add", addList);
        map.put("update", updateList);
        return map;
    }


    /**
     * @desc 将日志保存到数据库
     * @param diffList 所有权限日志差异集合
     * @param fid 权限日志主表主键id
     */
    @Deprecated
    public static void save2DB(List<LogDimNewDrPr> diffList, Long fid) {
        // Builds one parameter row per entry for a 26-column insert. The order of the values in
        // each row must match the column list exactly.
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_dimnewdrp");
        sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fprop_key," +
            " fprop_name, fprop_entnum, fprop_entname, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc," +
            " fdimtype, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fop_desc, fcreate_time," +
            " fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int size = diffList.size();
        // All primary keys are generated in one call, one per entry, and are indexed in step with
        // diffList.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // One timestamp is shared by every row written in this save.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimNewDrPr one = diffList.get(i);
            // The string fields pass through StrUtil.nullAbleStr before binding, while the numeric
            // dimension and rule ids are bound as they are.
            String cloudId = StrUtil.nullAbleStr(one.getCloudId());
            String cloudName = StrUtil.nullAbleStr(one.getCloudName());
            String appId = StrUtil.nullAbleStr(one.getAppId());
            String appName = StrUtil.nullAbleStr(one.getAppName());
            String entityId = StrUtil.nullAbleStr(one.getEntityId());
            String entityName = StrUtil.nullAbleStr(one.getEntityName());
            String propKey = StrUtil.nullAbleStr(one.getPropKey());
            String propName = StrUtil.nullAbleStr(one.getPropName());
            String propEntNum = StrUtil.nullAbleStr(one.getPropEntNum());
            String propEntName = StrUtil.nullAbleStr(one.getPropEntName());
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
            String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
            // getDataChangeType() is dereferenced here, so each entry must already carry a change
            // type, as logCompare sets it.
            obj = new Object[]{
                ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, propKey, propName, propEntNum, propEntName, one.getDimId(),
                dimNumber, dimName, includesuborg, includesuborgDesc, dimType, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName,
                opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
            };
            paramList.add(obj);
        }
        // Rows are written to the log database route in batches of
        // PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }


}
