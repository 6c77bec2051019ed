// Stand-in for the host platform's GroupbyDataSet: groups rows by fields and computes aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Expr;

public class GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String fn, String field, String alias) {
        aggs.add(new String[] {fn, field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public DataSet finish() {
        RowMeta m = src.getRowMeta();
        int[] kidx = new int[keys.length];
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            kidx[i] = m.getFieldIndex(keys[i]);
            fields[i] = m.getField(kidx[i]);
        }
        for (int i = 0; i < aggs.size(); i++) {
            String[] a = aggs.get(i);
            fields[keys.length + i] = new Field(a[2], a[0].equals("count") ? DataType.LongType
                    : a[0].equals("sum") ? DataType.BigDecimalType : m.getField(a[1]).getDataType());
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : src.rest()) {
            Object[] k = new Object[keys.length];
            for (int i = 0; i < k.length; i++) {
                k[i] = r[kidx[i]];
            }
            Object[] g = groups.computeIfAbsent(DataSet.key(k), x -> {
                Object[] v = new Object[fields.length];
                System.arraycopy(k, 0, v, 0, k.length);
                return v;
            });
            for (int i = 0; i < aggs.size(); i++) {
                String[] a = aggs.get(i);
                int at = keys.length + i;
                Object v = a[1] == null ? null : r[m.getFieldIndex(a[1])];
                switch (a[0]) {
                    case "count":
                        g[at] = g[at] == null ? 1L : (Long) g[at] + 1;
                        break;
                    case "sum":
                        g[at] = (g[at] == null ? java.math.BigDecimal.ZERO : (java.math.BigDecimal) g[at])
                                .add(v == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(v.toString()));
                        break;
                    case "max":
                        g[at] = g[at] == null || (v != null && Expr.compare(v, g[at]) > 0) ? v : g[at];
                        break;
                    default:
                        g[at] = g[at] == null || (v != null && Expr.compare(v, g[at]) < 0) ? v : g[at];
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
