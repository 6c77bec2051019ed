// The host launcher (not a host class): creates the embedded database from every schema/*.sql on the
// classpath (platform*.sql, then each module's tables.sql, then the rest by name), loads each --data
// FILE of SQL, sets the current user (--user ID, --org ID, --lang L), then runs one command:
//   sql "SELECT ..."                 prints the rows, tab-separated, with a header line
//   call CLASS METHOD [JSON-ARG ...] calls a static method, or an instance method on an object made
//                                    with the no-arg constructor; prints the result as JSON. Each
//                                    argument is JSON converted to the parameter type (plain text is
//                                    a String); a QFilter is {"p":"number","cp":"=","v":"x"} (nests:
//                                    "n":[{"op":"and","f":{...}}]), a QFilter[] a JSON array of those;
//                                    a KDBizEvent with "entityNumber" is an EntityEvent; a DynamicObject,
//                                    DynamicObject[] or DynamicObjectCollection (also inside an argument)
//                                    is {"entity":"E","rows":[{"id":1,"field":v,...},...]} or one
//                                    {"entity":"E",...}, typed by entity E of the entity map. Of the
//                                    methods with that name and count, those whose parameter types the
//                                    args fit as they are (boolean, number, text) are tried first
// Several commands separated by --then run in turn on the same database (e.g. call ... --then sql ...).
// Other commands (form, op, ...) are classes kd.bos.standin.<Name>Command (e.g. FormCommand) with
// "public static void run(java.util.List<String> args) throws Exception"; a name without one is unknown.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;

public final class Host {
    private Host() {}

    public static void main(String[] argv) {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        try {
            RequestContext rc = new RequestContext();
            List<String> data = new ArrayList<>();
            while (!args.isEmpty() && args.get(0).startsWith("--")) {
                String opt = args.remove(0);
                String val = args.isEmpty() ? "" : args.remove(0);
                switch (opt) {
                    case "--data": data.add(val); break;
                    case "--user": rc.setUserId(val); break;
                    case "--org": rc.setOrgId(Long.parseLong(val)); break;
                    case "--lang": rc.setLang(kd.bos.lang.Lang.valueOf(val)); break;
                    default: throw new IllegalArgumentException("unknown option " + opt);
                }
            }
            Store.pool();
            // The key centre that encryption schemes call: the stand-in, unless -Dmc.server.url names one.
            if (System.getProperty("mc.server.url") == null) {
                System.setProperty("mc.server.url", KeyCentre.start());
            }
            for (String f : data) {
                Store.runScript(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
            }
            rc.setUserName(userName(rc.getUserId()));
            RequestContext.set(rc);
            if (args.isEmpty()) {
                usage();
                System.exit(2);
            }
            // Commands separated by "--then" run one after another on the same database.
            while (!args.isEmpty()) {
                int end = args.indexOf("--then");
                List<String> one = new ArrayList<>(end < 0 ? args : args.subList(0, end));
                args = end < 0 ? new ArrayList<>() : new ArrayList<>(args.subList(end + 1, args.size()));
                run(one.remove(0), one);
            }
            System.exit(0);
        } catch (Throwable t) {
            Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
            System.out.println("EXCEPTION " + c.getClass().getName() + ": " + c.getMessage());
            c.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String cmd, List<String> args) throws Exception {
        switch (cmd) {
            case "sql":
                sql(String.join(" ", args));
                break;
            case "call":
                System.out.println(toJson(call(args.get(0), args.get(1), args.subList(2, args.size()))));
                break;
            default:
                command(cmd, args);
        }
    }

    private static void usage() {
        System.err.println("usage: Host [--data FILE]... [--user ID] [--org ID] [--lang zh_CN] "
                + "(sql \"SELECT ...\" | call CLASS METHOD [JSON-ARG...] | form ... | op ...) [--then COMMAND ...]");
    }

    /** Runs kd.bos.standin.<Cmd>Command.run(args), the extension point for further commands. */
    private static void command(String cmd, List<String> args) throws Exception {
        String cls = "kd.bos.standin." + Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1) + "Command";
        Class<?> c;
        try {
            c = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            usage();
            throw new IllegalArgumentException("unknown command: " + cmd);
        }
        c.getMethod("run", List.class).invoke(null, args);
    }

    private static String userName(String userId) {
        try {
            return Store.query("select fusername from t_sec_user where fid = ?", new Object[] {Long.valueOf(userId)},
                    rs -> rs.next() ? rs.getString(1) : "");
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static void sql(String sql) {
        Store.query(sql, null, rs -> {
            print(rs);
            return null;
        });
    }

    private static void print(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
        }
        System.out.println(sb);
        while (rs.next()) {
            sb.setLength(0);
            for (int i = 1; i <= n; i++) {
                sb.append(i > 1 ? "\t" : "").append(Values.toStr(Values.fromJdbc(rs.getObject(i))));
            }
            System.out.println(sb);
        }
    }

    /** Calls the method of that name whose parameter count matches and whose JSON args convert. */
    public static Object call(String className, String methodName, List<String> jsonArgs) throws Exception {
        Class<?> cls = Class.forName(className);
        Exception last = null;
        List<Method> ms = methods(cls, methodName, jsonArgs.size());
        ms.sort(java.util.Comparator.comparingInt(m -> -fits(m, jsonArgs)));
        for (Method m : ms) {
            Object[] params;
            try {
                params = convert(m, jsonArgs);
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            m.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(m.getModifiers())) {
                java.lang.reflect.Constructor<?> k = cls.getDeclaredConstructor();
                k.setAccessible(true);
                target = k.newInstance();
            }
            try {
                return m.invoke(target, params);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new IllegalArgumentException("no method " + className + "." + methodName + " taking " + jsonArgs.size()
                + " argument(s) that fit" + (last == null ? "" : ": " + last.getMessage()));
    }

    private static List<Method> methods(Class<?> cls, String name, int argc) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argc && !m.isBridge()) {
                    out.add(m);
                }
            }
        }
        // then the default methods the class inherits from its interfaces
        for (Method m : cls.getMethods()) {
            if (m.isDefault() && m.getName().equals(name) && m.getParameterCount() == argc && !out.contains(m)) {
                out.add(m);
            }
        }
        return out;
    }

