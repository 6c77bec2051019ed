/*
 * Gives PermLogPlugin the dimrole and users controls as its bill lists, in that order, and its own
 * field-to-parameter map.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;

/**
 * 用户组添加维度角色
 */
public class PermLogUgDimRolePlugin extends PermLogPlugin {
    /**
     * Values are the aliases the query list sends as custom params. eventid reads number,
     * eventtype reads type, and operationtime reads operTime. The user group fields usrgrpnumber
     * and usrgrpname read itemNumber and itemName.
     */
    @Override
    public Map<String, String> getFieldAndKey() {
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid","number");
        modelNameAndCustomParam.put("eventtype","type");
        modelNameAndCustomParam.put("operationtime","operTime");
        modelNameAndCustomParam.put("usrgrpnumber","itemNumber");
        modelNameAndCustomParam.put("usrgrpname", "itemName");
        return modelNameAndCustomParam;
    }

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(2);
        billLists.add(getControl("dimrole"));
        billLists.add(getControl("users"));
        return billLists;
    }
}
