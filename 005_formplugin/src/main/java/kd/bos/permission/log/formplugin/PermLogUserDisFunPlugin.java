/*
 * Gives PermLogPlugin the dimdis control as its only bill list. The field-to-parameter map is the
 * shared one from PermLogCommUtil, so editing that utility also changes the mapping here.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;

/**
 * 功能点拒绝权限日志
 */
public class PermLogUserDisFunPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(getControl("dimdis"));
        return billLists;
    }
    @Override
    public Map<String, String> getFieldAndKey() {
        return PermLogCommUtil.getFieldAndKey();
    }
}