    /** How many JSON args fit their parameter as they are: boolean to boolean, number to a number, text to String. */
    private static int fits(Method m, List<String> args) {
        int n = 0;
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            Object v;
            try {
                v = JSON.parse(args.get(i));
            } catch (RuntimeException e) {
                v = args.get(i);
            }
            Class<?> t = types[i];
            boolean num = Number.class.isAssignableFrom(t) || t.isPrimitive() && t != boolean.class && t != char.class;
            n += t == Object.class || (v instanceof Boolean ? t == boolean.class || t == Boolean.class
                    : v instanceof Number ? num : v instanceof String ? t == String.class
                    : v == null ? !t.isPrimitive() : !num && t != String.class && t != boolean.class && t != Boolean.class) ? 1 : 0;
        }
        return n;
    }

    private static Object[] convert(Method m, List<String> args) {
        Type[] types = m.getGenericParameterTypes();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = arg(args.get(i), types[i]);
        }
        return out;
    }

    static {
        com.alibaba.fastjson2.JSON.register(new Entities());
    }

    /** Reads data entities from JSON (see the header): as a parameter, and as a field of one (set as its reader). */
    public static final class Entities implements com.alibaba.fastjson2.reader.ObjectReader<Object>,
            com.alibaba.fastjson2.modules.ObjectReaderModule {
        private static final List<Type> TYPES = Arrays.asList(kd.bos.dataentity.entity.DynamicObject.class,
                kd.bos.dataentity.entity.DynamicObject[].class, kd.bos.dataentity.entity.DynamicObjectCollection.class);

        @Override
        public Object readObject(com.alibaba.fastjson2.JSONReader r, Type t, Object name, long features) {
            return r.nextIfNull() ? null : entities(r.readObject(), t);
        }

        @Override
        public com.alibaba.fastjson2.reader.ObjectReader getObjectReader(com.alibaba.fastjson2.reader.ObjectReaderProvider p, Type t) {
            return TYPES.contains(t) ? (r, x, name, features) -> readObject(r, t, name, features) : null;
        }

        @Override
        public com.alibaba.fastjson2.modules.ObjectReaderAnnotationProcessor getAnnotationProcessor() {
            return new com.alibaba.fastjson2.modules.ObjectReaderAnnotationProcessor() {
                @Override
                public void getFieldInfo(com.alibaba.fastjson2.codec.FieldInfo f, Class c, java.lang.reflect.Field field) {
                    f.readUsing = TYPES.contains(field.getType()) ? Entities.class : f.readUsing;
                }

                @Override
                public void getFieldInfo(com.alibaba.fastjson2.codec.FieldInfo f, Class c, Method m) {
                    f.readUsing = m.getParameterCount() == 1 && TYPES.contains(m.getParameterTypes()[0]) ? Entities.class : f.readUsing;
                }
            };
        }
    }

    /** The rows of {"entity":E,"rows":[...]} (or the one {"entity":E,...}) as DynamicObjects of E, as the class asks. */
    private static Object entities(Map<String, Object> json, Type want) {
        kd.bos.dataentity.entity.DynamicObjectCollection out = new kd.bos.dataentity.entity.DynamicObjectCollection(
                EntityMap.type((String) json.get("entity")), null);
        for (Object row : json.get("rows") instanceof List ? (List<?>) json.get("rows") : List.of(json)) {
            fill(out.addNew(), (Map<?, ?>) row);
        }
        return want == kd.bos.dataentity.entity.DynamicObject[].class ? out.toArray(new kd.bos.dataentity.entity.DynamicObject[0])
                : want == kd.bos.dataentity.entity.DynamicObject.class ? (out.isEmpty() ? null : out.get(0)) : out;
    }

    /** One row: each field set as its property's type (a reference by id, an entry from its rows). */
    private static void fill(kd.bos.dataentity.entity.DynamicObject o, Map<?, ?> row) {
        for (Map.Entry<?, ?> e : row.entrySet()) {
            String k = e.getKey().toString();
            Object v = e.getValue();
            kd.bos.dataentity.metadata.IDataEntityProperty p = o.getDynamicObjectType().getProperty(k);
            if (p instanceof kd.bos.entity.property.EntryProp && v instanceof List) {
                kd.bos.dataentity.entity.DynamicObjectCollection c = o.getDynamicObjectCollection(k);
                ((List<?>) v).forEach(r -> fill(c.addNew(), (Map<?, ?>) r));
            } else if (!"entity".equals(k)) {
                Class<?> c = p == null ? null : p instanceof RefProperty ? (v instanceof Number ? Long.class : null) : p.getPropertyType();
                o.set(k, c == null || v == null || !c.getName().startsWith("java.") ? v : com.alibaba.fastjson2.util.TypeUtils.cast(v, c));
            }
        }
    }

    /** One argument: JSON converted to the parameter type (plain text is taken as a string). */
    static Object arg(String text, Type type) {
        Values.jsonReady();
        if ("null".equals(text)) {
            return null;
        }
        if (type == String.class) {
            try {
                Object v = JSON.parse(text);
                return v instanceof String ? v : text;
            } catch (RuntimeException e) {
                return text;
            }
        }
        if (type == kd.bos.orm.query.QFilter.class) {
            return kd.bos.orm.query.QFilter.fromSerializedString(text);
        }
        if (type == kd.bos.orm.query.QFilter[].class) {
            com.alibaba.fastjson.JSONArray a = JSON.parseArray(text);
            kd.bos.orm.query.QFilter[] out = new kd.bos.orm.query.QFilter[a.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = kd.bos.orm.query.QFilter.fromSerializedString(a.getString(i));
            }
            return out;
        }
        if (type == Object.class) {
            try {
                return JSON.parse(text);
            } catch (RuntimeException e) {
                return text;
            }
        }
        if (type == kd.bos.bec.model.KDBizEvent.class && text.contains("\"entityNumber\"")) {
            return JSON.parseObject(text, kd.bos.bec.model.EntityEvent.class);
        }
        return JSON.parseObject(text, type);
    }

    public static String toJson(Object result) {
        return JSON.toJSONString(Values.plain(result), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }
}
