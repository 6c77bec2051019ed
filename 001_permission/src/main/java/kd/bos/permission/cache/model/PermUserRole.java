/*
 * Models one user-role assignment row: organization or dimension id, user, role,
 * include-suborganization flag, source, dimension type and validity dates. It also computes the
 * difference between two lists of such rows. userrole2pur builds a row from a DynamicObject.
 * logCompareMutiThread groups the dimension ids of both lists by dimension type, splits each group
 * into batches and sends each batch through diff to the shared two-thread pool, where logCompare
 * runs. Batch results are gathered back into del, add and update lists, and row identity comes
 * from equals and hashCode, which ignore fid and fsource.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 用户角色对应表
 */
public class PermUserRole implements Serializable {

    private static final long serialVersionUID = -2727031167544961076L;
    private static final Log log = LogFactory.getLog(PermUserRole.class);

    /**
     * Shared by every call of logCompareMutiThread; with two threads, at most two batch diffs run
     * at once and further batches wait.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_PermUserRole_Pool", 2);

    /**
     * Row id; not part of equals or hashCode, so two rows that differ only in fid compare equal.
     */
    private String fid;
    private Long forgid;
    private Long fuserid;
    private String froleid;
    /**
     * 是否包含子组织 isincludesuborg:1=包含子组织 isincludesuborg:0=仅自身组织
     */
    private String fisincludesuborg;
    /**
     * Left out of equals and hashCode, like fid.
     */
    private String fsource;
    private String fdimtype;
    private Date fstarttime;
    private Date fendtime;


    public PermUserRole() {
    }

    public PermUserRole(Long fuserid) {
        this.fuserid = fuserid;
    }

    public PermUserRole(Long forgid, String fisincludesuborg) {
        this.forgid = forgid;
        this.fisincludesuborg = fisincludesuborg;
    }

