/*
 * Models one user-group role dimension row, carrying ids plus display names, numbers and
 * descriptions, and diffs two lists of these rows. logCompareMutiThread groups dimension ids by
 * dimension type, cuts each group into batches of sixteen ids and submits each batch through diff
 * to a one-thread pool, where logCompare runs. The futures are then read back into del, add and
 * update lists. equals and hashCode use only the ids, include flag, dimension type and dates, so
 * display fields never affect the comparison.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 用户组维度对应表
 */
public class UgRoleDim extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 7099052672247157957L;
    private static final Log log = LogFactory.getLog(UgRoleDim.class);

    /**
     * Single-threaded and shared by all calls, so batch diffs from every caller run one at a time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UgRoleDim_Pool", 1);

    private Long usrGrpId;
    /**
     * Name, number and description fields are for display only and are left out of equals and
     * hashCode.
     */
    private String usrGrpName;
    private String usrGrpNumber;
    private String roleId;
    private String roleName;
    private String roleNumber;
    private Long dimId;
    private String dimName;
    private String dimNumber;
    private String includeSub;
    private String includeSubDesc;
    private String dimType;
    private String dimTypeDesc;
    private Date starttime;
    private Date endtime;

    /**
     * Same contract as the per-row diff below, split into batches: returns del, add and update
     * LinkedLists, with update always empty; any failure, null input included, is logged and
     * rethrown as KDBizException.
     */
    public static Map<String, Object> logCompareMutiThread(List<UgRoleDim> preList,
                                                           List<UgRoleDim> afterList){
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", new LinkedList<>());
        map.put("add", new LinkedList<>());
        map.put("update", new LinkedList<>());
        try {
            // 维度类型 - set<维度id>
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
            // Union of dimId values from both lists per dimension type, so an id present on either
            // side is compared.
            for (UgRoleDim one : preList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
            }
            for (UgRoleDim one : afterList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
            }
            // 当前是否包含维度角色组对应,没有时直接返回
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                return map;
            }
            // Aliases to the lists inside map; batch results are appended to them.
            List<UgRoleDim> del = (List<UgRoleDim>) map.get("del");
            List<UgRoleDim> add = (List<UgRoleDim>) map.get("add");
            List<UgRoleDim> update = (List<UgRoleDim>) map.get("update");
            // 按维度分组进行多线程处理
            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
                Iterator<Long> iterator = dimIdSet.iterator();
                // i counts ids within this dimension type, starting from 1, and restarts for the
                // next type.
                int i = 1;
                int oneThreadDeal = 15; // 用作掩码，计数到其倍数加一时提交一批
                List<Long> list = new ArrayList<>(oneThreadDeal);
                // Capacity hint only: one slot per 15 ids plus one; the list grows if needed.
                List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                    // (i & 15) == 0 holds when i is a multiple of 16, so batches hold 16 ids.
                    // Example: 40 ids submit at i = 16 and i = 32, and the last 8 ids go out after
                    // the loop.
                    if ((i & oneThreadDeal) == 0) {
                        List<Long> oneThreadList = list;
                        // Rows are picked by dimId only, on both sides, so the same ids are
                        // compared together.
                        List<UgRoleDim> oneThreadPreList =
                                preList.stream()
                                        .filter(x -> oneThreadList.contains(x.getDimId()))
                                        .collect(Collectors.toList());
                        List<UgRoleDim> oneThreadAfterList =
                                afterList.stream()
                                        .filter(x -> oneThreadList.contains(x.getDimId()))
                                        .collect(Collectors.toList());
                        futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                        // The list is reused for the next batch; this works because the filtered
                        // lists above were already collected, and would break if the filtering
                        // were made lazy.
                        list.clear();
                    }
                    i++;
                }
                // Submits the leftover ids when the count is not a multiple of 16; with exactly 32
                // ids the list is empty here and no extra task is made.
                if (!CollectionUtils.isEmpty(list)) {
                    List<Long> oneThreadList = list;
                    List<UgRoleDim> oneThreadPreList =
                            preList.stream()
                                    .filter(x -> oneThreadList.contains(x.getDimId()))
                                    .collect(Collectors.toList());
                    List<UgRoleDim> oneThreadAfterList =
                            afterList.stream()
                                    .filter(x -> oneThreadList.contains(x.getDimId()))
                                    .collect(Collectors.toList());
                    futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                }
                // Blocks on each future in submission order; all batches of a type are read back
                // before the next type's batches are submitted.
                if (!CollectionUtils.isEmpty(futureList)) {
                    for (Future<Map<String, List<UgRoleDim>>> future : futureList) {
                        try {
                            Map<String, List<UgRoleDim>> futureMap = future.get();
                            List<UgRoleDim> futureDel = futureMap.get("del");
                            List<UgRoleDim> futureAdd = futureMap.get("add");
                            List<UgRoleDim> futureUpdate = futureMap.get("update");
                            del.addAll(futureDel);
                            add.addAll(futureAdd);
                            update.addAll(futureUpdate);
                        } catch (Exception e) {
                            log.error("UsrGrpRole.logCompareMutiThread --> error, preList:{}, afterList:{}",
                                    preList, afterList, e);
                            // Task failures arrive as ExecutionException; the message is rewrapped
                            // here and again by the outer catch.
                            throw new KDBizException(new ErrorCode("0", e.getMessage()));
                        }
                    }
                }
            }
            return map;
        } catch (Exception e) {
            log.error("UsrGrpRole.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}",
                    preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }


    /**
     * Defers logCompare to a pool thread, logging and rethrowing any failure as KDBizException so
     * future.get reports it.
     */
    private static Callable<Map<String, List<UgRoleDim>>> diff(List<UgRoleDim> preList,
                                                               List<UgRoleDim> afterList) {
        return new Callable<Map<String, List<UgRoleDim>>>() {
            @Override
            public Map<String, List<UgRoleDim>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception ex) {
                    log.error("UsrGrpRole.diff --> error, preList:{}, afterList:{}",
                            preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }
        };
    }


    /**
     * del and add come from ListUtil.removeAll with the list order swapped between the two calls;
     * update is always a fresh empty list, so changes appear only as del or add entries.
     */
    public static Map<String, List<UgRoleDim>> logCompare(List<UgRoleDim> preList,
                                                          List<UgRoleDim> afterList) {
        // del, add, update
        Map<String, List<UgRoleDim>> map = new HashMap<>(3);
        List<UgRoleDim> delList = ListUtil.removeAll(preList, afterList);
        List<UgRoleDim> addList = ListUtil.removeAll(afterList, preList);
        map.put("del", delList);
        map.put("add", addList);
        map.put("update", new LinkedList<>());
        return map;
    }

    /**
     * Equality uses usrGrpId, roleId, dimId, includeSub, dimType, starttime and endtime. Example:
     * two rows for the same group, role and dimension that differ only in usrGrpName or roleName
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UgRoleDim ugRoleDim = (UgRoleDim) o;
        return Objects.equals(usrGrpId, ugRoleDim.usrGrpId) &&
                Objects.equals(roleId, ugRoleDim.roleId) &&
                Objects.equals(dimId, ugRoleDim.dimId) &&
                Objects.equals(includeSub, ugRoleDim.includeSub) &&
                Objects.equals(dimType, ugRoleDim.dimType) &&
                Objects.equals(starttime, ugRoleDim.starttime) &&
                Objects.equals(endtime, ugRoleDim.endtime);
    }

    /**
     * Built from the same seven fields as equals, so equal rows hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId, roleId, dimId, includeSub, dimType, starttime, endtime);
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    public String getIncludeSubDesc() {
        return includeSubDesc;
    }

    public void setIncludeSubDesc(String includeSubDesc) {
        this.includeSubDesc = includeSubDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }
}
