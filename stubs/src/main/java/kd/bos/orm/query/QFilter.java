// Stand-in for the host platform's QFilter: a condition tree (property, compare operator, value, plus
// and/or nests) turned into SQL with parameters by the query stand-ins, serialisable as JSON.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String EXPR = "#expr";

    /** One and/or branch of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter written as an expression over property names, with '?' parameters: of("number = ?", n). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, EXPR, params == null ? new Object[0] : params);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null");
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null");
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("and", f));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("or", f));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public void clearNests() {
        nests = new ArrayList<>();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    /** Rebuilds the tree with each single condition replaced by what f returns for it. */
    public QFilter trans(Function<QFilter, QFilter> f) {
        QFilter root = f.apply(new QFilter(property, cp, value));
        QFilter out = root == null ? null : root.copy();
        for (QFilterNest n : nests) {
            QFilter t = n.filter.trans(f);
            if (out == null) {
                out = t;
            } else if (t != null) {
                out.nests.add(new QFilterNest(n.op, t));
            }
        }
        return out;
    }

    // ---- SQL ----
    /** Maps a property path ("number", "org.name", "entry.user.id") to a SQL column expression. */
    public interface ColumnResolver {
        String column(String property);

        /** The value as the column last returned by column() compares it (default: unchanged). */
        default Object param(Object value) {
            return value;
        }
    }

    /** The condition as SQL; values are appended to params. Nests are applied left to right. */
    public String toSql(ColumnResolver r, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(self(r, params)).append(')');
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.op.toUpperCase()).append(' ')
                    .append(n.filter.toSql(r, params)).append(')');
        }
        return sb.toString();
    }

    public static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private String self(ColumnResolver r, List<Object> params) {
        if (EXPR.equals(cp)) {
            return expr(r, params);
        }
        if ("1".equals(property) && value != null && "1".equals(String.valueOf(value))) {
            return "1=1";
        }
        String col = r.column(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> vs = values(value);
                if (vs.isEmpty()) {
                    return cp.equals("in") ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append(cp.equals("in") ? " IN (" : " NOT IN (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(r.param(sqlValue(vs.get(i))));
                }
                return sb.append(')').toString();
            }
            case "ftlike":
            case "like":
            case "not like": {
                String v = String.valueOf(value);
                if (cp.equals("ftlike") && !v.contains("%")) {
                    v = "%" + v + "%";
                }
                params.add(r.param(v));
                return col + (cp.equals("not like") ? " NOT LIKE ?" : " LIKE ?");
            }
            default: {
                String op = cp.equals("==") ? "=" : cp.equals("<>") ? "!=" : cp;
                if (value instanceof QEmptyValue) {
                    String c = "COALESCE(CAST(" + col + " AS VARCHAR), '')";
                    return op.equals("=") ? c + " IN ('', ' ', '0')" : c + " NOT IN ('', ' ', '0')";
                }
                if (value == null) {
                    return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
                }
                if (value instanceof Collection || value.getClass().isArray()) {
                    return new QFilter(property, op.equals("=") ? "in" : "not in", value).self(r, params);
                }
                params.add(r.param(sqlValue(value)));
                return col + " " + op + " ?";
            }
        }
    }

    /** QFilter.of: property names become columns, '?' take the params, quoted text stays. */
    private String expr(ColumnResolver r, List<Object> params) {
        Object[] ps = (Object[]) value;
        StringBuilder sb = new StringBuilder();
        String s = property;
        int p = 0, k = 0;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (c == '\'') {
                int e = s.indexOf('\'', p + 1);
                e = e < 0 ? s.length() - 1 : e;
                sb.append(s, p, e + 1);
                p = e + 1;
            } else if (c == '?') {
                params.add(sqlValue(ps[k++]));
                sb.append('?');
                p++;
            } else if (Character.isLetter(c) || c == '_') {
                int st = p;
                while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) {
                    p++;
                }
                String w = s.substring(st, p);
                boolean kw = Arrays.asList("and", "or", "not", "in", "is", "null", "like", "between").contains(w.toLowerCase());
                sb.append(kw ? w : r.column(w));
            } else {
                sb.append(c);
                p++;
            }
        }
        return sb.toString();
    }

    /** The condition as a DataSet filter expression (property names used as field names). */
    public String tryConvertToAlgoExpression() {
        List<Object> ps = new ArrayList<>();
        String sql = toSql(p -> p, ps);
        StringBuilder sb = new StringBuilder();
        int k = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?') {
                Object v = ps.get(k++);
                sb.append(v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- JSON ----
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        Object v = value instanceof QEmptyValue ? "#empty" : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        o.put("v", v);
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject j = new JSONObject();
                j.put("op", n.op);
                j.put("f", n.filter.toJson());
                a.add(j);
            }
            o.put("n", a);
        }
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = longs(o.get("v"));
        if ("#empty".equals(v)) {
            v = QEmptyValue.value;
        } else if (v instanceof JSONArray) {
            v = EXPR.equals(o.getString("cp")) ? ((JSONArray) v).toArray() : new ArrayList<>((JSONArray) v);
        }
        QFilter q = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray a = o.getJSONArray("n");
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                JSONObject j = a.getJSONObject(i);
                q.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("f"))));
            }
        }
        return q;
    }

    /** Whole numbers read back as Long (ids), also inside lists. */
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, longs(a.get(i)));
            }
        }
        return v;
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ');
        sb.append(value != null && value.getClass().isArray() ? values(value).toString() : String.valueOf(value));
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.op).append(' ').append(n.filter).append(')');
        }
        return sb.toString();
    }
}
