/*
 * Turns off the knowledge_search flag in the base system parameter JSON, before the upgrade SQL
 * runs, when the developer parameter config has its help checkbox on. The main method reads the
 * 'application/SYS/base' row. It asks getHelpParamConfig for the checkbox, then rewrites that
 * row's JSON with the flag set to false. A missing row or a false checkbox leaves data unchanged.
 * Every exception is caught and returned as a failed result, never thrown.
 */
package kd.bos.permission.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 系统功能引导
 * 
 *
 */
public class BaseSysHelpParamUpgradeService implements IUpgradeService {
	
	private static final Log logger = LogFactory.getLog(BaseSysHelpParamUpgradeService.class);
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		logger.info("BaseSysHelpParamUpgradeService.start");
		UpgradeResult result = new UpgradeResult();
		// Only the first matching row is read. If no row matches, fid and fdata stay empty and the
		// method logs "no data found", yet still reports success.
		try {
			//查询sys/base预置的的数据id
			String sql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t "
	                + "where FSUBSYSTEM = 'application/SYS/base' ";
			final String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";
			DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);
			
			String fid = "";
			String fdata = "";
			
			if (dataSet.hasNext()) {
		         Row row = dataSet.next();
		         fid = row.getString(0);
		         fdata = row.getString(2);
		    }
			
			if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)) {
				
				// The config is queried only when a base row exists, because without it there is
				// nothing to update.
				boolean paramFlag = getHelpParamConfig();
				
				// Invalid JSON in fdata throws here and ends in the catch block as a failed
				// result.
				JSONObject json = JSONObject.parseObject(fdata);
				
				if (paramFlag) {
					json.put("knowledge_search", Boolean.FALSE);
					
					fdata = json.toJSONString();
					//直接更新json数据
					sql = "update t_bas_sysparameter set fdata = ? "
		                + "where fid = '" + fid + "' and FSUBSYSTEM = 'application/SYS/base' ";
					// The new JSON is bound as a parameter, while fid read above is concatenated
					// into the WHERE clause.
					DB.execute(DBRoute.basedata, sql, new Object[] { fdata });

					result.setLog("BaseSysHelpParamUpgradeService data update success");
				} else {
					result.setLog("BaseSysHelpParamUpgradeService no param update");
				}
				
			} else {
				result.setLog("BaseSysHelpParamUpgradeService no data found, condition: FSUBSYSTEM = 'application/SYS/base'");
			}
			
			result.setSuccess(true);
		} catch (Exception e) {
			logger.error("beforeExecuteSqlWithResult", e);
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
            result.setSuccess(false);
		}
		logger.info("BaseSysHelpParamUpgradeService.end");
		return result;
	}
	
	/**
	 * Reads the root org's row for the parameter console entry of form bos_devp_paramconfig and
	 * returns true only if its JSON has checkboxfield equal to "true". For example,
	 * {"checkboxfield":true} gives true, but "TRUE" or a missing key gives false. Query or parse
	 * errors are logged and also yield false, so a failure here means no update is made.
	 */
	private boolean getHelpParamConfig() {
		boolean isShowHelp = false;
		try {
			String paramConfigSql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t "
		                + "WHERE forgid = ? and fparamid=(select fid FROM t_bas_sysparaconsole where fformid='bos_devp_paramconfig')";
			final String paramConfigAlgoKey = this.getClass().getName() + ".query_t_bas_sysparameter_1";
			DataSet paramConfigDS = DB.queryDataSet(paramConfigAlgoKey, DBRoute.basedata, paramConfigSql, new Object[] { ParameterOrgUtils.getParamRootOrgId() });
			if (paramConfigDS.hasNext()) {
		         Row row = paramConfigDS.next();
		         String fdata = row.getString(2);
		         if (StringUtils.isNotEmpty(fdata)) {
		        	 JSONObject json = JSONObject.parseObject(fdata);
		        	 Object isShowHelpObj = json.get("checkboxfield");
		        	 if (isShowHelpObj != null && "true".equals(isShowHelpObj.toString())) {
		        		 isShowHelp = true;
		        	 }
		         }
		    }
		} catch (Exception e) {
			logger.error("getHelpParamConfig", e);
		}
		
		return isShowHelp;
	}
}
