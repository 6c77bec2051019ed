/*
 * Report form plugin that adds nothing to its base class.
 */
package kd.bos.permission.formplugin.query;

import kd.bos.report.plugin.AbstractReportFormPlugin;

@Deprecated
public class BizRolePermissionFormRpt extends AbstractReportFormPlugin {
}
