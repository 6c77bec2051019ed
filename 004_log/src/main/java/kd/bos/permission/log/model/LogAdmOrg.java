/*
 * Records administrative orgs in a permission log and writes the ones that were added or removed
 * to the t_perm_log_diff_admorg table. logCompareMutiThreadReturn gathers every org id from the
 * before and after snapshots, cuts them into batches of two, and hands each batch's entries to a
 * task on a shared two-thread pool. Each task runs logCompare on its batch, which tags entries
 * that left as DEL and new ones as ADD, then batch-inserts them under the given log id. The caller
 * waits on every task and learns whether any batch wrote a row. Equality and hash code use
 * admOrgId alone.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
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
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LogAdmOrg extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -8808088624227733107L;
    private static final Log       log                          = LogFactory.getLog(LogAdmOrg.class);
    
    /**
     * One static pool is created when the class loads and shared by every call, so batches from
     * concurrent callers compete for the same two threads.
     */
    private static ThreadPool     pool                         = ThreadPools.newFixedThreadPool("Permission_LogAdmOrg_Pool", 2);

    public LogAdmOrg() {
        
    }
    
    public LogAdmOrg(Long admOrgId, String admOrgNumber, String admOrgName) {
        this.admOrgId = admOrgId;
        this.admOrgNumber = admOrgNumber;
        this.admOrgName = admOrgName;
    }
    
    /**
     * Same work as logCompareMutiThreadReturn, but the flag saying whether anything was written is
     * dropped; failures still surface as KDBizException.
     */
    public static void logCompareMutiThread(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        logCompareMutiThreadReturn(fid, preList, afterList);
    }
    
    /**
     * Returns true when at least one batch found and inserted a difference, and false when both
     * lists are empty or no batch changed. A failure in a task or in this method is logged with
     * both full lists and rethrown as KDBizException carrying the cause's message.
     */
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        try {
            Set<Long>orgIdSet = preList.stream().map(LogAdmOrg::getAdmOrgId).collect(Collectors.toSet());
            Set<Long>afterOrgIdSet = afterList.stream().map(LogAdmOrg::getAdmOrgId).collect(Collectors.toSet());
            // The union makes sure orgs found in only one snapshot also land in a batch, so
            // removals and additions are both seen.
            orgIdSet.addAll(afterOrgIdSet);
            if(null == orgIdSet || orgIdSet.isEmpty() ) {
                return false;
            }
            
            Iterator<Long>iterator = orgIdSet.iterator();
            int i = 0;
            // 每个任务处理的组织数
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            // Sized for one future per pair of ids plus a possible leftover single id.
            List<Future<Boolean>> futureList = new ArrayList<>((orgIdSet.size() / oneThreadDeal) + 1);
            
            while(iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                
                // i is checked before it is incremented, so a batch closes on every odd i.
                // Example: ids a,b,c,d,e give {a,b} at i=1 and {c,d} at i=3, and e is left for the
                // step after the loop.
                if(i % oneThreadDeal != 0) {
                    // The filtering below finishes before list.clear(), so each task gets its own
                    // finished lists and the reuse of the buffer does not affect it.
                    List<Long>oneThreadList = list;
                    List<LogAdmOrg> oneThreadPreList = preList.stream()
                            .filter(lao ->oneThreadList.contains(lao.getAdmOrgId())).collect(Collectors.toList());
                    List<LogAdmOrg> oneThreadAfterList = afterList.stream()
                            .filter(lao -> oneThreadList.contains(lao.getAdmOrgId())).collect(Collectors.toList());

                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList))); 
                    list.clear();
                }
                i++;
            }

            // Covers an odd id count: the last id is never closed by the loop and gets its own
            // task here.
            if(!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogAdmOrg> oneThreadPreList = preList.stream().filter(lao -> oneThreadList.contains(lao.getAdmOrgId()))
                        .collect(Collectors.toList());
                List<LogAdmOrg> oneThreadAfterList = afterList.stream().filter(lao -> oneThreadList.contains(lao.getAdmOrgId()))
                        .collect(Collectors.toList());

                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }
            
            boolean existsDiff = false;
            // Futures are awaited in submission order, and the first failure is rethrown without
            // waiting on later futures.
            for (Future<Boolean> future : futureList) {
                try {
                    Boolean aBoolean = future.get();
                    if(aBoolean) {
                        existsDiff = true;
                    }
                } catch (Exception e) {
                    log.error("LogAdmOrg.logCompareMutiThreadReturn --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
            return existsDiff;
        } catch (Exception e) {
            log.error("LogAdmOrg.logCompareMutiThreadReturn --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    /**
     * The lists passed in already hold only this batch's orgs, and fid is the permission log id
     * that goes into fperm_logid.
     */
    private static Callable<Boolean> diffAndSave(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    List<LogAdmOrg> diffList = logCompare(preList, afterList);
                    // A batch whose orgs are the same on both sides writes nothing and reports
                    // FALSE.
                    if(CollectionUtils.isEmpty(diffList)) {
                        return Boolean.FALSE;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_admorg");
                    sb.append("(fid, fperm_logid, fadmorg_id, fadmorg_number, fadmorg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?)");
                    
                    int size = diffList.size();
                    // One generated id per row fills that row's own fid column, while the method's
                    // fid fills fperm_logid.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // All rows of one batch share a single creation timestamp.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for(int i = 0; i < size; i++) {
                        LogAdmOrg one = diffList.get(i);
                        String admOrgNumber = StrUtil.nullAbleStr(one.getAdmOrgNumber());
                        String admOrgName = StrUtil.nullAbleStr(one.getAdmOrgName());
                        String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                        obj = new Object[]{ids[i], fid, one.getAdmOrgId(), admOrgNumber, admOrgName, opDesc, curTime, 
                                one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }
                    
                    // Writes the rows through SqlUtil.syncInsert on DBRoute.log, passing the
                    // insert batch size constant.
                    SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    log.error("LogAdmOrg.diffAndSave --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
        };
    }
    
    /**
     * Tags each removed entry with DEL and each added one with ADD. Each entry also gets the
     * delete or add label as its change description, and that label joined with the
     * governed-org-range label as its operation description. The setters act on the entries that
     * ListUtil.removeAll hands back. Because equals compares only admOrgId, an org whose number or
     * name changed but whose id did not counts as equal.
     */
    public static List<LogAdmOrg> logCompare(List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        List<LogAdmOrg> delList = ListUtil.removeAll(preList, afterList);
        List<LogAdmOrg> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(lao->{
            lao.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getGoverOrgRange());
            lao.setDataChangeType(EnumsDataChangeType.DEL);
            lao.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(lao->{
            lao.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getGoverOrgRange());
            lao.setDataChangeType(EnumsDataChangeType.ADD);
            lao.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The result is delList with the additions appended, so deletions come first.
        delList.addAll(addList);
        
        return delList;
    }
    
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        LogAdmOrg logAdmOrg = (LogAdmOrg)o;
        // Two entries for the same org with different number or name are equal and share a hash
        // code.
        return Objects.equals(this.admOrgId, logAdmOrg.admOrgId);
        
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(this.admOrgId);
    }

    /**
     * Key for batching, for equality and for the fadmorg_id column.
     */
    private Long admOrgId;
    private String admOrgNumber;
    private String admOrgName;
    public Long getAdmOrgId() {
        return admOrgId;
    }
    public void setAdmOrgId(Long admOrgId) {
        this.admOrgId = admOrgId;
    }
    public String getAdmOrgNumber() {
        return admOrgNumber;
    }
    public void setAdmOrgNumber(String admOrgNumber) {
        this.admOrgNumber = admOrgNumber;
    }
    public String getAdmOrgName() {
        return admOrgName;
    }
    public void setAdmOrgName(String admOrgName) {
        this.admOrgName = admOrgName;
    }
    
    
}
