// Stand-in for the host platform's ListSelectedRow: one selected row of a list: its primary key, name and number.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;
    private String billNo;
    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public ListSelectedRow(Object primaryKeyValue, boolean tempData) { this(primaryKeyValue); }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getBillNo() { return billNo; }
    public String toString() { return String.valueOf(primaryKeyValue) + (name == null ? "" : " " + name); }
}
