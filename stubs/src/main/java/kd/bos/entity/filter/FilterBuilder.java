// Stand-in for the host platform's FilterBuilder: turns a stored FilterCondition into a QFilter,
// a filter script and a FilterObject. Each row is "field op values" with op from CompareTypeEnum
// (id or symbol); rows join by their logic (AND binds tighter than OR) and brackets.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final FilterBuilderParameter parameter;
    private QFilter qFilter;
    private String script;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(new FilterBuilderParameter(entityType, condition));
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Both service setters ignore their argument in this stub, so filter values are used exactly
     * as stored. The platform's builder uses these services to resolve values that depend on the
     * current time or user.
     */
    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        List<SimpleFilterRow> rows = new ArrayList<>();
        FilterCondition fc = parameter.getFilterCondition();
        if (fc != null) {
            for (SimpleFilterRow r : fc.getFilterRow()) {
                if (r != null && r.getFieldName() != null && !r.getFieldName().isEmpty()) {
                    rows.add(r);
                }
            }
        }
        filterObject = new FilterObject(parameter.getEntityType(), true);
        for (SimpleFilterRow r : rows) {
            CompareTypeEnum ct = compareType(r);
            filterObject.getFilterRows().add(new FilterRow(getFilterField(filterObject, r.getFieldName()), ct.toCompareType(),
                    values(r), r.getLeftBracket(), r.getRightBracket(), LogicOperate.of(r.getLogic())));
        }
        if (!parameter.isNeedParse() || rows.isEmpty()) {
            return;
        }
        qFilter = new Parser<>(rows, this::rowFilter, QFilter::and, QFilter::or).parse();
        script = new Parser<>(rows, this::rowScript, (a, b) -> a + " AND " + b, (a, b) -> "(" + a + " OR " + b + ")").parse();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The filter as a script (field names and SQL-like operators); empty when there is no row. */
    public String[] buildFilterScript() {
        return new String[] {script == null ? "" : script};
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The entity field the filter field path starts with (e.g. "org.id" → org), or null. */
    public static FilterField getFilterField(FilterObject filterObject, String fieldName) {
        return getFilterField(filterObject.getDataType(), fieldName);
    }

    public static FilterField getFilterField(MainEntityType type, String fieldName) {
        if (type == null || fieldName == null) {
            return null;
        }
        String first = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        IDataEntityProperty p = type.getProperties().get(fieldName);
        if (p == null) {
            p = type.getProperties().get(first);
        }
        if (p == null) {
            return null;
        }
        LocaleString caption = p.getDisplayName() == null ? new LocaleString(p.getName()) : p.getDisplayName();
        return new FilterField(fieldName, caption, p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
    }

    private static CompareTypeEnum compareType(SimpleFilterRow r) {
        CompareTypeEnum ct = r.getCompareType() == null ? null : CompareTypeEnum.of(r.getCompareType().trim());
        if (ct == null) {
            throw new IllegalArgumentException("Unknown compare type '" + r.getCompareType() + "' on field " + r.getFieldName());
        }
        return ct;
    }

    private static List<String> values(SimpleFilterRow r) {
        List<String> list = new ArrayList<>();
        for (FilterValue v : r.getValue()) {
            if (v != null && v.getValue() != null) {
                list.add(v.getValue());
            }
        }
        return list;
    }

    private QFilter rowFilter(SimpleFilterRow r) {
        CompareTypeEnum ct = compareType(r);
        String field = r.getFieldName();
        List<String> values = values(r);
        switch (ct.getOperator()) {
            case "is null":
                return QFilter.isNull(field);
            case "is not null":
                return QFilter.isNotNull(field);
            case "in":
            case "not in":
                return new QFilter(field, ct.getOperator(), values);
            case "like":
            case "not like":
                return new QFilter(field, ct.getOperator(), "%" + (values.isEmpty() ? "" : values.get(0)) + "%");
            default:
                if (values.size() > 1 && "=".equals(ct.getOperator())) {
                    return new QFilter(field, "in", values);
                }
                return new QFilter(field, ct.getOperator(), values.isEmpty() ? null : values.get(0));
        }
    }

    private String rowScript(SimpleFilterRow r) {
        CompareTypeEnum ct = compareType(r);
        List<String> values = values(r);
        List<String> quoted = new ArrayList<>();
        for (String v : values) {
            quoted.add("'" + v.replace("'", "''") + "'");
        }
        String op = ct.getOperator();
        if (op.startsWith("is ")) {
            return r.getFieldName() + " " + op;
        }
        if (op.endsWith("in")) {
            return r.getFieldName() + " " + op + " (" + String.join(",", quoted) + ")";
        }
        if (op.endsWith("like")) {
            return r.getFieldName() + " " + op + " '%" + (values.isEmpty() ? "" : values.get(0).replace("'", "''")) + "%'";
        }
        return r.getFieldName() + " " + op + " " + (quoted.isEmpty() ? "NULL" : quoted.get(0));
    }

    /** Recursive descent over the rows: or := and (OR and)*; and := unit (AND unit)*; unit := '(' or ')' | row. */
    private static final class Parser<T> {
        private final List<String> tokens = new ArrayList<>();
        private final List<SimpleFilterRow> rows;
        private final Function<SimpleFilterRow, T> leaf;
        private final BiFunction<T, T, T> and;
        private final BiFunction<T, T, T> or;
        private int pos;

        Parser(List<SimpleFilterRow> rows, Function<SimpleFilterRow, T> leaf, BiFunction<T, T, T> and, BiFunction<T, T, T> or) {
            this.rows = rows;
            this.leaf = leaf;
            this.and = and;
            this.or = or;
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow r = rows.get(i);
                r.getLeftBracket().chars().filter(c -> c == '(').forEach(c -> tokens.add("("));
                tokens.add("#" + i);
                r.getRightBracket().chars().filter(c -> c == ')').forEach(c -> tokens.add(")"));
                if (i < rows.size() - 1) {
                    tokens.add(LogicOperate.of(r.getLogic()) == LogicOperate.OR ? "OR" : "AND");
                }
            }
        }

        T parse() {
            T t = parseOr();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("Unbalanced brackets in filter condition");
            }
            return t;
        }

        private T parseOr() {
            T t = parseAnd();
            while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
                pos++;
                t = or.apply(t, parseAnd());
            }
            return t;
        }

        private T parseAnd() {
            T t = parseUnit();
            while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
                pos++;
                t = and.apply(t, parseUnit());
            }
            return t;
        }

        private T parseUnit() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Incomplete filter condition");
            }
            String tok = tokens.get(pos++);
            if ("(".equals(tok)) {
                T t = parseOr();
                if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                    throw new IllegalArgumentException("Unbalanced brackets in filter condition");
                }
                return t;
            }
            if (!tok.startsWith("#")) {
                throw new IllegalArgumentException("Unexpected '" + tok + "' in filter condition");
            }
            return leaf.apply(rows.get(Integer.parseInt(tok.substring(1))));
        }
    }
}
