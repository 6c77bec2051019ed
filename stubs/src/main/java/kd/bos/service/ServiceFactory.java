// Stand-in for the host platform's ServiceFactory: the service registry. Every schema/services.properties
// on the classpath is merged (key = service name or interface FQN, value = implementation class FQN);
// each implementation is created once. invoke/call reach a service reflectively, for the helpers
// compiled before the project's interfaces exist.
package kd.bos.service;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceFactory {

    private static Properties registry;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getName()));
    }

    public static synchronized Object getService(String name) {
        String impl = implName(name);
        if (impl == null && isConcreteClass(name)) {
            impl = name;
        }
        if (impl == null) {
            throw new IllegalStateException("No service registered for " + name + " in schema/services.properties");
        }
        Object service = INSTANCES.get(impl);
        if (service == null) {
            try {
                service = Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + impl, e);
            }
            INSTANCES.put(impl, service);
        }
        return service;
    }

    /** Calls a method of the named service, choosing the overload that fits the arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T call(String serviceName, String method, Object... args) {
        return (T) invoke(getService(serviceName), method, args);
    }

    /** Calls the method with exactly these parameter types (for arguments that may be null). */
    @SuppressWarnings("unchecked")
    public static <T> T callExact(String serviceName, String method, Class<?>[] types, Object... args) {
        Object target = getService(serviceName);
        try {
            return (T) target.getClass().getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invoke(Object target, String name, Object... args) {
        Object[] a = args == null ? new Object[0] : args.clone();
        Method best = null;
        int bestScore = -1;
        for (Method m : target.getClass().getMethods()) {
            int score = m.getName().equals(name) ? score(m.getParameterTypes(), a) : -1;
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        if (best == null) {
            throw new IllegalStateException("No method " + name + " with " + a.length + " fitting arguments on " + target.getClass().getName());
        }
        try {
            Class<?>[] types = best.getParameterTypes();
            for (int i = 0; i < a.length; i++) {
                a[i] = convert(a[i], types[i]);
            }
            best.setAccessible(true);
            return best.invoke(target, a);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int score(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return -1;
        }
        int score = 0;
        for (int i = 0; i < args.length; i++) {
            Class<?> t = wrap(types[i]);
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return -1;
                }
            } else if (t == args[i].getClass()) {
                score += 2;
            } else if (t.isInstance(args[i])) {
                score += 1;
            } else if (!(args[i] instanceof Number && Number.class.isAssignableFrom(t))) {
                return -1;
            }
        }
        return score;
    }

    private static Object convert(Object arg, Class<?> type) {
        Class<?> t = wrap(type);
        if (!(arg instanceof Number) || t.isInstance(arg)) {
            return arg;
        }
        Number n = (Number) arg;
        if (t == Long.class) return n.longValue();
        if (t == Integer.class) return n.intValue();
        if (t == Double.class) return n.doubleValue();
        if (t == Float.class) return n.floatValue();
        if (t == Short.class) return n.shortValue();
        return arg;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == long.class) return Long.class;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }

    private static boolean isConcreteClass(String name) {
        try {
            Class<?> c = Class.forName(name);
            return !c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static String implName(String name) {
        Properties p = registry();
        String impl = p.getProperty(name);
        if (impl != null) {
            return impl.trim();
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        for (String key : p.stringPropertyNames()) {
            if (key.substring(key.lastIndexOf('.') + 1).equals(simple)) {
                return p.getProperty(key).trim();
            }
        }
        return null;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources("schema/services.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            registry = p;
        }
        return registry;
    }

    /** The class registered under this name, or null when none is (for services with static methods). */
    public static Class<?> getServiceClass(String name) {
        String impl = implName(name);
        try {
            return impl == null ? null : Class.forName(impl);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
