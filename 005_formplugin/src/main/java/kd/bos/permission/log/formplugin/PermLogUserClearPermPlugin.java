/*
 * Gives PermLogPlugin the users control as its only bill list. The field-to-parameter map comes
 * from PermLogCommUtil, so it changes together with the other plugins that share that map.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;

/**
 * 清除用户权限日志
 */
public class PermLogUserClearPermPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl("users"));
        return billLists;
    }

    @Override
    public Map<String, String> getFieldAndKey() {
        return PermLogCommUtil.getFieldAndKey();
    }
}
