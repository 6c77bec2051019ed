// Stand-in for the host platform's BizViewQueryParam: a filter on org views (bos_org_viewschema).
package kd.bos.org.model;

import kd.bos.orm.query.QFilter;

public class BizViewQueryParam {

    private QFilter customFilter;

    public QFilter getCustomFilter() { return customFilter; }
    public void setCustomFilter(QFilter customFilter) { this.customFilter = customFilter; }
}
