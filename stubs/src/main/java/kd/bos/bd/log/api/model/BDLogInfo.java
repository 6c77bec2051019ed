// Stand-in for the host platform's BDLogInfo: log rows of a base-data log kind (field → value maps), to be written by BDLogHelper.
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {
    private String type;
    private List<Map<String, Object>> rows;
    private boolean async;
    public BDLogInfo(String type, List<Map<String, Object>> rows, boolean async) { this.type = type; this.rows = rows; this.async = async; }
    public String getType() { return type; }
    public List<Map<String, Object>> getRows() { return rows; }
}
