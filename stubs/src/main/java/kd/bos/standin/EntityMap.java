// Launcher support (not a host class): the entity map. Every schema/entities.json on the classpath is
// read and merged (later files add entities or replace whole ones). Format:
// { "<entity number>": {
//     "kind": "basedata" | "bill" | "query" | "main"   (default "main"; basedata types have number/name)
//     "table": "t_x",                                   main table
//     "pk": "fid",                                      primary key column (default fid, entries fentryid);
//                                                       "fields": {"id": "<col>"} names it too
//     "mainorg": "org",                                 name of the main org property (optional)
//     "fields": { "<field>": "<column>"                 plain field; its Java type follows the column's
//                                                       SQL type (BIGINT->Long, INT->Integer, DECIMAL->
//                                                       BigDecimal, TIMESTAMP/DATE->Date, BOOLEAN->Boolean,
//                                                       else String), or set "type": long|int|string|
//                                                       boolean|date|decimal; a plain field may give
//                                                       "default": the value a new row starts with
//               | { "column": "<col>", "ref": "<entity>",   reference (value: DynamicObject of <entity>)
//                   "type": "org"|"mainorg"|"billref"|"billtype"|"group"|"parent"|"itemclass"|
//                           "itemclasstype"|"flex"|<plain type>,  "orgfunc": "01",
//                   "orgprop": "<org field>" (the org field it is filtered by), "viewscheme": "<number>"
//                   (org: the t_org_viewschema number of the org view it uses),
//                   "typefield": "<field>" (itemclass: the field holding the entity number of the value) }
//               | { "mulref": "<entity>", "table": "<t>", "fk": "fid", "column": "fbasedataid", "orgprop": "<org field>" }
//                                                       multi-select reference kept in table <t>
//                                                       (columns fpkid, <fk> = owner id, <column>) },
//     "multilang": ["name", ...],                       fields also kept in <table>_l (columns fpkid, fid =
//                                                       owner id, flocaleid, and the field's column: f<field>
//                                                       unless "fields" maps it); read in the request
//                                                       language, falling back to the main table's column
//     "entries": { "<entry>": { "table": "t_x_entry", "pk": "fentryid", "fk": "fid" (owner id column),
//                  "fields": {"id": "fentryid", "seq": "fseq" (row order, numbered on save), ...},
//                  "multilang": [...], "entries": {...} (sub-entries) } },
//     "permctrl": {"dimension": "bos_org", "dataDimensionField": "org", "dataAssistDimensionField": "",
//                  "publishApps": ["<app id>"], "controlFunction": true, "forbidDataPerm": false}
//                                                       permission control of the entity (default: none
//                                                       set, functions controlled)
//     "operations": { "<opKey>": ["<op plug-in class>", ...] }    (EntityMetadataCache lists the keys
//                                                       as operations whose type is the key)
//     "plugin": "<form plug-in class>"                   a form's plug-in: the runner opens a page that a
//                                                       plug-in shows on the form with it (hyperlink)
// } }
// A user's data may declare more entities: a row of t_meta_entity with ftype 'entitymap', fnumber the entity
// number and fdata its spec as above (read when the map is first used, after the --data files).
// The property "id" is always the primary key. An entity not in the map gets a bare type (just "id", no
// table): its metadata can be asked for, its data cannot be read or written.
package kd.bos.standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.*;

public final class EntityMap {
    private static Map<String, JSONObject> specs;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();
    /** Storage facts of each type: table, pk, fk, seq, multilang fields. */
    private static final Map<EntityType, JSONObject> STORAGE = Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    private EntityMap() {}

