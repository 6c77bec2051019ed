/*
 * Carries a page number and page size; both default to 0 when unset, and nothing here checks their
 * range or whether pages count from 0 or 1.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 分页请求
 */
public class PermPageReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNo;
    private int pageSize;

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
}
