// Stand-in for the host platform's SimpleFilterRow: one stored row of a filter condition: field,
// compare type id (see CompareTypeEnum), values, brackets and the logic to the next row ("0"/"and"
// or "1"/"or").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Cloneable {

    private String id;
    private String entityNumber;
    private String fieldName;
    private String compareType;
    private String compareTypeDesc;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getCompareTypeDesc() { return compareTypeDesc; }
    public void setCompareTypeDesc(String compareTypeDesc) { this.compareTypeDesc = compareTypeDesc; }
    public List<FilterValue> getValue() { return value; }
    public void setValue(List<FilterValue> value) { this.value = value == null ? new ArrayList<>() : value; }
    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket == null ? "" : leftBracket; }
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket == null ? "" : rightBracket; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }

    @Override
    public SimpleFilterRow clone() {
        try {
            SimpleFilterRow copy = (SimpleFilterRow) super.clone();
            copy.value = new ArrayList<>(value);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
