// Stand-in for the host platform's ReportView: TODO
package kd.bos.mvc.report;

public class ReportView {
}
