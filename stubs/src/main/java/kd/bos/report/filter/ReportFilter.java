// Stand-in for the host platform's ReportFilter: the filter panel of a report: a container of field controls.
package kd.bos.report.filter;

public class ReportFilter extends kd.bos.form.container.Container {
}
