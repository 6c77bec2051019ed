// Stand-in for the host platform's ChangeData: one changed value: the row (or header) it is in, its row index, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private DynamicObject dataEntity;
    private int rowIndex;
    private Object oldValue;
    private Object newValue;
    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) { this.dataEntity = dataEntity; this.rowIndex = rowIndex; this.oldValue = oldValue; this.newValue = newValue; }
    public DynamicObject getDataEntity() { return dataEntity; }
    public int getRowIndex() { return rowIndex; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }
}
