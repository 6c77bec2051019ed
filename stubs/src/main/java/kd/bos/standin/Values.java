// Launcher support (not a host class): lenient value conversions shared by Row, DynamicObject and DB.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {}

    static {
        // JSON of a multi-language text (an object of language -> text, or a plain text) reads as a LocaleString.
        com.alibaba.fastjson2.reader.ObjectReader<LocaleString> reader = new com.alibaba.fastjson2.reader.ObjectReader<>() {
            @Override
            public LocaleString readObject(com.alibaba.fastjson2.JSONReader r, java.lang.reflect.Type t, Object name, long features) {
                if (r.nextIfNull()) {
                    return null;
                }
                if (r.isString()) {
                    return new LocaleString(r.readString());
                }
                LocaleString ls = new LocaleString();
                r.readObject().forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
                return ls;
            }
        };
        com.alibaba.fastjson2.JSON.register(ILocaleString.class, reader);
    }

    /** Makes sure the JSON readers above are registered. */
    public static void jsonReady() {
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toLong(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    public static long toLongValue(Object v) {
        Long l = toLong(v);
        return l == null ? 0L : l;
    }

    public static Boolean toBool(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Date.from(((java.time.OffsetDateTime) v).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : java.sql.Timestamp.valueOf(s.replace('T', ' '));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** Plain JDBC value to the Java value the platform hands out (Clob as String, dates as Date). */
    public static Object fromJdbc(Object v) {
        if (v instanceof java.sql.Clob) {
            return toStr(v);
        }
        if (v instanceof java.time.temporal.Temporal) {
            return toDate(v);
        }
        return v;
    }

    /** Platform objects as maps and lists (DynamicObject -> its values, DataSet -> rows), for JSON. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).values());
        }
        if (v instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            DataSet ds = ((DataSet) v).copy();
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(names[i], r.get(i));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Object[]) {
            return plain(Arrays.asList((Object[]) v));
        }
        return v;
    }
}
