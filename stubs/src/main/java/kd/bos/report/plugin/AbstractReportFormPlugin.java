// Stand-in for the host platform's AbstractReportFormPlugin: TODO
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