    public PermUserRole(Long fuserid, Date fstarttime, Date fendtime) {
        this.fuserid = fuserid;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    public PermUserRole(Long forgid, Long fuserid, String froleid, String fisincludesuborg, String fdimtype) {
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fdimtype = fdimtype;
    }

    public PermUserRole(String fid, Long forgid, Long fuserid, String fisincludesuborg, Date fstarttime, Date fendtime) {
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.fisincludesuborg = fisincludesuborg;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    public PermUserRole(String fid, Long forgid, Long fuserid, String froleid, String fisincludesuborg, String fdimtype, Date fstarttime, Date fendtime) {
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fdimtype = fdimtype;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    public PermUserRole(String fid, Long forgid, Long fuserid, String froleid, String fisincludesuborg, String fsource, String fdimtype, Date fstarttime, Date fendtime) {
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fsource = fsource;
        this.fdimtype = fdimtype;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /**
     * Maps a user-role DynamicObject onto the nine-argument constructor: itemclass_id becomes
     * forgid and itemclasstypefield becomes fdimtype, while id, user, role, source and dates map
     * by name.
     */
    public static PermUserRole userrole2pur(DynamicObject dyn) {
        Boolean includeSub = dyn.getBoolean("includesuborg");
        // Null is treated like false, so a missing flag yields "0" (own organization only) instead
        // of failing; only true gives "1".
        String includeSubStr = null == includeSub || Boolean.FALSE.equals(includeSub) ? "0" : "1";
        return new PermUserRole(dyn.getString("id"),
                dyn.getLong("itemclass_id"),
                dyn.getLong("user_id"),
                dyn.getString("role_id"),
                includeSubStr,
                dyn.getString("source"),
                dyn.getString("itemclasstypefield"),
                dyn.getDate("starttime"),
                dyn.getDate("endtime"));
    }


    /**
     * Returns a map with keys del, add and update, each a LinkedList of rows; update stays empty
     * because every batch comes from logCompare. Any failure, including a null list, is logged and
     * rethrown as KDBizException.
     */
    public static Map<String, Object> logCompareMutiThread(List<PermUserRole> preList,
                                                           List<PermUserRole> afterList) {
        // del,add,update
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", new LinkedList<>());
        map.put("add", new LinkedList<>());
        map.put("update", new LinkedList<>());
        try {
            // 维度类型 - set<维度id>
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
            // Collects, per dimension type, the union of forgid values from both lists. Example:
            // pre rows (A,1),(A,2) and after rows (A,2),(B,5) give {A:{1,2}, B:{5}}.
            for (PermUserRole one : preList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getFdimtype(), k -> new HashSet<>(8)).add(one.getForgid());
            }
            for (PermUserRole one : afterList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getFdimtype(), k -> new HashSet<>(8)).add(one.getForgid());
            }
            // 当前是否包含维度角色组对应,没有时直接返回
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                return map;
            }
            // Local aliases to the lists stored in map, so appending to them fills the returned
            // result.
            List<PermUserRole> del = (List<PermUserRole>) map.get("del");
            List<PermUserRole> add = (List<PermUserRole>) map.get("add");
            List<PermUserRole> update = (List<PermUserRole>) map.get("update");
            // 按维度分组进行多线程处理
            // 每个维度开启几个线程处理，向上取整
            int batchCount;
            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
                // getBatchCount and averageAssign decide how many batches this type's id set is
                // split into and which ids go in each; each batch becomes one pool task.
                batchCount = SqlUtil.getBatchCount(2, dimIdSet.size());
                List<Future> futureList = new ArrayList<>(batchCount);
                List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(dimIdSet), batchCount);
                for (int i = 0; i < listAvg.size(); i++) {
                    List<Long> oneThreadList = listAvg.get(i);
                    // Each batch gets only the rows whose forgid is in its id list, filtered on
                    // both sides so the same organization ids are compared together; the filter
                    // looks at forgid alone.
                    List<PermUserRole> oneThreadPreList =
                            preList.stream()
                            .filter(x -> oneThreadList.contains(x.getForgid()))
                            .collect(Collectors.toList());
                    List<PermUserRole> oneThreadAfterList =
                            afterList.stream()
                            .filter(x -> oneThreadList.contains(x.getForgid()))
                            .collect(Collectors.toList());
                    // 新增del,add,update
                    futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                }
                // Waits on each future in submission order, so all batches of one dimension type
                // are read back before the next type's batches are submitted.
                if (!CollectionUtils.isEmpty(futureList)) {
                    for (Future<Map<String, List<PermUserRole>>> future : futureList) {
                        try {
                            Map<String, List<PermUserRole>> futureMap = future.get();
                            List<PermUserRole> futureDel = futureMap.get("del");
                            List<PermUserRole> futureAdd = futureMap.get("add");
                            List<PermUserRole> futureUpdate = futureMap.get("update");
                            del.addAll(futureDel);
                            add.addAll(futureAdd);
                            update.addAll(futureUpdate);
                        } catch (Exception e) {
                            log.error("PermUserRole.logCompareMutiThread --> error, preList:{}, afterList:{}",
                                    preList, afterList, e);
                            // A task failure reaches get as an ExecutionException; its message is
                            // wrapped into a KDBizException, which the outer catch then logs and
                            // wraps again.
                            throw new KDBizException(new ErrorCode("0", e.getMessage()));
                        }
                    }
                }
            }
            return map;
        } catch (Exception e) {
            log.error("PermUserRole.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}",
                    preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * Wraps logCompare in a Callable so it can run on the pool; the lists are captured by
     * reference, and any exception is logged and rethrown as KDBizException.
     */
    private static Callable<Map<String, List<PermUserRole>>> diff(List<PermUserRole> preList,
                                                           List<PermUserRole> afterList) {
        return new Callable<Map<String, List<PermUserRole>>>() {
            @Override
            public Map<String, List<PermUserRole>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception ex) {
                    log.error("PermUserRole.diff --> error, preList:{}, afterList:{}",
                            preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }
        };
    }


    /**
     * del is ListUtil.removeAll(preList, afterList) and add is the same call with the lists
     * swapped; update is always a new empty list, so a changed row can only be reported through
     * del or add.
     */
    public static Map<String, List<PermUserRole>> logCompare(List<PermUserRole> preList,
                                                         List<PermUserRole> afterList) {
        // del, add, update
        Map<String, List<PermUserRole>> map = new HashMap<>(3);
        List<PermUserRole> delList = ListUtil.removeAll(preList, afterList);
        List<PermUserRole> addList = ListUtil.removeAll(afterList, preList);
        map.put("del", delList);
        map.put("add", addList);
        map.put("update", new LinkedList<>());
        return map;
    }

    /**
     * Compares seven fields: forgid, fuserid, froleid, fisincludesuborg, fdimtype, fstarttime and
     * fendtime, with dates compared by millisecond value; fid and fsource are ignored. Example:
     * the same assignment reloaded with a new fid but identical other values equals the old one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermUserRole that = (PermUserRole) o;
        return Objects.equals(forgid, that.forgid) &&
                Objects.equals(fuserid, that.fuserid) &&
                Objects.equals(froleid, that.froleid) &&
                Objects.equals(fisincludesuborg, that.fisincludesuborg) &&
                Objects.equals(fdimtype, that.fdimtype) &&
                Objects.equals(fstarttime, that.fstarttime) &&
                Objects.equals(fendtime, that.fendtime);
    }

    /**
     * Hashes exactly the fields equals compares, keeping the two consistent for hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(forgid, fuserid, froleid, fisincludesuborg, fdimtype, fstarttime, fendtime);
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public String getFsource() {
        return fsource;
    }

    public void setFsource(String fsource) {
        this.fsource = fsource;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
