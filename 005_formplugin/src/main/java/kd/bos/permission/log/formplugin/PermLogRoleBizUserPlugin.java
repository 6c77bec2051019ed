/*
 * Gives the inherited PermLogPlugin a single bill list, the bizuser control, and keeps the
 * inherited field-to-parameter mapping unchanged.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * 业务角色日志与业务用户有关的主从关系
 */
public class PermLogRoleBizUserPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(getControl("bizuser"));
        return billLists;
    }
}
