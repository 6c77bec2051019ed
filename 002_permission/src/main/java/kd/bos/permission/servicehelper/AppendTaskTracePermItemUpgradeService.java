/*
 * Adds the task-trace permission item to the run-log form during an upgrade. The single mapping
 * row names the source entity and item, the target entity and item, and the strategy ids to grant,
 * here the platform admin strategy. After the upgrade SQL runs, the row goes to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, which records progress in a StringBuilder. A
 * failed PermResult turns that text into the error info. An exception is logged and rethrown as a
 * KDBizException that carries a text stack trace built by the local helper.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 追加"运行日志"的"任务追踪"权限项 升级服务
 */
public class AppendTaskTracePermItemUpgradeService implements IUpgradeService {

    /**
     * Resource group for every localized message in this class.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
	private static final Log logger  = LogFactory.getLog(AppendTaskTracePermItemUpgradeService.class);

	/**
	 * Object[]{ 实体编码, 表单项编码, 映射实体编码, 映射表单权限项id, 映射策略id[] }
	 */
	private static List<Object[]> oldEntPermItemNewMapList = Arrays.asList(new Object[][] {												  //表单运行日志的任务追踪               //表单运行日志的任务追踪                                            // 平台管理员
	            new Object[] { "sch_task", "47150e89000000ac", "sch_task","3C42L+/7K+KJ", new Long[] { PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID } }                                                           
                                   , new Object[0] // dummy
	});

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,	String sqlFileName) {
		
		UpgradeResult result = new UpgradeResult();
		// Sets the "warning" level up front, so it stays on both the success and the failure
		// result.
		result.setEl("warning");
		try {

		    result.setLog(ResManager.loadKDString(
		    		"【追加“运行日志”的“任务追踪”权限项-升级程序】升级开始", 
		    		"AppendTaskTracePermItemUpgradeService_0", 
		    		BOS_SCHEDULE_FORMPLUGIN));

		    // Progress text from the helper, copied into the error info only when the result is
		    // not OK.
		    StringBuilder pProcessInfo = new StringBuilder();

			// 1.apply
			PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPermItemNewMapList, pProcessInfo);

			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
            
		    result.setLog(ResManager.loadKDString(
		    		"【追加“运行日志”的“任务追踪”权限项-升级程序】升级执行完毕", 
		    		"AppendTaskTracePermItemUpgradeService_1", 
		    		BOS_SCHEDULE_FORMPLUGIN));

            return result;
            
        } catch (Exception e) {
            // Fills in the result before throwing; the caller sees the KDBizException rather than
            // a returned result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“运行日志”的“任务追踪”权限项-升级程序】升级执行异常", "AppendTaskTracePermItemUpgradeService_2",
                BOS_SCHEDULE_FORMPLUGIN);

            logger.error(errorInfo, e);

            // The thrown message joins the localized text with one line per stack frame.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));

        }
	}

	/**
	 * Builds one line per frame in the form class.method(file:line), for example
	 * "a.B.run(B.java:10)". StringBuilder prints a missing file name as "null", and a line number
	 * that is not available comes out negative. An exception with no frames yields an empty
	 * string.
	 */
	private String printMyStatckTrace(Exception e) {
		StackTraceElement[] ste = e.getStackTrace();
		StringBuilder sb = new StringBuilder();

		if (null != ste) {
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].getClassName());
				sb.append('.').append(ste[i].getMethodName());
				sb.append("(").append(ste[i].getFileName()).append(':');
				sb.append(ste[i].getLineNumber());
				sb.append(")\n");
			}
		}

		return sb.toString();
	}
}
