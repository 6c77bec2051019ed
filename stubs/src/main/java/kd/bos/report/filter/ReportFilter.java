// Stand-in for the host platform's ReportFilter: TODO
package kd.bos.report.filter;

public class ReportFilter {
}
