/*
 * Serializable holder for one page of common roles with its paging numbers. The three ints start
 * at 0 and the list at null; nothing here checks that rows agrees with pageSize or totalCount, so
 * the caller that fills it must keep them consistent.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.ComRole;

/**
 * 通用角色分页列表
 */
public class GetComRolePageListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNo;
    private int pageSize;
    private int totalCount;
    private List<ComRole> rows;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<ComRole> getRows() {
        return rows;
    }

    public void setRows(List<ComRole> rows) {
        this.rows = rows;
    }
}
