// Stand-in for the host platform's ReportQueryParam: what a report query gets (filter, sort).
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private String sortInfo;

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    public String getSortInfo() { return sortInfo; }
    public void setSortInfo(String sortInfo) { this.sortInfo = sortInfo; }
}
