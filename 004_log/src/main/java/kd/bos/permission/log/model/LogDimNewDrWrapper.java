/*
 * Holds the before or after state of a dimension data permission as two lists, data-rule entries
 * and property entries, and compares two such holders. logCompare passes the rule lists to
 * LogDimNewDr.logCompareMutiThread and the property lists to LogDimNewDrPr.logCompareMutiThread,
 * then returns both result maps side by side.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 维度数据权限日志，包装数据规则与属性两个列表
 * 
 */
public class LogDimNewDrWrapper implements Serializable {

	private static final long serialVersionUID = 1380827851050054638L;

	private static final Log log = LogFactory.getLog(LogDimNewDrWrapper.class);

	/**
	 * Both lists default to empty, so a holder built with the no-arg constructor can still be
	 * compared. The two-argument constructor and the setters store the given references as they
	 * are.
	 */
	private List<LogDimNewDr> ruleList = new ArrayList<>(8);

	private List<LogDimNewDrPr> propList = new ArrayList<>(8);

	public LogDimNewDrWrapper() {
	}

	public LogDimNewDrWrapper(List<LogDimNewDr> ruleList, List<LogDimNewDrPr> propList) {
		this.ruleList = ruleList;
		this.propList = propList;
	}

	/**
	 * @desc 比较pre和after这两个LogDimNewDrWrapper对象的新增/删除/修改项
	 * @param pre 操作前LogDimNewDrWrapper对象，包含两个list，一个为LogDimNewDr，一个为LogDimNewDrPr
	 * @param after 操作后LogDimNewDrWrapper对象，包含两个list，一个为LogDimNewDr，一个为LogDimNewDrPr
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	@Deprecated
	public static Map<String, Object> logCompare(LogDimNewDrWrapper pre, LogDimNewDrWrapper after) {
		try {
			// 操作前
			List<LogDimNewDr> preRuleList = pre.getRuleList();
			List<LogDimNewDrPr> prePropList = pre.getPropList();

			// 操作后
			List<LogDimNewDr> afterRuleList = after.getRuleList();
			List<LogDimNewDrPr> afterPropList = after.getPropList();

			// Rule entries are compared first, then property entries. A failure in either is
			// logged with both holders and rethrown as a KDBizException with error code "0", so no
			// partial result is returned.
			Map<String, Object> newDrMap = LogDimNewDr.logCompareMutiThread(preRuleList, afterRuleList);
			Map<String, Object> newDrPrMap = LogDimNewDrPr.logCompareMutiThread(prePropList, afterPropList);

			Map<String, Object> map = new HashMap<>(3);
			// Each value may be an empty map when its side had no changes. For property entries, a
			// non-empty map holds the keys delDrPr, addDrPr and updateDrPr.
			map.put("newDrMap", newDrMap);
			map.put("newDrPrMap", newDrPrMap);
			return map;
		} catch (Exception e) {
			log.error("LogDimNewDrWrapper.logCompare --> error, pre:{}, after:{}", pre, after, e);
			String msg = e.getMessage();
			throw new KDBizException(new ErrorCode("0", msg));
		}
	}

	public List<LogDimNewDr> getRuleList() {
		return ruleList;
	}

	public void setRuleList(List<LogDimNewDr> ruleList) {
		this.ruleList = ruleList;
	}

	public List<LogDimNewDrPr> getPropList() {
		return propList;
	}

	public void setPropList(List<LogDimNewDrPr> propList) {
		this.propList = propList;
	}
}
