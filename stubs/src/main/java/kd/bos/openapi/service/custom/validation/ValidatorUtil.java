// Stand-in for the host platform's kd.bos.openapi.service.custom.validation.ValidatorUtil: bean validation of a
// request object for the given groups (none = Default). The fields of the object and its superclasses are checked
// against @NotNull, @NotBlank, @NotEmpty, @Size, @Min, @Max and @Pattern; a constraint applies when one of the
// requested groups is, or extends, one of its groups. Built-in message templates become plain text.
package kd.bos.openapi.service.custom.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.validation.groups.Default;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * Validates by reflection: validate walks each non-static field from the bean's class up to
 * Object, check tests each annotation for the requested groups, and each failure becomes a
 * Violation with message's plain text, itself a one-node property path.
 */
public class ValidatorUtil {

    public static <T> Set<ConstraintViolation<T>> validate(T bean, Class<?>... groups) {
        Class<?>[] requested = groups == null || groups.length == 0 ? new Class<?>[] {Default.class} : groups;
        Set<ConstraintViolation<T>> violations = new LinkedHashSet<>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object value;
                try {
                    f.setAccessible(true);
                    value = f.get(bean);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue;
                }
                // Only field annotations are read; unlike a Bean Validation provider, this stub
                // neither cascades through @Valid into nested beans nor checks getter constraints.
                for (Annotation a : f.getAnnotations()) {
                    String template = check(a, value, requested);
                    if (template != null) {
                        violations.add(new Violation<>(bean, f.getName(), value, template, message(template, a)));
                    }
                }
            }
        }
        return violations;
    }

    /** The message template when the annotation is a supported constraint of a requested group and fails. */
    private static String check(Annotation a, Object v, Class<?>[] requested) {
        if (a instanceof NotNull) {
            return applies(((NotNull) a).groups(), requested) && v == null ? ((NotNull) a).message() : null;
        }
        if (a instanceof NotBlank) {
            return applies(((NotBlank) a).groups(), requested) && (v == null || v.toString().trim().isEmpty())
                    ? ((NotBlank) a).message() : null;
        }
        if (a instanceof NotEmpty) {
            return applies(((NotEmpty) a).groups(), requested) && (v == null || size(v) == 0) ? ((NotEmpty) a).message() : null;
        }
        if (a instanceof Size) {
            Size s = (Size) a;
            return applies(s.groups(), requested) && v != null && (size(v) < s.min() || size(v) > s.max()) ? s.message() : null;
        }
        if (a instanceof Min) {
            Min m = (Min) a;
            // Values are compared by longValue, so a BigDecimal of -0.5 under @Min(0) passes here,
            // while Bean Validation compares the exact value and fails it.
            return applies(m.groups(), requested) && v instanceof Number && ((Number) v).longValue() < m.value() ? m.message() : null;
        }
        if (a instanceof Max) {
            Max m = (Max) a;
            return applies(m.groups(), requested) && v instanceof Number && ((Number) v).longValue() > m.value() ? m.message() : null;
        }
        if (a instanceof Pattern) {
            Pattern p = (Pattern) a;
            return applies(p.groups(), requested) && v != null && !v.toString().matches(p.regexp()) ? p.message() : null;
        }
        return null;
    }

    private static boolean applies(Class<?>[] constraintGroups, Class<?>[] requested) {
        Class<?>[] own = constraintGroups.length == 0 ? new Class<?>[] {Default.class} : constraintGroups;
        for (Class<?> r : requested) {
            for (Class<?> g : own) {
                if (g.isAssignableFrom(r)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int size(Object v) {
        if (v instanceof CharSequence) {
            return ((CharSequence) v).length();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).size();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).size();
        }
        // Any other type counts as size 1 here, where a Bean Validation provider throws
        // UnexpectedTypeException for @Size or @NotEmpty on such a type.
        return v.getClass().isArray() ? Array.getLength(v) : 1;
    }

    /**
     * Custom templates come back as written, without the {param} interpolation that Bean
     * Validation applies to them.
     */
    private static String message(String template, Annotation a) {
        if (!template.startsWith("{javax.validation.constraints.")) {
            return template;
        }
        if (a instanceof NotNull) {
            return "must not be null";
        }
        if (a instanceof NotBlank) {
            return "must not be blank";
        }
        if (a instanceof NotEmpty) {
            return "must not be empty";
        }
        if (a instanceof Size) {
            return "size must be between " + ((Size) a).min() + " and " + ((Size) a).max();
        }
        if (a instanceof Min) {
            return "must be greater than or equal to " + ((Min) a).value();
        }
        if (a instanceof Max) {
            return "must be less than or equal to " + ((Max) a).value();
        }
        return "must match \"" + ((Pattern) a).regexp() + "\"";
    }

    private static final class Violation<T> implements ConstraintViolation<T>, Path, Path.Node {

        private final T bean;
        private final String property;
        private final Object value;
        private final String template;
        private final String message;

        Violation(T bean, String property, Object value, String template, String message) {
            this.bean = bean;
            this.property = property;
            this.value = value;
            this.template = template;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getMessageTemplate() {
            return template;
        }

        @Override
        public T getRootBean() {
            return bean;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<T> getRootBeanClass() {
            return (Class<T>) bean.getClass();
        }

        @Override
        public Object getLeafBean() {
            return bean;
        }

        @Override
        public Object[] getExecutableParameters() {
            return null;
        }

        @Override
        public Object getExecutableReturnValue() {
            return null;
        }

        @Override
        public Path getPropertyPath() {
            return this;
        }

        @Override
        public Object getInvalidValue() {
            return value;
        }

        @Override
        public ConstraintDescriptor<?> getConstraintDescriptor() {
            return null;
        }

        @Override
        public <U> U unwrap(Class<U> type) {
            return type.cast(this);
        }

        @Override
        public Iterator<Path.Node> iterator() {
            return Collections.<Path.Node>singletonList(this).iterator();
        }

        @Override
        public String getName() {
            return property;
        }

        @Override
        public boolean isInIterable() {
            return false;
        }

        @Override
        public Integer getIndex() {
            return null;
        }

        @Override
        public Object getKey() {
            return null;
        }

        @Override
        public ElementKind getKind() {
            return ElementKind.PROPERTY;
        }

        @Override
        public <N extends Path.Node> N as(Class<N> nodeType) {
            return nodeType.cast(this);
        }

        @Override
        public String toString() {
            return property;
        }
    }
}
