/*
 * Names the bill lists of the business-role log detail page for PermLogPlugin: role, bcperm,
 * disperm and dimrange, followed by the affected users.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * description: 业务角色日志详情层页面
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogBizRolePlugin extends PermLogPlugin {

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(this.getControl("role"));
        billLists.add(this.getControl("bcperm"));
        billLists.add(this.getControl("disperm"));
        billLists.add(this.getControl("dimrange"));
        billLists.add(this.getControl("users"));
        return billLists;
    }
}
