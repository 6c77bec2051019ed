// Launcher support (not a host class): reads and writes entities through the entity map on the embedded
// database - plain queries (QueryServiceHelper), whole objects with entries, multi-language values and
// multi-select references (BusinessDataServiceHelper), save and delete.
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Persist {
    private Persist() {}

    private static JSONObject st(EntityType t) {
        JSONObject s = EntityMap.storage(t);
        if (s.getString("table") == null) {
            throw new IllegalArgumentException("entity " + t.getName() + " has no table: it is not in any schema/entities.json");
        }
        return s;
    }

    // ---- plain queries ----
    private static String selectSql(MainEntityType type, String fields, QFilter[] filters, String orderBy, int top,
            List<String> keys, List<Object> params, java.util.Set<Integer> checkBoxes) {
        EntitySql q = new EntitySql(type);
        StringBuilder sel = new StringBuilder();
        for (String[] item : EntitySql.selectItems(type, fields)) {
            sel.append(sel.length() == 0 ? "" : ", ").append(q.column(item[0])).append(" AS c").append(keys.size());
            keys.add(item[1]);
            if (q.lastIsCheckBox()) {
                checkBoxes.add(keys.size() - 1);
            }
        }
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        return "SELECT " + sel + " FROM " + q.from() + where + order + (top > 0 ? " LIMIT " + top : "");
    }

    /** Rows of the selected paths; each row's keys are the paths (or their "as" aliases). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMap.type(entity);
        List<String> keys = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        java.util.Set<Integer> checkBoxes = new java.util.HashSet<>();
        String sql = selectSql(type, fields, filters, orderBy, top, keys, params, checkBoxes);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String k : keys) {
            rowType.registerSimpleProperty(k, Object.class, "");
        }
        List<Object[]> rows = Store.query(sql, params.toArray(), Store::rows);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < keys.size(); i++) {
                o.values().put(keys.get(i), checkBoxes.contains(i) ? Values.toBool(r[i]) : Values.fromJdbc(r[i]));
            }
            out.add(o);
        }
        return out;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMap.type(entity);
        List<String> keys = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        java.util.Set<Integer> checkBoxes = new java.util.HashSet<>();
        String sql = selectSql(type, fields, filters, orderBy, top, keys, params, checkBoxes);
        DataSet ds = Store.query(sql, params.toArray(), kd.bos.db.DB::toDataSet);
        kd.bos.algo.Field[] f = ds.getRowMeta().getFields();
        for (int i = 0; i < f.length; i++) {
            f[i] = new kd.bos.algo.Field(keys.get(i), checkBoxes.contains(i) ? kd.bos.algo.DataType.BooleanType : f[i].getDataType());
        }
        List<Object[]> rows = new ArrayList<>();
        ds.forEachRemaining(r -> {
            Object[] v = new Object[f.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = checkBoxes.contains(i) ? Values.toBool(r.get(i)) : r.get(i);
            }
            rows.add(v);
        });
        return new DataSet(new kd.bos.algo.RowMeta(f), rows);
    }

    /** Primary keys matching the filters, in order. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMap.type(entity);
        EntitySql q = new EntitySql(type);
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        String pk = "t0." + st(type).getString("pk");
        String sql = "SELECT " + pk + (order.isEmpty() ? "" : ", " + order.substring(10).replaceAll("(?i) (ASC|DESC)", ""))
                + " FROM " + q.from() + where + order + (top > 0 ? " LIMIT " + top : "");
        List<Object> out = new ArrayList<>();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Object[] r : Store.query(sql, params.toArray(), Store::rows)) {
            if (seen.add(r[0])) {
                out.add(r[0]);
            }
        }
        return out;
    }

    // ---- whole objects ----
    /** Loads the objects with these keys (in key order; missing ones left out). */
    public static List<DynamicObject> load(EntityType type, Collection<?> ids) {
        return load(type, ids, 1);
    }

    private static List<DynamicObject> load(EntityType type, Collection<?> ids, int refDepth) {
        List<DynamicObject> out = new ArrayList<>();
        if (ids.isEmpty()) {
            return out;
        }
        JSONObject s = st(type);
        Map<Object, DynamicObject> byId = new HashMap<>();
        if (EntityMap.columns(s.getString("table")).isEmpty()) {
            return out;
        }
        for (List<Object> chunk : chunks(ids)) {
            String sql = "SELECT * FROM " + s.getString("table") + " WHERE " + s.getString("pk") + " IN (" + marks(chunk.size()) + ")";
            for (DynamicObject o : readRows(type, sql, pkParams(type, chunk), refDepth)) {
                byId.put(key(o.getPkValue()), o);
            }
        }
        for (Object id : ids) {
            DynamicObject o = byId.get(key(id));
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    private static Object key(Object id) {
        return id == null ? null : id instanceof java.math.BigDecimal ? ((java.math.BigDecimal) id).toBigInteger().toString() : id.toString();
    }

    /** Keys as the primary key column compares them (text for a text key, numbers for a number key). */
    private static Object[] pkParams(EntityType type, List<Object> ids) {
        String t = EntityMap.columns(st(type).getString("table")).getOrDefault(st(type).getString("pk").toLowerCase(), "");
        Object[] out = new Object[ids.size()];
        for (int i = 0; i < out.length; i++) {
            Object id = ids.get(i);
            out[i] = t.contains("CHAR") && id != null ? id.toString()
                    : (t.contains("INT") && id instanceof String && ((String) id).trim().matches("-?\\d+")) ? Long.valueOf(((String) id).trim()) : id;
        }
        return out;
    }

    private static List<List<Object>> chunks(Collection<?> ids) {
        List<List<Object>> out = new ArrayList<>();
        List<Object> cur = new ArrayList<>();
        for (Object id : ids) {
            cur.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            if (cur.size() == 500) {
                out.add(cur);
                cur = new ArrayList<>();
            }
        }
        if (!cur.isEmpty()) {
            out.add(cur);
        }
        return out;
    }

    private static String marks(int n) {
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }

    /** Objects from the rows of the query, with multi-language values, entries and references filled in. */
    private static List<DynamicObject> readRows(EntityType type, String sql, Object[] params, int refDepth) {
        JSONObject s = st(type);
        List<DynamicObject> objs = Store.query(sql, params, rs -> {
            List<DynamicObject> l = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            java.util.Set<String> cols = new java.util.HashSet<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add(md.getColumnLabel(i).toLowerCase());
            }
            while (rs.next()) {
                l.add(readRow(type, rs, cols));
            }
            return l;
        });
        if (objs.isEmpty()) {
            return objs;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            byId.put(key(o.getPkValue()), o);
            o.getDataEntityState().setFromDatabase(true);
        }
        List<Object> ids = new ArrayList<>(byId.keySet());
        List<String> ml = s.getJSONArray("multilang").toJavaList(String.class);
        if (!ml.isEmpty() && EntityMap.columns(s.getString("table") + "_l").size() > 0) {
            for (List<Object> chunk : chunks(ids)) {
                Store.query("SELECT * FROM " + s.getString("table") + "_l WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray(), rs -> {
                    while (rs.next()) {
                        DynamicObject o = byId.get(key(Values.fromJdbc(rs.getObject("fid"))));
                        String lang = rs.getString("flocaleid");
                        for (String f : ml) {
                            IDataEntityProperty p = type.getProperty(f);
                            if (o != null && p != null && EntityMap.hasColumn(s.getString("table") + "_l", p.getAlias())) {
                                ((LocaleString) o.getLocaleString(f)).put(lang, Values.toStr(rs.getObject(p.getAlias())));
                            }
                        }
                    }
                    return null;
                });
            }
        }
        for (IDataEntityProperty p : refDepth > 0 ? type.getProperties() : new ArrayList<IDataEntityProperty>()) {
            if (p instanceof EntryProp && !EntityMap.columns(EntityMap.storage((EntityType) ((EntryProp) p).getItemType()).getString("table")).isEmpty()) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                JSONObject es = st(et);
                for (DynamicObject o : objs) {
                    o.getDynamicObjectCollection(p.getName()).clear();
                }
                for (List<Object> chunk : chunks(ids)) {
                    String seq = es.getString("seq");
                    String sql2 = "SELECT * FROM " + es.getString("table") + " WHERE " + es.getString("fk") + " IN (" + marks(chunk.size())
                            + ") ORDER BY " + (seq != null ? seq + ", " : "") + es.getString("pk");
                    for (DynamicObject row : readRows(et, sql2, chunk.toArray(), refDepth)) {
                        DynamicObject owner = byId.get(key(row.values().remove("#fk")));
                        if (owner != null) {
                            row.setParent(owner);
                            owner.getDynamicObjectCollection(p.getName()).add(row);
                        }
                    }
                }
            } else if (p instanceof MulBasedataProp && !EntityMap.columns(((MulBasedataProp) p).getTable()).isEmpty()) {
                MulBasedataProp m = (MulBasedataProp) p;
                for (List<Object> chunk : chunks(ids)) {
                    Store.query("SELECT * FROM " + m.getTable() + " WHERE " + m.getFk() + " IN (" + marks(chunk.size()) + ")", chunk.toArray(), rs -> {
                        while (rs.next()) {
                            DynamicObject o = byId.get(key(Values.fromJdbc(rs.getObject(m.getFk()))));
                            if (o != null) {
                                DynamicObject item = o.getDynamicObjectCollection(p.getName()).addNew();
                                item.values().put("pkid", Values.fromJdbc(rs.getObject("fpkid")));
                                item.values().put("fbasedataid", Values.fromJdbc(rs.getObject(m.getColumn())));
                            }
                        }
                        return null;
                    });
                }
            }
        }
        fillRefs(objs, refDepth);
        return objs;
    }

    private static DynamicObject readRow(EntityType type, ResultSet rs, java.util.Set<String> cols) throws java.sql.SQLException {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String col = p.getAlias();
            if (col == null || col.isEmpty() || !cols.contains(col.toLowerCase())) {
                continue;
            }
            Object v = Values.fromJdbc(rs.getObject(col));
            if (p.getPropertyType() == Boolean.class) {
                v = Values.toBool(v);
            } else if (p.getPropertyType() == String.class && v != null) {
                v = v.toString();
            }
            o.values().put(p.getName(), v);
            if (st(type).getJSONArray("multilang").contains(p.getName())) {
                LocaleString ls = new kd.bos.dataentity.entity.OrmLocaleValue();
                if (v != null && !v.toString().isBlank()) {
                    ls.put("zh_CN", v.toString());
                }
                o.values().put(p.getName(), ls);
            }
        }
        String fk = st(type).getString("fk");
        if (type.getParent() != null && cols.contains(fk.toLowerCase())) {
            o.values().put("#fk", Values.fromJdbc(rs.getObject(fk)));
        }
        return o;
    }

    /** Replaces reference ids by objects of the referenced entity (loaded one level deep). */
    private static void fillRefs(List<DynamicObject> objs, int refDepth) {
        Map<String, Map<Object, List<Object[]>>> want = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                Object v = o.values().get(p.getName());
                if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                    want.computeIfAbsent(((BasedataProp) p).getBaseEntityId(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(key(v), k -> new ArrayList<>()).add(new Object[] {o, p.getName()});
                } else if (p instanceof MulBasedataProp && v instanceof DynamicObjectCollection) {
                    for (DynamicObject item : (DynamicObjectCollection) v) {
                        Object id = item.values().get("fbasedataid");
                        if (id != null && !(id instanceof DynamicObject)) {
                            want.computeIfAbsent(((MulBasedataProp) p).getBaseEntityId(), k -> new LinkedHashMap<>())
                                    .computeIfAbsent(key(id), k -> new ArrayList<>()).add(new Object[] {item, "fbasedataid"});
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Map<Object, List<Object[]>>> e : want.entrySet()) {
            Map<Object, DynamicObject> found = new HashMap<>();
            boolean mapped = EntityMap.exists(e.getKey());
            if (mapped && refDepth > 0) {
                List<Object> ids = new ArrayList<>();
                for (Object id : e.getValue().keySet()) {
                    if (!isEmptyId(id)) {
                        ids.add(id);
                    }
                }
                for (DynamicObject r : load(EntityMap.type(e.getKey()), ids, refDepth - 1)) {
                    found.put(key(r.getPkValue()), r);
                }
            }
            for (Map.Entry<Object, List<Object[]>> w : e.getValue().entrySet()) {
                DynamicObject r = found.get(w.getKey());
                if (r == null && !isEmptyId(w.getKey())) {
                    Object[] first = w.getValue().get(0);
                    r = idOnly(e.getKey(), ((DynamicObject) first[0]).values().get((String) first[1])); // the id as stored, not its text key
                }
                for (Object[] at : w.getValue()) {
                    ((DynamicObject) at[0]).values().put((String) at[1], r);
                }
            }
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "0".equals(id.toString()) || id.toString().isBlank();
    }

    private static DynamicObject idOnly(String entity, Object id) {
        DynamicObjectType t = EntityMap.exists(entity) ? EntityMap.type(entity) : new DynamicObjectType(entity);
        DynamicObject r = new DynamicObject(t);
        r.values().put(t.getPrimaryKey() != null ? t.getPrimaryKey().getName() : "id", id);
        return r;
    }

    /** The object of a referenced entity with that id (loaded when mapped and present, else id only). */
    public static DynamicObject ref(String entity, Object id) {
        if (isEmptyId(id)) {
            return null;
        }
        if (EntityMap.exists(entity)) {
            List<DynamicObject> l = load(EntityMap.type(entity), java.util.Collections.singletonList(id), 0);
            if (!l.isEmpty()) {
                return l.get(0);
            }
        }
        return idOnly(entity, id);
    }

    // ---- save ----
    public static void save(DynamicObject o) {
        EntityType type = (EntityType) o.getDynamicObjectType();
        Object parentId = tree(type, o);
        saveRow(type, o, null);
        if (parentId != null) {
            JSONObject s = st(type);
            Store.update("UPDATE " + s.getString("table") + " SET " + type.getProperty("isleaf").getAlias() + " = '0' WHERE "
                    + s.getString("pk") + " = ?", new Object[] {parentId});
        }
    }

    /**
     * A tree base data (a "parent" field with level, longnumber, isleaf) is placed under its parent as the
     * platform's save does: level = parent's + 1, longnumber = parent's + "." + number, a new node is a leaf.
     * Returns the parent's id (to be marked not a leaf), else null.
     */
    private static Object tree(EntityType type, DynamicObject o) {
        IDataEntityProperty parent = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.ParentBasedataProp) {
                parent = p;
            }
        }
        if (parent == null || type.getProperty("level") == null || type.getProperty("longnumber") == null || type.getProperty("isleaf") == null) {
            return null;
        }
        DynamicObject p = o.get(parent.getName()) instanceof DynamicObject ? (DynamicObject) o.get(parent.getName()) : null;
        String number = o.getString("number");
        o.set("level", p == null ? 1 : p.getInt("level") + 1);
        o.set("longnumber", p == null ? number : p.getString("longnumber") + "." + number);
        if (isEmptyId(o.getPkValue()) || o.get("isleaf") == null || o.getString("isleaf").isBlank()) {
            o.set("isleaf", type.getProperty("isleaf").getPropertyType() == Boolean.class ? (Object) Boolean.TRUE : "1");
        }
        return p == null ? null : p.getPkValue();
    }

    private static Object newId(EntityType type) {
        long id = Store.nextIds(1)[0];
        return type.getPrimaryKey() instanceof kd.bos.entity.property.LongProp ? (Object) id : String.valueOf(id);
    }

    private static void saveRow(EntityType type, DynamicObject o, Object ownerId) {
        JSONObject s = st(type);
        String table = s.getString("table");
        Map<String, String> cols = EntityMap.columns(table);
        if (isEmptyId(o.getPkValue())) {
            o.setPkValue(newId(type));
        }
        Object id = pkParams(type, java.util.Collections.singletonList(o.getPkValue()))[0];
        o.setPkValue(id);
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String col = p.getAlias();
            if (col == null || col.isEmpty() || !cols.containsKey(col.toLowerCase()) || p == type.getPrimaryKey()) {
                continue;
            }
            // of two fields on one column, one still at its start value does not blank the other's value
            Object v = o.values().get(p.getName());
            Object had = values.get(col);
            if (had != null && !" ".equals(had) && !(had instanceof Number && ((Number) had).longValue() == 0)
                    && (v == null || p instanceof DynamicProperty && java.util.Objects.equals(v, ((DynamicProperty) p).defaultValue(o)))) {
                continue;
            }
            if (v instanceof String && p.getPropertyType() == Boolean.class) {
                v = Values.toBool(v); // a check box set from text ("true", "1") is stored as a check box
            }
            values.put(col, dbValue(v, cols.get(col.toLowerCase())));
        }
        if (ownerId != null) {
            values.put(s.getString("fk"), ownerId);
        }
        boolean exists = Store.query("SELECT COUNT(*) FROM " + table + " WHERE " + s.getString("pk") + " = ?", new Object[] {id},
                rs -> rs.next() && rs.getLong(1) > 0);
        List<Object> params = new ArrayList<>(values.values());
        if (exists) {
            if (!values.isEmpty()) {
                params.add(id);
                Store.update("UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE "
                        + s.getString("pk") + " = ?", params.toArray());
            }
        } else {
            params.add(0, id);
            Store.update("INSERT INTO " + table + " (" + s.getString("pk") + (values.isEmpty() ? "" : ", " + String.join(", ", values.keySet()))
                    + ") VALUES (" + marks(params.size()) + ")", params.toArray());
        }
        saveMultilang(type, o, id);
        for (IDataEntityProperty p : type.getProperties()) {
            // an entry or a multi-select of the form only (no table) is not stored
            if (p instanceof EntryProp && o.values().get(p.getName()) instanceof DynamicObjectCollection
                    && !EntityMap.columns(EntityMap.storage((EntityType) ((EntryProp) p).getItemType()).getString("table")).isEmpty()) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                deleteRows(et, st(et).getString("fk"), id);
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) o.values().get(p.getName())) {
                    if (st(et).getString("seq") != null && (row.values().get("seq") == null || Values.toLongValue(row.values().get("seq")) == 0)) {
                        row.values().put("seq", seq);
                    }
                    seq++;
                    saveRow(et, row, id);
                }
            } else if (p instanceof MulBasedataProp && o.values().get(p.getName()) instanceof DynamicObjectCollection
                    && !EntityMap.columns(((MulBasedataProp) p).getTable()).isEmpty()) {
                MulBasedataProp m = (MulBasedataProp) p;
                Store.update("DELETE FROM " + m.getTable() + " WHERE " + m.getFk() + " = ?", new Object[] {id});
                for (DynamicObject item : (DynamicObjectCollection) o.values().get(p.getName())) {
                    Object ref = item.values().get("fbasedataid");
                    if (ref instanceof DynamicObject) {
                        ref = ((DynamicObject) ref).getPkValue();
                    }
                    Store.update("INSERT INTO " + m.getTable() + " (fpkid, " + m.getFk() + ", " + m.getColumn() + ") VALUES (?, ?, ?)",
                            new Object[] {Store.nextIds(1)[0], id, ref});
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void saveMultilang(EntityType type, DynamicObject o, Object id) {
        JSONObject s = st(type);
        List<String> ml = s.getJSONArray("multilang").toJavaList(String.class);
        String lt = s.getString("table") + "_l";
        Map<String, String> lcols = EntityMap.columns(lt);
        if (ml.isEmpty() || lcols.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> byLang = new LinkedHashMap<>();
        for (String f : ml) {
            IDataEntityProperty p = type.getProperty(f);
            Object v = o.values().get(f);
            if (p == null || !lcols.containsKey(p.getAlias().toLowerCase()) || v == null) {
                continue;
            }
            Map<String, String> texts = v instanceof LocaleString ? (LocaleString) v
                    : java.util.Collections.singletonMap(kd.bos.context.RequestContext.get().getLang().name(), v.toString());
            for (Map.Entry<String, String> e : texts.entrySet()) {
                byLang.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(p.getAlias(), dbValue(e.getValue(), lcols.get(p.getAlias().toLowerCase())));
            }
        }
        if (byLang.isEmpty()) {
            return;
        }
        Store.update("DELETE FROM " + lt + " WHERE fid = ?", new Object[] {id});
        for (Map.Entry<String, Map<String, Object>> e : byLang.entrySet()) {
            List<Object> params = new ArrayList<>();
            params.add(dbValue(Store.nextIds(1)[0], lcols.get("fpkid")));
            params.add(id);
            params.add(e.getKey());
            params.addAll(e.getValue().values());
            Store.update("INSERT INTO " + lt + " (fpkid, fid, flocaleid" + (e.getValue().isEmpty() ? "" : ", " + String.join(", ", e.getValue().keySet()))
                    + ") VALUES (" + marks(params.size()) + ")", params.toArray());
        }
    }

    /** A Java value as the column stores it. */
    static Object dbValue(Object v, String sqlType) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof DynamicObjectCollection) {
            return null;
        }
        String t = sqlType == null ? "" : sqlType;
        if (v instanceof Boolean && (t.contains("CHAR") || t.contains("INT"))) {
            v = (Boolean) v ? "1" : "0";
        }
        if (v == null && t.contains("BIGINT") || v == null && t.contains("INT") || v == null && t.contains("DECIMAL")) {
            return 0;
        }
        if (v == null && t.contains("CHAR")) {
            return " ";
        }
        if (v instanceof String && ((String) v).isEmpty() && t.contains("CHAR")) {
            return " ";
        }
        if (v instanceof String && ((String) v).isEmpty() && (t.contains("INT") || t.contains("DECIMAL"))) {
            return 0;
        }
        return QFilter.sqlValue(v);
    }

    // ---- delete ----
    public static int delete(EntityType type, Collection<?> ids) {
        int n = 0;
        JSONObject s = st(type);
        for (List<Object> chunk : chunks(ids)) {
            for (Object id : pkParams(type, chunk)) {
                deleteChildren(type, id);
            }
            n += Store.update("DELETE FROM " + s.getString("table") + " WHERE " + s.getString("pk") + " IN (" + marks(chunk.size()) + ")", pkParams(type, chunk));
        }
        return n;
    }

    private static void deleteChildren(EntityType type, Object id) {
        JSONObject s = st(type);
        if (!s.getJSONArray("multilang").isEmpty() && !EntityMap.columns(s.getString("table") + "_l").isEmpty()) {
            Store.update("DELETE FROM " + s.getString("table") + "_l WHERE fid = ?", new Object[] {id});
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !EntityMap.columns(EntityMap.storage((EntityType) ((EntryProp) p).getItemType()).getString("table")).isEmpty()) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                deleteRows(et, st(et).getString("fk"), id);
            } else if (p instanceof MulBasedataProp && !EntityMap.columns(((MulBasedataProp) p).getTable()).isEmpty()) {
                MulBasedataProp m = (MulBasedataProp) p;
                Store.update("DELETE FROM " + m.getTable() + " WHERE " + m.getFk() + " = ?", new Object[] {id});
            }
        }
    }

    /** Deletes the rows of an entry type whose fk column is ownerId, with their own children. */
    private static void deleteRows(EntityType et, String fk, Object ownerId) {
        JSONObject s = st(et);
        List<Object> ids = Store.query("SELECT " + s.getString("pk") + " FROM " + s.getString("table") + " WHERE " + fk + " = ?",
                new Object[] {ownerId}, rs -> {
                    List<Object> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getObject(1));
                    }
                    return l;
                });
        delete(et, ids);
    }

    public static MainEntityType mainType(IDataEntityType t) {
        return t instanceof MainEntityType ? (MainEntityType) t : EntityMap.type(t.getName());
    }
}
