/*
 * Works out and stores the data-rule differences of dimension entries for the permission log.
 * logCompare splits a before list and an after list into deleted, added and updated entries. It
 * fills in the before and after rule id and name, the change type and the operation text on each
 * entry. logCompareMutiThread groups entries by dimension id, two ids per group, runs logCompare
 * for each group on a shared static pool and merges the results under its own keys. save2DB writes
 * a diff list as rows of one log table under a given log record id, so it expects entries whose
 * change type has already been set, as logCompare does.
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
import kd.bos.permission.log.model.common.PermItemDimNewDr;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description 维度
 **/
public class LogDimNewDr extends PermItemDimNewDr implements Serializable {

    private static final long serialVersionUID = 6397744293909162343L;
    private static final Log log = LogFactory.getLog(LogDimNewDr.class);
    /**
     * Static, so one pool created with a size of 1 is shared by every call in the process.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_LogDimNewDr_Pool", 1);

    /**
     * 获取需要记录日志的维度数据规则差异 多线程版
     * @param ldndpreList 修改前
     * @param ldndafterList 修改后
     */
    @Deprecated
    public static Map<String,Object> logCompareMutiThread(List<LogDimNewDr> ldndpreList, List<LogDimNewDr> ldndafterList){
        // Any failure, including one already wrapped in the future loop below, is logged with both
        // inputs and rethrown as a KDBizException with error code "0".
        try {
            Set<Long> ldnddimIdSet = ldndpreList.stream().map(EntityDimNewDrPr::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = ldndafterList.stream().map(EntityDimNewDrPr::getDimId).collect(Collectors.toSet());
            // The union of dimension ids from both sides drives the grouping, so a dimension
            // present on only one side still gets a task.
            ldnddimIdSet.addAll(afterDimIdSet);
            Iterator<Long> ldnditerator = ldnddimIdSet.iterator();
            int i = 0;
            /*
            每个线程处理条数
             */
            int oneThreadDeal = 2;
            List<Long> list  = new ArrayList<Long>(oneThreadDeal);
            List<Future> ldndfutureList = new ArrayList<>(ldnddimIdSet.size()/ oneThreadDeal +1);
            while (ldnditerator.hasNext()) {
                Long dimId = ldnditerator.next();
                list.add(dimId);
                // A group is sent when i is odd, that is after every second id: ids at i=0 and 1
                // form the first task and 2 and 3 the second. With five ids, two tasks go out here
                // and the fifth id is left for the tail block.
                if(i% oneThreadDeal !=0) {
                    List<Long> oneThreadList = list;
                    // The filters collect eagerly before submit, so each task gets its own lists
                    // and clearing the shared id list afterwards does not change them.
                    List<LogDimNewDr> oneThreadPreList = ldndpreList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimNewDr> oneThreadAfterList = ldndafterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    ldndfutureList.add(pool.submit(diff(oneThreadPreList,oneThreadAfterList)));


                    list.clear();
                }
                i++;
            }
            // Sends the last group when the id count is odd.
            if(!CollectionUtils.isEmpty(list)){
                List<Long> oneThreadList = list;
                List<LogDimNewDr> oneThreadPreList = ldndpreList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDr> oneThreadAfterList = ldndafterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                ldndfutureList.add(pool.submit(diff(oneThreadPreList,oneThreadAfterList)));
            }
            // Two empty inputs give no ids and no tasks, so an empty map is returned.
            if (CollectionUtils.isEmpty(ldndfutureList)) {
                return new HashMap<>(1);
            }

            List<LogDimNewDr> del = new LinkedList<>();
            List<LogDimNewDr> add = new LinkedList<>();
            List<LogDimNewDr> update = new LinkedList<>();

            // Results are read in submission order, and get blocks until each task ends; the first
            // failed task aborts the whole merge.
            for (Future<Map<String, List<LogDimNewDr>>> future : ldndfutureList) {
                try {
                    Map<String, List<LogDimNewDr>> futureMap = future.get();
                    List<LogDimNewDr> futureDel = futureMap.get("del");
                    List<LogDimNewDr> futureAdd = futureMap.get("add");
                    List<LogDimNewDr> futureUpdate = futureMap.get("update");
                    del.addAll(futureDel);
                    add.addAll(futureAdd);
                    update.addAll(futureUpdate);
                } catch (Exception e) {
                    log.error("LogDimNewDr.logCompareMutiThread --> error, ldndpreList:{}, ldndafterList:{}", ldndpreList, ldndafterList, e);
                    throw new KDBizException(new ErrorCode( "0",e.getMessage()));
                }
            }

            // No differences also yields an empty map rather than three empty lists, so callers
            // must handle missing keys.
            if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(update)) {
                return new HashMap<>(1);
            }

            // The keys here differ from the "del", "add" and "update" keys that logCompare returns
            // and that are read above.
            Map<String, Object> map = new HashMap<>(3);
            map.put("delDr", del);
            map.put("addDr", add);
            map.put("updateDr", update);
            return map;
        }catch(Exception e){
            log.error("LogDimNewDr.logCompareMutiThread --> error, ldndpreList:{}, ldndafterList:{}", ldndpreList, ldndafterList, e);
            throw new KDBizException(new ErrorCode( "0",e.getMessage()));

        }
    }



