// Stand-in for the host platform's BatchImportPlugin: imports records into the entity of the custom
// param "BillFormId": importData takes the rows of the custom param "importdata" (a JSON array of
// field → value objects; an entry's value is an array of such rows) and save stores each as a new record,
// answering per row {dindex, success, id}.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin extends AbstractFormPlugin {
    protected void importData() throws Throwable {
        Object rows = getView().getFormShowParameter().getCustomParam("importdata");
        List<ImportBillData> list = new ArrayList<>();
        if (rows != null) {
            JSONArray arr = JSON.parseArray(String.valueOf(rows));
            for (int i = 0; i < arr.size(); i++) {
                list.add(new ImportBillData(arr.getJSONObject(i)));
            }
        }
        ApiResult r = save(list, new ImportLogger());
        getView().showMessage("imported: " + JSON.toJSONString(r == null ? null : r.getData()));
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = getView().getFormShowParameter().getCustomParam("BillFormId");
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < rowdatas.size(); i++) {
            Map<String, Object> r = new HashMap<>();
            r.put("dindex", i);
            try {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                rowdatas.get(i).getData().forEach((k, v) -> setImported(o, k, v));
                SaveServiceHelper.save(new DynamicObject[] {o});
                r.put("success", Boolean.TRUE);
                r.put("id", String.valueOf(o.getPkValue()));
            } catch (RuntimeException e) {
                r.put("success", Boolean.FALSE);
                r.put("message", String.valueOf(e.getMessage()));
            }
            result.add(r);
        }
        return ApiResult.success(result);
    }

    /** A value of an imported record: an array on an entry becomes its rows. */
    private static void setImported(DynamicObject o, String key, Object v) {
        if (v instanceof JSONArray && o.getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.EntryProp) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
            for (Object r : (JSONArray) v) {
                DynamicObject row = rows.addNew();
                ((com.alibaba.fastjson.JSONObject) r).forEach((rk, rv) -> setImported(row, rk, rv));
            }
        } else {
            o.set(key, v);
        }
    }
}
