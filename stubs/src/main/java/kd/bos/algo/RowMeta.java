// Stand-in for the host platform's RowMeta: the ordered fields of a DataSet; names match case-insensitively.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
        // a dotted name ("org.id") also answers to its last part ("id") when no field has that name
        for (int i = 0; i < fields.length; i++) {
            String n = fields[i].getName().toLowerCase();
            if (n.indexOf('.') > 0) {
                index.putIfAbsent(n.substring(n.lastIndexOf('.') + 1), i);
            }
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(fields(names, types));
    }

    private static Field[] fields(String[] names, DataType[] types) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(names[i], types[i]);
        }
        return f;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] n = new String[fields.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = fields[i].getName();
        }
        return n;
    }

    /** Index of the field (case-insensitive; "a.b" also matches a field named "b"); -1 if absent. */
    public int getFieldIndex(String name, boolean mustExist) {
        Integer i = index.get(name.toLowerCase());
        if (i == null && name.indexOf('.') > 0) {
            i = index.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        }
        if (i == null && mustExist) {
            throw new IllegalArgumentException("field not found: " + name + " in " + String.join(",", getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
