/*
 * Gives PermLogPlugin the copytar control as its only bill list, along with its own
 * field-to-parameter map.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;

/**
 * 复制授权日志
 */
public class PermLogUserCopyTarPlugin extends PermLogPlugin {
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(getControl("copytar"));
        return billLists;
    }

    /**
     * Values are the aliases the query list sends as custom params. eventid reads number,
     * eventtype reads type, and operationtime reads operTime. usernum takes itemNumber and
     * fromuser takes itemName.
     */
    @Override
    public Map<String, String> getFieldAndKey() {
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid","number");
        modelNameAndCustomParam.put("eventtype","type");
        modelNameAndCustomParam.put("usernum","itemNumber");
        modelNameAndCustomParam.put("fromuser", "itemName");
        modelNameAndCustomParam.put("operationtime", "operTime");
        return modelNameAndCustomParam;
    }
}
