/*
 * Limits the common-role batch-append log page to two bill lists: the appended function
 * permissions and the affected users.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * description: 通用角色批量追加功能权限层页面
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogCommonRoleBatchAppendPlugin extends PermLogPlugin {

    @Override
    public List<BillList> getBillList() {
        List<BillList> billList = new ArrayList<>(8);
        billList.add(this.getControl("function"));
        billList.add(this.getControl("users"));
        return billList;
    }
}
