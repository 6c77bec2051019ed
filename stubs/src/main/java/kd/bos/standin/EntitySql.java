// Launcher support (not a host class): turns an entity query (selected property paths "a, b.c as x",
// QFilters, order by) into one SQL statement over the entity map's tables: references and entries become
// LEFT JOINs, multi-language fields read the request language's row of the _l table.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class EntitySql implements QFilter.ColumnResolver {
    private final EntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final List<Object> joinParams = new ArrayList<>();
    private int n;
    private String lastType;
    private IDataEntityProperty lastProp;

    public EntitySql(EntityType root) {
        this.root = root;
        aliases.put("", "t0");
    }

    private static JSONObject st(EntityType t) {
        JSONObject s = EntityMap.storage(t);
        if (s.getString("table") == null) {
            throw new IllegalArgumentException("entity " + t.getName() + " has no table: it is not in any schema/entities.json");
        }
        return s;
    }

    private String join(String key, String sql) {
        String a = aliases.get(key);
        if (a == null) {
            a = "j" + (++n);
            aliases.put(key, a);
            joins.append(" LEFT JOIN ").append(sql.replace("{a}", a));
        }
        return a;
    }

    @Override
    public String column(String path) {
        lastProp = null;
        if (path.trim().matches("-?\\d+(\\.\\d+)?|'[^']*'")) {
            lastType = null;
            return path.trim();
        }
        java.util.regex.Matcher agg = java.util.regex.Pattern.compile("(?i)(count|sum|max|min|avg)\\((distinct\\s+)?(.+)\\)").matcher(path.trim());
        if (agg.matches()) {
            // an aggregate of a field (or of every row: count(*))
            String inner = agg.group(3).trim().equals("*") ? "*" : column(agg.group(3));
            lastType = null;
            return agg.group(1) + "(" + (agg.group(2) == null ? "" : "DISTINCT ") + inner + ")";
        }
        String[] seg = path.trim().split("\\.");
        if (root.getProperty(seg[0]) == null) {
            String inEntry = entryPath(root, seg[0]);
            if (inEntry != null) {
                seg = (inEntry + path.trim().substring(seg[0].length())).split("\\.");
            }
        }
        EntityType type = root;
        String alias = "t0";
        String key = "";
        for (int i = 0; i < seg.length; i++) {
            String s = seg[i];
            boolean last = i == seg.length - 1;
            IDataEntityProperty p = type.getProperty(s);
            if (p == null && s.endsWith("_id") && type.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp && last) {
                return typed(st(type).getString("table"), alias, type.getProperty(s.substring(0, s.length() - 3)).getAlias());
            }
            if (p == null) {
                if (type == root && i == 0 && EntityMap.exists(s) && seg.length > 1) {
                    continue;
                }
                if (last && EntityMap.hasColumn(st(type).getString("table"), s)) {
                    return typed(st(type).getString("table"), alias, s);
                }
                throw new IllegalArgumentException("property " + s + " of " + path + " is not in entity " + type.getName());
            }
            key = key + "." + s;
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                String parentPk = alias + "." + st(type).getString("pk");
                alias = join(key, st(et).getString("table") + " {a} ON {a}." + st(et).getString("fk") + " = " + parentPk);
                type = et;
                if (last) {
                    return typed(st(et).getString("table"), alias, st(et).getString("pk"));
                }
                continue;
            }
            if (p instanceof MulBasedataProp) {
                MulBasedataProp m = (MulBasedataProp) p;
                String ma = join(key, m.getTable() + " {a} ON {a}." + m.getFk() + " = " + alias + "." + st(type).getString("pk"));
                if (last || (i == seg.length - 2 && (seg[i + 1].equals("id") || seg[i + 1].equals("fbasedataid")))) {
                    return typed(m.getTable(), ma, m.getColumn());
                }
                EntityType rt = EntityMap.type(m.getBaseEntityId());
                alias = join(key + "#ref", st(rt).getString("table") + " {a} ON {a}." + st(rt).getString("pk") + " = " + ma + "." + m.getColumn());
                type = rt;
                if (seg[i + 1].equals("fbasedataid")) {
                    i++;
                    key = key + ".fbasedataid";
                }
                continue;
            }
            if (p instanceof BasedataProp) {
                if (last || seg[i + 1].equals("id")) {
                    return typed(st(type).getString("table"), alias, p.getAlias());
                }
                EntityType rt = EntityMap.type(((BasedataProp) p).getBaseEntityId());
                alias = join(key, st(rt).getString("table") + " {a} ON {a}." + st(rt).getString("pk") + " = " + alias + "." + p.getAlias());
                type = rt;
                continue;
            }
            if (st(type).getJSONArray("multilang").contains(s)) {
                String table = st(type).getString("table");
                String la = join(key + "#l", table + "_l {a} ON {a}.fid = " + alias + "." + st(type).getString("pk")
                        + " AND {a}.flocaleid = '" + RequestContext.get().getLang().name() + "'");
                typed(table + "_l", la, p.getAlias());
                return EntityMap.hasColumn(table, p.getAlias()) ? "COALESCE(" + la + "." + p.getAlias() + ", " + alias + "." + p.getAlias() + ")"
                        : la + "." + p.getAlias();
            }
            lastProp = p;
            return typed(st(type).getString("table"), alias, p.getAlias());
        }
        return typed(st(type).getString("table"), alias, st(type).getString("pk"));
    }

    /** Whether the path last given to column() is a check box (a Boolean field): its values read as Boolean. */
    public boolean lastIsCheckBox() {
        return lastProp != null && lastProp.getPropertyType() == Boolean.class;
    }

    /** "entry.field" (or "entry.subentry.field") for a field named without its entry; null if none. */
    private static String entryPath(EntityType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                if (et.getProperty(name) != null && !name.equals("id") && !name.equals("seq")) {
                    return p.getName() + "." + name;
                }
                String sub = entryPath(et, name);
                if (sub != null) {
                    return p.getName() + "." + sub;
                }
            }
        }
        return null;
    }

    private String typed(String table, String alias, String column) {
        lastType = EntityMap.columns(table).get(column.toLowerCase());
        return alias + "." + column;
    }

    /** Numbers compared with a text column go as text, numeric text compared with a number column as a number. */
    @Override
    public Object param(Object value) {
        String t = lastType == null ? "" : lastType;
        if (value instanceof Number && (t.contains("CHAR") || t.contains("CLOB"))) {
            return value.toString();
        }
        if (value instanceof String && (t.equals("BIGINT") || t.equals("INTEGER")) && ((String) value).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) value).trim());
        }
        return value;
    }

    /** The FROM clause with the joins made so far. */
    public String from() {
        return st(root).getString("table") + " t0" + joins;
    }

    /** WHERE clause (or "") for the filters; values go to params. */
    public String where(kd.bos.orm.query.QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this, params));
                }
            }
        }
        return sb.toString();
    }

    /** "a desc, b.c" -> SQL order by (or ""). */
    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(p[0]));
            if (p.length > 1) {
                sb.append(p[1].equalsIgnoreCase("desc") ? " DESC" : " ASC");
            }
        }
        return sb.toString();
    }

    /** Splits "a, b.c as x, d y, count(*) n" into {path, key} pairs ("*" or empty: every plain field of the root). */
    public static List<String[]> selectItems(EntityType type, String fields) {
        List<String[]> out = new ArrayList<>();
        if (fields == null || fields.isBlank() || fields.trim().equals("*")) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                    out.add(new String[] {p.getName(), p.getName()});
                }
            }
            return out;
        }
        for (String item : fields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (t.contains(")")) {
                // an aggregate, "count(distinct a) n": the key follows the closing parenthesis
                String key = t.substring(t.lastIndexOf(')') + 1).replaceFirst("(?i)^\\s*as\\s+", "").trim();
                out.add(new String[] {t.substring(0, t.lastIndexOf(')') + 1), key.isEmpty() ? t : key});
                continue;
            }
            String[] p = t.split("(?i)\\s+as\\s+|\\s+");
            out.add(new String[] {p[0], p.length > 1 ? p[p.length - 1] : p[0]});
        }
        return out;
    }
}
