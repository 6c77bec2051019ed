/*
 * Stores data-permission rule schemes (perm_datarule) and their assignment to roles. It also turns
 * the rules a user holds, through personal rows and through roles, into query filters, condition
 * scripts or per-id match results. Writers validate input, report problems into a StringBuilder
 * and save through the service helpers. Readers work out which app and entity the check runs in,
 * look up a CacheMrg key and, on a miss, load user and role rules from the permission database
 * before converting the cached DataRuleResult. Several public readers first ask a registered
 * custom service, then return its answer alone or join it with the platform result by AND or OR.
 */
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import java.util.Iterator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.permission.api.ext.IDataRuleExt;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.entity.property.EntryProp;
import java.sql.ResultSet;
import java.util.stream.Collectors;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.entity.formula.BOSExpression;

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


    /**
     * Resource group passed to the ResManager.loadKDString calls of the first methods. Later
     * methods pass the same text "bos-permission-cache" directly, so renaming this constant does
     * not move their messages.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Property names of the dimension entry on perm_userdatarules records. queryUserDataRules
     * reads fields with these same names (dimtypenum, dimtype, dimobj_id, isincludesub) from the
     * first entry row of each assignment, using literals.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String DIMTYPENUM = "dimtypenum";

    private static final String DIMTYPE = "dimtype";

    private static final String DIMOBJ = "dimobj";

    private static final String DIMOBJ_ID = "dimobj_id";

    private static final String ISINCLUDESUB = "isincludesub";

    /**
     * Method names under which a registered custom permission service is invoked through
     * DispatchService.invoke. The invoke calls below pass the same names as literals, so changing
     * a value here does not change what is called.
     */
    public static final String METHOD_GET_DATA_RULE = "getDataRule";

    public static final String METHOD_GET_DATA_RULE_SCRIPT = "getDataRuleScript";

    public static final String METHOD_GETDATARULEFORBDPROP = "getDataRuleForBdProp";

    public static final String METHOD_GETMULBDPROPKEYSBYHASSETDATARULE = "getMulBdPropKeysByHasSetDataRule";

    // debug平台问题跟踪信息
    private static final String MESSAGE_3 = " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]";

    // CustomParams
    private static final String CUSTOMPARAM_ISLOOKUP = "isLookUp";    //是否是基础资料字段F7或者F7列表
    /**
     * Together with isLookUp above, these name entries of the customParam map. isLookUp is read as
     * a Boolean by loadDataRule, and UseOrgId is read as a Long by getDataRule and loadDataRule. A
     * zero or missing UseOrgId adds no dimension object to the cache key.
     */
    private static final String CUSTOMPARAM_USEORGID = "UseOrgId";

    /**
     * Condition scripts that getDataRuleScript returns without building anything. The always-true
     * text means nothing restricts the entity. The always-false text is given when the user id is
     * zero or the entity number is empty.
     */
    private static final String DATARULE_SCRIPT_EVERTRUE = "1=1";
    private static final String DATARULE_SCRIPT_EVERFALSE = "1!=1";

    /**
     * Keys inside customParam. The extended data entity set is removed before the map is handed to
     * a custom service. The QFilter key carries the caller's own filters, stored by
     * getDataRuleWithExtPluginAndCustQFilter with putIfAbsent.
     */
    private static final String CUSTOMPARAM_DATARULE_EXTDATAENTSET = "DataRule_CustParam_ExtendDataEntitySet";
    private static final String CUSTOMPARAM_DATARULE_QFILTER = "DataRule_CustomParam_QFilter";

    // 数据规则错误码
    public static final String ERRCODE_DATARULE_NOTSUPPORT_NOTVIEW_MULBD = "ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD";

    /**
     * Shared logger for custom-service failures, plugin errors and the two filter lines (before
     * and after conversion) that each rule reader writes.
     */
    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * 获取附加的错误提示信息。
    */
    private static String getInfoNoResult() {
        // Joins four localized lines into one hint. The first line contains a %s placeholder for
        // the form name, and the other three list the three conditions that together leave no data
        // visible.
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
        // Returns the localized opening followed by a full-width bracket. Callers append the app
        // number and the closing "）", so for app number ab the text reads like ...（ab） followed by
        // the failure text.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("调用业务应用", "DataRuleCache_4", SYSTEM_TYPE));
        sb.append("（");
        return sb.toString();
    }
    /**
     * 返回取缓存错误提示的中间的提示部分。
    */
    private static String getMessage2() {
        // Label placed before the converted filter in the second log line of each reader, written
        // after PermCommonUtil.convertQFilter has rewritten the original filter.
        return ResManager.loadKDString("转换后的数据规则（新）:", "DataRuleCache_5", SYSTEM_TYPE);
    }

	/**
	 * Shorthand overloads. Each passes an empty assign mode and/or a null buffer to the
	 * four-argument version. That version makes a private buffer when none is given, so the caller
	 * then only sees the boolean.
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
     * Validates the scheme and checks that its number or localized name is unique, then builds and
     * saves a perm_datarule record. On success the generated primary key is written back into
     * dataRuleInfo, which roleAssignDataRules reads right after the call. Each validation failure
     * appends one localized message and returns false before anything is written. In replace mode,
     * however, duplicates are deleted before the new record is saved.
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo, String assignMode, StringBuilder processInfo) {
    	// A null buffer is replaced, so the appends below never hit null. The messages then stay
    	// local to this call.
    	if (processInfo == null) {
        	processInfo = new StringBuilder();
    	}

    	if (dataRuleInfo == null) {
    		processInfo.append(ResManager.loadKDString("dataRuleInfo不能为空", "DataRuleCache_6", SYSTEM_TYPE));
    		return false;
    	}
    	// The id is assigned only by the save at the end. A preset id therefore means the object
    	// already describes a stored scheme, and it is refused instead of being duplicated.
    	if (dataRuleInfo.getId() != null) {
    		processInfo.append(ResManager.loadKDString("dataRuleInfo的ID不应该预设值，不应传入已经存在的数据规则方案对象。", "DataRuleCache_7", SYSTEM_TYPE));
    		return false;
    	}

    	// The identity fields of the scheme. Of these, only appId may be null; it is stored as
    	// given. The name is compared below through its current locale value.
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

    	// A detail scheme carries its own FilterCondition. A non-detail scheme only points at
    	// other saved schemes, per permission item or per basedata property. The two blocks below
    	// keep these shapes apart: a detail scheme needs a rule and no sub-rows, and a non-detail
    	// scheme needs at least one sub-row.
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

    	if(!isDetail) {
    		if (CollectionUtils.isEmpty(permItemsDataRuleList) && CollectionUtils.isEmpty(bdPropsDataRuleList)) {
    			processInfo.append(ResManager.loadKDString("isdetail为false时，权限项的规则和基础资料属性的规则配置不能都为空。除非为true。", "DataRuleCache_11", SYSTEM_TYPE));
        		return false;
    		}
    		if (!CollectionUtils.isEmpty(permItemsDataRuleList)) {
    			// Each referenced sub-scheme must already be saved (non-null id) and, for item
    			// rows, must name a permission item. Unlike modifyDataRule, this method does not
    			// check whether the sub-scheme is a detail scheme.
    			for (PermItemsDataRule pidr : permItemsDataRuleList) {
    				String permItemId = pidr.getPermItemId();
    				if (StringUtils.isEmpty(permItemId)) {
    					processInfo.append(ResManager.loadKDString("权限项ID不能为空。", "DataRuleCache_12", SYSTEM_TYPE));
    					return false;
    				}
    				DataRuleInfo dataRule = pidr.getDataRule();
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

		// Uniqueness is checked against the number OR the name in its current locale value. A new
		// scheme therefore clashes with any record sharing either one; for example, number R01
		// with a different name still counts as existing.
		String lsName = name.getLocaleValue();
    	QFilter numberOrNameUniqueFilter = new QFilter("number", "=", number).or(new QFilter("name", "=", lsName));
    	boolean existDataRule = QueryServiceHelper.exists("perm_datarule", new QFilter[] {numberOrNameUniqueFilter});
    	//相同的编码或名称已存在，如果是覆盖，则先删除，如果不是则报错
    	if (existDataRule && AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) { //编码或名称重复，当时赋权为覆盖方式
			// In replace mode every record matched by number or by name is deleted before the new
			// one is created. One call can therefore remove two different old schemes when one
			// shares the number and another shares the name.
			DeleteServiceHelper.delete("perm_datarule", new QFilter[] {numberOrNameUniqueFilter} );
		}
    	// Any other assign mode, including the empty default of the short overloads, turns a
    	// duplicate into a failure.
    	if (existDataRule && !AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
    		processInfo.append(ResManager.loadKDString("已存在相同的编码或名称，请修改。", "DataRuleCache_16", SYSTEM_TYPE));
    		return false;
    	}

    	//保存数据规则方案
        Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		// New schemes start enabled ("1") with status C, and the creator is the current request
		// user. The rule JSON comes from the condition's own filter string. When that string is
		// empty, the whole condition is serialized instead.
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
				// Sub-rows are written only for non-detail schemes. entryentity gets one row per
				// permission item and entryentity_prop gets one row per basedata property. Each
				// row references its sub-scheme by id.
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
		// Saving assigns the primary key, which is copied back into the caller's object on the
		// next line.
		SaveServiceHelper.save(new DynamicObject[] { dataRuleObj });
		//返回新方案id
		dataRuleInfo.setId((Long)dataRuleObj.getPkValue());
		return true;
    }

    /**
     * Deletes the schemes the filters match, but only when none of them is referenced from a
     * role's or a user's rule set. The check covers the whole batch, so one referenced scheme
     * blocks the deletion of all the others.
     */
    public static boolean delDataRule(QFilter[] qfilters, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Empty filters are refused, so this call cannot match and delete every scheme.
        if (qfilters == null || qfilters.length == 0) {
            processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_17", SYSTEM_TYPE));
            return false;
        }
        List<Object> dataRuleIds = new ArrayList<>(8); // Long。
        // Reads only the ids, through a dataset closed by the try block. Rows with a null id are
        // skipped. An empty result ends the call before any reference check.
        try(DataSet ruleDataSet = QueryServiceHelper.queryDataSet(DataRuleCache.class.getName() + ".delDataRule", "perm_datarule", "id", qfilters, null);) {
            while (ruleDataSet.hasNext()) {
                Row row = ruleDataSet.next();
                Long dataRuleId = row.getLong("id");
                if (dataRuleId == null) {
                    continue;
                }
                dataRuleIds.add(row.getLong("id"));
            }
        }
        if (CollectionUtils.isEmpty(dataRuleIds)) {
        	processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_18", SYSTEM_TYPE));
            return false;
        }
        // 如果角色数据规则，或者用户数据规则（新版的数据规则）中存在要删除的，则不能删除。
        boolean existsInRoleDataRule = false;
        // Counts rule-set entries (T_PERM_DATARULES_ENTRY) that point at any collected id and
        // whose rule set is assigned to a role. appendIn adds the collected ids as an IN condition
        // on the entry's rule id.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT COUNT (A.FDATARULESID) FROM T_PERM_ROLEDATARULES A INNER JOIN T_PERM_DATARULES_ENTRY C ON A.FDATARULESID = C.FID WHERE");
        sqlBuilder.appendIn("C.FDATARULEID", dataRuleIds);
        Long countRuleID = 0L;

        // The count query yields one row, and only its first column is read. A count above zero
        // refuses the whole deletion.
        try(DataSet roleDataSet = DB.queryDataSet(DataRuleCache.class.getName() + ".delDataRule_queryRoleDataRules", DBRoute.permission, sqlBuilder);) {
            if (roleDataSet.hasNext()) {
                Row row = roleDataSet.next();
                countRuleID = row.getLong(0);
            }
        }
        existsInRoleDataRule = countRuleID > 0;
        if (existsInRoleDataRule) {
        	processInfo.append(ResManager.loadKDString("全部或部分待删除数据规则方中已被某些角色引用，不能删除。", "DataRuleCache_20", SYSTEM_TYPE));
            return false;
        }
        // The same count for rule sets assigned to users, refused with its own message.
        boolean existsInUserDataRule = false;
        SqlBuilder userSqlBuilder = new SqlBuilder();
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

        // Deletes with the original filters, not the collected ids. A zero count, meaning the rows
        // were gone since the first query, is reported like an empty match.
        int count = DeleteServiceHelper.delete("perm_datarule", qfilters);
        if (count == 0) {

        	processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_18", SYSTEM_TYPE));
            return false;
        }
        processInfo.append(ResManager.loadKDString("删除成功。", "DataRuleCache_21", SYSTEM_TYPE));
        return true;
    }

    /**
     * Overload without a message buffer. Failures are still detected, but their text is discarded.
     */
    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo) {
    	return modifyDataRule(oldDataRuleId, newDataRuleInfo, null);
    }

    
    /**
     * 修改数据规则，非明细规则引用的子规则需为明细规则
     * @param oldDataRuleId 待更新的规则方案id
     * @param newDataRuleInfo 预期的新规则内容
     * @param processInfo 执行过程的错误信息
     * @return 是否修改成功
     */
    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo, StringBuilder processInfo) {
        // Updates a stored scheme in place. Scalar fields are overwritten only when the new value
        // is non-empty, and a null enable keeps the old flag, so nothing can be cleared to empty
        // here. The isdetail field itself is not written, so a scheme keeps the kind it was stored
        // with. For non-detail requests the sub-rows are reconciled against the new lists, and the
        // result is saved in one SaveServiceHelper call.
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (oldDataRuleId == null || newDataRuleInfo == null) {
            processInfo.append(ResManager.loadKDString("待查数据规则 或 新修改的规则内容不能为空。", "DataRuleCache_22", "bos-permission-cache", (Object[]) new Object[] {}));
            return false;
        }
        
        DynamicObject oldDataRule;
        // Any exception from loadSingle, a missing id included, is reported as a missing scheme
        // and logged with the exception.
        try {
            oldDataRule = BusinessDataServiceHelper.loadSingle(oldDataRuleId, "perm_datarule");
        }catch(Exception e) {
            String errorInfo = ResManager.loadKDString("待更新的数据规则方案不存在。", "DataRuleCache_23", "bos-permission-cache", (Object[]) new Object[] {});
            logger.error(errorInfo, e);
            processInfo.append(errorInfo);
            return false;
        }
        
        boolean isDetailRule4New = newDataRuleInfo.isDetail();
        // The stored isdetail value decides whether a non-detail request is allowed at all.
        boolean isDetailRule4Old = oldDataRule.getBoolean("isdetail");
        
        List<DataRuleInfo.PermItemsDataRule> newPermItemsDataRuleList = newDataRuleInfo.getPermItemsDataRule();
        List<DataRuleInfo.BdPropsDataRule> newBdPropsDataRuleList = newDataRuleInfo.getBdPropsDataRule();
        // Only non-detail requests are validated. A stored detail scheme cannot become non-detail,
        // and each referenced sub-rule must carry its key and a detail DataRuleInfo. A detail
        // request skips all of these checks.
        if (!isDetailRule4New) {
            //非明细规则,进行依赖关系检查
            if (isDetailRule4Old) {
                //明细规则不允许修改成非明细规则
                processInfo.append(ResManager.loadKDString("待修改的数据规则是明细规则，和预期修改的非明细规则情况不一致，不允许修改。", "DataRuleCache_24", "bos-permission-cache", (Object[]) new Object[] {}));
                return false;
            } else {
                //检查入参的数据, 若引用了子规则，子规则必须不为空且是明细规则
                if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {
                    // Each permission-item entry needs a non-empty item id and a sub-rule whose
                    // passed isDetail flag is true. The flag is taken from the object as given,
                    // not reloaded, and the sub-rule id is not checked here.
                    for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                        String permItemIdNew = permItemRowNew.getPermItemId();
                        if (StringUtils.isEmpty(permItemIdNew)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项ID为空，可能数据有问题，请调整", "DataRuleCache_25", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        
                        DataRuleInfo dri = permItemRowNew.getDataRule();
                        if (dri == null) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则为空，请调整", "DataRuleCache_26", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (!dri.isDetail()) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则不是明细方案，可能数据有问题，请调整", "DataRuleCache_27", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                    }
                }
                
                //检查入参的数据, 若引用了子规则，子规则必须不为空且是明细规则
                if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) {
                    // Property entries also need the basedata entity number. That number is
                    // written to propent for added rows but is not used when matching old rows.
                    for (DataRuleInfo.BdPropsDataRule bdPropRuleRow : newBdPropsDataRuleList) {
                        String propKey = bdPropRuleRow.getPropKey();
                        String propEntNum = bdPropRuleRow.getPropEntNum();
                        if (StringUtils.isEmpty(propKey)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性标识为空，可能数据有问题，请调整", "DataRuleCache_28", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (StringUtils.isEmpty(propEntNum)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料对应业务对象为空，可能数据有问题，请调整", "DataRuleCache_29", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        
                        DataRuleInfo dri = bdPropRuleRow.getDataRule();
                        if (dri == null) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则为空，请调整", "DataRuleCache_30", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (!dri.isDetail()) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则不是明细方案，可能数据有问题，请调整", "DataRuleCache_31", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                    }
                }
            }
        }
        
        //以下是更新操作
        String appId = newDataRuleInfo.getAppId();
        // Partial update: each field is copied only when non-empty. Passing only a new rule
        // therefore leaves name, number, app and description unchanged.
        if (StringUtils.isNotEmpty(appId)) {
            oldDataRule.set("bizapp", appId);
        }
        String desp = newDataRuleInfo.getDescription();
        if (StringUtils.isNotEmpty(desp)) {
            oldDataRule.set("description", desp);
        }
        ILocaleString name = newDataRuleInfo.getName();
        if (name != null) {
            oldDataRule.set("name", name);
        }
        String number = newDataRuleInfo.getNumber();
        if (StringUtils.isNotEmpty(number)) {
            oldDataRule.set("number", number);
        }
        FilterCondition fc = newDataRuleInfo.getRule();
        if (fc != null) {
            String filterJson = fc.getFilter();
            if (StringUtils.isEmpty(filterJson)) {
                filterJson = SerializationUtils.toJsonString(fc);
            }
            oldDataRule.set("rule", filterJson);
        }
        // enable is a Boolean: null keeps the stored flag, and true or false store "1" or "0".
        Boolean enable = newDataRuleInfo.isEnable();
        if (enable != null) {
            if (enable) {
                oldDataRule.set("enable", "1");
            } else {
                oldDataRule.set("enable", "0");
            }
        }
        
        //非明细规则的数据需要处理关联关系
        if (!isDetailRule4New) {
            // Reconciles entryentity against the new list by the pair (permission item id,
            // sub-rule id). Example: old rows (A,10),(B,20) and new list (A,10),(C,30) keep
            // (A,10), remove (B,20) and add (C,30). Old rows with an empty item or a zero rule id
            // are skipped in both passes, so they are neither removed nor matched.
            if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {
                //至此newPermItemsDataRuleList中的子规则都为明细规则
                DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection("entryentity");
                //因为要进行新旧对比后的删除或增加，不能把删除和增加放到循环中
                List<DynamicObject> forDelPermItemRowOld = new ArrayList<>(8);
                for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
                    String permItemIdOld = permItemRowOld.getString("permitem.id");
                    Long dataRuleId = permItemRowOld.getLong("datarule_id");
                    if (StringUtils.isEmpty(permItemIdOld) || dataRuleId == null || dataRuleId == 0) {
                        continue;
                    }
                    //只要旧资料的规则及权限项，没有在预期的新规则中找到，就进行移除
                    boolean oldfoundInNew = false;
                    // An old row survives only if some new entry has the same item and the same
                    // rule id. A different rule for the same item therefore means a removal plus
                    // an addition, not an in-place change.
                    for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                        String permItemIdNew = permItemRowNew.getPermItemId();
                        DataRuleInfo driNew = permItemRowNew.getDataRule();
                        if (permItemIdOld.equals(permItemIdNew) && dataRuleId.equals(driNew.getId())) {
                            //通过双遍历一一对比，确定旧规则还在不在新规则中
                            permItemRowOld.set("datarule", driNew.getId());
                            oldfoundInNew = true;
                            break;
                        }
                    }
                    if (!oldfoundInNew){
                        forDelPermItemRowOld.add(permItemRowOld);
                    }
                }
                
                //新增权限项及其规则
                List<DataRuleInfo.PermItemsDataRule> forAddPermItemRow = new ArrayList<>(8);
                // Second pass: new entries with no identical complete old row are queued for
                // insertion.
                for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                    String permItemIdNew = permItemRowNew.getPermItemId();
                    Long dataRuleId = permItemRowNew.getDataRule().getId();
                    boolean newFoundInOld = false;
                    for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
                        
                        String permItemIdOld = permItemRowOld.getString("permitem.id");
                        Long dataRuleIdOld = permItemRowOld.getLong("datarule_id");
                        if (StringUtils.isEmpty(permItemIdOld) || dataRuleIdOld == null || dataRuleIdOld == 0) {
                            continue;
                        }
                        
                        if (permItemIdOld.equals(permItemIdNew) && dataRuleIdOld.equals(dataRuleId)) {
                            //权限项和规则都完整的情况下才可判断新旧规则是否一致
                            newFoundInOld = true;
                            break;
                        }
                    }
                    
                    if (!newFoundInOld) {
                        forAddPermItemRow.add(permItemRowNew);
                    }
                }
                
                //清理方案中的无效旧数据
                if (!CollectionUtils.isEmpty(forDelPermItemRowOld)) {
                    // Removal and insertion happen after both passes, so neither loop walks a
                    // collection that is being changed.
                    oldPermItemRuleDoc.removeAll(forDelPermItemRowOld);
                }
                
                if (!CollectionUtils.isEmpty(forAddPermItemRow)) {
                    for (DataRuleInfo.PermItemsDataRule permItemsDataRule : forAddPermItemRow) {
                        DynamicObject permItemNewRow = new DynamicObject(oldPermItemRuleDoc.getDynamicObjectType());
                        permItemNewRow.set("permitem", permItemsDataRule.getPermItemId());
                        permItemNewRow.set("datarule", permItemsDataRule.getDataRule().getId());
                        //修改旧规则数据
                        oldPermItemRuleDoc.add(permItemNewRow);
                    }
                }
            } else {
                //非明细规则中的明细规则为空，则方案中的数据需要清空
                DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection("entryentity");
                // An empty or null new list clears every permission-item row. Callers must
                // therefore always send the full list of rows they want kept.
                if (!CollectionUtils.isEmpty(oldPermItemRuleDoc)) {
                    oldPermItemRuleDoc.clear();
                }
            }
            
            // The same reconciliation for entryentity_prop, keyed by (property key, sub-rule id).
            // Example: old (org,10) and new (org,11) remove the old row and add org pointing at
            // 11.
            if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) {
                //至此newBdPropsDataRuleList中的子规则都为明细规则
                DynamicObjectCollection oldPropDoc = oldDataRule.getDynamicObjectCollection("entryentity_prop");
                //因为要进行新旧对比后的删除或增加，不能把删除和增加放到循环中
                List<DynamicObject> forDelRow = new ArrayList<>(8);
                for (DynamicObject oldPropRow : oldPropDoc) {
                    String propKeyOld = oldPropRow.getString("propkey");
                    Long dataRuleId = oldPropRow.getLong("propdatarule_id");

                    if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
                        continue;
                    }
                    
                    //只要旧资料的属性及规则，没有在预期的新规则中找到，就进行移除
                    boolean oldfoundInNew = false;
                    for (DataRuleInfo.BdPropsDataRule bdPropsRuleNew : newBdPropsDataRuleList) {
                        String propKeyNew = bdPropsRuleNew.getPropKey();
                        DataRuleInfo dri = bdPropsRuleNew.getDataRule();

                        if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(dri.getId())) {
                            //通过双遍历一一对比，确定旧规则还在不在新规则中
                            oldPropRow.set("propdatarule", dri.getId());
                            oldfoundInNew = true;
                            break;
                        }
                    }
                    if (!oldfoundInNew) forDelRow.add(oldPropRow);
                }
                
                //新增基础资料的基础属性及其规则
                List<DataRuleInfo.BdPropsDataRule> forAddRow = new ArrayList<>(8);
                // New property entries with no identical complete old row are queued. Their
                // propent is set from the request when they are added.
                for (DataRuleInfo.BdPropsDataRule newRow : newBdPropsDataRuleList) {
                    String propKeyNew = newRow.getPropKey();
                    Long ruleIdNew = newRow.getDataRule().getId();
                    boolean newFoundInOld = false;
                    for (DynamicObject oldRow : oldPropDoc) {
                        
                        String propKeyOld = oldRow.getString("propkey");
                        Long dataRuleId = oldRow.getLong("propdatarule_id");
                        if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
                            continue;
                        }
                        
                        if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(ruleIdNew)) {
                            //属性和规则都完整的情况下才可判断新旧规则是否一致
                            newFoundInOld = true;
                            break;
                        }
                    }
                    
                    if (!newFoundInOld) {
                        forAddRow.add(newRow);
                    }
                }
                
                //清理方案中的无效旧数据
                if (!CollectionUtils.isEmpty(forDelRow)) {
                    oldPropDoc.removeAll(forDelRow);
                }
                
                if (!CollectionUtils.isEmpty(forAddRow)) {
                    
                    for (DataRuleInfo.BdPropsDataRule newRow : forAddRow) {
                        DynamicObject propRuleNewRow = new DynamicObject(oldPropDoc.getDynamicObjectType());
                        propRuleNewRow.set("propkey", newRow.getPropKey());
                        propRuleNewRow.set("propent", newRow.getPropEntNum());
                        propRuleNewRow.set("propdatarule", newRow.getDataRule().getId());
                        oldPropDoc.add(propRuleNewRow);
                    }
                }
            } else {
                //非明细规则中的明细规则为空，则方案中的数据需要清空
                DynamicObjectCollection oldPropDoc = oldDataRule.getDynamicObjectCollection("entryentity_prop");
                if (!CollectionUtils.isEmpty(oldPropDoc)) {
                    oldPropDoc.clear();
                }
            }
        }
        
        // Only modifytime is stamped; the modifier field is left as stored.
        oldDataRule.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[] { oldDataRule });
        // The id written back is the old scheme's id, so the caller's object now refers to the
        // updated record.
        newDataRuleInfo.setId((Long)oldDataRule.getPkValue());
        return true;
    }
    
    /**
     * Overload that discards the process messages.
     */
    public static DataRuleInfo[] queryDataRule(QFilter[] qfilters) {
        return queryDataRule(qfilters, null);
    }

	/**
	 * <p>
	 * 获取数据规则方案
	 * </p>
	 * 
	 */
	public static DataRuleInfo[] queryDataRule(QFilter[] qfilters, StringBuilder processInfo) {
		// Loads the enabled schemes matching the filters and maps each one to a DataRuleInfo.
		// Detail schemes get their parsed rule. Non-detail schemes get their enabled sub-rules
		// expanded as nested DataRuleInfo objects. A sub-reference that points at another
		// non-detail scheme aborts the whole call with an empty array.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		// 空值判断
		if (qfilters == null || qfilters.length == 0) {
			processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_17",
					"bos-permission-cache", new Object[0]));
			return new DataRuleInfo[0];
		}

		StringBuilder selProps = new StringBuilder();
		selProps.append("bizapp").append(',').append("description").append(',').append("entity").append(',')
				.append("isdetail").append(',').append("rule").append(',').append("datarule").append(',')
				.append("permitem").append(',').append("propkey").append(',').append("propent").append(',')
				.append("propdatarule");

		// Arrays.asList is fixed-size, so the filters are copied into an ArrayList before the
		// enable=1 condition is added. Disabled schemes are therefore never returned.
		List<QFilter> qFilterLists = new ArrayList(Arrays.asList(qfilters));
		// 只查询启用的
		qFilterLists.add(new QFilter("enable", "=", "1"));
		DynamicObject[] loadArr = BusinessDataServiceHelper.load("perm_datarule", selProps.toString(),
				qFilterLists.toArray(new QFilter[qFilterLists.size()]));
		// No enabled match returns an empty array with a message, not null, so callers test the
		// length.
		if (loadArr == null || loadArr.length == 0) {
			processInfo.append(ResManager.loadKDString("查无数据。", "DataRuleCache_32",
					"bos-permission-cache", new Object[0]));
			return new DataRuleInfo[0];
		}

		List<DataRuleInfo> result = new ArrayList(loadArr.length);
		for (DynamicObject loadDataRuleObj : loadArr) {
			DataRuleInfo dri = new DataRuleInfo();

			// App and entity are read through their reference id and set only when non-empty, so
			// they stay null on the result otherwise.
			String appId = loadDataRuleObj.getString("bizapp.id");
			if (StringUtils.isNotEmpty(appId)) {
				dri.setAppId(appId);
			}
			dri.setDescription(loadDataRuleObj.getString("description"));

			// isDetail decides the shape of the result. Detail schemes carry only rule JSON, and
			// non-detail schemes carry only their two sub-row collections.
			boolean isDetail = loadDataRuleObj.getBoolean("isdetail");

			dri.setDetail(loadDataRuleObj.getBoolean("isdetail"));

			String entityNum = loadDataRuleObj.getString("entity.id");
			if (StringUtils.isNotEmpty(entityNum)) {
				dri.setEntityNum(entityNum);
			}

			dri.setId((Long) loadDataRuleObj.getPkValue());

			dri.setName(loadDataRuleObj.getLocaleString("name"));
			dri.setNumber(loadDataRuleObj.getString("number"));

			if (isDetail) {
				// An empty rule string leaves the rule null instead of failing to parse.
				String ruleJson = loadDataRuleObj.getString("rule");
				if (StringUtils.isNotEmpty(ruleJson)) {
					FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(
							loadDataRuleObj.getString("rule"), FilterCondition.class);
					dri.setRule(filterCondition);
				}
			} else {
				DynamicObjectCollection permItemsDataRule = loadDataRuleObj
						.getDynamicObjectCollection("entryentity");
				if (!CollectionUtils.isEmpty(permItemsDataRule)) {
					List<DataRuleInfo.PermItemsDataRule> permItemsDataRuleList = new ArrayList(
							permItemsDataRule.size());
					for (DynamicObject row : permItemsDataRule) {
						DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();

						// The permission item is read as its String primary key. A missing item
						// leaves the id null on the sub-row.
						DynamicObject permItemObj = row.getDynamicObject("permitem");
						if (permItemObj != null) {
							pidr.setPermItemId((String) permItemObj.getPkValue());
						}

						DynamicObject permItemDataRuleObj = row.getDynamicObject("datarule");
						DataRuleInfo permItemDataRuleInfo = new DataRuleInfo();
						if (permItemDataRuleObj != null) {
							boolean permItemDataRuleIsDetail = permItemDataRuleObj.getBoolean("isdetail");
							// A non-detail sub-scheme here means stored data breaks the shape
							// newDataRule enforces. The method then returns an empty array and
							// drops any results already built for earlier schemes.
							if (!permItemDataRuleIsDetail) {
								processInfo.append(ResManager.loadKDString("发现权限项分配的方案不是明细方案，可能数据有问题需要修复。",
										"DataRuleCache_33", "bos-permission-cache", new Object[0]));
								return new DataRuleInfo[0];
							}
							boolean enableDataRule = permItemDataRuleObj.getBoolean("enable");
							// Disabled sub-schemes are skipped, so only usable rules appear in the
							// result.
							if (!enableDataRule) {
								continue;
							}
							permItemDataRuleInfo.setDetail(permItemDataRuleIsDetail);
							
							permItemDataRuleInfo.setNumber(permItemDataRuleObj.getString("number"));
							
							permItemDataRuleInfo.setId(permItemDataRuleObj.getLong("id"));
							
							permItemDataRuleInfo.setName(permItemDataRuleObj.getLocaleString("name"));

							permItemDataRuleInfo.setAppId(permItemDataRuleObj.getString("bizapp.id"));
							
							permItemDataRuleInfo.setDescription(permItemDataRuleObj.getString("description"));
							
							permItemDataRuleInfo.setEntityNum(permItemDataRuleObj.getString("entity.id"));
							permItemDataRuleInfo.setEnable(enableDataRule);

							String ruleJson = permItemDataRuleObj.getString("rule");
							
							// A sub-row is added only when its sub-scheme has a non-empty rule.
							// Rows with a missing scheme or an empty rule drop out of the result.
							if (StringUtils.isNotEmpty(ruleJson)) {
								FilterCondition filterCondition = (FilterCondition) SerializationUtils
										.fromJsonString(ruleJson, FilterCondition.class);
								
								permItemDataRuleInfo.setRule(filterCondition);
								
								pidr.setDataRule(permItemDataRuleInfo);
								
								permItemsDataRuleList.add(pidr);
							}
						}
					}
					
					dri.setPermItemsDataRule(permItemsDataRuleList);
				}

				// Property rows follow the same rules as the permission-item rows above: abort on
				// a non-detail target, skip disabled ones, and keep only those with rule text.
				DynamicObjectCollection bdPropsDataRule = loadDataRuleObj
						.getDynamicObjectCollection("entryentity_prop");
				if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
					List<DataRuleInfo.BdPropsDataRule> bdPropsDataRuleList = new ArrayList(bdPropsDataRule.size());
					for (DynamicObject row : bdPropsDataRule) {
						DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
						
						bpdr.setPropKey(row.getString("propkey"));

						bpdr.setPropEntNum(row.getString("propent.id"));

						DynamicObject bdpropsDataRuleObj = row.getDynamicObject("propdatarule");
						DataRuleInfo bdPropsDataRuleInfo = new DataRuleInfo();
						if (bdpropsDataRuleObj != null) {
							boolean bdPropsDataRuleIsDetail = bdpropsDataRuleObj.getBoolean("isdetail");
							if (!bdPropsDataRuleIsDetail) {
								processInfo.append(ResManager.loadKDString("发现基础资料属性的方案不是明细方案，可能数据有问题需要修复。",
										"DataRuleCache_34", "bos-permission-cache", new Object[0]));
								return new DataRuleInfo[0];
							}
							boolean enableDataRule = bdpropsDataRuleObj.getBoolean("enable");
							if (!enableDataRule) {
								continue;
							}

							// This scheme was already checked above to be a detail scheme, so the
							// flag is set directly.
							bdPropsDataRuleInfo.setDetail(true);

							bdPropsDataRuleInfo.setNumber(bdpropsDataRuleObj.getString("number"));
							bdPropsDataRuleInfo.setId(bdpropsDataRuleObj.getLong("id"));
							bdPropsDataRuleInfo.setName(bdpropsDataRuleObj.getLocaleString("name"));
							bdPropsDataRuleInfo.setAppId(bdpropsDataRuleObj.getString("bizapp.id"));
							bdPropsDataRuleInfo.setDescription(bdpropsDataRuleObj.getString("description"));
							bdPropsDataRuleInfo.setEntityNum(bdpropsDataRuleObj.getString("entity.id"));
							bdPropsDataRuleInfo.setEnable(enableDataRule);

							String ruleJson = bdpropsDataRuleObj.getString("rule");
							if (StringUtils.isNotEmpty(ruleJson)) {
								FilterCondition filterCondition = (FilterCondition) SerializationUtils
										.fromJsonString(ruleJson, FilterCondition.class);
								bdPropsDataRuleInfo.setRule(filterCondition);
								bpdr.setDataRule(bdPropsDataRuleInfo);
								bdPropsDataRuleList.add(bpdr);
							}
						}
					}
					dri.setBdPropsDataRule(bdPropsDataRuleList);
				}
			}
			// Each loaded scheme yields one result, in load order.
			result.add(dri);
		}

		return result.toArray(new DataRuleInfo[result.size()]);
	}

	/**
	 * 获取用户的关联的授权的数据规则信息,若有多条的话，则返回第一条，其余忽略掉
	 * 
	*/
	@Deprecated
	public static DataRulesInfo queryUserDatatRules(Long userId) {
		// Reads a single user assignment (loadSingle, so only one record is used) and expands
		// every rule-set entry with one queryDataRule call each. Entries with a zero rule id are
		// skipped. Entries whose scheme is disabled or missing are kept without a rule.
		DynamicObject userDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_userdatarules", "datarules",
				new QFilter[] { new QFilter("user", "=", userId) });
		if (userDataRulesObj == null) {
			return null;
		}

		DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
		if (dataRulesObj == null) {
			return null;
		}

		// The rule set is reloaded with its entry fields, because the reference on the assignment
		// row does not carry them.
		dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), "perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");

		DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");

		if (CollectionUtils.isEmpty(entryDoc)) {
			return null;
		}

		DataRulesInfo dri = new DataRulesInfo();

		dri.setId((Long) dataRulesObj.getPkValue());

		dri.setNumber(dataRulesObj.getString("number"));
		dri.setName(dataRulesObj.getLocaleString("name"));

		List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList(8);
		for (DynamicObject rowObj : entryDoc) {
			DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

			drei.setAppId(rowObj.getString("bizapp.id"));
			drei.setEntityNum(rowObj.getString("entity.id"));

			Long dataRuleId = rowObj.getLong("datarule.id");

			// A zero or missing rule id skips the entry entirely. This differs from a disabled
			// scheme, which keeps the entry without a rule.
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}

			DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[] { new QFilter("id", "=", dataRuleId) });

			if (queryDataRule != null && queryDataRule.length > 0) {
				drei.setDataRule(queryDataRule[0]);
			}
			entryInfos.add(drei);
		}
		dri.setEntryInfos(entryInfos);
		return dri;
	}

	/**
	 * 获取用户关联的授权的数据规则信息,可以指定实体编码和业务应用标识，若只指定其中一项则过滤无效
	*/
	public static AssignDataRulesInfo queryUserDataRules(Long userId, String pAppId, String pEntityNum) {

		// 根据userId查找用户分配的规则方案
		DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
				"datarules, entryentity.dimtypenum, entryentity.dimtype, entryentity.dimobj, entryentity.isincludesub ",
				new QFilter[] { new QFilter("user", "=", userId) });
		// Returns null only when the user has no assignment record. Otherwise the result holds one
		// DataRulesDimAssignInfo per assignment, even when its rule set ends up with no entries.
		if (arrUserDataRulesObj == null || arrUserDataRulesObj.length == 0) {
			return null;
		}

		AssignDataRulesInfo adri = new AssignDataRulesInfo();
		List<DataRulesDimAssignInfo> assignInfoList = adri.getAssignInfoList();
		List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
		// Each assignment contributes its rule-set id and the dimension of its first entry row
		// only. Further dimension rows on the same assignment are not read.
		for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
			if (userDataRulesObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
			if (dataRulesObj == null || dataRulesObj.getPkValue() == null) {
				continue;
			}
			// 规则方案业务数据ID
			Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
			forQueryDataRulesObjIds.add(dataRulesObjId);
			// 维度信息
			DataRulesDimAssignInfo drdai = new DataRulesDimAssignInfo();
			assignInfoList.add(drdai);
			DataRulesInfo drsi = new DataRulesInfo();
			drdai.setDataRulesInfo(drsi);
			drsi.setId(dataRulesObjId);
			// 设置维度信息
			DynamicObjectCollection dimObjCol = userDataRulesObj.getDynamicObjectCollection("entryentity");
			// An assignment without dimension rows keeps its assign info without dimension data.
			if (dimObjCol != null && dimObjCol.size() != 0) {
				String dimTypeNumFromDB = dimObjCol.get(0).getString("dimtypenum");
				String dimTypeFromDB = dimObjCol.get(0).getString("dimtype");
				Long dimObjIdFromDB = dimObjCol.get(0).getLong("dimobj_id");
				Boolean isIncludeSubFromDB = dimObjCol.get(0).getBoolean("isincludesub");
				Map<Long, Boolean> dimObjInfo = new HashMap<>(8);
				dimObjInfo.put(dimObjIdFromDB, isIncludeSubFromDB);
				drdai.setDimObjInfo(dimObjInfo);
				drdai.setDimType(dimTypeFromDB);
				drdai.setDimTypeNum(dimTypeNumFromDB);
			}
		}
		// All referenced rule sets are loaded in one query and then matched back to the assignment
		// objects by id.
		DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
				new QFilter[] { new QFilter("id", "in", forQueryDataRulesObjIds) });
		for (DynamicObject dataRulesObj : arrDataRulesObj) {
			DataRulesDimAssignInfo drdai = null;
			// Linear search for the assignment with this rule-set id. When two assignments share a
			// rule set, only the first one found gets its entries filled.
			for (DataRulesDimAssignInfo tempDrdai : assignInfoList) {
				Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
				if (dataRulesObjId.equals(tempDrdai.getDataRulesInfo().getId())) {
					drdai = tempDrdai;
					break;
				}
			}
			if (drdai == null) {
				continue;
			}

			// A rule set without entries leaves its DataRulesInfo holding only the id set earlier.
			DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(entryDoc)) {
				continue;
			}

			DataRulesInfo dri = drdai.getDataRulesInfo();

			dri.setId((Long) dataRulesObj.getPkValue());

			dri.setNumber(dataRulesObj.getString("number"));
			dri.setName(dataRulesObj.getLocaleString("name"));

			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
			for (DynamicObject rowObj : entryDoc) {
				DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

				String appId = rowObj.getString("bizapp.id");
				String entityNum = rowObj.getString("entity.id");
				// An entry is kept when either filter is empty or when both values match. So if
				// only one of pAppId and pEntityNum is given, the other is empty and every entry
				// passes. With both given, both must match.
				if (!StringUtils.isNotEmpty(pAppId) || !StringUtils.isNotEmpty(pEntityNum)
						|| (pAppId.equals(appId) && pEntityNum.equals(entityNum))) {
					drei.setAppId(appId);
					drei.setEntityNum(entityNum);
				} else {
					continue;
				}

				// Entries with a zero rule id are dropped even when they passed the app and entity
				// filter. Each remaining entry costs one queryDataRule call.
				Long dataRuleId = rowObj.getLong("datarule.id");
				if (dataRuleId == null || dataRuleId.longValue() == 0L) {
					continue;
				}
				DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[] { new QFilter("id", "=", dataRuleId) });

				if (queryDataRule != null && queryDataRule.length > 0) {
					drei.setDataRule(queryDataRule[0]);
				}

				entryInfos.add(drei);
			}
			dri.setEntryInfos(entryInfos);
		}
		return adri;
	}

	/**
	 * 获取用户关联的授权的数据规则信息
	 * 
	 * @return list领域模型封装的权限方案与数据规则分配关系信息
	 */
	public static AssignDataRulesInfo queryUserDataRules(Long userId) {
		// Empty app and entity filters keep every entry, because the filter test lets everything
		// through when either value is empty.
		return queryUserDataRules(userId, "", "");
	}

	/**
	 * 获取用户关联的授权的数据规则信息
	 * 
	 * @return 领域模型封装的权限方案与数据规则分配关系信息
	 */
	public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
		// Delegates with isIncludeSub set to false.
		return queryUserDataRules(userId, dimObjId, dimType, false);
	}

	/**
	 * <p>
	 * 获取用户关联的授权的数据规则信息,若有多条的话，则返回第一条，其余忽略掉
	 * </p>
	 * 
	 */
	public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType,
			boolean isIncludeSub) {
		// 根据userId查找用户分配的规则方案
		DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
				"datarules, entryentity.dimtypenum, entryentity.dimtype, entryentity.dimobj, entryentity.isincludesub ",
				new QFilter[] { new QFilter("user", "=", userId),
						new QFilter("entryentity.dimtype", "=", dimType),
						new QFilter("entryentity.dimobj", "=", dimObjId) });
		// Finds the user's assignments whose dimension entry has this type and object id, then
		// returns one DataRulesInfo built from the first rule set loaded. All referenced scheme
		// ids are fetched with one queryDataRule call and looked up in a map, instead of one call
		// per entry.
		DataRulesInfo drsi = null;
		if (ArrayUtils.isEmpty(arrUserDataRulesObj)) {
			return null;
		}
		drsi = new DataRulesInfo();
		List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
		for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
			if (userDataRulesObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
			if (dataRulesObj == null || dataRulesObj.getPkValue() == null) {
				continue;
			}
			// 规则方案业务数据ID
			Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
			forQueryDataRulesObjIds.add(dataRulesObjId);
			// The id is overwritten on each pass, so with several matching assignments the last
			// one's rule-set id is kept until the loaded rule set's id replaces it below.
			drsi.setId(dataRulesObjId);
		}
		DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
				new QFilter[] { new QFilter("id", "in", forQueryDataRulesObjIds) });
		// If none of the rule sets load, a DataRulesInfo holding only that id is returned rather
		// than null.
		if (ArrayUtils.isEmpty(arrDataRulesObj)) {
			return drsi;
		}
		DynamicObject dataRulesObj = arrDataRulesObj[0];
		DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
		// A rule set without entries returns null, unlike the missing-rule-set case above.
		if (CollectionUtils.isEmpty(entryDoc)) {
			return null;
		}
		drsi.setId((Long) dataRulesObj.getPkValue());
		drsi.setNumber(dataRulesObj.getString("number"));
		drsi.setName(dataRulesObj.getLocaleString("name"));
		List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
		// 一次性查询所有数据规则，并按ID建立映射
		List<Long> forQueryDataRuleInfoIds = new ArrayList<>(8);
		// The first pass only gathers rule ids for the single batch query.
		for (DynamicObject rowObj : entryDoc) {
			Long dataRuleId = rowObj.getLong("datarule.id");
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			forQueryDataRuleInfoIds.add(dataRuleId);
		}
		DataRuleInfo[] queryDataRuleInfos = queryDataRule(new QFilter[] { new QFilter("id", "in", forQueryDataRuleInfoIds) });
		// If no enabled scheme is found for any entry, the method also returns null.
		if (ArrayUtils.isEmpty(queryDataRuleInfos)) {
			return null;
		}
		Map<Long, DataRuleInfo> dataRuleIdAndInfoMap = new HashMap<>(8);
		for (int i = 0; i < queryDataRuleInfos.length; i++) {
			if (queryDataRuleInfos[i] == null) {
				continue;
			}
			Long dataRuleId = queryDataRuleInfos[i].getId();
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			dataRuleIdAndInfoMap.put(dataRuleId, queryDataRuleInfos[i]);
		}
		// Entries are rebuilt in stored order. An entry whose scheme was not returned (disabled or
		// missing) is kept without a rule, while a zero rule id drops the entry.
		for (DynamicObject rowObj : entryDoc) {
			DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

			String appId = rowObj.getString("bizapp.id");
			String entityNum = rowObj.getString("entity.id");

			drei.setAppId(appId);
			drei.setEntityNum(entityNum);

			Long dataRuleId = rowObj.getLong("datarule.id");

			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			DataRuleInfo dataRuleInfo = dataRuleIdAndInfoMap.get(dataRuleId);
			if (dataRuleInfo != null) {
				drei.setDataRule(dataRuleInfo);
			}
			entryInfos.add(drei);
		}
		drsi.setEntryInfos(entryInfos);
		return drsi;
	}

	/**
	 * 查询给定角色的数据规则分配关系信息
	 * 
	 * @param roleId 角色标识
	 * @return 领域模型封装的权限方案与数据规则分配关系信息
	 */
	@Deprecated
	public static DataRulesInfo queryRoleDatatRules(String roleId) {
		// Deprecated alias of queryCommonRoleDataRules(String).
		return queryCommonRoleDataRules(roleId);
	}

	/**
	 * 查询给定角色集合的数据规则分配关系信息，不包含禁用的
	 * 
	 * @param pComRoleIds 角色标识集合
	 * @return 领域模型封装的权限方案与数据规则分配关系信息集合
	 */
	public static Map<String, DataRulesInfo> queryCommonRoleDataRules(Collection<String> pComRoleIds) {
		// Returns only enabled sub-rules, because queryDisable is false.
		return queryCommonRoleDataRules(pComRoleIds, false);
	}

    /**
     * 通过公共角色查询数据规则对象
     *
     * @param pComRoleIds
     * @return
     */
    public static Map<String, DataRulesInfo> queryCommonRoleDataRules(Collection<String> pComRoleIds,
        boolean queryDisable) {
        // Loads, in two SQL queries, every detail sub-rule reachable from the given roles and
        // groups them per role into DataRulesInfo objects. An empty input gives an empty map.
        // Roles without any rows are absent from the map, not mapped to null.
        if (CollectionUtils.isEmpty(pComRoleIds)) {
            return new HashMap<>();
        }
        Map<String, DataRulesInfo> comRoleIdsAndDataRulesInfo = new HashMap<>(8);
        DataSet selectDataRuleEntryDS = null;
        DataSet selectDataRulePropDS = null;
        DataSet finalDS = null;
        // Permission-item path: role -> rule set -> rule-set entry -> the entry scheme's
        // permission-item rows -> detail sub-rule. propkey and propentnum are selected as empty
        // literals so that both queries have the same columns for the union below.
        StringBuilder selectDataRuleEntry = new StringBuilder()
            .append("select rdrs.froleid roleid, drs.fid drsid, drs.fnumber drsnum, drs.fname drsname, ")
            .append(" drse.fbizappid appid, drse.fentitynum entitynum, drse.fdataruleid drse_dataruleid, ")
            .append(" '' propkey, '' propentnum, dre.fpermitemid permitemid, dr.fid dataruleid, dr.frule ")
            .append("from t_perm_roledatarules rdrs ")
            .append("join t_perm_datarules drs on (rdrs.fdatarulesid = drs.fid) ")
            .append("join t_perm_datarules_entry drse on (drs.fid = drse.fid) ")
            .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
            .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' ");
        // Without queryDisable, the join condition itself keeps only enabled sub-rules, so
        // disabled ones never appear in the rows.
        if (!queryDisable) {
            selectDataRuleEntry.append(" and dr.fenable = '1' ");
        }
        selectDataRuleEntry.append(" ) ");
        // Role ids are written into the SQL text by ListUtil.getSqlList rather than bound as
        // parameters.
        selectDataRuleEntry.append(" where rdrs.froleid in(")
            .append(ListUtil.getSqlList(pComRoleIds))
            .append(")");
        // Basedata-property path with the same column shape, with permitemid selected as an empty
        // literal.
        StringBuilder selectDataRuleProp = new StringBuilder()
            .append("select rdrs.froleid roleid, drs.fid drsid, drs.fnumber drsnum, drs.fname drsname, ")
            .append(" drse.fbizappid appid, drse.fentitynum entitynum, drse.fdataruleid drse_dataruleid, ")
            .append(" drp.fpropkey propkey, drp.fpropentnum propentnum, '' permitemid, dr.fid dataruleid, dr.frule")
            .append(" from t_perm_roledatarules rdrs ")
            .append("join t_perm_datarules drs on (rdrs.fdatarulesid = drs.fid) ")
            .append("join t_perm_datarules_entry drse on (drs.fid = drse.fid)")
            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' ");
        if (!queryDisable) {
            selectDataRuleProp.append(" and dr.fenable = '1' ");
        }
        selectDataRuleProp.append(" ) ");
        selectDataRuleProp.append(" where rdrs.froleid in(")
            .append(ListUtil.getSqlList(pComRoleIds))
            .append(")");
        try {
            // 分别查出基础实体属性关联数据范围方案和非基础实体属性关联数据范围方案
            // 将基础实体属性关联数据范围方案封装成BdPropsDataRule的PropKey和数据规则的一对一关系
            // 将非基础实体属性关联数据范围方案封装成PermItemsDataRule的PermItemId和数据规则的一对一关系
            selectDataRuleEntryDS =
                DB.queryDataSet("DataRuleCache_queryCommonRoleDataRules_selectDataRuleEntryDS", DBRoute.permission,
                    selectDataRuleEntry.toString());
            selectDataRulePropDS =
                DB.queryDataSet("DataRuleCache_queryCommonRoleDataRules_selectDataRulePropDS", DBRoute.permission,
                    selectDataRuleProp.toString());
            // 合并数据集
            finalDS = selectDataRuleEntryDS.union(selectDataRulePropDS)
                .orderBy(new String[]{"roleid", "appid", "entitynum", "permitemid"});
            // 缓存roleid变量
            String roleId = "";
            // 缓存应用id
            String appId = "";
            // 缓存实体标识
            String entityNum = "";
            // 当前应用和实体对应的分录信息
            DataRulesInfo.DataRulesEntryInfo entryInfos = null;
            // Rows are grouped in one pass, which relies on the orderBy on roleid, appid,
            // entitynum, permitemid above. A new entry opens whenever the role, app or entity
            // changes. Example rows (r1,a,e1,p1),(r1,a,e1,p2),(r1,a,e2,p1) give r1 two entries: e1
            // with two permission-item sub-rules and e2 with one.
            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String roleIdTemp = data.getString("roleid");
                String datarulesNum = data.getString("drsnum");
                String datarulesName = data.getString("drsname");
                String appIdTemp = data.getString("appid");
                String entityNumTemp = data.getString("entitynum");
                String propKey = data.getString("propkey");
                String propentNum = data.getString("propentnum");
                String permItemId = data.getString("permitemid");
                String rule = data.getString("frule");
                Long dataRuleId = data.getLong("dataruleid");
                Long dataRulesId = data.getLong("drsid");
                Long drse_dataruleid = data.getLong("drse_dataruleid");
                boolean isAdd = false;
                boolean roleChange = false;
                // 如果角色变了
                if (!roleId.equals(roleIdTemp)) {
                    // A role change also opens a new entry, even when the app and entity equal the
                    // previous role's last ones, so entries never cross roles.
                    roleId = roleIdTemp;
                    roleChange = true;
                    comRoleIdsAndDataRulesInfo.computeIfAbsent(roleIdTemp, k -> new DataRulesInfo());
                }
                // The role's DataRulesInfo exists by now, because computeIfAbsent ran when the
                // role first appeared.
                DataRulesInfo dRsInfo = comRoleIdsAndDataRulesInfo.get(roleIdTemp);
                // 如果应用id或者实体标识变了
                if (!appId.equals(appIdTemp) || !entityNum.equals(entityNumTemp) || roleChange) {
                    appId = appIdTemp;
                    entityNum = entityNumTemp;
                    //数据规则主要开始
                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    // The grouped non-detail rule takes its id from the rule-set entry and its
                    // number and name from the rule set, not from the scheme itself.
                    dataRuleInfo.setId(drse_dataruleid);
                    dataRuleInfo.setNumber(datarulesNum);
                    dataRuleInfo.setName(new LocaleString(datarulesName));
                    dataRuleInfo.setEntityNum(entityNumTemp);
                    dataRuleInfo.setAppId(appIdTemp);
                    dataRuleInfo.setDetail(false);

                    entryInfos = new DataRulesInfo.DataRulesEntryInfo();
                    isAdd = true;
                    entryInfos.setDataRule(dataRuleInfo);
                    entryInfos.setEntityNum(entityNumTemp);
                    entryInfos.setAppId(appIdTemp);
                }
                // 把普通实体的数据范围方案放进去
                if (StringUtils.isNotEmpty(permItemId) && entryInfos != null) {
                    // Blank literals come back empty or null, and isNotEmpty covers both. A
                    // property row therefore never adds a permission-item sub-rule, and an item
                    // row never adds a property sub-rule.
                    DataRuleInfo.PermItemsDataRule permItemsDataRule = new DataRuleInfo.PermItemsDataRule();
                    permItemsDataRule.setPermItemId(permItemId);
                    permItemsDataRule.setEntityNum(entityNumTemp);

                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    dataRuleInfo.setEntityNum(entityNumTemp);
                    dataRuleInfo.setAppId(appIdTemp);
                    // The rule JSON is parsed for each row. A parse failure ends the whole call
                    // through the catch below.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    dataRuleInfo.setRule(filterCondition);
                    dataRuleInfo.setId(dataRuleId);
                    dataRuleInfo.setEnable(Boolean.TRUE);

                    permItemsDataRule.setDataRule(dataRuleInfo);

                    // The sub-rule is appended to the list held by the entry's grouped rule, so
                    // all rows of one group share that rule.
                    entryInfos.getDataRule().getPermItemsDataRule().add(permItemsDataRule);
                }
                // 把基础实体的数据范围方案放进去
                if (StringUtils.isNotEmpty(propKey) && entryInfos != null) {
                    DataRuleInfo.BdPropsDataRule bdPropsDataRule = new DataRuleInfo.BdPropsDataRule();
                    bdPropsDataRule.setPropKey(propKey);
                    bdPropsDataRule.setPropEntNum(propentNum);

                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    // For property sub-rules, the entity number is the property's basedata entity,
                    // not the entry's entity.
                    dataRuleInfo.setEntityNum(propentNum);
                    dataRuleInfo.setEnable(Boolean.TRUE);
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    dataRuleInfo.setRule(filterCondition);
                    dataRuleInfo.setId(dataRuleId);

                    bdPropsDataRule.setDataRule(dataRuleInfo);

                    entryInfos.getDataRule().getBdPropsDataRule().add(bdPropsDataRule);
                }
                // The entry is attached to the role once, when it is opened. Later rows of the
                // same group only add sub-rules to it. The rule-set id is overwritten for each new
                // entry, so it reflects the last rule set seen for the role.
                if (isAdd) {
                    dRsInfo.setId(dataRulesId);
                    dRsInfo.getEntryInfos().add(entryInfos);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so no partial result reaches the caller.
            logger.error(e);
            // Any exception, a parse failure included, is logged and rethrown as KDBizException
            // carrying the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        } finally {
            // Closes all three datasets, whether the loop finished or threw.
            PermCommonUtil.closeDataSet(selectDataRuleEntryDS, selectDataRulePropDS, finalDS);
        }
        return comRoleIdsAndDataRulesInfo;
    }

    /**
     * 通过公共角色查询数据规则对象
     *
     * @param pComRoleId 公共角色ID
     * @return
     */
    public static DataRulesInfo queryCommonRoleDataRules(String pComRoleId) {
        // Single-role variant through the ORM: one assignment record, its rule set, and one
        // queryDataRule call per entry. Returns null when the role has no assignment, no rule set
        // or no entries.
        DynamicObject roleDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_roledatarules",
            "datarules", new QFilter[]{new QFilter("role", "=", pComRoleId)});
        if (roleDataRulesObj == null) {
            return null;
        }
        DynamicObject dataRulesObj = roleDataRulesObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return null;
        }
        dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), "perm_datarules",
            "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");

        DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryDoc)) {
            return null;
        }

        DataRulesInfo dataRulesInfo = new DataRulesInfo();
        dataRulesInfo.setId((Long) dataRulesObj.getPkValue());
        dataRulesInfo.setNumber(dataRulesObj.getString("number"));
        dataRulesInfo.setName(dataRulesObj.getLocaleString("name"));

        List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
        for (DynamicObject rowObj : entryDoc) {
            DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(rowObj.getString("bizapp_id"));
            drei.setEntityNum(rowObj.getString("entity_id"));
            Long dataRuleId = rowObj.getLong("datarule_id");
            //查询数据规则
            StringBuilder processInfo = new StringBuilder();
            // A disabled or missing scheme leaves the entry without a rule, but the entry is still
            // added, so callers must check getDataRule for null.
            DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[]{new QFilter("id", "=", dataRuleId)}, processInfo);
            if (ArrayUtils.isNotEmpty(queryDataRule)) {
                drei.setDataRule(queryDataRule[0]);
            }
            entryInfos.add(drei);
        }
        dataRulesInfo.setEntryInfos(entryInfos);
        return dataRulesInfo;
    }

    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode) {
        return userAssignDataRules(userId, dataRulesInfo, assignMode, null);
    }

    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {

        return  false;
    }

    /**
     * 用户分配数据规则
     *
     * @param userId     分配对象ID
     * @return
     */
    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo,String assignMode, StringBuilder processInfo) {

        return  false;
    }
	
	/**
	 * 角色分配数据规则
	 * @param roleId 角色ID
	 * @param dataRulesInfo 数据规则集合定义信息
	 * @param assignMode 分配模式
	 * @param processInfo 处理信息
	 * 
	 * @return boolean 是否成功，true-成功；false-失败
	 */
	public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo,
			String assignMode, StringBuilder processInfo) {
		// Assigns, replaces, increments or cancels the rule set of a role. The role owns at most
		// one perm_roledatarules record, which points at one perm_datarules set. Each entry of
		// that set maps an app and entity to a non-detail scheme. Cancel removes entries or the
		// whole assignment. Every other mode creates or updates the set, creating or modifying the
		// referenced schemes on the way.
		if(processInfo==null)
			processInfo = new StringBuilder();
		if(roleId==null)
		{
			processInfo.append(ResManager.loadKDString("roleId不能为空。","DataRuleCache_35","bos-permission-cache"));
			return false;
		}
		
		// Any mode other than cancel counts as an assignment, including null or unknown codes.
		boolean isAdd = true;
		if(AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignMode))
		{
			isAdd = false;
		}
		if(isAdd)
		{
			// An assignment needs at least one entry, and each entry must reference a non-detail
			// scheme. Detail schemes can only be reached through a non-detail one.
			if(dataRulesInfo==null)
			{
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo不能为空。","DataRuleCache_36","bos-permission-cache"));
				return false;
			}
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos =  dataRulesInfo.getEntryInfos();
			if(CollectionUtils.isEmpty(entryInfos))
			{
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo的分录entryInfos不能都为空。","DataRuleCache_37","bos-permission-cache"));
				return false;
			}
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
			{
				DataRuleInfo dri = drei.getDataRule();
				if(dri==null)
				{
					processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）为空。","DataRuleCache_38","bos-permission-cache"));
					return false;
				}
				if(dri.isDetail())
				{
					processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）是明细方案，应为非明细，请调整。","DataRuleCache_39","bos-permission-cache"));
					return false;
				}
			}
		} else {
			//取消分配时，dataRulesInfo可以为空
			if(dataRulesInfo!=null)
			{
				// For cancel, a null dataRulesInfo means remove everything. A non-null one must
				// name at least one entry to remove.
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
				if(CollectionUtils.isEmpty(entryInfos))
				{
					//如果指定了dataRulesInfo，则需要保证dataRulesInfo.entryInfos分录集合至少有一条
					processInfo.append(ResManager.loadKDString("取消分配数据规则时，如果指定了dataRulesInfo，分录entryInfos不能为空。","DataRuleCache_40","bos-permission-cache"));
					return false;
				}
			}
		}
		
		Date now = new Date();
		// Loaded with loadSingle by role, so at most one assignment record per role is handled.
		DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingle(
				"perm_roledatarules", "id,datarules,role,modifier,modifytime,createtime,creator",
				new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if(!isAdd)
		{
			// Cancelling when nothing is assigned counts as success, with an explanatory message.
			if(roleDataRuleObj==null)
			{
				//未匹配到行的异常场景-算成功
				processInfo.append(ResManager.loadKDString("找不到需要删除的记录。","DataRuleCache_41","bos-permission-cache"));
				return true;
			}
			DynamicObject dataRulesObj0 = roleDataRuleObj.getDynamicObject("datarules");
			DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj0.getPkValue(), 
					"perm_datarules", "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
			// A dangling rule-set reference is cleaned up by deleting the assignment and is still
			// reported as success.
			if(dataRulesObj==null)
			{
				//清理脏数据，并放过去
				DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
				processInfo.append(ResManager.loadKDString("发现数据规则集合的引用不存在，可能已被删除。","DataRuleCache_42","bos-permission-cache"));
				//异常场景-算成功
				return true;
			}
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			// An already empty rule set is deleted now. Execution continues: with a null
			// dataRulesInfo the assignment is also deleted, otherwise the transaction below
			// deletes both again.
			if(CollectionUtils.isEmpty(entDoc))
			{
				//分录为空时，直接删除数据规则集合。
				DeleteServiceHelper.delete("perm_datarules", new QFilter[]{
						new QFilter("id", "=", dataRulesObj.getPkValue())	
				});
			}
			//entryInfos为null的情况在上面已经排除
			if(dataRulesInfo==null)
			{
				//取消所有 清空
				//全删perm_roledatarules里面的行（profile数据规则组）
				DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
						new QFilter("role", "=", roleId)	
				});
				// A full clear deletes only the role's assignment rows. A non-empty rule set
				// record stays in perm_datarules.
				processInfo.append(ResManager.loadKDString("角色下所有数据规则清空成功。","DataRuleCache_43","bos-permission-cache"));
				return true;
			}

			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			// Entries are removed through the iterator, so the collection can shrink while it is
			// walked. A row is removed when it has no app or entity (treated as dirty), or when
			// its app and entity equal those of any given entry. The given entries' rule ids are
			// not compared.
			Iterator<DynamicObject> iter = entDoc.iterator();
			while(iter.hasNext())
			{
				DynamicObject entRow = iter.next();
				for(DataRulesInfo.DataRulesEntryInfo dataRulesEntryInfo : entryInfos)
				{
					String appId1 = entRow.getString("bizapp.id");
					String entityNum1 = entRow.getString("entity.id");
					if(StringUtils.isEmpty(appId1)||StringUtils.isEmpty(entityNum1))
					{
						//脏数据
						iter.remove();
						break;
					}
					String appId2 = dataRulesEntryInfo.getAppId();
					String entityNum2 = dataRulesEntryInfo.getEntityNum();
					if(appId1.equals(appId2)&&entityNum1.equals(entityNum2))
					{
						//删除当前行
						iter.remove();
						break;
					}
				}
			}
			//保存角色数据规则中间表和单据体。
			//考虑不能同时保证提交，加事务。
			try (TXHandle h = TX.required();) {
				// Both changes run in one TX.required block. An emptied set is deleted together
				// with the assignment; otherwise the reduced set is saved. Any exception marks the
				// block for rollback and returns false.
				try {
					if(CollectionUtils.isEmpty(entDoc))
					{
						//将此数据规则集合删除
						DeleteServiceHelper.delete("perm_datarules", new QFilter[]{
								new QFilter("id", "=", dataRulesObj.getPkValue())	
						});
						DeleteServiceHelper.delete("perm_roledatarules", new QFilter[]{
								new QFilter("role", "=", roleId)	
						});
					}
					else 
					{
						//更新此数据规则集合
						SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
					}
				} catch (Exception ex) {
					logger.error("角色数据规则保存发生异常：",ex);
					h.markRollback();
					return false;
				}
			}
			return true;
		}

		DynamicObject dataRulesObj = null;
		// First assignment: a new set is built from the entries whatever the mode. An entry
		// without a scheme id creates one through newDataRule; otherwise modifyDataRule updates
		// it. Unlike increment mode, this branch does not stop on a failed create or modify, and
		// each row takes whatever id the scheme object holds afterwards.
		if(roleDataRuleObj==null)
		{
			//角色之前没有分配过任何的数据规则。
			roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
			roleDataRuleObj.set("role", roleId);
			//创建新的时候，直接覆盖。不考虑replace和increment的区别。
			dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType rowType = entDoc.getDynamicObjectType();
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
			{
				DynamicObject rowObj = new DynamicObject(rowType);
				rowObj.set("bizapp", drei.getAppId());
				rowObj.set("entity", drei.getEntityNum());
				DataRuleInfo dri = drei.getDataRule();
				if(dri==null)
					continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
				Long dataRuleId = dri.getId();
				if(dataRuleId==null)
				{
					//新增
					StringBuilder newDataRuleProcessInfo = new StringBuilder();
					newDataRule(dri, newDataRuleProcessInfo);
					dataRuleId = dri.getId();
				} else {
					//修改
					StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
					modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
				}
				rowObj.set("datarule", dataRuleId);
				entDoc.add(rowObj);
			}
			dataRulesObj.set("creator", userId);
			dataRulesObj.set("createtime", now);
			//创建时，状态即审核。
			dataRulesObj.set("status", "C");
			// New sets are stored enabled with status C. Creator fields are stamped on both the
			// set and the assignment.
			dataRulesObj.set("enable", "1");
			//角色数据规则关系-新增
			roleDataRuleObj.set("creator", userId);
			roleDataRuleObj.set("createtime", now);
		} else {
			//角色已经之前已经分配过数据规则了（可能）。
			dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
			// The set is reloaded with its entries before editing, because the reference on the
			// assignment carries no entry data.
			dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), 
					"perm_datarules", "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType rowType = entDoc.getDynamicObjectType();
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			
			// Replace: all entries are dropped and rebuilt from the request, again without
			// checking the results of create or modify.
			if(AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode))
			{
				//replace
				//把数据规则集合中所有的数据分录清空
				entDoc.clear();

				//然后全部重新赋值
				for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					DynamicObject rowObj = new DynamicObject(rowType);
					rowObj.set("bizapp", drei.getAppId());
					rowObj.set("entity", drei.getEntityNum());
					DataRuleInfo dri = drei.getDataRule();
					if(dri==null)
						continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
					Long dataRuleId = dri.getId();
					if(dataRuleId==null)
					{
						//新增
						StringBuilder newDataRuleProcessInfo = new StringBuilder();
						newDataRule(dri, newDataRuleProcessInfo);
						dataRuleId = dri.getId();
					} else {
						//修改
						StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
						modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
					}
					rowObj.set("datarule", dataRuleId);
					entDoc.add(rowObj);
				}
			}
			else if(AssignModEnum.ASSIGNMODE_INCREMENT.getCode().equals(assignMode))
			{
				//increment
				//循环已传输分配的范围数据规则
				for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos)
				{
					// Increment: each entry first creates or modifies its scheme and stops with
					// the sub-call's messages on failure, possibly after earlier entries' schemes
					// were already saved. Then the set row with the same app and entity is
					// repointed to that scheme, or a new row is added. Example: set rows
					// (a,e1->10) and request (a,e1->11),(a,e2->12) give (a,e1->11),(a,e2->12).
					String appIdNew = drei.getAppId();
					String entNumNew = drei.getEntityNum();
					DataRuleInfo dri = drei.getDataRule();
					if(dri==null)
						continue;//至少前面已经校验了 不应该进到这里来 但是防止其他未知异常。
					Long dataRuleId = dri.getId();
					if(dataRuleId==null)
					{
						//新增
						StringBuilder newDataRuleProcessInfo = new StringBuilder();
						boolean newDataRule = newDataRule(dri, newDataRuleProcessInfo);
						if(!newDataRule)
						{
							processInfo.append(newDataRuleProcessInfo);
							return false;
						}
						dataRuleId = dri.getId();
					} else {
						//修改
						StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
						boolean modifyDataRule = modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
						if(!modifyDataRule)
						{
							processInfo.append(modifyDataRuleProcessInfo);
							return false;
						}
					}
					//找是否已有，如果有就替换，如果无就新增。
					boolean newFindInOld = false;
					// Old rows without an app or entity are skipped here, neither matched nor
					// removed.
					for(DynamicObject rowObj : entDoc)
					{
						String appIdOld = rowObj.getString("bizapp.id");
						String entNumOld = rowObj.getString("entity.id");
						if(StringUtils.isEmpty(appIdOld)||StringUtils.isEmpty(entNumOld))
						{
							//跳过没有实体标识的旧行。
							continue;
						}
						if(appIdOld.equals(appIdNew) && entNumOld.equals(entNumNew))
						{
							rowObj.set("datarule", dataRuleId);
							newFindInOld = true;
							break;
						}
					}
					if(!newFindInOld)
					{
						//新增分录一行
						DynamicObject rowObj = new DynamicObject(rowType);
						rowObj.set("bizapp", drei.getAppId());
						rowObj.set("entity", drei.getEntityNum());
						rowObj.set("datarule", dataRuleId);
						entDoc.add(rowObj);
					}
				}
				
				//数据规则集合-更新
				dataRulesObj.set("modifier", userId);
				// The set's modifier fields are stamped only in increment mode. A mode that is
				// neither replace nor increment leaves the entries untouched and only refreshes
				// number, name and the assignment's modifier.
				dataRulesObj.set("modifytime", now);
			}
			//角色数据规则关系-更新
			roleDataRuleObj.set("modifier", userId);
			roleDataRuleObj.set("modifytime", now);
		}
		// Number and name are overwritten only when they are given.
		String number = dataRulesInfo.getNumber();
		if(StringUtils.isNotEmpty(number))
			dataRulesObj.set("number", number);
		ILocaleString name = dataRulesInfo.getName();
		if(name!=null)
			dataRulesObj.set("name", name);
		
		//数据规则集合-确保更新到
		SaveServiceHelper.save(new DynamicObject[]{dataRulesObj});
		
		//保存角色数据规则关系
		roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
		// The set was saved first so that its primary key exists before the assignment record is
		// pointed at it and saved.
		SaveServiceHelper.save(new DynamicObject[]{roleDataRuleObj});
		return true;
	}
	
	/**
	 * Entry point with custom-service support. When CustomPermServInfo finds a registered service
	 * for the app, its getDataRule is called through DispatchService. If skipPlatformImp is set,
	 * that answer is returned alone; otherwise it is combined with the platform filter. Any
	 * failure on that path is logged, and the platform filter with extension plugins is returned
	 * instead.
	 */
	public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if(customServInfo != null) {
			//服务名
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();//业务应用标识
			//是否跳过平台标准功能
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			//最终是否与
			boolean isAnd = customServInfo.isAnd();
			//服务调用有关应用标识
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			try {
				DispatchService service =  ServiceLookup.lookup(DispatchService.class,servAppNum);
                // The extended data entity set is removed from the caller's map before the map is
                // sent, so it is also missing for the platform call that follows.
                customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
				// The service gets the caller's arguments in a fixed order, and its result is cast
				// to QFilter. Any other type throws and falls back to the platform path.
				customResult = service.invoke(servFactory, servName, "getDataRule", new Object[] {userId, appId, entityNum, permItemId, customParam});
				//过滤条件
				QFilter customQFilter = (QFilter)customResult;
				if(skipPlatformImp) {
			        return customQFilter;
			    }
				// The platform result is computed with the same customParam but no caller filters.
				QFilter standardResult = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, null, customParam);
				// A null side means no restriction from that side, so the other side is returned
				// as is. When both are present, isAnd chooses AND or OR. Example: standard org=1,
				// custom creator=5 and isAnd true give org=1 AND creator=5.
				if(standardResult==null) {
                    return customQFilter;
                }
                if(customQFilter==null) {
                    return standardResult;
                }
                QFilter finalQFilter = null;
				if(isAnd) {
                    finalQFilter = standardResult.and(customQFilter);
                }else {
                    finalQFilter = standardResult.or(customQFilter);
                }
				return finalQFilter;
			} catch (Exception e) {
				// The logged message combines getMessage1, the app number, the localized hint and
				// the exception's message.
				String errorMag = getMessage1() + appNum + "）" + 
				ResManager.loadKDString("自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_44", "bos-permission-cache") + e.getMessage();
				logger.error(errorMag);
			}
		}
		QFilter finalFilter = getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
		return finalFilter;
	}
	
	/**
	 * Gets the platform filter, then lets each IDataRuleExt plugin add its own filter. When the
	 * platform returned none, the first non-null plugin filter becomes the result; later ones are
	 * passed to and on the accumulated filter. Plugin failures are logged, and the filter built so
	 * far is returned.
	 */
	@SuppressWarnings({ "serial" })
	public static QFilter getDataRuleWithExtPlugin(Map<String, Object> customParam, long userId, String appId, String entityNum, String permItemId) {
		QFilter orgnlQFilter = getDataRule(customParam, userId, appId, entityNum, permItemId);
		QFilter finalFilter = orgnlQFilter;
		try {
			//调用业务插件
            PluginProxy<IDataRuleExt> pluginProxy = PluginProxy.create(null, IDataRuleExt.class, IDataRuleExt.class.getName(), null);
            PluginCall<IDataRuleExt, QFilter> call = p -> p.getDataRule(userId, appId, entityNum, permItemId, customParam);
            // callReplaceIfPresent returns one result per invoked plugin, possibly including
            // nulls, which are skipped.
            List<QFilter> filterList = pluginProxy.callReplaceIfPresent(call);
            if(filterList!=null && !filterList.isEmpty()) {
            	for(QFilter tempFilter : filterList) {
            		if(tempFilter == null)
            			continue;
            		if(finalFilter == null)
            			finalFilter = tempFilter;
            		else
            			finalFilter.and(tempFilter);
            	}
            }
		} catch (Exception e) {
			logger.error(e);
		}
		return finalFilter;
	}
	
	/**
	 * Creates a fresh map for each call, so cached lookups and custom keys from one call never
	 * reach another.
	 */
	public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
		Map<String,Object> customParam = new HashMap<>(8);
		return getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
	}

    /**
    * 获取数据规则
    * @param customParam 自定义参数
    * @param userId 用户主键
    * @param appId appid
    * @param entityNum 实体编码
    * @param permItemId 控制点的id
    * @return kd.bos.orm.query.QFilter
    */
    public static QFilter getDataRule(Map<String, Object> customParam, long userId, String appId, String entityNum, String permItemId) {
        // No user or no entity means no restriction: the method returns null, not an empty filter.
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            return null;
        }
        // Makes sure customParam holds the extension-app maps (extAppOrgnlAppMap, entOriAppIdMap)
        // used to work out which app the permission is checked in. A null map is replaced by a
        // local one. A caller's map is filled in place, so later calls with the same map reuse the
        // lookups.
        if (null == customParam) {
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap(8);
            List<String> entityNumList = new ArrayList<String>(1);
            extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
            extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
            customParam = new HashMap<String, Object>(8);
            customParam.put("entOriAppIdMap", entOriAppIdMap);
            customParam.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        } else {
            // Each map is computed only when missing, so a caller can supply its own.
            boolean containsExtAppOrgnlAppMap = customParam.containsKey("extAppOrgnlAppMap");
            if (!containsExtAppOrgnlAppMap) {
                customParam.put("extAppOrgnlAppMap", AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1)));
            }
            boolean containsEntOriAppIdMap = customParam.containsKey("entOriAppIdMap");
            if (!containsEntOriAppIdMap) {
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap(8);
                List<String> entityNumList = new ArrayList<String>(1);
                extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
                customParam.put("entOriAppIdMap", entOriAppIdMap);
            }
        }

        // A non-zero UseOrgId is the only dimension object in the cache key, so the same user,
        // item and entity are cached separately per organization.
        Long useDimObj = customParam.isEmpty() ? null : (Long) customParam.get("UseOrgId");
        String type = CacheMrg.getType4DataRuleObj();
        //不匹配标准格式的应用标识，就查找对应的真实应用标识
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // checkPermAppId is the app the permission is actually checked in, and it goes into the
        // cache key and the load. The resolved appId is used for conversion and logging.
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum, customParam);
        List<Long> dimObjIds = new ArrayList<Long>();
        if (useDimObj != null && useDimObj != 0) {
            dimObjIds.add(useDimObj);
        }
        String key = buildCacheKey("getDataRule", userId, checkPermAppId, entityNum, permItemId, dimObjIds);
        QFilter resultFilter = null;
        DataRuleResult drr = null;
        // A cached value can be in three states. It can be absent (needLoad). It can be loaded but
        // not data, as marked by CacheMrg.loaded, in which case drr stays null. Or it can be
        // serialized DataRuleResult JSON.
        String value = CacheMrg.getCache(type, key);
        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }

        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(checkPermDimObjFieldKey);

        // A null load is remembered with the loaded marker. Later calls for this key skip the load
        // and pass a null result on to the conversion.
        if (needLoad) {     //没有加载到数据
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, customParam,checkPermDimObjFieldKey);
            if(drr == null){          //如果没有数据依然按照之前的规则返回
                CacheMrg.loaded(type, key);
                return null;
            }
            // The loaded result is stored as JSON under the key, so cached and fresh calls convert
            // the same data.
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }

        // The cached result records whether it was built with dimension control. If the entity's
        // setting has changed since then, the entry is rebuilt and overwritten instead of used.
        if(drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow){ //实体的维度控制方式有变化时，不使用缓存，重新获取数据
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, customParam,checkPermDimObjFieldKey);
            if(drr == null){          //如果没有数据依然按照之前的规则返回
                CacheMrg.loaded(type, key);
                return null;
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }
        resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, appId, entityNum);
        // Rules on a multi-select basedata field are accepted only for the fixed permission item
        // id 47150e89000000ac. For any other item this throws instead of returning a filter.
        boolean existMulBdPropAtNotViewPerm =  existMulBdPropInQFilterAtNotViewPerm(resultFilter, entityNum, permItemId);
        if (existMulBdPropAtNotViewPerm) {
            String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
            throw new KDException(new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg));
        }
        // Logs the filter before and after PermCommonUtil.convertQFilter rewrites it, and only the
        // rewritten filter is returned.
        if (resultFilter != null) {
            String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）","DataRuleCache_45","bos-permission-cache",new Object[0])+"：" + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]", resultFilter.toCurrentString(),userId, appId, entityNum, permItemId);
            logger.info(filterInfo);
            resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
            String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]", resultFilter.toCurrentString(),userId, appId, entityNum, permItemId);
            logger.info(filterInfoAfter);
        }
        return resultFilter;
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId){
        // Example: (getDataRule, 7, a1, e1, p1) gives getDataRule_7_a1_e1_p1. removeCache uses
        // this form plus a trailing underscore as a prefix that matches the longer keys
        // getDataRule stores.
        return String.format("%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId);
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum){
        // Example: (getMulBdPropKeysByHasSetDataRule, 7, a1, e1) gives
        // getMulBdPropKeysByHasSetDataRule_7_a1_e1.
        return String.format("%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum);
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds){
        String dimObjIdsInfo = "";
        if(dimObjIds != null && !dimObjIds.isEmpty()){
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        }else {
            dimObjIdsInfo = "null";
        }
        // The last part is the list's own string form. Ids [5, 6] give getDataRule_7_a1_e1_p1_[5,
        // 6], an empty list gives _[], and a null list gives _null. The first five parts equal the
        // five-argument key, which is what lets prefix clearing reach these entries.
        return String.format("%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId, dimObjIds);
    }


    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param propKey
     * @param permItemId
     * @param booleanValue
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean booleanValue){
        String dimObjIdsInfo = "";
        if(dimObjIds != null && !dimObjIds.isEmpty()){
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        }else {
            dimObjIdsInfo = "null";
        }
        // Eight parts. The dimension part is null for a null or empty list and the bracketed ids
        // otherwise. Example: (getDataRuleForBdProp, 7, a1, e1, org, p1, [5], true) gives
        // getDataRuleForBdProp_7_a1_e1_org_p1_[5]_true.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, propKey, permItemId, dimObjIdsInfo, booleanValue);
    }

    /**
     * 加载数据规则，根据实体是否需要维度控制选择不同的方法
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param customParam
     * @param checkPermDimObjFieldKey
     * @return
     */
    private static DataRuleResult loadDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam, String checkPermDimObjFieldKey) {
        // An empty item is stored and queried as the literal value empty, so rules saved for no
        // item match.
        if(StringUtils.isEmpty(permItemId)){
            permItemId = "empty";
        }

        // Entities with a dimension field are loaded with per-role dimension info and ignore
        // customParam. Other entities use the dimension-free path.
        if (StringUtils.isNotEmpty(checkPermDimObjFieldKey)) { //实体需要进行维度控制
            return loadDataRuleWithDim(userId, appId, entityNum, permItemId);
        }

        // customParam must be non-null here. Each caller in this class passes a map, either the
        // filled one from getDataRule or a new empty one from getDataRuleScript.
        Boolean isLookUp = (Boolean) customParam.get("isLookUp");
        Long useDimObj = (Long) customParam.get("UseOrgId");
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        boolean isBaseDataType = EntityMetadataCache.getDataEntityType(entityNum) instanceof BasedataEntityType;
        // 基础资料&&查找引用&&实体不需要维度控制
        if (isBaseDataType && Boolean.TRUE.equals(isLookUp) && !needDimControl) {
            // Only a basedata lookup (isLookUp true) on an entity without dimension control
            // narrows rules to UseOrgId. Every other case passes no dimension objects, so all of
            // the user's rows apply.
            List<Long> dimObjIds = new ArrayList<>();
            if (useDimObj != null && useDimObj != 0) {
                dimObjIds.add(useDimObj);
            }
            return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
        }
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId);
    }

    /**
     * 加载用户的维度数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static DataRuleResult loadUserDataRuleWithDimObj(long userId, String appId, String entityNum, String permItemId, String dimType) {
        // 用户个人设置的数据规则处理
        DataRuleResult drr = new DataRuleResult();
        // Reads the user's own rule rows for this app, entity, item and dimension type. Each row's
        // dimension object and include-sub flag are kept next to its enabled rule JSON, so each
        // rule stays tied to its own dimension object.
        String checkPermOrgKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        if(StringUtils.isEmpty(checkPermOrgKey)){
            drr.setNeedDimCtrl(false); //判断是否启用维度控制
        }
        String queryUserDataRuleSql = "select fdimtype, fdimid, fisincludesub, fdataruleid " +
                "from t_perm_userdatarule " +
                "where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? and fdimtype = ? ";
        // A set, so a scheme shared by several rows is fetched once.
        Set<String> allDataRuleIds = new HashSet<>();
        List<Object[]> dimResult = new ArrayList(); // 维度数据缓存，其中Object[]为三个元素，依次是组织/用户/自定义维度fdimid，包含子级fisincludesub，数据规则id: fdataruleid
        // ResultSet.getLong and getBoolean give 0 and false for SQL NULL, so the boxed values read
        // here are never null.
        DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[]{userId, appId, entityNum, permItemId, dimType}, rs -> {
            while (rs.next()){
                Long dimId = rs.getLong("fdimid");
                Boolean isIncludeSub = rs.getBoolean("fisincludesub");
                Long dataRuleId = rs.getLong("fdataruleid");
                allDataRuleIds.add(dataRuleId.toString());
                dimResult.add(new Object[]{dimId, isIncludeSub, dataRuleId});// 依次是组织/用户/自定义维度fdimid，包含子级fisincludesub，数据规则id
            }
            return null;
        });
        // No rows returns the empty result, not null. The caller then treats the user as having no
        // personal rules but still loads role rules.
        if(allDataRuleIds.isEmpty()){
            return drr;
        }
        String allDataRuleIdStr = String.join(",", allDataRuleIds);
        // The ids come from numeric columns and are joined into the IN list. Only enabled schemes
        // are read.
        String queryDataRuleSql = "select fid, frule from t_perm_datarule where fenable ='1' and fid in("+allDataRuleIdStr+")";
        Map<Long, String> ruleMap = new HashMap<>();
        DB.query(DBRoute.permission, queryDataRuleSql, null, rs -> {
            while (rs.next()){
                String jsonRule = rs.getString("frule");
                Long dataRuleId = rs.getLong("fid");
                ruleMap.put(dataRuleId,jsonRule);
            }
            return null;
        });
        // One single result per user row. A row whose scheme is disabled or missing gets a null
        // filter JSON.
        for (Object[] arr: dimResult) {
            String jsonRule = ruleMap.get(arr[2]);
            DataRuleSingleResult drsr = new DataRuleSingleResult();
            drsr.setFilterJson(jsonRule);

            Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
            dimObjIncludeSubInfo.put((Long)arr[0],(Boolean) arr[1]);
            drsr.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);
            drr.getSingleResultList().add(drsr);
        }
        return drr;
    }

    /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithDim(long userId, String appId, String entityNum, String permItemId) {
        // 用户个人设置的数据规则处理,返回对象
        DataRuleResult userDataPermResult = null;
        // In old-rule mode, personal rules come from DataPermissionCache, and only for the fixed
        // item 47150e89000000ac; other items get no personal part. Otherwise the personal rows are
        // read from t_perm_userdatarule.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        if(hasEnableOldDataRule){
            //如果启用老的权限控制，则获取用户老的数据权限，返回类型必须与加载数据规则保持一致
            if (permItemId.equals("47150e89000000ac")) {
                userDataPermResult = DataPermissionCache.loadUserDataPermWithDimObj(userId, appId, entityNum);
            }
        }else {
            userDataPermResult = loadUserDataRuleWithDimObj(userId,appId,entityNum,permItemId,dimType);
        }
        // Without roles, the personal result is returned as is, possibly null.
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId);
        if(CollectionUtils.isEmpty(roleIds)){
            return userDataPermResult;
        }
        // Maps role id to (dimension object id -> include-sub flag) from UserRoleCache for this
        // dimension type. Each role rule below is tagged with its role's map through
        // setDimObjIncludeSubInfo.
        final Map<String, Map<Long, Boolean>> roleDimObjAssignMapSimple = UserRoleCache.getRoleDimObjAssignMapSimple(userId, dimType);

        DataRuleResult drr = new DataRuleResult();
        drr.setNeedDimCtrl(true);
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
        for(String roleId : roleIds){
            DataRulesInfo queryRoleDataRules = roleDataRulesInfoMap.get(roleId);
            if(queryRoleDataRules == null){ continue;}
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
            if(CollectionUtils.isEmpty(entryInfos)){
                continue;
            }
            // Per role, the first entry for this app and entity that has a sub-rule for this item
            // wins. The break after it means one role adds at most one single result.
            for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos){
                if(drei == null || !(appId.equals(drei.getAppId()) && entityNum.equals(drei.getEntityNum()))){
                    continue;
                }
                DataRuleInfo dataRule = drei.getDataRule();
                if(dataRule == null) {continue;}//实体的权限规则
                List<DataRuleInfo.PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
                if(CollectionUtils.isEmpty(pidrList)){
                    continue;
                }
                boolean foundPermItem = false;
                for(DataRuleInfo.PermItemsDataRule pidr : pidrList){
                    if(pidr == null || !permItemId.equals(pidr.getPermItemId())){
                        continue;
                    }
                    // Null when the role has no entry for this dimension type in the map above.
                    Map<Long, Boolean> dimObjInfo = roleDimObjAssignMapSimple.get(roleId);
                    DataRuleSingleResult drsr = new DataRuleSingleResult();
                    drsr.setDimObjIncludeSubInfo(dimObjInfo);
                    FilterCondition fc = pidr.getDataRule().getRule();
                    // Uses the condition's filter string, or its JSON when that string is empty. A
                    // condition giving neither is skipped, and the search goes on to the next
                    // sub-rule.
                    String filterJson = fc.getFilter();
                    if(StringUtils.isEmpty(filterJson)){
                        filterJson = SerializationUtils.toJsonString(fc);
                        if(StringUtils.isEmpty(filterJson)){
                            continue;
                        }
                    }
                    drsr.setFilterJson(filterJson);
                    singleResultList.add(drsr);
                    foundPermItem = true;
                    break;
                }
                if (foundPermItem) {
                    break;
                }
            }
        }

        //个人设置为空时，角色也没有规则则返回null
        if(userDataPermResult == null){
            // With no personal result, no matching role rule means null (not managed). Otherwise
            // the role rules alone are returned.
            if(singleResultList.isEmpty()){
                return null;
            }else{
                return drr;
            }
        }
        List<DataRuleSingleResult> userDataPermSingleResultList = userDataPermResult.getSingleResultList();
        // Personal results are appended after the role results.
        if(!CollectionUtils.isEmpty(userDataPermSingleResultList)){
            drr.getSingleResultList().addAll(userDataPermSingleResultList);
        }
        return drr;
    }

     /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId) {
        // Delegates with no dimension objects.
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, null);
    }

    /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param dimObjIds
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        // Delegates with the org view number 15.
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, "15");
    }

    /**
     * 获取用户的数据权限范围
     * @param userId
     * @param appId
     * @param entityNum
     * @param dimObjIds
     * @param orgViewNum
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, String orgViewNum) {
        // Collects personal and role rules without dimension tags. When dimObjIds are given, they
        // narrow both the personal rows and the roles that count.
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        DataRuleResult drr =  new DataRuleResult();
        drr.setNeedDimCtrl(false);
        //个人申请数据规则
        DataRuleResult userDataPermResult = null;
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) { //如果启用老的权限控制，则获取用户老的数据权限，返回类型必须与加载数据规则保持一致
            if (permItemId.equals("47150e89000000ac")) {
                userDataPermResult = DataPermissionCache.loadUserDataPermWithoutDimObj(userId, appId, entityNum, dimObjIds, orgViewNum);
            }
        } else {
            userDataPermResult = loadUserDataRuleWithoutDimObj(userId, appId, entityNum, permItemId, dimObjIds, orgViewNum);
        }
        // loadUserDataRuleWithoutDimObj never returns null, so this early null only happens in
        // old-rule mode: for items other than 47150e89000000ac, or when DataPermissionCache
        // returns none. Role rules are then not loaded at all.
        if (userDataPermResult == null) {
            return null; //如果个人设置为空，则返回为null
        }
        //角色的数据规则
        String dimTypeEntType = PermCommonUtil.getDimTypeByEntityNum(entityNum, true);
        // Roles come from UserRoleCache, filtered by the dimension objects, the entity's dimension
        // type and the org view.
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId, dimObjIds, dimTypeEntType, orgViewNum);
        if (CollectionUtils.isEmpty(roleIds)) {
            return userDataPermResult;
        }
        List<FilterCondition> filterCondsFromRole = new ArrayList<FilterCondition>(8);
        Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
        for (String roleId : roleIds) {
            DataRulesInfo queryRoleDataRules = roleDataRulesInfoMap.get(roleId);
            if (queryRoleDataRules == null) {continue;}
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
            if (CollectionUtils.isEmpty(entryInfos)) {continue;}
            // Unlike the dimension variant, every matching sub-rule from every role is collected,
            // not only the first one per role.
            for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                if (drei == null || !(Objects.equals(appId, drei.getAppId()) && Objects.equals(entityNum, drei.getEntityNum()))) {
                    continue;
                }
                DataRuleInfo dataRule = drei.getDataRule();
                if (dataRule == null) {continue;}//实体的权限规则

                List<DataRuleInfo.PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
                if (CollectionUtils.isEmpty(pidrList)) {continue;}
                for (DataRuleInfo.PermItemsDataRule pidr : pidrList) {
                    // A sub-rule must name this item and carry a scheme. Its condition may still
                    // be null; that case is filtered out below.
                    if (pidr == null || !(Objects.equals(permItemId, pidr.getPermItemId()) && pidr.getDataRule() != null)) {
                        continue;
                    }
                    FilterCondition fc = pidr.getDataRule().getRule();
                    filterCondsFromRole.add(fc);
                }
            }
        }

        // Null conditions and conditions that serialize to empty text are dropped.
        for(FilterCondition fc : filterCondsFromRole){
            if(fc == null){
                continue;
            }
            String filterJson = fc.getFilter();
            if (StringUtils.isEmpty(filterJson)) {
                filterJson = SerializationUtils.toJsonString(fc);
            }
            if (StringUtils.isEmpty(filterJson)) {
                continue;
            }
            DataRuleSingleResult drsr = new DataRuleSingleResult();
            drsr.setFilterJson(filterJson);
            drr.getSingleResultList().add(drsr);
        }
		//如果个人申权限不为null，则直接加载进来
        if(userDataPermResult != null){
            // Personal results are appended after the role results.
            drr.getSingleResultList().addAll(userDataPermResult.getSingleResultList());
        }

        return drr;
    }

    /**
     * 从数据库加载用户数据规则（不传维度对象数据）
     *
     * @param userId 人员id
     * @param appId 应用id
     * @param entityNum 实体标识
     * @param permItemId 权限项id
     * @param dimObjIds 维度对象数据id集合
     * @param orgViewNum 组织形态视图id
     * @return 数据规则结果
     */
    private static DataRuleResult loadUserDataRuleWithoutDimObj(long userId, String appId, String entityNum,
                                                                String permItemId, List<Long> dimObjIds, String orgViewNum) {
        // Reads the user's own rule rows for app, entity and item, optionally narrowed to one
        // dimension type, and returns their enabled rule JSON without dimension tags. With
        // dimObjIds, it keeps only rows on those objects, or on their superiors when the row
        // includes subordinates.
        DataRuleResult drr = new DataRuleResult();
        drr.setNeedDimCtrl(false);
        // 获取维度类型
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(entityNum);
        // Index 1 of the suitable dimension pair is the dimension-type value compared with
        // fdimtype.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum, true);
        String dimTypeEntNum = suitableDimType[1];

        // 查询当前用户数据规则
        StringBuilder sbQueryUserDataRuleSql = new StringBuilder();
        sbQueryUserDataRuleSql.append("select fdimid, fisincludesub, fdataruleid ")
                .append(" from t_perm_userdatarule ")
                .append(" where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
        // 添加维度类型
        boolean addDimTypeFilter = IsoDimHelper.addDimTypeFilter(dimTypeEntNum);
        // The dimension type is concatenated into the SQL text, and only when IsoDimHelper asks
        // for it.
        if (addDimTypeFilter) {
            sbQueryUserDataRuleSql.append(" and fdimtype = '").append(dimTypeEntNum).append("' ");
        }
        // 维度对象不包含下属和包含下属这两种情况分别处理
        Map<Long, Long> includeSubDimInfo = new HashMap<>();
        // Rows are split by the include-sub flag into maps of dimension id -> rule id. A dimension
        // appearing twice in one map keeps the last row's rule.
        Map<Long, Long> notIncludeSubDimInfo = new HashMap<>();
        // 需要使用的数据规则
        Set<String> matchDataRuleIds = new HashSet<>();

        DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(),
                new Object[] { userId, appId, entityNum, permItemId }, rs -> {
                    while (rs.next()) {
                        Long dimId = rs.getLong("fdimid");

                        Boolean isIncludeSub = rs.getBoolean("fisincludesub");

                        Long dataRuleId1 = rs.getLong("fdataruleid");
                        if (Boolean.TRUE.equals(isIncludeSub)) {
                            includeSubDimInfo.put(dimId, dataRuleId1);
                        } else {
                            notIncludeSubDimInfo.put(dimId, dataRuleId1);
                        }
                        matchDataRuleIds.add(dataRuleId1.toString());
                    }
                    return null;
                });
        // No rows returns an empty result, so the caller still goes on to role rules.
        if (includeSubDimInfo.isEmpty() && notIncludeSubDimInfo.isEmpty()) {
            return drr;
        }

        // 如果dimObjIds不为空，则需要进行处理过滤matchDataRuleIds
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            // With dimension objects, the rule ids collected from all rows are discarded and
            // rebuilt only from matching rows. Without them, every row's rule is used.
            matchDataRuleIds.clear();
            // 维度不包括下属，待分配的维度包含有普通维度
            if (!notIncludeSubDimInfo.isEmpty()) {
                // 获取交集结果
                Set<Long> notIncludeSubDimIds = notIncludeSubDimInfo.keySet();
                // retainAll on the key set removes the non-matching entries from the map itself,
                // so values() afterwards holds only matched rules. Example: {5->10, 6->11} with
                // dimObjIds [5] leaves {5->10}, which adds rule 10.
                notIncludeSubDimIds.retainAll(dimObjIds);

                for (Long dataRuleId : notIncludeSubDimInfo.values()) {
                    if (dataRuleId != null && !dataRuleId.equals(0L)) {
                        matchDataRuleIds.add(dataRuleId.toString());
                    }
                }
            }
            if (!includeSubDimInfo.isEmpty()) {
                // 查找待分配的维度对象的组织父级
                Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
                // Include-sub rows match when their dimension is one of the given ids or one of
                // their superiors. Example: given 8 with superiors [3, 1], a row on 3 that
                // includes subordinates matches. If the org service returns no map, no include-sub
                // row matches, not even for the given ids themselves.
                if (allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
                    // 如果包含父级，下面需要获取到父级的交集
                    Collection<List<Long>> allSupOrgMapValues = allSupOrgMap.values();
                    Set<Long> allSupOrgIds = new HashSet<>();
                    for (List<Long> list : allSupOrgMapValues) {
                        allSupOrgIds.addAll(list);
                    }
                    allSupOrgIds.addAll(dimObjIds);

                    if (allSupOrgIds != null && !allSupOrgIds.isEmpty()) {
                        // 获取交集结果
                        Set<Long> includeSubDimIds = includeSubDimInfo.keySet();
                        includeSubDimIds.retainAll(allSupOrgIds);

                        for (Long dataRuleId : includeSubDimInfo.values()) {
                            if (dataRuleId != null && !dataRuleId.equals(0L)) {
                                matchDataRuleIds.add(dataRuleId.toString());
                            }
                        }
                    }
                }
            }
        }

        // If no row matched, the result stays empty.
        if (matchDataRuleIds.isEmpty()) {
            return drr;
        }

        // 根据matchDataRuleIds查询出具体的数据规则数据做处理
        String matchDataRuleIdStr = String.join(",", matchDataRuleIds);

        // One single result per enabled scheme returned, carrying only its JSON.
        String queryDataRuleSql = new StringBuilder().append("select fid, frule")
                .append(" from t_perm_datarule ")
                .append(" where fenable ='1' and fid in(").append(matchDataRuleIdStr).append(")").toString();

        DB.query(DBRoute.permission, queryDataRuleSql, null, rs -> {
            while (rs.next()) {

                String jsonRule = rs.getString("frule");
                DataRuleSingleResult drsr = new DataRuleSingleResult();
                drsr.setFilterJson(jsonRule);
                drr.getSingleResultList().add(drsr);
            }
            return null;
        });

        return drr;
    }

    /**
     * 清除用户缓存
     *
     * 用户、应用、实体、权限项对应清空缓存
     */
    public static void removeCache(long userId, String appId, String entityNum, String permItemId) {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        // The key starts as getDataRule builds it, with the app id the permission is checked in;
        // the org ids that end it are not known here, so every entry with that start is cleared,
        // in both the built-in and the custom rule caches.
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(PermCommonUtil.getAppIdFromSuspectedAppNum(appId), entityNum);
        String key = buildCacheKey("getDataRule", userId, checkPermAppId, entityNum, permItemId) + "_";
        // Cleared by prefix because the stored keys end with the dimension-object list, which
        // varies from call to call.
        CacheMrg.clearCacheByPrekey(type, key);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCacheByPrekey(custType, key);
    }

    /**
     * 清空所有缓存
     */
    public static void removeAllCache() {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        // Clears the rule-object, rule and custom-rule cache types completely, for every user.
        CacheMrg.clearCache(type);

        // 清空数据规则缓存
        String typeDataRule = CacheMrg.getType4DataRule();
        CacheMrg.clearCache(typeDataRule);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCache(custType);
    }

    /**
     * 清除基础资料过滤缓存
     *
     * @param userId 人员ID
     * @param appId 应用Id
     * @param entityNum 实体标识
     * @param propKey 基础资料属性全名
     */
    public static void removeCacheForBdProp(long userId, String appId, String entityNum, String propKey) {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        // The key starts as getDataRuleForBdProp builds it, with the app id and the entity it maps
        // to; the item, dimension objects and load flag that end it are not known here, so every
        // entry with that start is cleared, in both the built-in and the custom rule caches.
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Applies the same form-to-entity and checked-entity mapping as
        // getDataRuleForBdPropWithCustParam, so the prefix matches the entity part of the keys it
        // stores.
        String realEntityNum = EntityMapHelper.changeCheckPermEntity(FormMetadataCache.getFormConfig(entityNum).getEntityTypeId(), realAppId)[0];
        realEntityNum = FormMetadataCache.getFormConfig(realEntityNum).getEntityTypeId();
        String key = buildCacheKey("getDataRuleForBdProp", userId, realAppId, realEntityNum, propKey) + "_";
        CacheMrg.clearCacheByPrekey(type, key);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCacheByPrekey(custType, key);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则）
     *
     * @param userId 人员id
     * @param appId 应用id
     * @param entityNum 实体标识
     * @param propKey 基础资料属性名
     * @param permItemId 权限项id
     * @param dimObjIds 维度对象数据id
     * @param needLoadBdEntTypeDataRule 是否加载基础资料本身的过滤
     * @param customParam 自定义参数
     * @return 基础资料权限过滤
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey,
                                                String permItemId, List<Long> dimObjIds,
                                                boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // Builds the filter for a basedata property of an entity, with custom-service support. The
        // custom path is taken only when the service info has a non-empty app id, a stricter test
        // than the one in getDataRule. A failure there is logged, and the platform result with
        // customParam is returned.
        if (customParam == null) {
            customParam = new HashMap<String, Object>(8);
        }
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {
            // 自定义功能参数
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            // 平台返回数据的处理方式，false代表与平台自定义返回数据相互作用。
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            // 指定平台返回数据结果与自定义返回结果的交互方式， True，表示“与”关系；False，表示“或”关系。
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            // 返回数据
            Object customResult = null;

            // 发布者服务分发标准服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            // 先移除扩展的数据实体
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                // With dimension objects, the service is first called with them. If that call
                // throws, it is retried with the six-argument form that has no dimension list.
                if (dimObjIds != null && !dimObjIds.isEmpty()) {
                    try {
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, dimObjIds, customParam});
                    }
                    catch (Exception e) {
                        // 异常时，切换方法，不使用维度参数。
                        logger.error(e);
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                    }
                }
                else {
                    customResult = service.invoke(servFactory, servName,
                            "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                }
                // The service result must be a QFilter or null. Any other type throws and falls
                // back to the platform path.
                QFilter customQFilter = (QFilter) customResult;
                // 如果skipPlatformImp == true，则只使用自定义的数据
                if (skipPlatformImp) {
                    return customQFilter;
                }
                else {
                    // 如果skipPlatformImp == false，做数据合并操作
                    QFilter standardResult = getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId,
                            dimObjIds, needLoadBdEntTypeDataRule);
                    if (standardResult == null) {
                        return customQFilter;
                    }
                    else if (customQFilter == null) {
                        return standardResult;
                    }
                    else {
                        // 合并数据
                        QFilter finalQFilter = null;
                        // Same combining rule as getDataRule: a null side returns the other side,
                        // otherwise isAnd picks AND or OR.
                        if (isAnd) {
                            finalQFilter = standardResult.and(customQFilter);
                        }
                        else {
                            finalQFilter = standardResult.or(customQFilter);
                        }
                        return finalQFilter;
                    }
                }
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_46", "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }

        return getDataRuleForBdPropWithCustParam(userId, appId, entityNum, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则），传入实体元数据
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId,
            IDataEntityType dataEntityType,
            String propKey,
            String permItemId,
            List<Long> dimObjIds,
            boolean needLoadBdEntTypeDataRule,
            Map<String,Object> customParam) {
        // Same flow as the entity-number overload, taking the entity name from the metadata. The
        // first failed dimension call is logged at debug level before the retry.
        if (customParam == null) {
            customParam = new HashMap<>(8);
        }
        String entityNum = dataEntityType.getName();

        // 当前服务
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {

            // 自定义功能参数
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            // 平台返回数据的处理方式，false代表与平台自定义返回数据相互作用。
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            // 指定平台返回数据结果与自定义返回结果的交互方式， True，表示“与”关系；False，表示“或”关系。
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            // 返回数据
            Object customResult = null;

            // 发布者服务分发标准服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);

            // 先移除扩展的数据实体
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                if (dimObjIds != null && !dimObjIds.isEmpty()) {
                    try {
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, dimObjIds, customParam});
                    }
                    catch (Exception e) {
                        // 异常时，切换方法，不使用维度参数。
                        logger.debug("DataRuleCache.getDataRuleForBdProp customResult error.", e);
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                    }
                }
                else {
                    customResult = service.invoke(servFactory, servName,
                            "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                }

                QFilter customQFilter = (QFilter) customResult;
                // 如果skipPlatformImp == true，则只使用自定义的数据
                if (skipPlatformImp) {
                    return customQFilter;
                }
                else {
                    // 如果skipPlatformImp == false，做数据合并操作
                    QFilter standardResult = getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId,
                            dimObjIds, needLoadBdEntTypeDataRule);
                    if (standardResult == null) {
                        return customQFilter;
                    }
                    else if (customQFilter == null) {
                        return standardResult;
                    }
                    else {
                        // 合并数据
                        QFilter finalQFilter = null;
                        if (isAnd) {
                            finalQFilter = standardResult.and(customQFilter);
                        }
                        else {
                            finalQFilter = standardResult.or(customQFilter);
                        }
                        return finalQFilter;
                    }
                }
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_46", "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }
        // Without a custom service, or after its failure, the metadata is passed straight on,
        // without looking the entity up by number again.
        return getDataRuleForBdPropWithCustParam(userId, appId, dataEntityType, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则）
     *
     * @param needLoadBdEntTypeDataRule
     *            是否加载基础资料数据规则权限
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey,
                                               String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule) {
        // Overload without customParam and without custom-service support.
        return getDataRuleForBdPropWithCustParam(userId, appId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, null);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则） 带自定义参数
     *
     * @param needLoadBdEntTypeDataRule
     *            是否加载基础资料数据规则权限
     * @param customParam
     *            自定义参数
     */
    private static QFilter getDataRuleForBdPropWithCustParam(long userId, String appId, String entityNum,
                                                             String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // Maps a form number to its entity type id, then loads that entity's metadata.
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getDataRuleForBdPropWithCustParam(userId, appId, dataEntityType, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则），传入实体元数据，带自定义参数
     */
    private static QFilter getDataRuleForBdPropWithCustParam(long userId, String appId, IDataEntityType dataEntityType,
                                                             String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
                                                             Map<String, Object> customParam) {
        // Builds the filter on the basedata entity a property points to. It combines the cached
        // property rules of the user and roles with, optionally, the basedata entity's own rules
        // for the fixed item 47150e89000000ac, joined by AND. Returns null when an input is
        // missing, old-rule mode is on, or the property is not basedata, multi-select basedata or
        // a bill reference.
        if (userId == 0L || dataEntityType == null || StringUtils.isEmpty(appId)
                || StringUtils.isEmpty(dataEntityType.getName()) || StringUtils.isEmpty(propKey)) {
            return null;
        }
        String entityNum = dataEntityType.getName();

        // 处理按不同的业务对象对应的应用获取到实体所属应用id
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 检查实体，映射为当前应用下真正的实体
        String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, realAppId);
        // Index 0 is the entity the permission is checked on in this app.
        entityNum = entityAppArr[0];

        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return null;
        }

        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        // Splits the property path. Example: entry.material gives firstKey entry and secKey
        // material; a.b.c gives secKey b, and the rest is not used here.
        String[] arrPropKeys = propKey.split("\\.");
        String firstKey = arrPropKeys[0];
        String secKey = "";
        if (arrPropKeys.length > 1) {
            secKey = arrPropKeys[1];
        }

        // The entity type must be a MainEntityType; the cast fails for any other type.
        MainEntityType met = (MainEntityType) dataEntityType;
        IDataEntityProperty property = met.findProperty(firstKey);
        // 如果是query实体类型，直接跳过检查
        if (!(met instanceof QueryEntityType)) {
            // 只处理基础资料、多选基础资料和引用单据类型的属性
            if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)
                    && !(property instanceof RefBillProp)) {
                // Outside query entities, only basedata, multi-select basedata and bill reference
                // properties get a filter. Paths longer than two parts are accepted only for
                // multi-select basedata.
                return null;
            }
            // 属性全名超过两级时，只允许多选基础资料属性
            if (arrPropKeys.length > 2) {
                if (!(property instanceof MulBasedataProp)) {
                    return null;
                }
            }
        }
        // Dimension ids are converted to Long before they enter the cache key, so 5 given as an
        // Integer or a String hits the same entry as 5L.
        dimObjIds = processElementType(dimObjIds);

        String type = CacheMrg.getType4DataRuleObj();
        // The key also records whether the basedata entity's own rules are merged, although only
        // the property rules are cached under it; the entity rules have their own cache in
        // getDataRuleWithoutDim.
        String key = buildCacheKey("getDataRuleForBdProp", userId, realAppId, entityNum, propKey, permItemId,
                dimObjIds, needLoadBdEntTypeDataRule);
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);

        boolean needLoad = false;
        // Same three cache states as in getDataRule. A loaded-but-empty key leaves drr null and no
        // property filter.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        }
        else {
            needLoad = true;
        }
        if (needLoad) {
            // The load gets the original metadata and maps the entity again internally. A null
            // result is remembered with the loaded marker.
            drr = loadDataRuleForBdProp(userId, realAppId, dataEntityType, propKey, dimObjIds);
            if (drr == null) {
                CacheMrg.loaded(type, key);
            }
            else {
                // 写入缓存
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            }
        }

        QFilter bdDataRuleFilter = null;
        String bdPropEntNum = null;

        IDataEntityProperty idep = null;
        // Finds the property whose target entity the filter applies to. For query entities, a
        // dotted path through a join property is looked up on the joined entity named firstKey.
        // For other entities only the first path segment is used; for example, org.name becomes
        // org.
        if (met instanceof QueryEntityType) {
            if (propKey.contains(".")) {
                idep = met.getAllFields().get(firstKey);
                // 分录查询字段，引用关联查询的实体字段是JoinProperty
                if (idep instanceof JoinProperty) {
                    QueryEntityType qet = (QueryEntityType) met;
                    List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
                    for (MainEntityType subEntType : allSubEntTypes) {
                        if (firstKey.equals(subEntType.getName())) {
                            idep = subEntType.getProperty(secKey);
                            if (idep != null) {
                                break;
                            }
                        }
                    }
                }
                else {
                    idep = met.getAllFields().get(firstKey);
                }
            }
            else {
                idep = met.getAllFields().get(propKey);
            }
        }
        else {
            if (propKey.contains(".")) {
                propKey = propKey.substring(0, propKey.indexOf('.'));
            }
            idep = met.getAllFields().get(propKey);
        }

        if (idep != null) {
            // The target entity is the base entity for basedata and multi-select basedata, and the
            // bill entity for bill references.
            if (idep instanceof BasedataProp) {
                bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
            }
            else if (idep instanceof MulBasedataProp) {
                bdPropEntNum = ((MulBasedataProp) idep).getBaseEntityId();
            }
            else if (idep instanceof RefBillProp) {
                bdPropEntNum = ((RefBillProp) idep).getBillEntityId();
            }

            // 选项类型的基础资料可由自定义参数指定实际的基础资料类型
            if (idep instanceof ItemClassProp &&  !CollectionUtils.isEmpty(customParam)  && StringUtils.isNotEmpty((String) customParam.get("itemClassType"))){
                // An item-class property may name its real basedata type through the customParam
                // key itemClassType, which overrides the entity found above.
                bdPropEntNum = (String) customParam.get("itemClassType");
            }
        }

        if (drr != null) {
            // Property rules are converted against the target entity, not the host entity.
            bdDataRuleFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, realAppId, bdPropEntNum);
        }

        // 获取基础资料自身的数据规则
        QFilter viewDataRuleFilter = null;
        if (needLoadBdEntTypeDataRule) {
            // The basedata entity's own rules use the fixed item 47150e89000000ac and the org view
            // chosen for this host entity and field.
            String orgViewNum = PermCommonUtil.getUseOrgViewNum(entityNum, firstKey);
            viewDataRuleFilter = getDataRuleWithoutDim(userId, realAppId, bdPropEntNum, "47150e89000000ac",
                    dimObjIds, orgViewNum);
        }

        QFilter resultFilter = null;
        if (viewDataRuleFilter != null) {
            // When both are present, the entity's own rules are ANDed with the property rules;
            // otherwise whichever exists is used.
            resultFilter = viewDataRuleFilter.and(bdDataRuleFilter);
        }
        else {
            resultFilter = bdDataRuleFilter;
        }

        if (resultFilter != null) {
            // 若不为空再进行转换
            String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）", "DataRuleCache_45",
                            "bos-permission-cache", new Object[0]) + "："
                            + " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]",
                    resultFilter.toCurrentString(), userId, realAppId, entityNum, propKey);
            logger.info(filterInfo);

            Map<String, QFilter> convertRuleRowMap = new HashMap<>(8);
            // Rewrites the combined filter for the target entity, using a fresh scratch map.
            resultFilter = PermCommonUtil.convertQFilter(bdPropEntNum, resultFilter, convertRuleRowMap);

            String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]",
                    resultFilter.toCurrentString(), userId, realAppId, entityNum, propKey);
            logger.info(filterInfoAfter);
        }

        return resultFilter;
    }

	/**
	 * 增加基础资料属性级别数据权限
	 * 
	 * @param userId
	 * @param appId
	 * @param dataEntityType
	 * @param propKey
	 * @param dimObjIds
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static DataRuleResult loadDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String propKey, List<Long> dimObjIds) {
		// Collects the enabled property rules for one field from the user's property rows and from
		// the user's roles. Returns them as one dimension-free result, or null when none apply.
		if (dataEntityType == null || StringUtils.isEmpty(dataEntityType.getName()) || StringUtils.isEmpty(propKey)) {
			return null;
		}
		if (propKey.startsWith("\\.") || propKey.endsWith("\\.")) {
			return null;
		}
		MainEntityType met = (MainEntityType) dataEntityType;
		String entityNum = met.getName();
		// Role entries are matched against this mapped entity, while the property lookup below
		// uses the original metadata.
		String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		String[] arrPropKeys = propKey.split("\\.");
		String firstKey = arrPropKeys[0];
		String secKey = "";
		if (arrPropKeys.length > 1) {
			secKey = arrPropKeys[1];
		}
		IDataEntityProperty idep = null;
		// Same property resolution as in getDataRuleForBdPropWithCustParam. If nothing is found,
		// or the property is of another kind, an error is logged and null returned.
		if (met instanceof QueryEntityType) {
			if(propKey.contains(".")) {
				idep = (IDataEntityProperty) met.getAllFields().get(firstKey);
				if (idep instanceof JoinProperty) {
					QueryEntityType qet = (QueryEntityType) met;
					List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
					for (MainEntityType subEntType : allSubEntTypes) {
						if (firstKey.equals(subEntType.getName())) {
							idep = subEntType.getProperty(secKey);
							if (idep != null) {
								break;
							}
						}
					}
				}
				else {
					idep = (IDataEntityProperty) met.getAllFields().get(firstKey);
				}
			}
			else {
				idep = (IDataEntityProperty) met.getAllFields().get(propKey);
			}
		}
		else {
			if (propKey.contains(".")) {
                 propKey = propKey.substring(0, propKey.indexOf('.'));
            }
			idep = (IDataEntityProperty) met.getAllFields().get(propKey);
		}
		if (idep == null) {
			logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + ", 找不到对应的业务对象。");
			return null;
		}
		if (!(idep instanceof BasedataProp) && !(idep instanceof MulBasedataProp) && !(idep instanceof RefBillProp)) {
			logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + " 不是基础资料属性或单据属性，可能数据有问题，请注意检查。");
			return null;
		}
		List<String> filterJsons = new ArrayList<>(8);
		DataRuleResult drr = new DataRuleResult();
		// 从属性权限查询得出的结果不要维度控制
		drr.setNeedDimCtrl(Boolean.FALSE);
		List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
		
		// The dimension type narrows both the user's property rows and the roles that are taken
		// into account.
		String dimTypeEntNum = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		List<String> userBdPropRoleJsons = queryUserDataRuleForBdProp(userId, dimObjIds, dimTypeEntNum, appId, entityNum, propKey);
		if (userBdPropRoleJsons != null && !userBdPropRoleJsons.isEmpty()) {
			filterJsons.addAll(userBdPropRoleJsons);
		}
		Set<String> roleIds = UserRoleCache.getRolesByUserId(userId, dimObjIds, dimTypeEntNum);
		if (!CollectionUtils.isEmpty(roleIds)) {
			// Role rule sets are fetched for all roles at once. Roles without an entry in the map
			// are skipped.
			Map<String, DataRulesInfo>roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
			for (String roleId : roleIds) {
				DataRulesInfo queryCommonRoleDataRules = roleDataRulesInfoMap.get(roleId);
				if (queryCommonRoleDataRules == null) {
					continue;
				}
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryCommonRoleDataRules.getEntryInfos();
				if (CollectionUtils.isEmpty(entryInfos)) {
					continue;
				}
				for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
					if ( drei == null || !appId.equals(drei.getAppId()) || !entityNum.equals(drei.getEntityNum())) {
						continue;
					}
					DataRuleInfo dataRule = drei.getDataRule();
					if (dataRule == null) {
						continue;
					}
					List<DataRuleInfo.BdPropsDataRule> bpdrList = dataRule.getBdPropsDataRule();
					if (CollectionUtils.isEmpty(bpdrList)) {
						continue;
					}
					// A role's property row matches by firstKey, by firstKey.secKey, or by the
					// full key. Example: for a non-query entity, org.name is cut to org, so rows
					// keyed org or org.name match. For a single key org, the second form is org.
					// and matches no row.
					for (DataRuleInfo.BdPropsDataRule bpdr : bpdrList) {
						if (bpdr == null || (!firstKey.equals(bpdr.getPropKey())
								&& !(firstKey + "." + secKey).equals(bpdr.getPropKey()) && !propKey.equals(bpdr.getPropKey()))) {
							continue;
						}
						FilterCondition fc = bpdr.getDataRule().getRule();
						if (fc != null) {
							String filterJson = fc.getFilter();
							if (StringUtils.isEmpty(filterJson)) {
								filterJson = SerializationUtils.toJsonString(fc);
								if (StringUtils.isEmpty(filterJson)) {
									continue;
								}
							}
							filterJsons.add(filterJson);
						}
						// The first matching property row ends the search in this entry, even when
						// its condition is null.
						break;
					}
				}
			}
		}

		for (String filterJson : filterJsons) {
			DataRuleSingleResult drsr = new DataRuleSingleResult();
			if (StringUtils.isEmpty(filterJson)) {
				continue;
			}
			drsr.setFilterJson(filterJson);
			singleResultList.add(drsr);
		}
		// Empty JSON strings are skipped. If nothing is left, the method returns null, which the
		// caller caches with the loaded marker.
		if (singleResultList.isEmpty()) {
			return null;
		}
		return drr;
	}

	/**
	 * 查询用户数据规则明细中基础资料和单据类型属性级别的数据规则
	 */
	private static List<String> queryUserDataRuleForBdProp(long userId, List<Long> dimObjIds, final String dimTypeEntNum, final String appId, final String entityNum, final String propKey) {		
		final List<String> result = new ArrayList<>();
		// Reads the user's rule rows for one property, optionally for one dimension type. Returns
		// the enabled rule JSON of the rows that apply to the given dimension objects, using the
		// same include-sub logic as loadUserDataRuleWithoutDimObj.
		StringBuilder sbQueryUserDataRuleSql = new StringBuilder().append("select fdimid, fisincludesub, fdataruleid ").append(" from t_perm_userdatarule_prop ").append(" where fuserid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
		// Parameters are bound in order, and the dimension type is added as a fifth parameter only
		// when present.
		List<Object> queryParams = new ArrayList<>(Arrays.asList(userId, appId, entityNum, propKey));
		if (StringUtils.isNotEmpty(dimTypeEntNum)) {
			sbQueryUserDataRuleSql.append(" and fdimtype = ? ");
			queryParams.add(dimTypeEntNum);
		}
		final Map<Long, Long> includeSubDimInfo = new HashMap<Long, Long>();
		final Map<Long, Long> notIncludeSubDimInfo = new HashMap<Long, Long>();
		final Set<String> matchDataRuleIds = new HashSet<String>();
		DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(), queryParams.toArray(), rs -> {
			while (rs.next()) {
				Long dimId = rs.getLong("fdimid");
				Boolean isIncludeSub = rs.getBoolean("fisincludesub");
				Long dataRuleId = rs.getLong("fdataruleid");
				if (Boolean.TRUE.equals(isIncludeSub)) {
					includeSubDimInfo.put(dimId, dataRuleId);
				}
				else {
					notIncludeSubDimInfo.put(dimId, dataRuleId);
				}
				matchDataRuleIds.add(dataRuleId.toString());
			}
			return null;
			});
		if (includeSubDimInfo.isEmpty() && notIncludeSubDimInfo.isEmpty()) {
			return result;
		}
		// Zero is removed from the list object passed in, so a caller reusing that list afterwards
		// sees it without 0. If only 0 was given, the list ends up empty, and every row's rule
		// applies.
		if (dimObjIds != null && !dimObjIds.isEmpty()) {
			// 维度ID为0的不参与匹配
			dimObjIds.remove(Long.valueOf(0));
		}
		if (dimObjIds != null && !dimObjIds.isEmpty()) {
			matchDataRuleIds.clear();
			// 1.对比不含下级的维度，如果有任意一个在维度内，则说明匹配
			if (!notIncludeSubDimInfo.isEmpty()) {
				Set<Long> notIncludeSubDimIds = notIncludeSubDimInfo.keySet();
				// retainAll on the key set shrinks the map, leaving in values() only rules whose
				// dimension is in the given list.
				notIncludeSubDimIds.retainAll(dimObjIds);
				for (Long dataRuleId : notIncludeSubDimInfo.values()) {
					if (dataRuleId != null && !dataRuleId.equals(0L)) {
						matchDataRuleIds.add(dataRuleId.toString());
					}
				}
			}
			// 2.对比含下级的维度，如果维度本身或其任意上级在范围内，则说明匹配
			String orgViewNum = PermCommonUtil.getUseOrgViewNum(entityNum, propKey);
			// Superiors are looked up in the org view chosen for this entity and property. A row
			// that includes subordinates matches its own dimension or any descendant of it.
			if (!includeSubDimInfo.isEmpty()) {
				// 查询维度的所有上级
				Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
				if (allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
					Collection<List<Long>> allSupOrgMapValues = allSupOrgMap.values();
					Set<Long> allSupOrgIds = new HashSet<Long>();
					for (List<Long> list : allSupOrgMapValues) {
						allSupOrgIds.addAll(list);
					}
					allSupOrgIds.addAll(dimObjIds);
					if (allSupOrgIds != null && !allSupOrgIds.isEmpty()) {
						Set<Long> includeSubDimIds = includeSubDimInfo.keySet();
						includeSubDimIds.retainAll(allSupOrgIds);
						for (Long dataRuleId : includeSubDimInfo.values()) {
							if (dataRuleId != null && !dataRuleId.equals(0L)) {
								matchDataRuleIds.add(dataRuleId.toString());
							}
						}
					}
				}
			}
		}
		// Only enabled schemes with non-empty rule text are returned. Without any match the list
		// is empty, never null.
		if (matchDataRuleIds != null && !matchDataRuleIds.isEmpty()) {
			String matchDataRuleIdStr = String.join(",", matchDataRuleIds);
			String  queryDataRuleSql = new StringBuilder("select fid, frule from t_perm_datarule where fenable='1' and fid in(").append(matchDataRuleIdStr).append(")").toString();
			DB.query(DBRoute.permission, queryDataRuleSql, (Object[]) null, rs -> {
				while (rs.next()) {
					String jsonRule = rs.getString("frule");
					if (StringUtils.isNotEmpty(jsonRule)) {
						result.add(jsonRule);
					}
				}
				return null;
				});
		}
		return result;
	}

	/**
	 * Returns the multi-select basedata property keys of the entity for which the user has
	 * personal rules. A key counts when the user has a property row for it in this app and entity.
	 * It also counts when the user has a row for the fixed item 47150e89000000ac on the basedata
	 * entity the key points to, in any app.
	 */
	private static Set<String> queryMulBdPropKeysFromUserDataRule(long userId, String appId, String entityNum,
			Set<String> allMulBdPropKeys, Map<String, Set<String>> allMulBdPropTypeMap) {
		final Set<String> bdPropKeys = new HashSet<String>(8);
		if (allMulBdPropKeys == null || allMulBdPropKeys.isEmpty()) {
			return bdPropKeys;
		}
		StringBuilder sbQueryUserDataRulePropSql = new StringBuilder().append("select fpropkey ").append(" from t_perm_userdatarule_prop ").append(" where fuserid = ? and fappid = ? and fentitynum = ? ");
		DB.query(DBRoute.permission, sbQueryUserDataRulePropSql.toString(), new Object[] { userId, appId, entityNum }, rs -> {
			while (rs.next()) {
				String propKey = rs.getString("fpropkey");
				bdPropKeys.add(propKey);
			}
			return null;
			});
		// Rows for properties that are not multi-select basedata fields are discarded.
		bdPropKeys.retainAll(allMulBdPropKeys);
		if (allMulBdPropTypeMap != null && !allMulBdPropTypeMap.isEmpty()) {
			StringBuilder sbQueryUserDataRuleSql = new StringBuilder().append("select distinct fentitynum ").append(" from t_perm_userdatarule ").append(" where fuserid = ? and fpermitemid = '").append("47150e89000000ac").append("' ");
			DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(), new Object[] { userId }, rs -> {
				while (rs.next()) {
					String propEntityNum = rs.getString("fentitynum");
					if (StringUtils.isEmpty(propEntityNum)) {
						continue;
					}
					// allMulBdPropTypeMap maps a basedata entity to the field keys of that type,
					// so a rule on entity bd_x marks every field that points at bd_x.
					Set<String> tempPropKeys = allMulBdPropTypeMap.get(propEntityNum);
					if (tempPropKeys == null || tempPropKeys.isEmpty()) {
						continue;
					}
					bdPropKeys.addAll(tempPropKeys);
				}
				return null;
				});
		}

		return bdPropKeys;
	}

	/**
	 * 获取用面向拦截器的数据规则中的条件 userId 用户Id appId 应用Id，需要能够定位相关实体entityNum entityNum
	 * 实体编码 permItemId 权限项编码
	 * 
	 * @return 返回查询用的过滤条件，如果没有配置相关内容，返回null
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds) {
		// Delegates with org view 15.
		return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, "15");
	}

	/**
	 * 获取用面向拦截器的数据规则中的条件 userId 用户Id appId 应用Id，需要能够定位相关实体entityNum entityNum
	 * 实体编码 permItemId 权限项编码
	 * 
	 * @param orgViewNum 组织视图编码
	 * @return 返回查询用的过滤条件，如果没有配置相关内容，返回null
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds, String orgViewNum) {
		// Cached reader for the dimension-free path, keyed on method, user, checked app, entity,
		// item and the dimension list. Unlike getDataRule, it has no dimension-control recheck and
		// no extension plugins.
		if (userId == 0 || StringUtils.isEmpty(entityNum)) {
			return null;
		}
		if (StringUtils.isEmpty(permItemId)) { // 权限项为空时使用占位值参与缓存键
			permItemId = "empty";
		}
		String type = CacheMrg.getType4DataRuleObj();
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		// The key ends with the dimension list's string form, so [5] and [5, 6] are cached
		// separately.
		String key = buildCacheKey("getDataRuleWithoutDim", userId, checkPermAppId, entityNum, permItemId, dimObjIds);
		QFilter resultFilter = null;
		DataRuleResult drr = null;
		String value = CacheMrg.getCache(type, key);
		boolean needLoad = false;
		if (CacheMrg.isLoaded(value)) {
			if (CacheMrg.isData(value)) {
				drr = (DataRuleResult) SerializationUtils.fromJsonString(value, DataRuleResult.class);
			}
		} else {
			needLoad = true;
		}
		if (needLoad) {
			drr = loadDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimObjIds, orgViewNum);
			// A null load is stored as the loaded marker. Later calls for this key skip the load
			// and convert a null result.
			if (drr == null) {
				CacheMrg.loaded(type, key);
				return null;
			}
			// 填充到缓存中
			CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
		}

		// Conversion uses the resolved appId, not checkPermAppId.
		resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, appId, entityNum);
		// 目前不支持查看权限之外的数据权限使用了基础资料（多选）过滤
		boolean existMulBdPropAtNotViewPerm = existMulBdPropInQFilterAtNotViewPerm(resultFilter, entityNum, permItemId);
		// Same rule as in getDataRule: multi-select basedata fields are accepted only for item
		// 47150e89000000ac.
		if (existMulBdPropAtNotViewPerm) {
			String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
			throw new KDException(new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg));
		}
		if (resultFilter != null) {
			String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）", "DataRuleCache_45", "bos-permission-cache", new Object[0]) + "：" + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]" , resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfo);
			// 转换数据规则查询条件(数据规则中选择了多选基础资料属性时，需要转换)
			resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
			String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]" , resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfoAfter);
		}
		
		return resultFilter;
	}
	
	/**
	 * 获取用户自定义扩展实现的面向拦截器的数据规则中的条件
	 * 
	 * @param userId
	 * @return
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds, Map<String, Object> customParam) {
		// Custom-service variant. Without a service, or without its app id, the platform result is
		// returned directly. With one, the service's getDataRuleWithoutDim is called and combined
		// as in getDataRule. On failure the platform result is returned.
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if (customServInfo == null || StringUtils.isEmpty(customServInfo.getAppId())) {
			return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
		} else {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			boolean isAnd = customServInfo.isAnd();
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, servAppNum);
			// The extended data entity set is removed from the caller's map and not put back.
			customParam.remove("DataRule_CustParam_ExtendDataEntitySet");// 不再传给自定义服务
			try {
				customResult = service.invoke(servFactory, servName, "getDataRuleWithoutDim",
						new Object[] { userId, appId, entityNum, permItemId, dimObjIds, customParam });
				QFilter customQFilter = (QFilter) customResult;
				if (skipPlatformImp) { // 跳过平台的实现
					return customQFilter;
				} else {
					QFilter standardResult = getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
					if (standardResult == null) {
						return customQFilter;
					}
					if (customQFilter == null) {
						return standardResult;
					}
					QFilter finalQFilter = null;
					if (isAnd) {
						finalQFilter = standardResult.and(customQFilter);
					} else {
						finalQFilter = standardResult.or(customQFilter);
					}
					return finalQFilter;
				}
			} catch (Exception e) {
				String errorMsg = getMessage1() + appNum + "）" + ResManager.loadKDString("自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_44", "bos-permission-cache", new Object[0]) + e.getMessage();
				logger.error(errorMsg);
			}
			return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
		}
	}

	/**
	 * 查询主键ID是否能通过给定用户的数据权限过滤,pkIds是主键数组
	 * 
	 * @return map<ID，Boolean>
	 */
	public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
			Object[] pkIds, Map<String, Object> customParam) {
		// Null or no ids give null rather than an empty map.
		if (pkIds == null || pkIds.length == 0) {
			return null;
		}
		// The ids become one id IN filter for the filter-based overload.
		QFilter[] idsFilter = new QFilter[] { new QFilter("id", "in", Arrays.asList(pkIds)) };
		return matchDataRule(userId, appId, entityNum, permItemId, idsFilter, customParam);
	}

	/**
	 * 判断给定的主键ID是否能通过给定用户的数据权限过滤，无结果时返回true
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param pkId
	 */
	public static Boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, Object pkId,
			Map<String, Object> customParam) {
		Map<Object, Boolean> matchDataRuleMap = matchDataRule(userId, appId, entityNum, permItemId, new Object[] { pkId }, customParam);
		// No answer counts as allowed. Otherwise the first value is returned, which for a single
		// id is that id's result.
		if (matchDataRuleMap == null || matchDataRuleMap.size() == 0) {
			return Boolean.TRUE;
		}
		Boolean matchResult = matchDataRuleMap.values().iterator().next();
		return matchResult;
	}

    /**
     * Gets a condition script from the registered custom service and, unless skipPlatformImp is
     * set, merges it with the platform script. On failure it logs and returns an empty string; it
     * does not fall back to the platform script.
     */
    private static String getCustomDataRuleScript(CustomPermServInfo customServInfo, Long userId, String appId,
        String entityNum, String permItemId, Map<String, Object> customParam) {

        String servFactory = customServInfo.getServiceFactory();
        String servName = customServInfo.getServiceName();
        String appNum = customServInfo.getAppNum();
        boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
        boolean isAnd = customServInfo.isAnd();
        String servAppNum = customServInfo.getServAppNum();

        Object customResult = null;
        DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
        try {
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            customResult = service.invoke(servFactory, servName, "getDataRuleScript",
                new Object[] {userId, appId, entityNum, permItemId, customParam});
            String customResultStr = (String)customResult;
            if (skipPlatformImp) {
                return customResultStr;
            }
            // The platform script can be 1=1 when nothing restricts the entity, or null right
            // after a load that finds no rules, so an empty check comes before the merge.
            String standardResult = getDataRuleScript(userId, appId, entityNum, permItemId);
            if (StringUtils.isEmpty(standardResult)) {
                return customResultStr;
            }
            if (StringUtils.isEmpty(customResultStr)) {
                return standardResult;
            }
            // 同时使用标准和自定义数据规则结果
            String finalResultStr = "";
            if (isAnd) {
                // Example: standard "a=1" and custom "b=2" give "(a=1) and (b=2) ".
                finalResultStr = new StringBuilder("(").append(standardResult).append(") and (")
                    .append(customResultStr).append(") ").toString();
            }
            else {
                // OR form: standard a=1 and custom b=2 give a=1 or (b=2) , with only the custom
                // side in brackets.
                finalResultStr = new StringBuilder(standardResult).append(" or (")
                    .append(customResultStr).append(") ").toString();
            }
            return finalResultStr;
        }
        catch (Exception e) {
            String errorMsg = getMessage1() + appNum + "）"
                + ResManager.loadKDString("自定义扩展数据规则(getDataRuleScript)失败，请检查注册服务信息是否正确。",
                    "DataRuleCache_47", "bos-permission-cache", new Object[0])
                + e.getMessage();
            logger.error(errorMsg);
            return "";
        }
    }

    /**
     * 根据实体和操作查询命中的数据规则
     * 
     * @param userId 用户ID
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @return 数据规则脚本
     */
    public static String getDataRuleScript(Long userId, String appId,
        String entityNum, String permItemId) {
        // Builds the condition script of the user's rules for an entity and item, cached like
        // getDataRule under a getDataRuleScript key. Returns 1!=1 for no user or entity, 1=1 when
        // nothing restricts, and null right after a load that finds no rules (the key is then
        // marked loaded). Otherwise it returns the converted script.
        String resultScript = null;
        if (
            (userId.longValue() == 0L) || (StringUtils.isEmpty(entityNum))) {
            return "1!=1";
        }
        // Entities without a table alias are not restricted. Old-rule mode also returns 1=1 before
        // any cache access.
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            return "1=1";
        }
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return "1=1";
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        String type = CacheMrg.getType4DataRuleObj();
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        final String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // This key has no dimension part, so prefix clearing with the five-part getDataRule prefix
        // does not reach it.
        String key = buildCacheKey("getDataRuleScript", userId.longValue(), checkPermAppId, entityNum, permItemId);
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);

        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = (DataRuleResult)SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }
        // 是否需要按维度控制
        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(checkPermDimObjFieldKey);

        if (needLoad) {
            // Loads with an empty customParam, so UseOrgId and isLookUp do not apply to scripts.
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, new HashMap<>(1),checkPermDimObjFieldKey);
            if (drr != null) {
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            } else {
                CacheMrg.loaded(type, key);
                return null;
            }
        }
        // 缓存结果的维度控制与当前不一致时重新加载
        if (drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow) {
            // Rebuilt when the entity's dimension-control setting differs from the one the cached
            // result was built with.
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, new HashMap<>(1),checkPermDimObjFieldKey);
            if (drr != null) {
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            } else {
                CacheMrg.loaded(type, key);
                return null;
            }
        }
        String dataRuleScript = PermCommonUtil.convertDataRuleResultToScript(drr, userId, appId, entityNum);

        if (StringUtils.isNotEmpty(dataRuleScript)) {
            String filterInfo = String.format(
                ResManager.loadKDString("数据规则Script", "DataRuleCache_48", "bos-permission-cache", new Object[0]) + "："
                    + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]",
                    dataRuleScript, userId, appId, entityNum, permItemId);
            logger.info(filterInfo);
        }
        // An empty conversion result means no restriction.
        if (StringUtils.isEmpty(dataRuleScript)) {
            resultScript = "1=1";
        }
        else {
            resultScript = dataRuleScript;
        }
        
        // Rules on multi-select basedata fields are refused for every item except
        // 47150e89000000ac. The check parses the script's variables.
        if (!"47150e89000000ac".equals(permItemId) && existMulBdPropInScript(entityNum, dataRuleScript)) {
            String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
            throw new KDException(
                new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg), new Object[0]);
        }
        
        return resultScript;
    }

    /**
     * 根据实体和操作查询命中的数据规则：含扩展插件规则
     * @param userId 用户ID
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @param customParam 自定义参数
     * @return 数据规则脚本
     */
    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId,
        Map<String, Object> customParam) {
        // Script with custom service or plugins. A registered custom service takes over
        // completely, and no plugins run. Otherwise the platform script is joined with each
        // non-empty plugin script.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Uses getCheckPermAppId2, and that app id is also what the custom service and the plugins
        // receive.
        final String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(checkPermAppId, customParam);
        if (customServInfo != null) {
            return getCustomDataRuleScript(customServInfo, userId, checkPermAppId, entityNum, permItemId, customParam);
        }

        StringBuilder sbResultScript = new StringBuilder();
        // 1. 获取原始的数据规则
        String orgnlDataRuleScript =
            getDataRuleScript(userId, checkPermAppId, entityNum, permItemId);
        if (StringUtils.isNotEmpty(orgnlDataRuleScript)) {
            sbResultScript.append(orgnlDataRuleScript);
        }
        // 2. call ext plugin
        try {
            PluginProxy<IDataRuleExt> pluginProxy = PluginProxy
                .create(null, IDataRuleExt.class, "kd.bos.permission.api.ext.IDataRuleExt", null);
            PluginCall<IDataRuleExt, String> call = p -> {
                return p.getDataRuleScript(userId, checkPermAppId, entityNum, permItemId, customParam);
            };
            List<String> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (pluginResults != null && !pluginResults.isEmpty()) {
                for (String tempScript : pluginResults) {
                    if (StringUtils.isEmpty(tempScript)) {
                        continue;
                    }
                    // Each non-empty plugin script is parenthesized and joined with " and ".
                    if (sbResultScript.length() > 0) {
                        // Example: base a=1 and plugin scripts b=2 then c=3 give (a=1) and (b=2),
                        // then ((a=1) and (b=2)) and (c=3). An empty base lets the first plugin
                        // script start the text without a leading and.
                        sbResultScript.insert(0, "(").append(") and ");
                    }
                    sbResultScript.append("(").append(tempScript).append(")");
                }
            }
        }
        catch (Exception e) {
            // A plugin failure keeps whatever had been built so far.
            logger.error(e);
        }
        return sbResultScript.toString();
    }
    
    /**
     * 融合平台与自定义服务的数据规则匹配结果
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param qFilters
     * @return
     */
    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
        // Merges custom and platform answers per id. A null or empty custom map becomes an empty
        // map; with skipPlatformImp it is returned alone. Ids in both maps are combined by AND or
        // OR, ids only in the platform map keep its value, and ids only in the custom map are
        // added with theirs. Example: platform {1:T,2:F,3:T}, custom {1:F,2:T,4:T} and AND give
        // {1:F,2:F,3:T,4:T}.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
                customResult = service.invoke(servFactory, servName, "matchDataRule",
                    new Object[] {userId, appId, entityNum, permItemId, qFilters, customParam});
                @SuppressWarnings("unchecked")
                Map<Object, Boolean> customResultMap = (Map<Object, Boolean>)customResult;
                if (CollectionUtils.isEmpty(customResultMap)) {
                    customResultMap = new HashMap<>(8);
                }
                if (skipPlatformImp) {
                    return customResultMap;
                }
                Map<Object, Boolean> standardResult =
                    matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);
                // An empty platform answer returns the custom map as is.
                if (CollectionUtils.isEmpty(standardResult)) {
                    return customResultMap;
                }
                // 同时使用标准和自定义数据规则结果
                if (CollectionUtils.isEmpty(customResultMap)) {
                    return standardResult;
                }
                // 3. 遍历标准数据权限结果
                for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
                    Object key = entry.getKey();
                    Boolean value = entry.getValue();
                    // A null platform value counts as false.
                    if (value == null) {
                        value = Boolean.FALSE;
                    }
                    Boolean customResultValue = customResultMap.get(key);
                    if (customResultValue == null) {
                        continue;// 如果自定义结果中不包含该数据，则忽略
                    }
                    Boolean newValue = null;
                    if (isAnd) {// 4. 以and 关系来相交
                        newValue = value && customResultValue;
                    }
                    else {// 5. 以or 关系来相交
                        newValue = value || customResultValue;
                    }

                    // 6. 更新结果
                    customResultMap.put(key, newValue);
                    standardResult.put(key, newValue);
                }
                // 7. 将自定义结果加入最终结果map中
                standardResult.putAll(customResultMap);
                // putAll copies the combined values again and also adds ids that only the custom
                // map had.
                return standardResult;
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                    + ResManager.loadKDString("自定义扩展数据规则(matchDataRule)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_49", "bos-permission-cache", new Object[0])
                    + e.getMessage();
                logger.error(errorMsg);
            }
        }

        // On failure or without a service, the platform answer is returned alone.
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);// 无自定义扩展规则
    }

    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters) {
        // Delegates with no dimension objects.
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters, null);
    }
    
    /**
     * Answers, for the ids named or matched by qFilters, whether each passes the user's rules. An
     * id is true when it is among the rows matched by the filters plus the rule, and false
     * otherwise. An empty map means the check could not run: no user, no entity, no table alias,
     * no filters, or no row matching the filters.
     */
    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        Map<Object, Boolean> resultMap = new HashMap<Object, Boolean>(8);
        if ((userId == 0L) || (StringUtils.isEmpty(entityNum))) {
            return new HashMap<Object, Boolean>(8);
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            return new HashMap<Object, Boolean>(8);
            
        }
        if (ArrayUtils.isEmpty(qFilters)) {
            return new HashMap<Object, Boolean>(8);
        }
        
        // An empty map is also returned when no stored row matches the caller's filters at all.
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            return new HashMap<Object, Boolean>(8);
            
        }
        // Ids named by id = or id in filters start as false, so an id the later queries do not
        // return stays false.
        for (QFilter qf : qFilters) {
            if (qf == null) {// 过滤掉null的元素
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                if ("=".equals(qfComp)) {
                    resultMap.put(qfValue, Boolean.FALSE);
                }
                // 获取 in 之中的元素
                if ("in".equals(qfComp)) {
                    if (qfValue instanceof Collection) {
                        for (Object qfValueEle : (Collection)qfValue) {
                            resultMap.put(qfValueEle, Boolean.FALSE);
                        }
                    }
                }
            }
        }
        
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        boolean foundExistNotIdFilter = false;
        // Old-rule mode allows everything. If every filter is id =, those ids become true
        // directly; otherwise the ids matched by the filters become true. The loop stops at the
        // first filter that is not id =.
        if (hasEnableOldDataRule) {
            List<Object> idsInFilter = new ArrayList<Object>(8);
            for (QFilter q : qFilters) {
                // 存在非ID filter
                if (!(q.getProperty().equals("id") && q.getCP().equals("="))) {
                    foundExistNotIdFilter = true;
                    break;
                }
                idsInFilter.add(q.getValue());
            }
            if (foundExistNotIdFilter) {
                DynamicObjectCollection query = QueryServiceHelper.query(entityNum, "id", qFilters);
                for (DynamicObject doc : query) {
                    resultMap.put(doc.get("id"), Boolean.TRUE);//最终结果重新置为TRUE
                }
            }
            else {
                for (Object pkId : idsInFilter) {
                    resultMap.put(pkId, Boolean.TRUE);//最终结果重新置为TRUE
                }
            }
            return resultMap;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        Set<Object> idsInCurDataRows = new HashSet<Object>(8);// 当前数据条数（1 or n）
        // Candidates are the rows matched by the filters plus every id named in them, whether or
        // not it exists.
        DynamicObjectCollection curDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
        for (DynamicObject doc : curDataRows) {
            idsInCurDataRows.add(doc.get("id"));
        }
        for (QFilter qf : qFilters) {
            if (qf == null) {// 过滤掉null的元素
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                if ("=".equals(qfComp)) {
                    idsInCurDataRows.add(qfValue);
                }
                // 获取 in 之中的元素
                if ("in".equals(qfComp)) {
                    if (qfValue instanceof Collection) {
                        idsInCurDataRows.addAll((Collection)qfValue);
                    }
                }
            }
        }
        // 返回的数据与原始业务数据 相交
        QFilter dataRuleFilter = null;
        // With dimension objects, the dimension-free rule is used. Otherwise the extension-plugin
        // path is used, with the caller's filters placed in customParam.
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            dataRuleFilter = getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
        }else {
            dataRuleFilter = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, qFilters, null);
        }

        // The rule is ANDed by adding it as one more filter. Example: ids [1,2,3], rows 1 and 2
        // exist, and the rule passes 1, so the map ends as {1:true, 2:false, 3:false}.
        if (dataRuleFilter != null) {
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            List<Object> idsInFilter = new ArrayList<Object>(8);
            DynamicObjectCollection filterDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
            for (DynamicObject doc : filterDataRows) {
                idsInFilter.add(doc.get("id"));
            }
            idsInCurDataRows.removeAll(idsInFilter);//数据规则不匹配的
            for (Object notMatchRowPkId : idsInCurDataRows) {
                resultMap.put(notMatchRowPkId, Boolean.FALSE);//最终结果重新置为FALSE
            }
            for (Object curFilterRowPkId : filterDataRows) {
                if (curFilterRowPkId == null) {
                    continue;
                }
                resultMap.put(((DynamicObject)curFilterRowPkId).get("id"), Boolean.TRUE);//最终结果重新置为TRUE
            }
        }
        else {
            // Without a rule, every candidate is allowed, including ids named in filters but not
            // found.
            for (Object curDataRowPkId : idsInCurDataRows) {
                resultMap.put(curDataRowPkId, Boolean.TRUE);//最终结果重新置为TRUE
            }
        }
        return resultMap;
    }

    /**
     * 判断过滤条件中是否含有多选基础资料字段（含分录下的多选基础资料字段）
     * @param pQFilter 判断的数据过滤条件
     * @param entityNum 实体编码
     * @param permItemId 权限项标识
     * @return 是否存在多选基础资料字段
     */
    private static boolean existMulBdPropInQFilterAtNotViewPerm(QFilter pQFilter, String entityNum, String permItemId) {
        // Walks every nested condition of a copy of the filter and reports whether any property
        // path starts with a multi-select basedata field, or with an entry followed by one, e.g.
        // entry.mulbd.id. The fixed item 47150e89000000ac is exempt.
        if (pQFilter == null) {
            return false;
        }
        QFilter copyFilter = pQFilter.copy();
        if ("47150e89000000ac".equals(permItemId)) { // 该权限项不做校验
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<QFilter> list = new ArrayList<QFilter>(8);
        // trans visits each nested condition; the visitor only collects them and returns each one
        // unchanged.
        copyFilter.trans(q -> {
            list.add(q);
            return q;
        });
        boolean existMulBdProp = false;
        for (QFilter q : list) {
            String propKey = q.getProperty();
            if (StringUtils.isEmpty(propKey)) {
                continue;
            }
            String[] propPartArr = propKey.split("\\.");
            if (propPartArr == null || propPartArr.length == 0) {
                continue;
            }
            IDataEntityProperty firstVarProp = dataEntityType.findProperty(propPartArr[0]);
            if (firstVarProp == null) {
                continue;
            }
            // 第一个字段是多选基础资料
            if (firstVarProp instanceof MulBasedataProp) {
                existMulBdProp = true;
                break;
            }
            // 第一个字段是分录
            else if (firstVarProp instanceof EntryProp && propPartArr.length > 1) {
                // The second segment is looked up on the entity type as a whole, not on the entry.
                IDataEntityProperty secVarProp = dataEntityType.findProperty(propPartArr[1]);
                if (secVarProp != null && secVarProp instanceof MulBasedataProp) {
                    existMulBdProp = true;
                    break;
                }
            }
        }
        return existMulBdProp;
    }

    /**
     * 指定单据实体检查权限。如果有权限，返回true;否则返回false
     * 
     * @param userId 当前用户
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 业务权限项标识
     * @param qFilters 过滤条件
     * @return 是否有权限
     */
    public static boolean matchDataRule(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters) {
        
        // Returns true when at least one row matching qFilters also passes the user's rules, or
        // when nothing applies: old-rule mode, no table alias, no filters, no matching row, or no
        // rule. Returns false only for a missing user or entity, or when the rule excludes every
        // matched row.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return true;
        }
        
        if ((userId == 0L) || (StringUtils.isEmpty(entityNum))) {
            return false;
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            return true;
        }
        if (ArrayUtils.isEmpty(qFilters)) {
            return true;
        }
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            return true;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        // 返回的数据与原始业务数据 相交
        QFilter dataRuleFilter = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, qFilters, null);
        if (dataRuleFilter != null) {
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            boolean exists = QueryServiceHelper.exists(entityNum, qFilters);
            return exists;
        }
        return true;
    }
    
    /** 将过滤条件放入自定义参数后，获取含扩展插件的数据规则 */
    private static QFilter getDataRuleWithExtPluginAndCustQFilter(long userId, String appId,
        String entityNum, String permItemId, QFilter[] qFilters,  Map<String, Object> customParam) {
        // putIfAbsent keeps any QFilter entry the caller already placed in customParam.
        if (customParam == null) {
            customParam = new HashMap<String, Object>(8);
        }
        if (qFilters != null) {
            customParam.putIfAbsent("DataRule_CustomParam_QFilter", qFilters);
        }
        QFilter dataRuleFilter = getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
        return dataRuleFilter;
    }

    /** 使用空的自定义参数匹配不含维度的数据规则 */
    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        // Creates a fresh map for each call, so nothing from a previous call reaches the custom
        // service.
        Map<String, Object> customParam = new HashMap<String, Object>(16);
        return DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, customParam);
    }

	/**
	 * 对比值，返回是否能访问该值
	 * 
	 * @param dimObjIds
	 *            维度ids
	 * @param customParam
	 *            自定义参数
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
			String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> customParam) {
		// 如果配置了自定义适配插件服务，则优先使用自定义服务
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		// Same merge as matchDataRule with QFilter[], but with dimension objects, calling the
		// service's matchDataRuleWithoutDim. A null custom map counts as empty when merging; with
		// skipPlatformImp it is returned as is, even when null.
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			boolean isAnd = customServInfo.isAnd();
			String servAppNum = customServInfo.getServAppNum();

			Object customResult = null;
			DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, servAppNum);
			try {
				customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
				customResult = service.invoke(servFactory, servName, "matchDataRuleWithoutDim",
						new Object[] { userId, appId, entityNum, permItemId, qFilters, customParam });

				Map<Object, Boolean> customResultMap = (Map<Object, Boolean>) customResult;
				if (skipPlatformImp) {
					return customResultMap;
				}

				// 未跳过平台适配实现时，再取平台数据权限判断结果
				Map<Object, Boolean> standardResult = matchDataRuleInBatch(Long.valueOf(userId), appId, entityNum,
						permItemId, qFilters, dimObjIds);
				// 如果平台数据权限判断无结果，则直接使用自定义判断结果
				if (CollectionUtils.isEmpty(standardResult)) {
					return customResultMap;
				}

				// 如果自定义维度判断结果为空，则直接使用平台数据权限判断结果
				if (CollectionUtils.isEmpty(customResultMap)) {
					return standardResult;
				}

				// 如果平台数据权限判断结果、自定义维度判断结果都存在，则按与/或方式合并两者结果
				for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
					Object key = entry.getKey();
					Boolean value = entry.getValue();
					if (value == null) {
						value = Boolean.FALSE;
					}
					Boolean customResultValue = customResultMap.get(key);

					// 如果自定义结果中没有该项，就直接继续
					if (customResultValue == null) {
						continue;
					}

					Boolean newValue = null;
					if (isAnd) {
						newValue = value && customResultValue;
					} else {
						newValue = value || customResultValue;
					}

					customResultMap.put(key, newValue);
					
					// 再将对应的本项放回标准结果集中
					standardResult.put(key, newValue);
				}

				// 存在而不在列表中的数据项，需要放入列表；这里可以复用已经存在的standardResult
				standardResult.putAll(customResultMap);
				return standardResult;

			} catch (Exception e) {
				String errorMsg = getMessage1() + appNum
						+ "）" + ResManager.loadKDString("自定义扩展数据规则(matchDataRule)失败，请检查注册服务信息是否正确。",
								"DataRuleCache_50", "bos-permission-cache")
						+ e.getMessage();
				logger.error(errorMsg);
			}
		}
		// On failure or without a service, the platform answer with dimension objects is returned.
		return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters, dimObjIds);
	}
	
	
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis() {
		return userOverAllDataRulesMoveToHis(null);
	}
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis(Long userId) {
		return userOverAllDataRulesMoveToHis(userId, null);
	}
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis(Long userId, List<DynamicObject> forMoveToHisList) {
		return false;
	}

	/**
	 * 批量插入数据规则
	 * 
	 * @param assignMode
	 *            分配方式（追加或覆盖）
	 * @param processInfo
	 *            已存在的规则信息
	 */
	@Deprecated
	public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		return false;
	}
	
	@Deprecated
	public static String getUserOverAllDataRulesJson(Long userId, String pDimensiontype) {
		return "";
	}
	
	/**
	 * 获得用户的越权数据规则(销售组、负责人等)
	 */
	@Deprecated
	public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
		return new HashMap<String, QFilter>();
	}

	/**
	 * 获得用户的越权数据范围属性<br>
	 * Object[0]:as配置的所有越权单据<br>
	 * Object[1]:as配置的越权表单下的所有越权字段<br>
	 * Object[2]:as配置的越权字段属性
	 */
	@Deprecated
	public static Object[] getUserOverAllDataRulesInfo(Long userId) {
		return null;
	}
	
	/**
	 * 判断指定单据是否存在越权数据规则(销售组、负责人等)
	 * 
	 * @param entityNum
	 *            单据标识
	 */
	@Deprecated
	public static boolean hasConfigSomeOverAllDataRule(Long userId, String entityNum) {
		return false;
	}

	@Deprecated
	public static boolean isOvrAllDataRuleMandatoryConfig(Long userId, String entityNum) {
		return false;
	}
	
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String dimensionId) {
		return null;
	}

	/**
	 * 业务实体用户角色网格，获取用户的扩展数据范围<br>
	 * 即在主表、子表配置的负责人、创建人等字段的过滤条件
	 * 
	 * @param billEntityNum
	 *            单据编码
	 * @param dimensionId
	 *            维度标识
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
			String pPropKey) {
		return null;
	}
	
	/**
	 * 业务实体用户角色网格，获取用户的扩展数据范围<br>
	 * 即在主表、子表配置的负责人、创建人等字段的过滤条件
	 * 
	 * @param userId
	 *            用户标识
	 * @param billEntityNum
	 *            单据编码
	 * @param dimensionId
	 *            维度标识
	 * @param userOverAllDataRules
	 *            下层传递过来的过滤条件
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
			String pPropKey, QFilter userOverAllDataRules) {
		return null;
	}
	
	/**
	 * 获得用户的越权数据范围过滤条件
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return null;
	}
	
	/**
	 * 复制用户维度数据规则，不包含越权部分
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	public static void copyUserDataRule(long sourceUserId, long targetUserId) {
		// Copies the permission-item rows first and the property rows second, each in its own
		// TX.required block.
		copyUserPermItemDataRule(sourceUserId, targetUserId);
		copyUserBdPropDataRule(sourceUserId, targetUserId);
	}

	/**
	 * 复制用户中权限项维度
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	private static void copyUserPermItemDataRule(long sourceUserId, long targetUserId) {
		// Copies every item rule row of the source user to the target. Target rows with the same
		// dimension type, dimension id, app, entity and item are deleted, then all source rows are
		// inserted with new ids. Example: target (org,5,a1,e1,p1)->rule 10 and source with the
		// same key ->rule 20 leave only the row with 20.
		String queryUserDataRuleSql = new StringBuilder()
				.append("select fid, fdimtype, fdimid, fappid, fentitynum, fpermitemid, fdataruleid, fisincludesub ")
				.append("from t_perm_userdatarule ")
				.append("where fuserid = ? ")
				.toString();
		
		// 存储各项参数使用的列表
		List<Object[]> srcParamList = new ArrayList<>();
		
		// 1 查出源头用户数据规则，构造成为参数
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {sourceUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String permItemId = rs.getString("fpermitemid");
				Long dataRuleId = rs.getLong("fdataruleid");
				String includeSub = rs.getString("fisincludesub");
				srcParamList.add(new Object[] {dimType, dimId, appid, entityNum, permItemId, dataRuleId, includeSub});
			}
			return null;
		});
		// A source without rows leaves the target untouched.
		if (srcParamList.isEmpty()) {
			return;
		}
		
		// 查出目标用户已经存在的权限项维度
		Map<Long, Object[]> tarUserInfos = new HashMap<>();
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {targetUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				Long pkId = rs.getLong("fid");
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String permItemId = rs.getString("fpermitemid");
				tarUserInfos.put(pkId, new Object[] {dimType, dimId, appid, entityNum, permItemId});
			}
			return null;
		});
		
		// 2 比对，存在公共项的，需要删除目标数据； 将删除id暂存 - forDeletePkIdTar
		Set<Long> forDeletePkIdTar = new HashSet<>();
		Iterator<Map.Entry<Long, Object[]>> iterator = tarUserInfos.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, Object[]> tarEntry = iterator.next();
			Long pkTarId = tarEntry.getKey();
			Object[] tarArr = tarEntry.getValue();
			String tarDimType = (String) tarArr[0];
			Long tarDimId = (Long) tarArr[1];
			String tarAppid = (String) tarArr[2];
			String tarEntityNum = (String) tarArr[3];
			String tarPermItemId = (String) tarArr[4];
			
			// 有为空或0的脏数据不做处理
			if (StringUtils.isEmpty(tarDimType) || StringUtils.isEmpty(tarAppid) || StringUtils.isEmpty(tarEntityNum) || StringUtils.isEmpty(tarPermItemId)
					|| tarDimId == null || tarDimId.equals(0L)) {
				// Target rows with an empty key field or a zero dimension id are kept as they are.
				continue;
			}
			
			for (Object[] srcArr : srcParamList) {
				String srcDimType = (String) srcArr[0];
				Long srcDimId = (Long) srcArr[1];
				String srcAppid = (String) srcArr[2];
				String srcEntityNum = (String) srcArr[3];
				String srcPermItemId = (String) srcArr[4];
				
				// 五个关键查重字段都相同的，说明是同一条数据
				if (tarDimType.equals(srcDimType)
						&& tarDimId.equals(srcDimId)
						&& tarAppid.equals(srcAppid)
						&& tarEntityNum.equals(srcEntityNum)
						&& tarPermItemId.equals(srcPermItemId)) {
					forDeletePkIdTar.add(pkTarId);
					break;
				}
			}
		}
		
		// 还需要提前拿到ids
		int newInsertCount = srcParamList.size();
		// One id per source row is fetched before the transaction, and source row i gets id i.
		long[] newTarPkIds = DB.genLongIds("t_perm_userdatarule", newInsertCount);
		
		long curUserId = RequestContext.get().getCurrUserId();
		// Delete and insert share a transaction. On failure it is marked for rollback, and the
		// error is rethrown as KDBizException.
		try(TXHandle h = TX.required()){
			try {
				// 3 有删除数量的前提下，将删除id转成字符串来把它们删掉
				if (!forDeletePkIdTar.isEmpty()) {
					Set<String> forDelPkStrIdTar = forDeletePkIdTar.stream().map(String::valueOf).collect(Collectors.toSet());
					// The ids to delete are written into the SQL text.
					String delPkIdStrs = String.join(",", forDelPkStrIdTar);
					String deleteSql = new StringBuilder("delete from t_perm_userdatarule where fid in(")
							.append(delPkIdStrs)
							.append(")")
							.toString();
					DB.execute(DBRoute.permission, deleteSql);
				}
				
				// 4 插入数据
				String insertCopyDataRuleSql = new StringBuilder("INSERT INTO t_perm_userdatarule (")
						.append(" fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, ")
						.append(" fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid) ")
						.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
						.toString();
				List<Object[]> newSrcParamList = new ArrayList<>(8);

				for (int i = 0, len = srcParamList.size(); i < len; i++) {
					Object[] srcArr = srcParamList.get(i);
					String srcDimType = (String) srcArr[0];
					Long srcDimId = (Long) srcArr[1];
					String srcAppid = (String) srcArr[2];
					String srcEntityNum = (String) srcArr[3];
					String srcPermItemId = (String) srcArr[4];
					Long srcDataRuleId = (Long) srcArr[5];
					String srcIncludeSub = (String) srcArr[6];
					
					long newPkId = newTarPkIds[i];
					
					// Parameter order matches the column list: fid, fuserid, fappid, fentitynum,
					// fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime,
					// fcreatorid. The include-sub value is copied in the text form it was read in,
					// and the creator is the current request user.
					newSrcParamList.add(new Object[] {newPkId, targetUserId, srcAppid, srcEntityNum, srcPermItemId, srcDataRuleId, srcDimId, srcIncludeSub, srcDimType, new Date(), curUserId});
				}
				
				DB.executeBatch(DBRoute.permission, insertCopyDataRuleSql, newSrcParamList);
			}catch(Exception e) {
				h.markRollback();
				logger.error("DataRuleCache.copyUserDataRule error", e);
				throw new KDBizException( new ErrorCode("0", e.getMessage()));
			}
		}
	}
	
	/**
	 * 复制用户中基础资料属性
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	private static void copyUserBdPropDataRule(long sourceUserId, long targetUserId) {
		// Same copy for property rule rows, keyed by dimension type, dimension id, app, entity and
		// property key. The property's entity number is copied but not compared.
		String queryUserDataRuleSql = new StringBuilder()
				.append("select fid, fdimtype, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fisincludesub ")
				.append(" from t_perm_userdatarule_prop ")
				.append(" where fuserid = ? ")
				.toString();
		
		// 存储各项参数使用的列表
		List<Object[]> srcParamList = new ArrayList<>();
		
		// 1 查出源头用户数据规则，构造成为参数
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {sourceUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String propKey = rs.getString("fpropkey");
				String propEntNum = rs.getString("fpropentnum");
				Long dataRuleId = rs.getLong("fdataruleid");
				String includeSub = rs.getString("fisincludesub");
				srcParamList.add(new Object[] {dimType, dimId, appid, entityNum, propKey, propEntNum, dataRuleId, includeSub});
			}
			return null;
		});
		if (srcParamList.isEmpty()) {
			return;
		}
		
		// 查出目标用户已经存在的基础资料属性数据规则
		Map<Long, Object[]> tarUserInfos = new HashMap<>();
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {targetUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				Long pkId = rs.getLong("fid");
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String propKey = rs.getString("fpropkey");
				tarUserInfos.put(pkId, new Object[] {dimType, dimId, appid, entityNum, propKey});
			}
			return null;
		});
		
		// 2 比对，存在公共项的，需要删除目标数据； 将删除id暂存 - forDeletePkIdTar
		Set<Long> forDeletePkIdTar = new HashSet<>();
		Iterator<Map.Entry<Long, Object[]>> iterator = tarUserInfos.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, Object[]> tarEntry = iterator.next();
			Long pkTarId = tarEntry.getKey();
			Object[] tarArr = tarEntry.getValue();
			String tarDimType = (String) tarArr[0];
			Long tarDimId = (Long) tarArr[1];
			String tarAppid = (String) tarArr[2];
			String tarEntityNum = (String) tarArr[3];
			String tarPropKey = (String) tarArr[4];
			
			// 有为空或0的脏数据不做处理
			if (StringUtils.isEmpty(tarDimType) || StringUtils.isEmpty(tarAppid) || StringUtils.isEmpty(tarEntityNum) || StringUtils.isEmpty(tarPropKey)
					|| tarDimId == null || tarDimId.equals(0L)) {
				continue;
			}
			
			for (Object[] srcArr : srcParamList) {
				String srcDimType = (String) srcArr[0];
				Long srcDimId = (Long) srcArr[1];
				String srcAppid = (String) srcArr[2];
				String srcEntityNum = (String) srcArr[3];
				String srcPropKey = (String) srcArr[4];
				
				// 五个关键查重字段都相同的，说明是同一条数据
				if (tarDimType.equals(srcDimType)
						&& tarDimId.equals(srcDimId)
						&& tarAppid.equals(srcAppid)
						&& tarEntityNum.equals(srcEntityNum)
						&& tarPropKey.equals(srcPropKey)) {
					forDeletePkIdTar.add(pkTarId);
					break;
				}
			}
		}
		
		// 还需要提前拿到ids
		int newInsertCount = srcParamList.size();
		long[] newTarPkIds = DB.genLongIds("t_perm_userdatarule_prop", newInsertCount);
		
		long curUserId = RequestContext.get().getCurrUserId();
		try(TXHandle h = TX.required()){
			try {
				// 3 有删除数量的前提下，将删除id转成字符串来把它们删掉
				if (!forDeletePkIdTar.isEmpty()) {
					Set<String> forDelPkStrIdTar = forDeletePkIdTar.stream().map(String::valueOf).collect(Collectors.toSet());
					String delPkIdStrs = String.join(",", forDelPkStrIdTar);
					String deleteSql = new StringBuilder("delete from t_perm_userdatarule_prop where fid in(")
							.append(delPkIdStrs)
							.append(")")
							.toString();
					DB.execute(DBRoute.permission, deleteSql);
				}
				
				// 4 插入数据
				String insertCopyDataRuleSql = new StringBuilder("INSERT INTO t_perm_userdatarule_prop (")
						.append(" fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, ")
						.append(" fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid) ")
						.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
						.toString();
				// Twelve parameters in column order, with fpropkey and fpropentnum in place of the
				// item id.
				List<Object[]> newSrcParamList = new ArrayList<>(8);

				for (int i = 0, len = srcParamList.size(); i < len; i++) {
					Object[] srcArr = srcParamList.get(i);
					String srcDimType = (String) srcArr[0];
					Long srcDimId = (Long) srcArr[1];
					String srcAppid = (String) srcArr[2];
					String srcEntityNum = (String) srcArr[3];
					String srcPropKey = (String) srcArr[4];
					String srcPropEntNum = (String) srcArr[5];
					Long srcDataRuleId = (Long) srcArr[6];
					String srcIncludeSub = (String) srcArr[7];
					
					long newPkId = newTarPkIds[i];
					
					newSrcParamList.add(new Object[] {newPkId, targetUserId, srcAppid, srcEntityNum, srcPropKey, srcPropEntNum, srcDataRuleId, srcDimId, srcIncludeSub, srcDimType, new Date(), curUserId});
				}
				
				DB.executeBatch(DBRoute.permission, insertCopyDataRuleSql, newSrcParamList);
			}catch(Exception e) {
				h.markRollback();
				logger.error("DataRuleCache.copyUserBdPropDataRule error", e);
				throw new KDBizException( new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * 获取多对基础资料类型的基础资料属性的所有可用的基础资料id
	 * @param userId 用户Id
	 * @param appId 分配时的应用标识
	 * @param dataEntityType 实体类型
	 * @param mulBaseDataPropKey 多对基础属性的标识
	 * @param selectedPkIds 准备选择的基础资料id，可以为null（不限制可选的范围）或为需要判断的ids
	 * @param dimObjIds 页面自定义的维度ids,用于需要读取组织级再判断的配置方式
	 * @param customParam 用户自定义参数
	 * @return Map<String, Object> key:disabled, items 不可用的ids
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId,
			IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		// Tells which basedata ids of a multi-select field are disabled for the user. The map has
		// the key disabled and a list under items. With selected ids, items holds the selected
		// ones the rule excludes. Without a selection, it holds every id of the basedata entity
		// the rule excludes. With no rule, the list is empty.
		List<Object> newSelectedPkIds = null;
		// The selection is copied, so the caller's list is not changed by the type conversion and
		// removal below.
		if (selectedPkIds != null) {
			newSelectedPkIds = new ArrayList<>(selectedPkIds);
		}
		
		// 返回结果
		Map<String, Object> resultMap = new HashMap<>(8);
		List<Object> ablePkIds = new ArrayList<>();
		
		String entityNum = dataEntityType.getName();

		// 1. 构建权限校验应用标识
		String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		// The app is mapped to the app the permission is checked in before the filter is built.
		// The flag passed next is true, so the basedata entity's own rules are included.
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
		
		// 2. 获取具体的组合判断之后的主数据规则过滤
		QFilter dataRuleQFilter = getDataRuleForBdProp(userId, checkPermAppId, dataEntityType, mulBaseDataPropKey,
				"47150e89000000ac", dimObjIds, true, customParam);
		if (dataRuleQFilter == null) {
			resultMap.put("key", "disabled");
			resultMap.put("items", ablePkIds);
			return resultMap;
		}
		
		// 3. 根据实体标识获取对应的基础资料类型
		IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
		if (mulBaseDataProp == null) {
			logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
			
			resultMap.put("key", "disabled");
			resultMap.put("items", ablePkIds);
			return resultMap;
		}
		
		// The property is cast to MulBasedataProp, so other property kinds fail here.
		String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
		
		// 4. 和控件已选的值合并
		QFilter idFilter = null;
		QFilter matchFilter = dataRuleQFilter;
		
		boolean selectPkIdsIsEmpty = newSelectedPkIds == null || newSelectedPkIds.isEmpty();
		// Selected ids are converted to the primary-key type of dataEntityType, judged by the
		// first element only. For a long key, non-Long ids are parsed as String values; otherwise
		// each becomes String.valueOf. Example: ["5","6"] with a long key give [5L,6L].
		if (!selectPkIdsIsEmpty) {
			// 确定pk值的类型
			Object firstPkId = newSelectedPkIds.get(0);
			// 如果id是long型，但是firstPkId不是long
			if (dataEntityType.getPrimaryKey() instanceof LongProp) {
				if(!(firstPkId instanceof Long)) {
					newSelectedPkIds = newSelectedPkIds.stream().map(p->Long.valueOf((String)p)).collect(Collectors.toList());
				}
			}else {
				// 如果id是非long型，但是firstPkId不是String
				if (!(firstPkId instanceof String)) {
					newSelectedPkIds = newSelectedPkIds.stream().map(p->String.valueOf(p)).collect(Collectors.toList());
				}
			}
			
			idFilter = new QFilter("id", "in", newSelectedPkIds);

			// The query is limited to the selected ids, so only those are checked.
			matchFilter = matchFilter.and(idFilter);
		}
		
		// 5. 把具体的id都查出来
		DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {matchFilter});

		List<Object> matchIds = new ArrayList<>(10);
		if (idDoc != null && !idDoc.isEmpty()) {
			for (DynamicObject dObj : idDoc) {
				Object idObj = dObj.get("id");
				if (idObj == null) {
					continue;
				}
				matchIds.add(idObj);
			}
		}
		
		// 6. 从传入的ids中去掉符合的，剩下的即为不可用的
		if (!selectPkIdsIsEmpty) {
			if (!matchIds.isEmpty()) {
				// Example: selected [1,2,3] with the rule matching [2] give items [1,3].
				newSelectedPkIds.removeAll(matchIds);
			}
			resultMap.put("key", "disabled");
			resultMap.put("items", newSelectedPkIds);
			return resultMap;
		}
		
		// 7. 只是获取完整的数据权限集内的ids的case下
		// 8. resultMap 表示 禁用的值
		
		DynamicObjectCollection notMatchIdDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] { new QFilter("id", "not in", matchIds)});
		// Without a selection, every basedata id outside the matched ids is disabled, found with
		// one not-in query.
		List<Object> notMatchIds = new ArrayList<>(10);
		if (notMatchIdDoc != null && !notMatchIdDoc.isEmpty()) {
			for (DynamicObject dObj : notMatchIdDoc) {
				Object idObj = dObj.get("id");
				if (idObj == null) {
					continue;
				}
				notMatchIds.add(idObj);
			}
		}
		resultMap.put("key", "disabled");
		resultMap.put("items", notMatchIds);
		return resultMap;
	}

    /**
     * 获取有权限的主键id集合（有权限，不一定就是查询）
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBaseDataPropKey
     * @param selectedPkIds 用户已有的多选基础资料主键（为null：表示获取所有有权限数据）
     * @param dimObjIds 维度信息的id
     * @param customParam 无特殊要求为null或空
     * @return 有权限的主键id（无数据规则且无已选值或找不到属性时为null）
     */
    public static List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // 根据多选基础资料字段，获取相应的数据规则过滤器
        QFilter dataRuleQFilter = getDataRuleForBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, "47150e89000000ac", dimObjIds, true, customParam);
        // 有数据规则的情况下
        if (dataRuleQFilter != null) {
            // 根据字段名和实体，获取多选基础资料字段对象
            IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
            // Returns the ids the user may pick for a multi-select field. With a rule, these are
            // the ids it matches, narrowed to the selection when one is given. Without a rule, the
            // selection is returned as is, or null for no limit. Selected ids are compared with
            // equals and are not converted, so they must already be of the queried id type.
            if (mulBaseDataProp == null) {
                // 找不到基础资料对象（代码问题）
                logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
                return null;
            }
            // 多选基础资料类型
            String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
            // 查询符合数据规则的所有pkid值
            DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {dataRuleQFilter});
            List<Object> ids = new ArrayList<>(10);
            if (idDoc != null && (!idDoc.isEmpty())) {
                for (DynamicObject dObj : idDoc) {
                    Object idObj = dObj.get("id");
                    if (idObj == null) {
                        continue;
                    }
                    ids.add(idObj);
                }
            }
            // 已选结果存在，取交集
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                List<Object> newSelectedPkIds = new ArrayList<>(selectedPkIds);
                // 求交集，newSelectedPkIds会变成有权限的pkId列表
                newSelectedPkIds.retainAll(ids);
                // Example: selected [1,2,3] with the rule matching [2,3,7] return [2,3].
                return newSelectedPkIds;
            }
            return ids;
        } else {// 无数据规则 则全部满足
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                return selectedPkIds;
            }
            return null;
        }
    }

    /**
     * 获取无权限的主键id集合（有权限，不一定就是查询）
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBaseDataPropKey
     * @param selectedPkIds 用户已有的多选基础资料主键（为null：表示获取所有无权限数据）
     * @param dimObjIds 维度信息的id
     * @param customParam 无特殊要求为null或空
     * @return 无权限的主键id（无数据规则且无已选值或找不到属性时为null）
     */
    public static List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        /* 无权限 */
        // 无数据规则，都有权限，则无权限的为空
        // 有数据规则的情况下，根据选中值是否为空，有以下两种情况
        // -1-数据规则中有值，无选中的值，则为非数据规则的集合
        // -2-数据规则中有值，有选中的值，则结果为两个集合的差集，公式：(选中的值)-(数据规则中的值)
        // 有权限的value列表
        /* 有权限 */
        // 无数据规则 则全部满足
        // 有数据规则
        // -1-查询所有有权限的集合
        // -2-已选结果存在公式：(选中结果)∩(数据规则中的值)

        QFilter dataRuleQFilter = getDataRuleForBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, "47150e89000000ac", dimObjIds, true, customParam);
        // 有数据规则的情况下
        if (dataRuleQFilter != null) {
            // 根据字段名和实体，获取多选基础资料字段对象
            IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
            // A missing property is logged and returns null, the same value as no rule without a
            // selection.
            if (mulBaseDataProp == null) {
                // 找不到基础资料对象（代码问题）
                logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
                return null;
            }
            // 多选基础资料类型
            String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
            // 查询所有有权限的pkid值
            DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {dataRuleQFilter});
            List<Object> ids = new ArrayList<>(10);
            if (idDoc != null && (!idDoc.isEmpty())) {
                for (DynamicObject dObj : idDoc) {
                    Object idObj = dObj.get("id");
                    if (idObj == null) {
                        continue;
                    }
                    ids.add(idObj);
                }
            }
            List<Object> noPermIds;
            // 已选结果存在，取差集
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // 公式：(选中结果)-(有权限的集合)
                List<Object> newSelectedPkIds = new ArrayList<>(selectedPkIds);
                // 求差集，newSelectedPkIds会变成无权限的列表
                newSelectedPkIds.removeAll(ids);
                // Example: selected [1,2,3] with the rule matching [2] return [1,3].
                noPermIds = newSelectedPkIds;
            } else {
                // Without a selection, every basedata id the rule does not match is returned.
                DynamicObjectCollection noPermIdDoc = QueryServiceHelper.query(mulBdType, "id",
                        new QFilter[] {new QFilter("id", "not in", ids)});
                noPermIds = new ArrayList<>(10);
                if (noPermIdDoc != null && (!noPermIdDoc.isEmpty())) {
                    for (DynamicObject dObj : noPermIdDoc) {
                        Object idObj = dObj.get("id");
                        if (idObj == null) {
                            continue;
                        }
                        noPermIds.add(idObj);
                    }
                }
            }
            return noPermIds;
        } else {// 无数据规则
            // 无权限 为空
            // 无数据规则 则全部满足 为空
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // Without a rule nothing is forbidden: an empty list is returned for a selection,
                // and null otherwise.
                return new ArrayList<>(8);
            }
            return null;
        }
    }

    /**
     * 获取已设置数据规则的多选基础资料属性key
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param customParam
     * @return
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        // 自定义处理参数
        if (customParam == null) {
            // Returns the multi-select field keys that have some rule set for the user. A
            // registered custom service's answer is returned alone; skipPlatformImp and isAnd are
            // not used here. On failure the platform answer is computed.
            customParam = new HashMap<>(8);
        }

        // 尝试转换当前应用的appId
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 先判断是否存在自定义扩展处理的部分数据规则过滤信息
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            // 自定义扩展数据规则接口做新老接口兼容
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                customResult = service.invoke(servFactory, servName, "getMulBdPropKeysByHasSetDataRule",
                        new Object[] {userId, appId, entityNum, customParam});
                // 自定义接口结果 因定制化后没有自定义约束 返回值类型强转
                @SuppressWarnings("unchecked")
                Set<String> propKeys = (Set<String>) customResult;
                return propKeys;
            } catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getMulBdPropKeysByHasSetDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_51",
                        "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }
        // 继续走正常数据规则过滤
        return getMulBdPropKeysByHasSetDataRuleWithCustomParam(userId, appId, entityNum, customParam);
    }

    /**
     * Platform answer, cached under a four-part key. A zero user, an empty app or entity, or
     * old-rule mode give an empty set without caching.
     */
    private static Set<String> getMulBdPropKeysByHasSetDataRuleWithCustomParam(long userId, String appId,
                                                                               String entityNum, Map<String, Object> customParam) {

        Set<String> mulBdPropKeys = new HashSet<>(8);

        if (userId == 0 || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
            return mulBdPropKeys;
        }
        // 对检查对象进行映射
        String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        // 判断是否存在老数据规则启用
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return mulBdPropKeys;
        }

        // 尝试转换当前应用的appId
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 基础信息类型映射
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        // 使用的缓存即是 getMulBdPropKeysByHasSetDataRule的缓存
        String type = CacheMrg.getType4DataRuleObj();
        String key = buildCacheKey("getMulBdPropKeysByHasSetDataRule", userId, realAppId, entityNum);
        String value = CacheMrg.getCache(type, key);
        if (CacheMrg.isLoaded(value)) {
            // Read back from JSON as a raw Set.
            mulBdPropKeys = SerializationUtils.fromJsonString(value, Set.class);
            if (mulBdPropKeys == null) {
                mulBdPropKeys = new HashSet<>(8);
            }
        } else {
            mulBdPropKeys = loadMulBdPropKeysByHasSetDataRule(userId, realAppId, entityNum);
            if (mulBdPropKeys == null) {
                mulBdPropKeys = new HashSet<>(8);
            }
            // The set is always stored as JSON, even when empty, so this method never uses the
            // loaded-only marker.
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(mulBdPropKeys));
        }
        return mulBdPropKeys;
    }

    /**
     * 根据方案对象中实体维和字段维的信息，来判断用户角色的方案是否实际已设置
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @return
     */
    private static Set<String> loadMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum) {
        // Lists the entity's multi-select basedata fields and builds a map from basedata entity to
        // field keys. It then unions the keys found through the user's own rules and through the
        // user's roles.
        Set<String> mulBdPropKeys = new HashSet<>(8);

        // 根据entityType获取该实体中所有多选基础资料Props
        // 先获取所有多选基础资料属性
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if (allFields == null || allFields.isEmpty()) {
            return new HashSet<>(8);
        }
        // Entries that are not multi-select are removed through the iterator from the map
        // getAllFields returned.
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = iterator.next();
            IDataEntityProperty prop = entry.getValue();
            if (!(prop instanceof MulBasedataProp)) {
                iterator.remove();
            }
        }
        Map<String, IDataEntityProperty> allMulBadataProps = allFields;
        if (allMulBadataProps.isEmpty()) {
            return new HashSet<>(8);
        }
        // 获取所有属性key列表
        Set<String> allMulBadataPropKeys = allMulBadataProps.keySet();
        // 转为基础资料类型-PropKey映射（反向）
        Map<String, Set<String>> allMulBdPropTypeMap = new HashMap<>();
        // Example: fields f1 and f2 that both point at bd_x give {bd_x: [f1, f2]}.
        for (Map.Entry<String, IDataEntityProperty> entry : allMulBadataProps.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty prop = entry.getValue();
            String bdPropEntNum = ((MulBasedataProp) prop).getBaseEntityId();
            allMulBdPropTypeMap.computeIfAbsent(bdPropEntNum, k -> new HashSet<>()).add(propKey);
        }

        // 获取User设置的数据规则 获取已设置的属性集合
        Set<String> mulBdPropKeysFromUserDataRule =
                queryMulBdPropKeysFromUserDataRule(userId, appId, entityNum, allMulBadataPropKeys, allMulBdPropTypeMap);

        // 获取角色设置的数据规则 获取已设置的属性集合
        Set<String> mulBdPropKeysFromRoleDataRule =
                queryMulBdPropKeysFromRoleDataRule(userId, appId, entityNum, allMulBadataPropKeys, allMulBdPropTypeMap);

        mulBdPropKeys.addAll(mulBdPropKeysFromUserDataRule);
        mulBdPropKeys.addAll(mulBdPropKeysFromRoleDataRule);
        return mulBdPropKeys;
    }

    /**
     * 获取当前角色设置的数据规则 判断是否已有设置
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param allMulBadataPropKeys
     * @param allMulBdPropTypeMap
     * @return
     */
    private static Set<String> queryMulBdPropKeysFromRoleDataRule(long userId, String appId, String entityNum,
                                                                  Set<String> allMulBadataPropKeys, Map<String, Set<String>> allMulBdPropTypeMap) {
        // A role marks a field in two ways. A rule entry on a basedata entity that some field
        // points at, with a sub-rule for the fixed item 47150e89000000ac, marks every field
        // pointing at that entity. An entry on this entity with a property rule for a multi-select
        // field marks that field. The app of the entry is not compared.
        Set<String> bdPropKeys = new HashSet<>(8);
        if (allMulBadataPropKeys == null || allMulBadataPropKeys.isEmpty() || allMulBdPropTypeMap == null
                || allMulBdPropTypeMap.isEmpty()) {
            return new HashSet<>(8);
        }
        Set<String> bdTypeSet = allMulBdPropTypeMap.keySet();
        // 获取人员对应的相关的角色
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId);
        if (!CollectionUtils.isEmpty(roleIds)) {
            // 获取角色id列表对应的数据规则Map
            Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
            for (String roleId : roleIds) {
                DataRulesInfo queryCommonRoleDataRules = roleDataRulesInfoMap.get(roleId);
                if (queryCommonRoleDataRules == null) {
                    continue;
                }
                List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryCommonRoleDataRules.getEntryInfos();
                if (CollectionUtils.isEmpty(entryInfos)) {
                    continue;
                }
                for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                    if (drei == null) {
                        continue;
                    }
                    // 获取对应的实体num
                    String tempEntityNum = drei.getEntityNum();
                    if (StringUtils.isEmpty(tempEntityNum)) {
                        continue;
                    }
                    DataRuleInfo dataRule = drei.getDataRule();
                    if (dataRule == null) {
                        continue;
                    }

                    // 判断基础类型是否正确
                    if (bdTypeSet.contains(tempEntityNum)) {
                        // 基础资料的字段在该实体中名称
                        List<DataRuleInfo.PermItemsDataRule> permItemsList = dataRule.getPermItemsDataRule();
                        if (permItemsList != null && !permItemsList.isEmpty()) {
                            for (DataRuleInfo.PermItemsDataRule pidr : permItemsList) {
                                if (pidr == null) {
                                    continue;
                                }
                                if ("47150e89000000ac".equals(pidr.getPermItemId())) {
                                    // 查询数据规则实体属性key
                                    String propEntityNum = pidr.getEntityNum();
                                    // The sub-rule's entity number is the entry's entity, as
                                    // queryCommonRoleDataRules sets it.
                                    Set<String> tempPropKeys = allMulBdPropTypeMap.get(propEntityNum);
                                    if (tempPropKeys == null || tempPropKeys.isEmpty()) {
                                        continue;
                                    }
                                    // 满足要求，则添加该multiPropkeys
                                    bdPropKeys.addAll(tempPropKeys);
                                }
                            }
                        }
                    }

                    // 判断实体是否满足，再判断属性是否匹配
                    if (tempEntityNum.equals(entityNum)) {
                        List<DataRuleInfo.BdPropsDataRule> bpdrList = dataRule.getBdPropsDataRule();
                        if (bpdrList == null || bpdrList.isEmpty()) {
                            continue;
                        }
                        for (DataRuleInfo.BdPropsDataRule bpdr : bpdrList) {
                            if (bpdr == null) {
                                continue;
                            }
                            String propKey = bpdr.getPropKey();
                            if (StringUtils.isEmpty(propKey)) {
                                continue;
                            }
                            // Only property keys that are multi-select fields of this entity are
                            // kept.
                            if (allMulBadataPropKeys.contains(propKey)) {
                                bdPropKeys.add(propKey);
                            }
                        }
                    }
                }
            }
        }
        return bdPropKeys;
    }

    /**
     * 判断属性是否设置了当前属性的数据规则
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBdPropKey
     * @param customParam
     * @return
     */
    public static boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        // An empty key is never treated as set. Otherwise the result is membership in the set from
        // getMulBdPropKeysByHasSetDataRule, custom service included.
        if (StringUtils.isEmpty(mulBdPropKey)) {
            return false;
        }
        String entityNum = dataEntityType.getName();
        Set<String> propKeys = getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
        if (propKeys == null || propKeys.isEmpty()) {
            return false;
        }
        return propKeys.contains(mulBdPropKey);
    }

    /**
     * 统一将元素转换为Long值
     *
     * @param dimObjIds
     * @return
     */
    private static List<Long> processElementType(List<Long> dimObjIds) {
        // Although typed List<Long>, the list may hold Integer or String elements at runtime. Each
        // is turned into a Long; for example, 5 or "5" gives 5L. Elements of other types, null
        // included, are dropped. A null or empty list is returned unchanged.
        if (!CollectionUtils.isEmpty(dimObjIds)) {
            // 支持Long\Integer\String 类型的元素
            List<Long> newDimObjIds = new ArrayList<>(8);
            for (Object obj : dimObjIds) {
                if (obj instanceof Integer) {
                    Integer intDimObjId = (Integer) obj;
                    newDimObjIds.add(Long.valueOf(String.valueOf(intDimObjId)));
                } else if (obj instanceof Long) {
                    newDimObjIds.add(((Long) obj));
                } else if (obj instanceof String) {
                    // A non-numeric String throws NumberFormatException.
                    newDimObjIds.add(Long.valueOf(((String) obj)));
                }
            }
            return newDimObjIds;
        }
        return dimObjIds;
    }

    /**
     * 多选基础资料属性不支持当前权限项的权限验证
     *
     * @param permItemId
     * @return
     */
    private static String getMulDataRuleNotSupportMsg(String permItemId) {
        // Localized message with the permission item's name in %1$s.
        return String.format(ResManager.loadKDString(
                "当数据规则方案包括“多选基础资料属性”的字段时，该方案仅支持【查询】权限的验权。请先解除权限项【%1$s】与相关数据规则方案的关系。",
                "DataRuleCache_52", "bos-permission-cache", new Object[0]),
                getPermItemName(permItemId));
    }

    /**
     * 获取权限项名称
     *
     * @param permItemId
     * @return
     */
    private static String getPermItemName(String permItemId) {
        // An empty id gives an empty name, and an id not found in the cache is used as its own
        // name.
        String permItemName = "";
        if (StringUtils.isNotEmpty(permItemId)) {
            DynamicObject permItemDyn = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            permItemName = null == permItemDyn ? permItemId : permItemDyn.getString("name");
        }
        return permItemName;
    }

    /**
     * 判断脚本中是否存在多选基础资料字段
     *
     * @param dataRuleScript
     * @return
     */
    private static boolean existMulBdPropInScript(String entityNum, String dataRuleScript) {

        // Parses the script with BOSExpression and checks each variable the way
        // existMulBdPropInQFilterAtNotViewPerm does: a multi-select basedata field as the first
        // segment, or an entry followed by one. An empty script, or one without variables, returns
        // false.
        if (StringUtils.isNotEmpty(dataRuleScript)) {
            BOSExpression bosExp = new BOSExpression(dataRuleScript);
            Set<String> vars = bosExp.getVars();
            if (vars == null || vars.isEmpty()) {
                return false;
            }

            boolean existMulBdPropInScript = false;

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            for (String var : vars) {
                if (StringUtils.isEmpty(var)) {
                    continue;
                }
                // 按路径拆分，例如 a.b
                String[] varPartArr = var.split("\\.");
                if (varPartArr == null || varPartArr.length == 0) {
                    continue;
                }
                IDataEntityProperty firstVarProp = dataEntityType.findProperty(varPartArr[0]);
                if (firstVarProp == null) {
                    continue;
                }
                if (firstVarProp instanceof MulBasedataProp) {
                    existMulBdPropInScript = true;
                    break;
                }
                if (firstVarProp instanceof EntryProp && varPartArr.length > 1) {
                    IDataEntityProperty secVarProp = dataEntityType.findProperty(varPartArr[1]);
                    if (secVarProp != null && secVarProp instanceof MulBasedataProp) {
                        existMulBdPropInScript = true;
                        break;
                    }
                }
            }

            if (existMulBdPropInScript) {
                return true;
            }
        }
        return false;
    }
}
