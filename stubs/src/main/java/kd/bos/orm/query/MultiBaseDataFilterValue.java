// Stand-in for the host platform's MultiBaseDataFilterValue: a filter value naming the referenced entity.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {
    private final String baseDataName;
    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, Object value) {
        this.baseDataName = baseDataName;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public Object getValue() {
        return value;
    }
}