    private static synchronized Map<String, JSONObject> specs() {
        if (specs == null) {
            Map<String, JSONObject> m = new HashMap<>();
            try {
                for (URL u : Collections.list(EntityMap.class.getClassLoader().getResources("schema/entities.json"))) {
                    try (InputStream in = u.openStream()) {
                        JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        for (String k : o.keySet()) {
                            merge(m, k, o.getJSONObject(k));
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // entities the user's data declares: t_meta_entity rows of type 'entitymap' hold a spec as above in fdata
            Store.query("select fnumber, fdata from t_meta_entity where ftype = 'entitymap'", null, rs -> {
                while (rs.next()) {
                    merge(m, rs.getString(1), JSON.parseObject(rs.getString(2)));
                }
                return null;
            });
            specs = m;
        }
        return specs;
    }

    public static boolean exists(String number) {
        return number != null && specs().containsKey(number);
    }

    public static JSONObject spec(String number) {
        return specs().get(number);
    }

    /** The op plug-in classes registered for an entity's operation. */
    /** Another file's spec of an entity adds to it: e.g. the part holding the op plug-ins adds "operations". */
    private static void merge(Map<String, JSONObject> m, String number, JSONObject spec) {
        JSONObject had = m.putIfAbsent(number, spec);
        if (had != null) {
            for (String key : spec.keySet()) {
                Object v = spec.get(key), old = had.get(key);
                if (v instanceof JSONObject && old instanceof JSONObject) {
                    ((JSONObject) old).putAll((JSONObject) v);
                } else {
                    had.put(key, v);
                }
            }
        }
    }

    public static List<String> operations(String number, String opKey) {
        JSONObject s = spec(number);
        JSONObject ops = s == null ? null : s.getJSONObject("operations");
        Object o = ops == null ? null : ops.get(opKey);
        JSONArray a = o instanceof JSONObject ? ((JSONObject) o).getJSONArray("plugins") : (JSONArray) o;
        return a == null ? Collections.emptyList() : a.toJavaList(String.class);
    }

    /** The operations of an entity: key, type (default the key) and name (language -> text). */
    public static List<Map<String, Object>> operations(String number) {
        JSONObject s = spec(number);
        JSONObject ops = s == null ? null : s.getJSONObject("operations");
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject o = ops.get(key) instanceof JSONObject ? ops.getJSONObject(key) : new JSONObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", key);
                m.put("type", o.getString("type") != null ? o.getString("type") : key);
                Map<String, String> name = new LinkedHashMap<>();
                name.put("zh_CN", o.getString("name") != null ? o.getString("name") : key);
                m.put("name", name);
                out.add(m);
            }
        }
        return out;
    }

    public static MainEntityType type(String number) {
        MainEntityType t = TYPES.get(number);
        if (t == null) {
            JSONObject s = spec(number);
            if (s == null) {
                // An entity the map does not hold: a bare type (key "id" only, no table) so metadata
                // look-ups go on; reading or writing its data fails with a clear message.
                s = new JSONObject();
            }
            String kind = s.getString("kind");
            t = "basedata".equals(kind) ? new BasedataEntityType(number) : "bill".equals(kind) ? new BillEntityType(number)
                    : "query".equals(kind) ? new QueryEntityType(number) : new MainEntityType(number);
            if (s.getString("mainorg") != null) {
                t.setMainOrg(s.getString("mainorg"));
            }
            if (s.getString("name") != null) {
                t.setDisplayName(new kd.bos.dataentity.entity.LocaleString(s.getString("name")));
            }
            JSONObject pc = s.getJSONObject("permctrl");
            t.setPermissionControlType(pc == null ? new kd.bos.entity.PermissionControlType()
                    : pc.toJavaObject(kd.bos.entity.PermissionControlType.class));
            build(t, s, false);
            TYPES.put(number, t);
        }
        return t;
    }

    /** A copied type is stored like its original. */
    public static void copyStorage(EntityType from, EntityType to) {
        if (STORAGE.containsKey(from)) {
            STORAGE.put(to, STORAGE.get(from));
        }
    }

    /** Storage facts of a type (table, pk, fk, seq, multilang). */
    public static JSONObject storage(EntityType t) {
        return STORAGE.get(t);
    }

    private static void build(EntityType t, JSONObject s, boolean entry) {
        String table = s.getString("table");
        t.setAlias(table);
        JSONObject fields = s.getJSONObject("fields") != null ? s.getJSONObject("fields") : new JSONObject();
        String pk = fields.get("id") instanceof String ? fields.getString("id")
                : s.getString("pk") != null ? s.getString("pk") : entry ? "fentryid" : "fid";
        String seq = fields.get("seq") instanceof String ? fields.getString("seq") : s.getString("seq");
        JSONArray ml = s.getJSONArray("multilang") == null ? new JSONArray() : s.getJSONArray("multilang");
        JSONObject st = new JSONObject();
        st.put("table", table);
        st.put("pk", pk);
        st.put("fk", s.getString("fk") != null ? s.getString("fk") : "fid");
        st.put("seq", seq);
        st.put("multilang", ml);
        STORAGE.put(t, st);
        Map<String, String> cols = columns(table);
        ISimpleProperty pkProp = "BIGINT".equals(cols.get(pk.toLowerCase())) || cols.isEmpty() ? new PKFieldProp("id", pk)
                : new FieldProp("id", String.class, pk);
        t.registerProperty(pkProp);
        t.setPrimaryKey(pkProp);
        if (seq != null) {
            t.registerProperty(new FieldProp("seq", Integer.class, seq));
        }
        for (String name : fields.keySet()) {
            Object f = fields.get(name);
            if (name.equals("id") || (name.equals("seq") && f instanceof String)) {
                continue;
            }
            DynamicProperty prop = f instanceof JSONObject ? complex(name, (JSONObject) f, cols) : simple(name, f.toString(), null, cols);
            Object dflt = f instanceof JSONObject ? ((JSONObject) f).get("default") : null;
            if (dflt != null) {
                prop = new FieldProp(name, prop.getPropertyType(), prop.getAlias()) {
                    @Override
                    public Object defaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
                        return dflt;
                    }
                };
            }
            t.registerProperty(prop);
        }
        for (Object name : ml) {
            if (t.getProperty(name.toString()) == null) {
                t.registerProperty(new FieldProp(name.toString(), String.class, "f" + name));
            }
        }
        JSONObject entries = s.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType et = entry ? new SubEntryType(name) : new EntryType(name);
                et.setParent(t);
                build(et, entries.getJSONObject(name), true);
                t.registerProperty(new EntryProp(name, et));
            }
        }
    }

    private static DynamicProperty simple(String name, String column, String type, Map<String, String> cols) {
        String sqlType = cols.get(column.toLowerCase());
        String ty = type != null ? type : sqlType == null ? "string" : sqlType.contains("BIGINT") ? "long"
                : sqlType.contains("INT") ? "int" : sqlType.contains("DECIMAL") || sqlType.contains("NUMERIC")
                || sqlType.contains("DOUBLE") ? "decimal" : sqlType.contains("TIMESTAMP") || sqlType.contains("DATE") ? "date"
                : sqlType.contains("BOOLEAN") ? "boolean" : "string";
        switch (ty) {
            case "long": return new LongProp(name, column);
            case "int": return new FieldProp(name, Integer.class, column);
            case "decimal": return new FieldProp(name, java.math.BigDecimal.class, column);
            case "date": return new FieldProp(name, java.util.Date.class, column);
            case "boolean": return new FieldProp(name, Boolean.class, column);
            default: return new FieldProp(name, String.class, column);
        }
    }

    /** A reference also names the org field it is filtered by ("orgprop"), an org one its view scheme ("viewscheme"). */
    private static DynamicProperty complex(String name, JSONObject f, Map<String, String> cols) {
        DynamicProperty p = reference(name, f, cols);
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setOrgProp(f.getString("orgprop"));
        } else if (p instanceof MulBasedataProp) {
            ((MulBasedataProp) p).setOrgProp(f.getString("orgprop"));
        }
        if (p instanceof OrgProp) {
            ((OrgProp) p).setOrgViewScheme(f.getString("viewscheme"));
        }
        return p;
    }

    private static DynamicProperty reference(String name, JSONObject f, Map<String, String> cols) {
        String column = f.getString("column");
        String ref = f.getString("ref");
        String type = f.getString("type");
        if (f.getString("mulref") != null) {
            return new MulBasedataProp(name, f.getString("mulref"), f.getString("table"),
                    f.getString("fk") != null ? f.getString("fk") : "fid",
                    column != null ? column : "fbasedataid");
        }
        if (type == null && ref != null) {
            type = "ref";
        }
        switch (type == null ? "" : type) {
            case "ref": return new BasedataProp(name, column, ref);
            case "org": return new OrgProp(name, column, ref != null ? ref : "bos_org", f.getString("orgfunc"));
            case "mainorg": return new MainOrgProp(name, column, ref != null ? ref : "bos_org", f.getString("orgfunc"));
            case "billref": return new RefBillProp(name, column, ref);
            case "billtype": return new BillTypeProp(name, column, ref);
            case "group": return new GroupProp(name, column, ref);
            case "parent": return new ParentBasedataProp(name, column, ref);
            case "itemclass": return new ItemClassProp(name, column, f.getString("typefield"));
            case "itemclasstype": return new ItemClassTypeProp(name, column);
            case "flex": return new FlexProp(name, column);
            default: return simple(name, column, type.isEmpty() ? null : type, cols);
        }
    }

    /** Column name -> SQL type name of a table (empty when the table is not there). */
    public static Map<String, String> columns(String table) {
        if (table == null) {
            return Collections.emptyMap();
        }
        Map<String, String> cached = COLUMNS.get(table.toLowerCase());
        if (cached != null) {
            return cached;
        }
        Map<String, String> cols = Store.query("select column_name, data_type from information_schema.columns where lower(table_name) = ?",
                new Object[] {table.toLowerCase()}, rs -> {
                    Map<String, String> m = new LinkedHashMap<>();
                    while (rs.next()) {
                        m.put(rs.getString(1).toLowerCase(), rs.getString(2).toUpperCase());
                    }
                    return m;
                });
        if (!cols.isEmpty()) {
            COLUMNS.put(table.toLowerCase(), cols);
        }
        return cols;
    }

    static boolean hasColumn(String table, String column) {
        return columns(table).containsKey(column.toLowerCase());
    }

    static Object read(ResultSet rs, String col) throws java.sql.SQLException {
        return Values.fromJdbc(rs.getObject(col));
    }
}
