// Stand-in for the host platform's DataSet: an in-memory row set (rows materialised on creation) with a
// read cursor; each operation works on the rows not yet read and returns a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.standin.Expr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet (the stand-ins' own access). */
    public List<Object[]> rows() {
        return rest();
    }

    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    private Object value(Object[] r, String name) {
        return r[meta.getFieldIndex(name)];
    }

    public DataSet filter(String expr) {
        Expr.Node n = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.truth(n.eval(f -> value(r, f)))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    /** Splits "expr [as] alias" into {expr, alias}. */
    static String[] alias(String item) {
        String t = item.trim();
        String[] parts = t.split("(?i)\\s+as\\s+");
        if (parts.length == 2) {
            return new String[] {parts[0].trim(), parts[1].trim()};
        }
        int sp = t.lastIndexOf(' ');
        if (sp > 0 && t.substring(sp + 1).matches("\\w+") && !t.endsWith(")") && !t.substring(0, sp).trim().matches(".*(?i)(and|or|not|in|is|null)$")
                && !t.substring(0, sp).trim().endsWith("=")) {
            return new String[] {t.substring(0, sp).trim(), t.substring(sp + 1)};
        }
        // a field keeps its full name ("org.id"), so "org.id" and "role.id" stay apart; RowMeta also finds it by "id"
        return new String[] {t, t};
    }

    /** New rows computed from "expr [as alias]" items. */
    public DataSet select(String... items) {
        if (items.length == 1 && items[0].indexOf(',') > 0) {
            items = items[0].split(",(?=(?:[^()]*\\([^()]*\\))*[^()]*$)");
        }
        int n = items.length;
        Expr.Node[] nodes = new Expr.Node[n];
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String[] a = alias(items[i]);
            nodes[i] = Expr.parse(a[0]);
            int idx = Expr.fieldName(a[0]) == null ? -1 : meta.getFieldIndex(a[0], false);
            fields[i] = new Field(a[1], idx >= 0 ? meta.getField(idx).getDataType() : DataType.AnyType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = nodes[i].eval(f -> value(r, f));
            }
            out.add(v);
        }
        for (int i = 0; i < n; i++) {
            if (fields[i].getDataType() == DataType.AnyType && !out.isEmpty()) {
                fields[i] = new Field(fields[i].getName(), DataType.of(out.get(0)[i]));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String> items = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            items.add(f);
        }
        for (int i = 0; i < exprs.length; i++) {
            items.add(exprs[i] + " as " + aliases[i]);
        }
        return select(items.toArray(new String[0]));
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new java.util.HashSet<>();
        for (String n : names) {
            drop.add(n.toLowerCase());
        }
        List<String> keep = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            if (!drop.contains(f.toLowerCase())) {
                keep.add(f);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] p = item.trim().split("\\s+");
            int idx = meta.getFieldIndex(p[0]);
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(key(r), r);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    /** Row values as a key where numbers compare by value (1 == 1L). */
    static List<Object> key(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object v : r) {
            k.add(v instanceof Number ? new java.math.BigDecimal(v.toString()).stripTrailingZeros() : v);
        }
        return k;
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            for (Object[] r : o.rest()) {
                Object[] v = new Object[meta.getFieldCount()];
                System.arraycopy(r, 0, v, 0, Math.min(r.length, v.length));
                out.add(v);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rest().subList(0, Math.min(n, rest().size()))));
    }

    public DataSet limit(int start, int n) {
        List<Object[]> r = rest();
        int s = Math.min(start, r.size());
        return new DataSet(meta, new ArrayList<>(r.subList(s, Math.min(r.size(), s + n))));
    }

    public int count(String field, boolean distinct) {
        List<Object[]> r = rest();
        if (!distinct) {
            return r.size();
        }
        int idx = meta.getFieldIndex(field);
        Set<Object> s = new LinkedHashSet<>();
        for (Object[] v : r) {
            s.add(v[idx]);
        }
        return s.size();
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    /** This DataSet as a lookup table keyed by one field (see hashJoin). */
    public HashTable toHashTable(String keyField) {
        return new HashTable(copy(), keyField);
    }

    /** Inner join with a lookup table: leftField = the table's key; rightFields are taken from it. */
    public JoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields) {
        return join(table.data, JoinType.INNER).on(leftField, table.keyField).select(getRowMeta().getFieldNames(), rightFields);
    }

    /** A DataSet keyed by one field, for hashJoin. */
    public static class HashTable {
        final DataSet data;
        final String keyField;

        HashTable(DataSet data, String keyField) {
            this.data = data;
            this.keyField = keyField;
        }
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    /** One DataSet per distinct value of the given fields, in first-seen order. */
    public DataSet[] splitByGroup(String[] fields) {
        int[] idx = Arrays.stream(fields).mapToInt(meta::getFieldIndex).toArray();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            Object[] k = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                k[i] = r[idx[i]];
            }
            groups.computeIfAbsent(key(k), x -> new ArrayList<>()).add(r);
        }
        return groups.values().stream().map(g -> new DataSet(meta, g)).toArray(DataSet[]::new);
    }
}
