/*
 * Gives PermLogPlugin one bill list, the dimuser control, and keeps the inherited
 * field-to-parameter mapping unchanged.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * 添加用户维度角色
 */
public class PermLogRoleDimUserPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl("dimuser"));
        return billLists;
    }
}
