// Stand-in for the host platform's GetFilterFieldsParameter: which fields of an entity type a
// filter grid lists, with extra compare types per field.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.CompareType;

public class GetFilterFieldsParameter {

    private final IDataEntityType dataEntityType;
    private boolean needMulBasedataField;
    private final Map<String, Set<CompareType>> customCompareTypes = new HashMap<>();

    public GetFilterFieldsParameter(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() { return dataEntityType; }
    public boolean isNeedMulBasedataField() { return needMulBasedataField; }
    public void setNeedMulBasedataField(boolean needMulBasedataField) { this.needMulBasedataField = needMulBasedataField; }
    public Map<String, Set<CompareType>> getCustomCompareTypes() { return customCompareTypes; }

    public void addCustomCompareTypes(String fieldKey, CompareType compareType) {
        customCompareTypes.computeIfAbsent(fieldKey, k -> new java.util.LinkedHashSet<>()).add(compareType);
    }

    /** No product compatibility mode here. */
    public boolean isbCompatibleProductMode() {
        return false;
    }
}
