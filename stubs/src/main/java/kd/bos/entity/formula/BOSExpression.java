// Stand-in for the host platform's BOSExpression: a filter/formula script; getVars lists the field
// names it refers to (identifiers outside string literals, keywords excluded).
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {

    private static final Pattern IDENT = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\b([A-Za-z_][\\w.]*)\\b");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "like", "is", "null", "between",
            "true", "false", "exists", "select", "from", "where", "escape");

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        if (expression == null) {
            return vars;
        }
        Matcher m = IDENT.matcher(expression);
        while (m.find()) {
            String name = m.group(1);
            if (name != null && !KEYWORDS.contains(name.toLowerCase()) && !expression.startsWith("(", m.end())) {
                vars.add(name);
            }
        }
        return vars;
    }
}
