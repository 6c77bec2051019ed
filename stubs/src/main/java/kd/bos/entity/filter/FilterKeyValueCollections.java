// Stand-in for the host platform's FilterKeyValueCollections: the values of a list's fast filter,
// one map per filter item ("FieldName" → field keys, "Value" → values).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {

    private final List<Map<String, List<Object>>> values = new ArrayList<>();

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }

    public void add(Map<String, List<Object>> item) {
        values.add(item);
    }
}
