/*
 * Deprecated report data plugin; its query override ignores both parameters and returns null
 * rather than a data set.
 */
package kd.bos.permission.formplugin.query;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

@Deprecated
public class UserPermissionListDataRpt extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return null;
    }
}
