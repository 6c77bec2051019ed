// Stand-in for the host platform's JoinDataSet: join of two DataSets on equal fields, then select/finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] anyOrder;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        anyOrder = null;
        return this;
    }

    public JoinDataSet selectLeftFields(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    /** Fields taken from whichever side has them (the left one first). */
    public JoinDataSet select(String... fields) {
        List<String> l = new ArrayList<>(), r = new ArrayList<>();
        for (String f : fields) {
            (left.getRowMeta().getFieldIndex(DataSet.alias(f)[0], false) >= 0 ? l : r).add(f);
        }
        select(l.toArray(new String[0]), r.toArray(new String[0]));
        anyOrder = fields;
        return this;
    }

    private List<Object> key(RowMeta m, Object[] r, int side) {
        Object[] k = new Object[on.size()];
        for (int i = 0; i < k.length; i++) {
            k[i] = r[m.getFieldIndex(on.get(i)[side])];
        }
        return DataSet.key(k);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        int n = lf.length + rf.length;
        Field[] fields = new Field[n];
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            boolean l = i < lf.length;
            RowMeta m = l ? lm : rm;
            String item = l ? lf[i] : rf[i - lf.length];
            String[] a = DataSet.alias(item);
            idx[i] = m.getFieldIndex(a[0]);
            // A field selected as it is ("role.id") keeps the name it has on its side.
            String name = item.trim().equals(a[0]) && m.getField(idx[i]).getName().equalsIgnoreCase(a[0]) ? m.getField(idx[i]).getName() : a[1];
            fields[i] = new Field(name, m.getField(idx[i]).getDataType());
        }
        List<Object[]> rrows = right.rest();
        Map<List<Object>, List<Integer>> byKey = new HashMap<>();
        for (int j = 0; j < rrows.size(); j++) {
            List<Object> k = key(rm, rrows.get(j), 1);
            if (!k.contains(null)) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (Object[] lr : left.rest()) {
            List<Integer> match = type == JoinType.CROSS ? null : byKey.get(key(lm, lr, 0));
            if (type == JoinType.CROSS) {
                match = new ArrayList<>();
                for (int j = 0; j < rrows.size(); j++) {
                    match.add(j);
                }
            }
            if (match == null || match.isEmpty()) {
                if (type == JoinType.LEFT || type == JoinType.FULL) {
                    out.add(row(lr, null, lf.length, idx));
                }
                continue;
            }
            for (int j : match) {
                used.add(j);
                out.add(row(lr, rrows.get(j), lf.length, idx));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!used.contains(j)) {
                    out.add(row(null, rrows.get(j), lf.length, idx));
                }
            }
        }
        DataSet result = new DataSet(new RowMeta(fields), out);
        if (anyOrder != null) {
            String[] names = new String[anyOrder.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = DataSet.alias(anyOrder[i])[1];
            }
            return result.select(names);
        }
        return result;
    }

    private static Object[] row(Object[] l, Object[] r, int nl, int[] idx) {
        Object[] v = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Object[] src = i < nl ? l : r;
            v[i] = src == null ? null : src[idx[i]];
        }
        return v;
    }
}
