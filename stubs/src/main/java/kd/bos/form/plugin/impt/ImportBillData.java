// Stand-in for the host platform's ImportBillData: one record of an import file, as JSON.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private JSONObject data;
    public ImportBillData(JSONObject data) { this.data = data; }
    public JSONObject getData() { return data; }
}
