/*
 * Supplies the dimug and users controls, in that order, as the bill lists PermLogPlugin works on,
 * and keeps the inherited field mapping.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * 添加用户组维度角色
 */
public class PermLogRoleDimUgPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl("dimug"));
        billLists.add(getControl("users"));
        return billLists;
    }
}
