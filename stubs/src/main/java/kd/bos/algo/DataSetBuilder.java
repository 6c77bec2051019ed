// Stand-in for the host platform's DataSetBuilder: collects rows for a RowMeta, then builds a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] v = new Object[meta.getFieldCount()];
        System.arraycopy(values, 0, v, 0, Math.min(values.length, v.length));
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
