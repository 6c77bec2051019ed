// Stand-in for the host platform's ReportList: TODO
package kd.bos.report;

public class ReportList {
}
