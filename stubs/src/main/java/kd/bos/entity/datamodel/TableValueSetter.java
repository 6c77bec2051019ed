// Stand-in for the host platform's TableValueSetter: rows of values for a batch of new entry rows, given
// field by field (addField with a column of values) or row by row (addRow in the fields' order).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(values);
    }

    public void addRow(Object... values) { rows.add(values); }

    public List<String> getFields() { return fields; }

    public int getCount() {
        int n = rows.size();
        for (Object[] c : columns) {
            n = Math.max(n, c.length);
        }
        return n;
    }

    /** The value of field number f in row r (row values win over column values). */
    public Object getValue(int f, int r) {
        if (r < rows.size() && f < rows.get(r).length) {
            return rows.get(r)[f];
        }
        Object[] c = columns.get(f);
        return r < c.length ? c[r] : null;
    }

    @Override
    public String toString() { return fields + " x " + getCount() + (rows.isEmpty() ? "" : " " + Arrays.deepToString(rows.toArray())); }
}
