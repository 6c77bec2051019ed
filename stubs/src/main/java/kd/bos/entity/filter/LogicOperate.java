// Stand-in for the host platform's LogicOperate: AND / OR between filter rows.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class LogicOperate {

    public static final LogicOperate AND = new LogicOperate("0", "并且");
    public static final LogicOperate OR = new LogicOperate("1", "或者");

    private final String id;
    private final LocaleString name;

    private LogicOperate(String id, String name) {
        this.id = id;
        this.name = new LocaleString(name);
    }

    /** The logic of a stored row: "1" or "or" is OR, anything else AND. */
    public static LogicOperate of(String logic) {
        return "1".equals(logic) || "or".equalsIgnoreCase(logic) ? OR : AND;
    }

    public String getId() { return id; }
    public String getName() { return name.getLocaleValue(); }
}
