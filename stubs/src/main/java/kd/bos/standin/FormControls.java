// Stand-in support (not a host class): which control class a key stands for. Plug-ins get controls by
// key and cast them (getControl("tree") to TreeView ...); with no layout metadata the runner learns the
// types from bytecode: a string constant, a call of getControl, then a checkcast to a control class.
// The plug-in's own classes count first, then every class of the project (kd/bos/permission on the
// class path, for the helpers plug-ins call). Keys not seen so are guessed from their names.
package kd.bos.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;

public final class FormControls {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> PROJECT = new ConcurrentHashMap<>();
    /** Field name → the string a constructor or initializer put in it (keys held in fields). */
    private static final Map<String, String> FIELDS = new ConcurrentHashMap<>();
    private static Map<String, Class<?>> into = TYPES;

    private FormControls() { }

    /** A new control of the type learned (or guessed) for the key. */
    public static Control create(String key) {
        Class<?> c = TYPES.getOrDefault(key.toLowerCase(), PROJECT.get(key.toLowerCase()));
        try {
            return (Control) (c != null ? c : guess(key)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new Control();
        }
    }

    private static Class<?> guess(String key) {
        String k = key.toLowerCase();
        if (k.contains("billlist")) return BillList.class;
        if (k.contains("toolbar") || k.startsWith("tb") || k.startsWith("tbl")) return Toolbar.class;
        if (k.contains("tree")) return TreeView.class;
        if (k.contains("entry") || k.contains("list")) return EntryGrid.class;
        if (k.startsWith("tab")) return Tab.class;
        if (k.contains("search")) return Search.class;
        if (k.contains("filtercontainer")) return FilterContainer.class;
        if (k.startsWith("btn") || k.startsWith("button") || k.startsWith("bar") || k.startsWith("baritem")) return Button.class;
        if (k.endsWith("f7") || k.endsWith("ref")) return BasedataEdit.class;
        return Control.class;
    }

    /** Learns the control types every project class on the class path casts keys to. */
    public static void learnProject() {
        into = PROJECT;
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            java.nio.file.Path root = java.nio.file.Paths.get(entry);
            java.nio.file.Path dir = root.resolve("kd/bos/permission");
            if (!java.nio.file.Files.isDirectory(dir)) {
                continue;
            }
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    try {
                        read(java.nio.file.Files.readAllBytes(p));
                    } catch (IOException e) {
                        // unreadable class file: skipped
                    }
                });
            } catch (IOException e) {
                // unreadable directory: skipped
            }
        }
        into = TYPES;
    }

    /** Learns the control types the class (with its inner and anonymous classes and its project superclasses) casts keys to. */
    public static void learn(Class<?> cls) {
        for (Class<?> c = cls; c != null && !c.getName().startsWith("kd.bos.form.") && !c.getName().startsWith("kd.bos.list.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            scan(c);
            for (int i = 1; i < 200; i++) {
                if (!scanName(c, c.getName() + "$" + i)) {
                    break;
                }
            }
            for (Class<?> inner : c.getDeclaredClasses()) {
                scan(inner);
            }
        }
    }

    private static boolean scanName(Class<?> near, String name) {
        try (InputStream in = near.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                return false;
            }
            read(in.readAllBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void scan(Class<?> c) {
        scanName(c, c.getName());
    }

    /** The string constant index loaded by an ldc/ldc_w at p, else 0. */
    private static int ldc(byte[] b, int p, int n, Object[] pool) {
        int op = b[p] & 0xff;
        int s = op == 0x12 ? b[p + 1] & 0xff : op == 0x13 ? ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff) : 0;
        return s > 0 && s < n && "string".equals(pool[s]) ? s : 0;
    }

    /** Reads the constant pool, then looks for ldc "key" (or a field given such a string); invoke getControl; checkcast T. */
    private static void read(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
        in.skipBytes(8);
        int n = in.readUnsignedShort();
        Object[] pool = new Object[n];
        int[] ref = new int[n];
        int[] nat = new int[n];
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: pool[i] = in.readUTF(); break;
                case 7: ref[i] = in.readUnsignedShort(); pool[i] = "class"; break;
                case 8: ref[i] = in.readUnsignedShort(); pool[i] = "string"; break;
                case 9: case 10: case 11: in.readUnsignedShort(); nat[i] = in.readUnsignedShort(); pool[i] = "member"; break;
                case 12: ref[i] = in.readUnsignedShort(); in.readUnsignedShort(); pool[i] = "nat"; break;
                case 3: case 4: in.readInt(); break;
                case 5: case 6: in.readLong(); i++; break;
                case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                case 16: case 19: case 20: in.readUnsignedShort(); break;
                case 17: case 18: in.readInt(); break;
                default: return;
            }
        }
        // fields given a string: ldc "s"; putfield/putstatic F
        for (int p = 0; p + 5 < b.length; p++) {
            int s = ldc(b, p, n, pool);
            int q = p + ((b[p] & 0xff) == 0x12 ? 2 : 3);
            int op = s > 0 ? b[q] & 0xff : 0;
            if (op == 0xb5 || op == 0xb3) {
                int f = ((b[q + 1] & 0xff) << 8) | (b[q + 2] & 0xff);
                if (f > 0 && f < n && "member".equals(pool[f])) {
                    FIELDS.put((String) pool[ref[nat[f]]], (String) pool[ref[s]]);
                }
            }
        }
        for (int p = 0; p + 8 < b.length; p++) {
            String key;
            int q;
            int s = ldc(b, p, n, pool);
            int op0 = b[p] & 0xff;
            if (s > 0) {
                key = (String) pool[ref[s]];
                q = p + (op0 == 0x12 ? 2 : 3);
            } else if (op0 == 0xb4 || op0 == 0xb2) {
                int f = ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
                key = f > 0 && f < n && "member".equals(pool[f]) ? FIELDS.get((String) pool[ref[nat[f]]]) : null;
                q = p + 3;
            } else {
                continue;
            }
            if (key == null || q + 5 >= b.length) {
                continue;
            }
            int op = b[q] & 0xff;
            if (op != 0xb6 && op != 0xb9 && op != 0xb7) {
                continue;
            }
            int m = ((b[q + 1] & 0xff) << 8) | (b[q + 2] & 0xff);
            if (m <= 0 || m >= n || !"member".equals(pool[m]) || !"getControl".equals(pool[ref[nat[m]]])) {
                continue;
            }
            int c = q + (op == 0xb9 ? 5 : 3);
            if (c + 2 >= b.length || (b[c] & 0xff) != 0xc0) {
                continue;
            }
            int t = ((b[c + 1] & 0xff) << 8) | (b[c + 2] & 0xff);
            if (t <= 0 || t >= n || !"class".equals(pool[t])) {
                continue;
            }
            String type = ((String) pool[ref[t]]).replace('/', '.');
            try {
                Class<?> cls = Class.forName(type, false, FormControls.class.getClassLoader());
                if (Control.class.isAssignableFrom(cls) && !cls.isInterface() && !java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) {
                    into.merge(key.toLowerCase(), cls, (a, x) -> a.isAssignableFrom(x) ? x : a);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not a control class
            }
        }
    }
}
