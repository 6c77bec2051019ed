// Launcher support (not a host class): a small expression language for DataSet filter/select/addField:
// or/and/not, = == != <> < > <= >=, [not] in (...), is [not] null, [not] like, + - * /, literals,
// field names (dotted allowed), parentheses, and the functions if/iif(c,a,b), isnull(x), len(x).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Expr {
    private final String s;
    private int p;

    /** A parsed expression, evaluated against a field resolver. */
    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    private Expr(String s) {
        this.s = s;
    }

    public static Node parse(String text) {
        Expr e = new Expr(text);
        Node n = e.or();
        e.ws();
        if (e.p < e.s.length()) {
            throw new IllegalArgumentException("bad expression at " + e.p + ": " + text);
        }
        return n;
    }

    /** Field name if the expression is just one field reference, else null. */
    public static String fieldName(String text) {
        String t = text.trim();
        return t.matches("[A-Za-z_][\\w.]*") && !t.equalsIgnoreCase("null") && !t.equalsIgnoreCase("true")
                && !t.equalsIgnoreCase("false") ? t : null;
    }

    private void ws() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
    }

    private boolean kw(String k) {
        ws();
        int e = p + k.length();
        if (e <= s.length() && s.regionMatches(true, p, k, 0, k.length())
                && (e == s.length() || !(Character.isLetterOrDigit(s.charAt(e)) || s.charAt(e) == '_'))) {
            p = e;
            return true;
        }
        return false;
    }

    private boolean sym(String k) {
        ws();
        if (s.startsWith(k, p)) {
            p += k.length();
            return true;
        }
        return false;
    }

    private Node or() {
        Node l = and();
        while (kw("or") || sym("||")) {
            Node a = l, b = and();
            l = f -> truth(a.eval(f)) || truth(b.eval(f));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (kw("and") || sym("&&")) {
            Node a = l, b = not();
            l = f -> truth(a.eval(f)) && truth(b.eval(f));
        }
        return l;
    }

    private Node not() {
        if (kw("not") || (s.startsWith("!", skip()) && !s.startsWith("!=", skip()) && sym("!"))) {
            Node n = not();
            return f -> !truth(n.eval(f));
        }
        return cmp();
    }

    private int skip() {
        ws();
        return p;
    }

    private Node cmp() {
        Node l = add();
        for (String op : new String[] {"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
            if (sym(op)) {
                Node r = add();
                return f -> compareOp(op, l.eval(f), r.eval(f));
            }
        }
        int save = p;
        boolean neg = kw("not");
        if (kw("in")) {
            if (!sym("(")) {
                throw new IllegalArgumentException("( expected: " + s);
            }
            List<Node> items = new ArrayList<>();
            if (!sym(")")) {
                do {
                    items.add(add());
                } while (sym(","));
                sym(")");
            }
            return f -> {
                Object v = l.eval(f);
                boolean in = false;
                for (Node i : items) {
                    if (compare(v, i.eval(f)) == 0) {
                        in = true;
                        break;
                    }
                }
                return in != neg;
            };
        }
        if (kw("like")) {
            Node r = add();
            return f -> {
                Object v = l.eval(f), pat = r.eval(f);
                boolean m = v != null && pat != null && like(v.toString(), pat.toString());
                return m != neg;
            };
        }
        p = save;
        if (kw("is")) {
            boolean isNot = kw("not");
            kw("null");
            return f -> (l.eval(f) == null) != isNot;
        }
        return l;
    }

    public static boolean like(String v, String pat) {
        StringBuilder re = new StringBuilder();
        for (char c : pat.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    private Node add() {
        Node l = mul();
        while (true) {
            if (sym("+")) {
                Node a = l, b = mul();
                l = f -> {
                    Object x = a.eval(f), y = b.eval(f);
                    if (x instanceof Number && y instanceof Number) {
                        return num(x).add(num(y));
                    }
                    return String.valueOf(x == null ? "" : x) + (y == null ? "" : y);
                };
            } else if (sym("-")) {
                Node a = l, b = mul();
                l = f -> num(a.eval(f)).subtract(num(b.eval(f)));
            } else {
                return l;
            }
        }
    }

    private Node mul() {
        Node l = primary();
        while (true) {
            if (sym("*")) {
                Node a = l, b = primary();
                l = f -> num(a.eval(f)).multiply(num(b.eval(f)));
            } else if (sym("/")) {
                Node a = l, b = primary();
                l = f -> num(a.eval(f)).divide(num(b.eval(f)), java.math.MathContext.DECIMAL64);
            } else {
                return l;
            }
        }
    }

    private Node primary() {
        ws();
        if (p >= s.length()) {
            throw new IllegalArgumentException("unexpected end: " + s);
        }
        char c = s.charAt(p);
        if (c == '(') {
            p++;
            Node n = or();
            sym(")");
            return n;
        }
        if (c == '\'' || c == '"') {
            StringBuilder b = new StringBuilder();
            p++;
            while (p < s.length()) {
                char ch = s.charAt(p++);
                if (ch == c) {
                    if (p < s.length() && s.charAt(p) == c) {
                        b.append(c);
                        p++;
                        continue;
                    }
                    break;
                }
                b.append(ch);
            }
            String v = b.toString();
            return f -> v;
        }
        if (Character.isDigit(c) || (c == '-' && p + 1 < s.length() && Character.isDigit(s.charAt(p + 1)))) {
            int st = p++;
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                p++;
            }
            String t = s.substring(st, p);
            if (p < s.length() && (s.charAt(p) == 'L' || s.charAt(p) == 'l')) {
                p++;
            }
            Object v = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return f -> v;
        }
        if (Character.isLetter(c) || c == '_') {
            int st = p;
            while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) {
                p++;
            }
            String name = s.substring(st, p);
            if (name.equalsIgnoreCase("null")) {
                return f -> null;
            }
            if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
                Boolean v = Boolean.valueOf(name);
                return f -> v;
            }
            if (sym("(")) {
                List<Node> args = new ArrayList<>();
                if (!sym(")")) {
                    do {
                        args.add(or());
                    } while (sym(","));
                    sym(")");
                }
                return func(name.toLowerCase(), args);
            }
            return f -> f.apply(name);
        }
        throw new IllegalArgumentException("bad expression at " + p + ": " + s);
    }

    private static Node func(String name, List<Node> a) {
        switch (name) {
            case "if":
            case "iif":
                return f -> truth(a.get(0).eval(f)) ? a.get(1).eval(f) : a.get(2).eval(f);
            case "isnull":
                return f -> a.size() == 1 ? (Object) (a.get(0).eval(f) == null)
                        : Objects.requireNonNullElse(a.get(0).eval(f), a.get(1).eval(f));
            case "len":
                return f -> {
                    Object v = a.get(0).eval(f);
                    return v == null ? 0 : v.toString().length();
                };
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    private static Object compareOp(String op, Object a, Object b) {
        if (a == null || b == null) {
            boolean eq = a == b;
            return op.equals("=") || op.equals("==") ? eq : (op.equals("!=") || op.equals("<>")) && !eq;
        }
        int c = compare(a, b);
        switch (op) {
            case "=": case "==": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    /** Compares two values: numerically when both look numeric, by time for dates, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return num(a).compareTo(num(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
