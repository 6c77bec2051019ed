// Stand-in for the host platform's FilterObject: a filter resolved against an entity type: its rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterObject {

    private final MainEntityType dataType;
    private final List<FilterRow> filterRows = new ArrayList<>();
    private final FilterMetaData filterMetaData = new FilterMetaData();

    /**
     * includeEntry is ignored in this stub; the platform's FilterObject uses it to decide whether
     * entry fields can be filtered on.
     */
    public FilterObject(MainEntityType dataType, boolean includeEntry) {
        this.dataType = dataType;
    }

    public MainEntityType getDataType() { return dataType; }
    public List<FilterRow> getFilterRows() { return filterRows; }
    public FilterMetaData getFilterMetaData() { return filterMetaData; }
}
