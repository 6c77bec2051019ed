/*
 * Gives PermLogPlugin the difflist and users controls as its bill lists, in that order, and its
 * own field-to-parameter map for this detail form.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;

/**
 * 用户组添加业务角色
 */
public class PermLogUgBusiRolePlugin extends PermLogPlugin{
    /**
     * Map values are the custom-parameter aliases the query list passes when it opens a detail
     * form. For example, eventid takes the value sent as number (the log fnumber), not eventId.
     * opitemnum and opitemname take itemNumber and itemName.
     */
    @Override
    public Map<String, String> getFieldAndKey() {
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid","number");
        modelNameAndCustomParam.put("eventtype","type");
        modelNameAndCustomParam.put("operationtime","operTime");
        modelNameAndCustomParam.put("opitemnum","itemNumber");
        modelNameAndCustomParam.put("opitemname", "itemName");
        return modelNameAndCustomParam;
    }

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl("difflist"));
        billLists.add(getControl("users"));
        return billLists;
    }
}
