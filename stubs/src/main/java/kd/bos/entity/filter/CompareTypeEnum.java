// Stand-in for the host platform's CompareTypeEnum: the compare types FilterBuilder understands.
// A stored row names one by id; the symbols themselves ("=", "in", ...) are accepted as ids too.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public enum CompareTypeEnum {
    EQUAL("=", "等于", "="),
    NOTEQUAL("!=", "不等于", "!="),
    GREATER(">", "大于", ">"),
    GREATEROREQUAL(">=", "大于或等于", ">="),
    LESS("<", "小于", "<"),
    LESSOREQUAL("<=", "小于或等于", "<="),
    LIKE("like", "包含", "like"),
    NOTLIKE("not like", "不包含", "not like"),
    IN("17", "在范围内", "in"),
    INCLUDE("111", "在范围内", "in"),
    NOTIN("not in", "不在范围内", "not in"),
    ORGIN("orgin", "属于组织", "in"),
    ISNULL("is null", "为空", "is null"),
    ISNOTNULL("is not null", "不为空", "is not null");

    private final String id;
    private final String name;
    private final String operator;

    CompareTypeEnum(String id, String name, String operator) {
        this.id = id;
        this.name = name;
        this.operator = operator;
    }

    public String getId() { return id; }
    public String getOperator() { return operator; }

    public CompareType toCompareType() {
        return new CompareType(id, new LocaleString(name), operator, 0, CompareInputType.TEXT);
    }

    /** The compare type with this id or symbol, or null. */
    public static CompareTypeEnum of(String idOrSymbol) {
        for (CompareTypeEnum c : values()) {
            if (c.id.equalsIgnoreCase(idOrSymbol) || c.name().equalsIgnoreCase(idOrSymbol)) {
                return c;
            }
        }
        for (CompareTypeEnum c : values()) {
            if (c.operator.equalsIgnoreCase(idOrSymbol)) {
                return c;
            }
        }
        return null;
    }
}
