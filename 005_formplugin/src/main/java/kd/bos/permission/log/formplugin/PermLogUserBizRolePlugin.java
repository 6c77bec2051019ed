/*
 * Gives PermLogPlugin one bill list, the bizrole control, and keeps the inherited
 * field-to-parameter mapping unchanged.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * 添加业务角色用户
 */
public class PermLogUserBizRolePlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl("bizrole"));
        return billLists;
    }
}
