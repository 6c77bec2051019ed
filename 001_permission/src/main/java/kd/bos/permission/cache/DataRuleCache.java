package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {

    public static final String VALUE_INCLUDESUB = "includeSub"; // 设置“包含下级”时的值。

    // 数据规则适用范围
    @Deprecated
    public static final String DATARULE_APPLYSCOPE_ENT = "1"; // 实体
    @Deprecated
    public static final String DATARULE_APPLYSCOPE_APP = "2"; // 应用
    @Deprecated
    public static final String DATARULE_APPLYSCOPE_CLOUD = "3";   // 云
    @Deprecated
    public static final String DATARULE_APPLYSCOPE_OVERALL = "4"; // 全局


    private static final String SYSTEM_TYPE = "bos-permission-cache";

    private static final String ENTRYENTITY = "entryentity";

    private static final String DIMTYPENUM = "dimtypenum";

    private static final String DIMTYPE = "dimtype";

    private static final String DIMOBJ = "dimobj";

    private static final String DIMOBJ_ID = "dimobj_id";

    private static final String ISINCLUDESUB = "isincludesub";

    public static final String METHOD_GET_DATA_RULE = "getDataRule";

    public static final String METHOD_GET_DATA_RULE_SCRIPT = "getDataRuleScript";

    public static final String METHOD_GETDATARULEFORBDPROP = "getDataRuleForBdProp";

    public static final String METHOD_GETMULBDPROPKEYSBYHASSETDATARULE = "getMulBdPropKeysByHasSetDataRule";

    // debug平台问题跟踪信息
    private static final String MESSAGE_3 = " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]";

    // CustomParams
    private static final String CUSTOMPARAM_ISLOOKUP = "isLookUp";    //是否是基础资料字段F7或者F7列表
    private static final String CUSTOMPARAM_USEORGID = "UseOrgId";

    private static final String DATARULE_SCRIPT_EVERTRUE = "1=1";
    private static final String DATARULE_SCRIPT_EVERFALSE = "1!=1";

    private static final String CUSTOMPARAM_DATARULE_EXTDATAENTSET = "DataRule_CustParam_ExtendDataEntitySet";
    private static final String CUSTOMPARAM_DATARULE_QFILTER = "DataRule_CustomParam_QFilter";

    // 数据规则错误码
    public static final String ERRCODE_DATARULE_NOTSUPPORT_NOTVIEW_MULBD = "ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD";

    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * 获取附加的错误提示信息。
    */
    private static String getInfoNoResult() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前表单 %s 同时存在以下情况导致查不出数据：", "DataRuleCache_0", SYSTEM_TYPE));
        sb.append(ResManager.loadKDString("1、开启了“强制使用数据规则”的参数； ", "DataRuleCache_1", SYSTEM_TYPE));
        sb.append(ResManager.loadKDString("2、某个“全局管控维度”的属性没有配置全局规则；", "DataRuleCache_2", SYSTEM_TYPE));
        sb.append(ResManager.loadKDString("3、不存在具体表单上配置的数据规则。", "DataRuleCache_3", SYSTEM_TYPE));
        return sb.toString();
    }
    /**
     * 返回取缓存错误提示的开头部分信息，形如：调用业务应用（。
    */
    private static String getMessage1() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("调用业务应用", "DataRuleCache_4", SYSTEM_TYPE));
        sb.append("（");
        return sb.toString();
    }
    /**
     * 返回取缓存错误提示的中间的提示部分。
    */
    private static String getMessage2() {
        return ResManager.loadKDString("转换后的数据规则（新）:", "DataRuleCache_5", SYSTEM_TYPE);
    }

	/**
	 * Uses an empty assign mode and no message buffer.
	 */
	public static boolean newDataRule(DataRuleInfo dataRuleInfo) {
		return newDataRule(dataRuleInfo, "", null);
	}

	public static boolean newDataRule(DataRuleInfo dataRuleInfo, String assignMode) {
		return newDataRule(dataRuleInfo, assignMode, null);
	}

	public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
    	return newDataRule(dataRuleInfo, "", processInfo);
    }

    /**
     * Validates the scheme, handles duplicates by number or name according to the assign mode,
     * saves it and sets the new id. Returns false with a message in processInfo on any rejection.
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo, String assignMode, StringBuilder processInfo) {
    	// The message buffer is optional. Messages are appended, so a caller's buffer keeps
    	// whatever it held before.
    	if (processInfo == null) {
        	processInfo = new StringBuilder();
    	}

    	if (dataRuleInfo == null) {
    		processInfo.append(ResManager.loadKDString("dataRuleInfo不能为空", "DataRuleCache_6", SYSTEM_TYPE));
    		return false;
    	}
    	// A preset id marks an already saved scheme. Only new, unsaved schemes are accepted.
    	if (dataRuleInfo.getId() != null) {
    		processInfo.append(ResManager.loadKDString("dataRuleInfo的ID不应该预设值，不应传入已经存在的数据规则方案对象。", "DataRuleCache_7", SYSTEM_TYPE));
    		return false;
    	}

    	String number = dataRuleInfo.getNumber();
    	ILocaleString name = dataRuleInfo.getName();
    	String appId = dataRuleInfo.getAppId();
    	String entNum = dataRuleInfo.getEntityNum();

    	if (number == null || name == null || entNum == null) {
    		processInfo.append(ResManager.loadKDString("请检查必录属性： 编码，名称, 实体标识不能为空。", "DataRuleCache_8", SYSTEM_TYPE));
    		return false;
    	}

    	FilterCondition rule = dataRuleInfo.getRule();
    	boolean isDetail = dataRuleInfo.isDetail();
    	List<PermItemsDataRule> permItemsDataRuleList = dataRuleInfo.getPermItemsDataRule();
    	List<BdPropsDataRule> bdPropsDataRuleList = dataRuleInfo.getBdPropsDataRule();

    	// A detail scheme carries only its own rule. It must have a rule and no permission-item or
    	// base-data-property rules.
    	if (isDetail) {
    		if (!CollectionUtils.isEmpty(permItemsDataRuleList) || !CollectionUtils.isEmpty(bdPropsDataRuleList)) {
    			processInfo.append(ResManager.loadKDString("isdetail为true时，不能配置权限项的规则，或者基础资料属性的规则。除非为false。", "DataRuleCache_9", SYSTEM_TYPE));
        		return false;
    		}
    		if (rule == null) {
    			processInfo.append(ResManager.loadKDString("明细方案的规则（rule）不能为空。", "DataRuleCache_10", SYSTEM_TYPE));
            	return false;
    		}
    	}

    	// A non-detail scheme needs at least one permission-item or base-data-property rule. A
    	// top-level rule, if given, is still stored below.
    	if(!isDetail) {
    		if (CollectionUtils.isEmpty(permItemsDataRuleList) && CollectionUtils.isEmpty(bdPropsDataRuleList)) {
    			processInfo.append(ResManager.loadKDString("isdetail为false时，权限项的规则和基础资料属性的规则配置不能都为空。除非为true。", "DataRuleCache_11", SYSTEM_TYPE));
        		return false;
    		}
    		if (!CollectionUtils.isEmpty(permItemsDataRuleList)) {
    			for (PermItemsDataRule pidr : permItemsDataRuleList) {
    				String permItemId = pidr.getPermItemId();
    				if (StringUtils.isEmpty(permItemId)) {
    					processInfo.append(ResManager.loadKDString("权限项ID不能为空。", "DataRuleCache_12", SYSTEM_TYPE));
    					return false;
    				}
    				DataRuleInfo dataRule = pidr.getDataRule();
    				// Only the id of a referenced rule is stored in the entry rows, so that rule
    				// must already be saved.
    				if (dataRule == null || dataRule.getId() == null) {
    					processInfo.append(ResManager.loadKDString("权限项的数据规则不能为空。必须已保存。", "DataRuleCache_13", SYSTEM_TYPE));
        				return false;
    				}
    			}
    		}
    		if (!CollectionUtils.isEmpty(bdPropsDataRuleList)) {
    			for (BdPropsDataRule bpdr : bdPropsDataRuleList) {
    				String bdPropKey = bpdr.getPropKey();
    				if (StringUtils.isEmpty(bdPropKey)) {
    					processInfo.append(ResManager.loadKDString("基础资料属性的标识不能为空。", "DataRuleCache_14", SYSTEM_TYPE));
    					return false;
    				}
    				DataRuleInfo dataRule = bpdr.getDataRule();
    				if (dataRule == null || dataRule.getId() == null) {
    					processInfo.append(ResManager.loadKDString("基础资料属性的数据规则不能为空。", "DataRuleCache_15", SYSTEM_TYPE));
    					return false;
    				}
    			}
    		}
    	}

		String lsName = name.getLocaleValue();
    	// Uniqueness is checked against the name's value in the current locale only. A name that
    	// differs just in another language is not caught here.
    	QFilter numberOrNameUniqueFilter = new QFilter("number", "=", number).or(new QFilter("name", "=", lsName));
    	boolean existDataRule = QueryServiceHelper.exists("perm_datarule", new QFilter[] {numberOrNameUniqueFilter});
    	//相同的编码或名称已存在，如果是覆盖，则先删除，如果不是则报错
    	if (existDataRule && AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) { //编码或名称重复，当时赋权为覆盖方式
			DeleteServiceHelper.delete("perm_datarule", new QFilter[] {numberOrNameUniqueFilter} );
		}
    	if (existDataRule && !AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
    		processInfo.append(ResManager.loadKDString("已存在相同的编码或名称，请修改。", "DataRuleCache_16", SYSTEM_TYPE));
    		return false;
    	}

    	//保存数据规则方案
        Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
		dataRuleObj.set("number", number);
		dataRuleObj.set("name", name);
		dataRuleObj.set("bizapp", appId);
		dataRuleObj.set("entity", entNum);
		dataRuleObj.set("description", dataRuleInfo.getDescription());
		dataRuleObj.set("isdetail", isDetail);
		if (rule != null) {
			// 根据用户使用的规则获取规则json字符串。
			String filterJson = rule.getFilter();
			// When the condition has no ready filter string, the whole condition object is
			// serialized to JSON and stored instead.
			if (StringUtils.isEmpty(filterJson)) {
				filterJson = SerializationUtils.toJsonString(rule);
			}
			dataRuleObj.set("rule", filterJson);
		}
		dataRuleObj.set("enable", "1");
		dataRuleObj.set("status", "C");
		dataRuleObj.set("creator", curUserId);
		dataRuleObj.set("createtime", new Date());
		if (!isDetail) {
			if (!CollectionUtils.isEmpty(permItemsDataRuleList)) {
				DynamicObjectCollection permItemsDataRuleDoc = dataRuleObj.getDynamicObjectCollection("entryentity");
				DynamicObjectType rowType = permItemsDataRuleDoc.getDynamicObjectType();
				for (PermItemsDataRule pidr : permItemsDataRuleList) {
					DynamicObject permItemsDataRuleRow = new DynamicObject(rowType);
					permItemsDataRuleRow.set("permitem", pidr.getPermItemId());
					permItemsDataRuleRow.set("datarule", pidr.getDataRule().getId());
					permItemsDataRuleDoc.add(permItemsDataRuleRow);
				}
			}
			if (!CollectionUtils.isEmpty(bdPropsDataRuleList)) {
				DynamicObjectCollection bdPropDataRuleDoc = dataRuleObj.getDynamicObjectCollection("entryentity_prop");
				DynamicObjectType rowType = bdPropDataRuleDoc.getDynamicObjectType();
				for (BdPropsDataRule bpdr : bdPropsDataRuleList) {
					DynamicObject bdPropDataRuleRow = new DynamicObject(rowType);
					bdPropDataRuleRow.set("propent", bpdr.getPropEntNum());
					bdPropDataRuleRow.set("propkey", bpdr.getPropKey());
					bdPropDataRuleRow.set("propdatarule", bpdr.getDataRule().getId());
					bdPropDataRuleDoc.add(bdPropDataRuleRow);
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { dataRuleObj });
		//返回新方案id
		dataRuleInfo.setId((Long)dataRuleObj.getPkValue());
		return true;
    }

    /**
     * Deletes the schemes matched by qfilters, but only if none of them is referenced by a role or
     * user data rule. Returns false with a message otherwise.
     */
    public static boolean delDataRule(QFilter[] qfilters, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Null or empty filters are refused so the delete can never run unfiltered.
        if (qfilters == null || qfilters.length == 0) {
            processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_17", SYSTEM_TYPE));
            return false;
        }
        List<Object> dataRuleIds = new ArrayList<>(8); // Long。
        try(DataSet ruleDataSet = QueryServiceHelper.queryDataSet(DataRuleCache.class.getName() + ".delDataRule", "perm_datarule", "id", qfilters, null);) {
            while (ruleDataSet.hasNext()) {
                Row row = ruleDataSet.next();
                Long dataRuleId = row.getLong("id");
                // Rows without an id cannot be checked for references and are skipped.
                if (dataRuleId == null) {
                    continue;
                }
                dataRuleIds.add(row.getLong("id"));
            }
        }
        // Nothing matched, so the reference checks and the delete are not attempted.
        if (CollectionUtils.isEmpty(dataRuleIds)) {
        	processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_18", SYSTEM_TYPE));
            return false;
        }
        // 如果角色数据规则，或者用户数据规则（新版的数据规则）中存在要删除的，则不能删除。
        boolean existsInRoleDataRule = false;
        SqlBuilder sqlBuilder = new SqlBuilder();
        // References are found through the entries of rule sets that roles point to. One reference
        // anywhere blocks the whole batch, so nothing is deleted partially.
        sqlBuilder.append("SELECT COUNT (A.FDATARULESID) FROM T_PERM_ROLEDATARULES A INNER JOIN T_PERM_DATARULES_ENTRY C ON A.FDATARULESID = C.FID WHERE");
        sqlBuilder.appendIn("C.FDATARULEID", dataRuleIds);
        Long countRuleID = 0L;

        try(DataSet roleDataSet = DB.queryDataSet(DataRuleCache.class.getName() + ".delDataRule_queryRoleDataRules", DBRoute.permission, sqlBuilder);) {
            if (roleDataSet.hasNext()) {
                Row row = roleDataSet.next();
                countRuleID = row.getLong(0);
            }
        }
        // If the count query returns no row, the count stays 0 and is treated as unreferenced.
        existsInRoleDataRule = countRuleID > 0;
        if (existsInRoleDataRule) {
        	processInfo.append(ResManager.loadKDString("全部或部分待删除数据规则方中已被某些角色引用，不能删除。", "DataRuleCache_20", SYSTEM_TYPE));
            return false;
        }
        boolean existsInUserDataRule = false;
        SqlBuilder userSqlBuilder = new SqlBuilder();
        // The same check is repeated for rule sets assigned to users.
        userSqlBuilder.append("SELECT COUNT (A.FDATARULESID) FROM T_PERM_USERDATARULES A INNER JOIN T_PERM_DATARULES_ENTRY C ON A.FDATARULESID = C.FID WHERE");
        userSqlBuilder.appendIn("C.FDATARULEID", dataRuleIds);
        Long countUserRuleID = 0L;
        try(DataSet userDataSet = DB.queryDataSet(DataRuleCache.class.getName() + ".delDataRule_queryUserDataRules", DBRoute.permission, userSqlBuilder);) {
            if (userDataSet.hasNext()) {
                Row row = userDataSet.next();
                countUserRuleID = row.getLong(0);
            }
        }
        existsInUserDataRule = countUserRuleID > 0;
        if (existsInUserDataRule) {
        	processInfo.append(ResManager.loadKDString("全部或部分待删除数据规则方案已被某些用户引用，不能删除。", "DataRuleCache_19", SYSTEM_TYPE));
            return false;
        }

        // The delete applies the original filters again rather than the collected ids. Rows
        // matched earlier may no longer exist, so a zero count is reported as nothing deleted.
        int count = DeleteServiceHelper.delete("perm_datarule", qfilters);
        if (count == 0) {

        	processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_18", SYSTEM_TYPE));
            return false;
        }
        processInfo.append(ResManager.loadKDString("删除成功。", "DataRuleCache_21", SYSTEM_TYPE));
        return true;
    }

    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo) {
    	return modifyDataRule(oldDataRuleId, newDataRuleInfo, null);
    }

}
