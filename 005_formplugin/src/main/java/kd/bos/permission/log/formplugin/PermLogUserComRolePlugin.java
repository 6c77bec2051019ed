/*
 * Gives PermLogPlugin the dimdis and comrole controls as its bill lists, in that order. The
 * field-to-parameter map is the shared one from PermLogCommUtil, the same map the clear-permission
 * and deny-function plugins use.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;

/**
 * 用户通用角色日志
 */
public class PermLogUserComRolePlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(getControl("dimdis"));
        billLists.add(getControl("comrole"));
        return billLists;
    }
    @Override
    public Map<String, String> getFieldAndKey() { 
        return PermLogCommUtil.getFieldAndKey(); 
    } 
}
