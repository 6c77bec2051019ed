/*
 * Deprecated report form plugin that adds nothing to PermReportFormPlugin.
 */
package kd.bos.permission.formplugin.query;

@Deprecated
public class UserDataRuleFormRpt extends PermReportFormPlugin{
}
