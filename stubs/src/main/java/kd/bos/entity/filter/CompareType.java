// Stand-in for the host platform's CompareType: a compare operator of the filter grid (id, name,
// group, the kind of value it takes).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {

    /** Group of compare types whose values are other fields. */
    public static final int GROUP_FIELD_COMPARE = 9;

    private final String id;
    private final LocaleString name;
    private final String operator;
    private final int groupId;
    private final CompareInputType inputType;

    public CompareType(String id, LocaleString name, String operator, int groupId, CompareInputType inputType) {
        this.id = id;
        this.name = name;
        this.operator = operator;
        this.groupId = groupId;
        this.inputType = inputType;
    }

    /** A custom compare type (no group); operator may be empty when the type is replaced before building. */
    public static CompareType createContant(String id, LocaleString name, String operator, boolean fieldCompare, CompareInputType inputType) {
        return new CompareType(id, name, operator, fieldCompare ? GROUP_FIELD_COMPARE : 0, inputType);
    }

    public String getId() { return id; }
    public LocaleString getName() { return name; }
    public String getOperator() { return operator; }
    public int getGroupId() { return groupId; }
    public CompareInputType getInputType() { return inputType; }
}
