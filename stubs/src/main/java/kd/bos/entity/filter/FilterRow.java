// Stand-in for the host platform's FilterRow: a filter row resolved against the entity (field,
// compare type, values, brackets, logic to the next row).
package kd.bos.entity.filter;

import java.util.List;

public class FilterRow {

    private final FilterField filterField;
    private final CompareType compareType;
    private final List<String> value;
    private final String leftBracket;
    private final String rightBracket;
    private final LogicOperate logic;

    public FilterRow(FilterField filterField, CompareType compareType, List<String> value, String leftBracket,
            String rightBracket, LogicOperate logic) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value;
        this.leftBracket = leftBracket;
        this.rightBracket = rightBracket;
        this.logic = logic;
    }

    public FilterField getFilterField() { return filterField; }
    public CompareType getCompareType() { return compareType; }
    public List<String> getValue() { return value; }
    public String getLeftBracket() { return leftBracket; }
    public String getRightBracket() { return rightBracket; }
    public LogicOperate getLogic() { return logic; }
}
