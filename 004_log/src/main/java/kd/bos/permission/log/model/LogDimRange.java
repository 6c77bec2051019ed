/*
 * Records how a set of permission dimension ranges changed between a before and an after snapshot,
 * and writes each difference as a row of t_perm_log_diff_dimrange under a given log id. The
 * multithreaded entry point groups dimension ids by dimension type and looks up each type's
 * display name and dimension details. It then splits each type's ids into batches of two and hands
 * each batch to a shared two-thread pool. Each batch task finds deletions and additions with the
 * private logCompare and inserts them, and the caller waits on every task of one type before
 * moving to the next type. A public logCompare returns differences without saving them.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.Dim;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LogDimRange extends Dim implements Serializable {
    private static final long serialVersionUID = -7040775850282392236L;
    private static final Log log = LogFactory.getLog(LogDimRange.class);

    /**
     * Static, so every call shares these two threads; batches beyond two wait in the pool's queue,
     * and one caller's long comparison can delay another caller's.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_LogDimRange_Pool", 2);

    public LogDimRange() {

    }

    public LogDimRange(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc, String dimType) {
        super(dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType);
    }



    /**
     * Same work as logCompareMutiThreadReturn but drops the flag telling whether any difference
     * was written; failures still surface as KDBizException.
     */
    public static void logCompareMutiThread(Long fid, List<LogDimRange> ldrpreList, List<LogDimRange> ldrafterList) {
        logCompareMutiThreadReturn(fid, ldrpreList, ldrafterList);
    }


    /**
     * Returns true when at least one batch found and saved a difference, and false when none did
     * or when both lists are empty. Any failure, such as an unknown dimension type or a failed
     * batch, is logged and rethrown as KDBizException with error code "0".
     */
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogDimRange> ldrpreList, List<LogDimRange> ldrafterList) {

        try {
            // Union of the ids from both snapshots per dimension type, so an id present on only
            // one side is still compared; the set keeps each id once.
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);

            for (LogDimRange logDimRange : ldrpreList) {
                dimTypeDimIdSetMap.computeIfAbsent(logDimRange.getDimType(), k -> new HashSet<>(8)).add(logDimRange.getDimId());
            }
            for (LogDimRange logDimRange : ldrafterList) {
                dimTypeDimIdSetMap.computeIfAbsent(logDimRange.getDimType(), k -> new HashSet<>(8)).add(logDimRange.getDimId());
            }


            // The map is only empty when both input lists are empty; nothing is queried or written
            // then.
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                return false;
            }

            //取出维度类型部分数据，为了取出对应的-维度类型描述
            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(RequestContext.get().getLang().name());

            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;

            String delDesc = ConstantsHelper.getDel();
            String addDesc = ConstantsHelper.getAdd();
            String updateDesc = ConstantsHelper.getUpdate();

            boolean existsDiff = false;

            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                String key = dimTypeDimIdSet.getKey();
                Set<Long> ldrdimIdSet = dimTypeDimIdSet.getValue();

                // The number and name saved for each difference come from this lookup, not from
                // the LogDimRange rows, so every id in the set has to be found here or that
                // batch's insert step throws.
                Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(ldrdimIdSet), key);
                // A dimension type missing from the control-type map leaves dimTypeMap null, so
                // the next line throws and the outer catch turns that into KDBizException.
                Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
                String dimTypeName = (String) dimTypeMap.get("fname");

                Iterator<Long> ldriterator = ldrdimIdSet.iterator();
                //多线程处理
                int i = 0;
                //一个线程处理数量
                int oneThreadDeal = 2;

                List<Long> list = new ArrayList<>(oneThreadDeal);
                List<Future<Boolean>> ldrfutureList = new ArrayList<>(ldrdimIdSet.size() / oneThreadDeal + 1);
                while (ldriterator.hasNext()) {
                    list.add(ldriterator.next());

                    // Fires on odd i, so with oneThreadDeal of 2 every second id closes a batch:
                    // ids a, b, c, d, e give tasks {a,b} and {c,d} here and a leftover {e} sent
                    // after the loop.
                    if (i % oneThreadDeal != 0) {

                        List<Long> oneThreadList = list;

                        // Each task gets only the rows of this type whose id is in the batch;
                        // because the set yields each id once, every row goes to exactly one task.
                        // The filtering has to run here, before list.clear(), since the lambda
                        // reads the shared list.
                        List<LogDimRange> oneThreadPreList = ldrpreList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                        List<LogDimRange> oneThreadAfterList = ldrafterList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());


                        ldrfutureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList, dimMap, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName)));

                        // The task holds the new lists built by collect above, not this one, so
                        // clearing it leaves the submitted work unchanged.
                        list.clear();
                    }
                    i++;
                }

                //剩余的集合，在一个线程中处理
                if (!CollectionUtils.isEmpty(list)) {
                    List<Long> oneThreadList = list;

                    List<LogDimRange> oneThreadPreList = ldrpreList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimRange> oneThreadAfterList = ldrafterList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());


                    ldrfutureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList, dimMap, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName)));
                }

                // All tasks of the current type are awaited before the next type starts; the first
                // failing task ends the method, while tasks already submitted keep running in the
                // pool.
                for (Future<Boolean> future : ldrfutureList) {
                    try {
                        //等待线程执行结束
                        Boolean aBoolean = future.get();
                        if (aBoolean) {
                            existsDiff = true;
                        }
                    } catch (Exception e) {
                        log.error("LogDimRange.logCompareMutiThreadReturn --> error, fid:{}, ldrpreList:{}, ldrafterList:{}", fid, ldrpreList, ldrafterList, e);
                        throw new KDBizException(new ErrorCode("0", e.getMessage()));
                    }
                }
            }

            return existsDiff;

        } catch (Exception e) {
            // Catches setup and lookup failures as well as the KDBizException raised while
            // waiting, logging each and wrapping it in a new KDBizException.
            log.error("LogDimRange.logCompareMutiThreadReturn --> error, fid:{}, ldrpreList:{}, ldrafterList:{}", fid, ldrpreList, ldrafterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }



    /**
     * Builds, but does not run, the task for one batch: it returns FALSE without touching the
     * database when the batch has no difference, and otherwise inserts every difference under the
     * log id fid and returns TRUE. Errors are logged and rethrown as KDBizException, which reaches
     * the waiting caller wrapped by Future.get.
     */
    private static Callable<Boolean> diffAndSave(Long fid, List<LogDimRange> ldrpreList, List<LogDimRange> ldrafterList, Map<Long, kd.bos.permission.cache.model.Dim> dimMap, EnumsDataChangeType delEnum, String delDesc, EnumsDataChangeType addEnum, String addDesc, EnumsDataChangeType updateEnum, String updateDesc, String dimTypeName) {

        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {

                    List<LogDimRange> diffList = logCompare(ldrpreList, ldrafterList, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName);

                    if (CollectionUtils.isEmpty(diffList)) {
                        return Boolean.FALSE;
                    }

                    StringBuilder sb = new StringBuilder();
                    //sql术语
                    sb.append("insert into ").append("t_perm_log_diff_dimrange");
                    //字段
                    sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc, fdimtypedesc)");
                    //占位符
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    // One generated id per difference row, matched to it by the index i below.
                    int size = diffList.size();
                    //val
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);

                    // Every row of this batch gets the same creation time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i = 0; i < size; i++) {
                        LogDimRange one = diffList.get(i);

                        Long dimId = one.getDimId();
                        // A missing id gives a null dim here, and the call below then throws and
                        // fails the whole batch.
                        kd.bos.permission.cache.model.Dim dim = dimMap.get(dimId);
                        String dimNumber = StrUtil.nullAbleStr(dim.getDimNumber());
                        String dimName = StrUtil.nullAbleStr(dim.getDimName());

                        String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = StrUtil.nullAbleStr(one.getDimType());
                        String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                        String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());

                        // Values follow the column list one to one; logCompare sets the data
                        // change type on every element it returns, so getType is not called on
                        // null here.
                        obj = new Object[]{ids[i], fid, dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc(), dimTypeDesc};
                        paramList.add(obj);
                    }

                    // Inserts in chunks of the batch-size constant on the log database route.
                    SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

                    return Boolean.TRUE;

                } catch (Exception ex) {
                    log.error("LogDimRange.diffAndSave --> error, ldrpreList:{}, ldrafterList:{}", ldrpreList, ldrafterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }
        };

        return callable;
    }



    /**
     * Treats an entry as deleted when it is in the before list but not the after list, and as
     * added in the reverse case, by removeAll's equality; entries on both sides yield nothing. For
     * example pre {A,B} and after {B,C} give [A as delete, C as add], each labeled with the type
     * name and the delete or add text, deletions first.
     */
    private static List<LogDimRange> logCompare(List<LogDimRange> ldrpreList, List<LogDimRange> ldrafterList, EnumsDataChangeType delEnum, String delDesc, EnumsDataChangeType addEnum, String addDesc, EnumsDataChangeType updateEnum, String updateDesc, String dimTypeName) {
        List<LogDimRange> delList = ListUtil.removeAll(ldrpreList, ldrafterList);
        List<LogDimRange> addList = ListUtil.removeAll(ldrafterList, ldrpreList);
        List<LogDimRange> finalList = new ArrayList<>(8);

        delList.stream().forEach(ldr -> {
            ldr.setDimTypeDesc(dimTypeName);
            ldr.setOpDesc(delDesc + dimTypeName);
            ldr.setDataChangeType(delEnum);
            ldr.setDataChangeTypeDesc(delDesc);
        });
        addList.stream().forEach(ldr -> {
            ldr.setDimTypeDesc(dimTypeName);
            ldr.setOpDesc(addDesc + dimTypeName);
            ldr.setDataChangeType(addEnum);
            ldr.setDataChangeTypeDesc(addDesc);
        });

        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }




    /**
     * Same comparison with no dimension type: the operation text joins the delete or add word with
     * the org range label, dimTypeDesc is not set, and nothing is saved.
     */
    public static List<LogDimRange> logCompare(List<LogDimRange> ldrpreList, List<LogDimRange> ldrafterList) {
        List<LogDimRange> delList = ListUtil.removeAll(ldrpreList, ldrafterList);
        List<LogDimRange> addList = ListUtil.removeAll(ldrafterList, ldrpreList);
        List<LogDimRange> finalList = new ArrayList<>(8);

        delList.stream().forEach(ldr -> {
            ldr.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getOrgRange());
            ldr.setDataChangeType(EnumsDataChangeType.DEL);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(ldr -> {
            ldr.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getOrgRange());
            ldr.setDataChangeType(EnumsDataChangeType.ADD);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }
}
