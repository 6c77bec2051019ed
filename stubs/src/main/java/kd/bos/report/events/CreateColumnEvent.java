// Stand-in for the host platform's CreateColumnEvent: the columns of a report being created; plug-ins change the list.
package kd.bos.report.events;

import java.util.List;
import java.util.ArrayList;
import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends java.util.EventObject {
    private List<AbstractReportColumn> columns = new ArrayList<>();
    public CreateColumnEvent(Object source) { super(source); }
    public List<AbstractReportColumn> getColumns() { return columns; }
}
