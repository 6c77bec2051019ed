// Stand-in for the host platform's Row: one row of a DataSet, values read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Values;

public class Row {
    private final RowMeta meta;
    final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int i) {
        return Values.toStr(get(i));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Long getLong(int i) {
        return Values.toLong(get(i));
    }

    public Integer getInteger(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? null : v.intValue();
    }

    public Integer getInteger(int i) {
        Long v = Values.toLong(get(i));
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Boolean getBoolean(int i) {
        return Values.toBool(get(i));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(int i) {
        return Values.toDate(get(i));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