    @Deprecated
    private static Callable<Map<String, List<LogDimNewDr>>> diff(List<LogDimNewDr> preList, List<LogDimNewDr> afterList) {
        return new Callable<Map<String, List<LogDimNewDr>>>() {
            @Override
            public Map<String, List<LogDimNewDr>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception e) {
                    log.error("LogDimNewDr.diff --> error, preList:{}, afterList:{}", preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
        };
    }

    /**
     * 记录日志的差异逻辑
     * @param ldndpreList  需要比较的列表1
     * @param ldndafterList 需要比较的列表2
     */
    @Deprecated
    public static Map<String, List<LogDimNewDr>> logCompare(List<LogDimNewDr> ldndpreList, List<LogDimNewDr> ldndafterList) {
        Map<String, List<LogDimNewDr>> map = new HashMap<>(3);
        // What ListUtil.removeAll leaves of the before list once the after list is taken out is
        // treated as deleted; the next call does the reverse for added entries.
        List<LogDimNewDr> delList_ = ListUtil. removeAll(ldndpreList, ldndafterList);
        // Copy-on-write lists let the loop below remove from delList and addList while streaming
        // delList, because the stream walks a snapshot and no ConcurrentModificationException
        // arises.
        CopyOnWriteArrayList<LogDimNewDr> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogDimNewDr> addList_ = ListUtil.removeAll(ldndafterList, ldndpreList);
        CopyOnWriteArrayList<LogDimNewDr> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogDimNewDr> updateList = new ArrayList<>(8);

        //如果维度出现即有删除也有添加的则认为是修改
        delList.stream().forEach( x ->{
            // A deleted entry and an added one match when cloud, app, entity, permission item,
            // dimension type, dimension id and include-sub-org value are all equal. Only the first
            // match is used, and removing it from addList stops it from pairing with a later
            // deleted entry.
            Optional<LogDimNewDr> first = addList.stream().filter(y -> y.getCloudId().equals(x.getCloudId()) && y.getAppId().equals(x.getAppId()) &&
                    y.getEntityId().equals(x.getEntityId()) && y.getPermItemId().equals(x.getPermItemId()) && y.getDimType().equals(x.getDimType())
                    && y.getDimId().equals(x.getDimId()) && y.getIncludesuborg().equals(x.getIncludesuborg())).findFirst();
            if(first.isPresent()) {
                LogDimNewDr ldnd = first.get();
                // Example: a deleted entry with rule 10 paired with an added one with rule 11
                // becomes one update with before rule 10 and after rule 11. The added object is
                // reused, and the deleted one is dropped.
                ldnd.setPreDataRuleId(x.getDataRuleId());
                ldnd.setPreDataRuleName(x.getDataRuleName());
                ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
                ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
                ldnd.setDataChangeType(EnumsDataChangeType.UPDATE);
                ldnd.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                ldnd.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                updateList.add(ldnd);
                delList.remove(x);
                addList.remove(ldnd);
            }
        });

        // Entries still deleted have no after rule, shown as id 0 and a single-space name; the
        // additions below mirror this on the before side.
        delList.stream().forEach( ldnd -> {
            ldnd.setPreDataRuleId(ldnd.getDataRuleId());
            ldnd.setPreDataRuleName(ldnd.getDataRuleName());
            ldnd.setAfterDataRuleId(0L);
            ldnd.setAfterDataRuleName(" ");
            ldnd.setDataChangeType(EnumsDataChangeType.DEL);
            ldnd.setDataChangeTypeDesc(ConstantsHelper.getDel());
            ldnd.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        addList.stream().forEach( ldnd -> {
            ldnd.setPreDataRuleId(0L);
            ldnd.setPreDataRuleName(" ");
            ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
            ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
            ldnd.setDataChangeType(EnumsDataChangeType.ADD);
            ldnd.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            ldnd.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });
        // These keys are the ones logCompareMutiThread reads from each task's result.
        map.put("del",delList);
        map.put("add",addList);
        map.put("update",updateList);
        return map;
    }

    /**
     * 保存日志到数据库 多条插入
     * @param diffList 日志记录差异
     * @param fid 日志主表数据id
     */
    @Deprecated
    public static void save2DB(List<LogDimNewDr> diffList, Long fid) {
        // sql部分
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_dimnewdr");
        // 25 columns match the 25 placeholders on the next line, and the value array built for
        // each row must keep this exact order.
        sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int size = diffList.size();
        // One new id per row; ids[i] becomes the fid of row i.
        long [] ids = ID.genLongIds(size);
        // One value array per row is collected here, then all are handed in a single
        // SqlUtil.syncInsert call on the log route, with PermHelperConst.SQL_INSERT_BATCH_NUM_5000
        // as the batch setting.
        List<Object[]> paramList = new ArrayList<>(size);
        // Taken once, so all rows from one save share the same create time.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimNewDr one = diffList.get(i);
            String cloudId = StrUtil.nullAbleStr(one.getCloudId());
            String cloudName = StrUtil.nullAbleStr(one.getCloudName());
            String appId = StrUtil.nullAbleStr(one.getAppId());
            String appName = StrUtil.nullAbleStr(one.getAppName());
            String entityId = StrUtil.nullAbleStr(one.getEntityId());
            String entityName = StrUtil.nullAbleStr(one.getEntityName());
            String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
            String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
            // The dimension id and both rule ids are passed as they are; the string fields go
            // through StrUtil.nullAbleStr first.
            Long dimId = one.getDimId();
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
            String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
            String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
            // getDataChangeType must be set on each entry. Its getType code is stored, with the
            // description in the last column.
            obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                    permItemId, permItemName, dimId, dimNumber, dimName, includesuborg, includesuborgDesc,
                    dimType, dimTypeDesc, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName,
                    opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
            paramList.add(obj);
        }
        // 批量插入
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

    }
}
