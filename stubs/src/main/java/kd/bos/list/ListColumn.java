// Stand-in for the host platform's ListColumn: a list column a plug-in adds: key, field, caption and what it allows.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String fieldName;
    private String listFieldKey;
    private LocaleString caption;
    private boolean columnFilter;
    private boolean columnOrder;
    private boolean blankFieldCanOrderAndFilter;
    private int visible;
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public void setColumnFilter(boolean columnFilter) { this.columnFilter = columnFilter; }
    public void setColumnOrder(boolean columnOrder) { this.columnOrder = columnOrder; }
    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) { this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter; }
    public void setVisible(int visible) { this.visible = visible; }
}
