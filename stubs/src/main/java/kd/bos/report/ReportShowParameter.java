// Stand-in for the host platform's ReportShowParameter: TODO
package kd.bos.report;

public class ReportShowParameter {
}
