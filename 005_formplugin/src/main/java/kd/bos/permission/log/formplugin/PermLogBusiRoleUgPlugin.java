/*
 * Adapts PermLogPlugin to the business-role shared-object log page. It pairs the page's model
 * fields with show-parameter keys and returns only the busiroleug list and the users list.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;

/**
 * description: 业务角色共享对象
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogBusiRoleUgPlugin extends PermLogPlugin {

    @Override
    public Map<String, String> getFieldAndKey() {
        // Keys are model fields and values are parameter names, e.g. busirolenum takes itemNumber
        // and busirolename takes itemName.
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid", "number");
        modelNameAndCustomParam.put("eventtype", "type");
        modelNameAndCustomParam.put("operationtime", "operTime");
        modelNameAndCustomParam.put("busirolenum", "itemNumber");
        modelNameAndCustomParam.put("busirolename", "itemName");
        return modelNameAndCustomParam;
    }

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(this.getControl("busiroleug"));
        billLists.add(this.getControl("users"));
        return billLists;
    }
}
