package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class PermCommonUtil {

	/**
	 * 计算缓存的剩余过期时间，防止缓存时间超过下次更新时间导致缓存旧数据
	 * @param specificDate 特定时间endTime下次失效
	 * @param endTime 默认传入的过期时间
	 */
	public static int calcRemainExpireTime(Date specificDate,Date endTime){
		// Falls back to the default expiry when either date is null or endTime is not after
		// specificDate.
		if(specificDate==null || endTime==null){
			return CacheMrg.getExpireTime();
		}
		long remainTime= endTime.getTime()-specificDate.getTime();
		if (remainTime<=0L) {
			return CacheMrg.getExpireTime();
		}
		int expireTimeInSec = CacheMrg.getExpireTime();
		long expireTimeInMillSec =1000*expireTimeInSec;
		// The result is capped at the default expiry. For example, with a 3600 s default, a
		// remainder of 5,000,000 ms returns 3600.
		if (remainTime >= expireTimeInMillSec) {
			return expireTimeInSec;
		}
		// Integer division truncates, e.g. 90,500 ms gives 90 s. A remainder under 1000 ms gives
		// 0.
		return (int)remainTime/1000;
	}

	/**
	 * 计算缓存的剩余过期时间，防止缓存时间超过下次更新时间导致缓存旧数据
	 * @param endTime 默认传入的过期时间
	 */
	public static int calcRemainExpireTime(Date endTime){
		Date now=new Date();
		return calcRemainExpireTime(now,endTime);
	}

	/**
	 * 从JsonStr转换为QFilter（用于权限控制+字段权限通使用）
	 *
	 * @param entityType 实体类型
	 * @param ruleJsonStr json字符串
	 * @return qfilter
	 */
	public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		return getQFilterFromFilterCondition(entityType, fc);
	}

	/**
	 * 带应用参数的过滤条件转换为QFilter
	 *
	 * @param appId 下面四个参数用于转换|我的有权
	 * @param entityType 实体类型
	 * @param ruleJsonStr json字符串
	 */
	public static QFilter getQFilterFromFilterGridJsonStr(String appId,MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		return getQFilterFromFilterCondition(appId, entityType, fc);
	}

	public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum, FilterCondition fc){
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		return getQFilterFromFilterCondition(entityType, fc);
	}

	public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return null;
		}
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		QFilter  resultFilter = builder.getQFilter();
		return resultFilter;
	}

	public static QFilter getQFilterFromFilterCondition(String appId,MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return null;
		}
		fc = replaceMyHasRight(appId, entityType, fc, true);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		QFilter  resultFilter = builder.getQFilter();
		return resultFilter;
	}
	
	/**
	 * FilterCondition中替换提交的我的有权过滤字段内部值
	 * @param appId 应用ID
	 * @param entityType 实体类型元数据
	 * @param fc 当前过滤条件
	 * @param mustQuery 是否强制替换过滤条件
	 * @return fc
	 */
	public static FilterCondition replaceMyHasRight(String appId,MainEntityType entityType,
			FilterCondition fc,boolean mustQuery) {
		List<SimpleFilterRow> filterList = fc.getFilterRow();
		PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
		Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
		Set<Long> dimIdSet = null;
		String orgView = null;
		// Rows are rewritten in place, so the caller's FilterCondition is changed and the same
		// object is returned. Only rows whose compare type contains "perm_myhasright_" are
		// touched, and rows whose dimension type is missing from permCtrlTypeMap stay unchanged.
		String permItemId = "47150e89000000ac";
		long currUserId = RequestContext.get().getCurrUserId();
		for (Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext(); ) {
			SimpleFilterRow sfr = iterator.next();	
			String compType =sfr.getCompareType();
			if(!compType.contains("perm_myhasright_")){
				continue;
			}
			//兼容老的
			String fieldKey = sfr.getFieldName();
			// Drops the last path segment, e.g. "org.id" becomes "org". The check is i > 0, so a
			// name starting with a dot keeps its full text.
			int i = fieldKey.lastIndexOf('.');
			if(i>0){
				fieldKey = fieldKey.substring(0, i);
			}
			// The dimension type is the compare type with the prefix removed, e.g.
			// "perm_myhasright_bos_org" gives "bos_org".
			String dimType = compType.replace("perm_myhasright_", "");
			PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
			if(null == permCtrlType){
				continue;
			}
			String entityNum = entityType.getName();
			PermissionService permService = ServiceFactory.getService(PermissionService.class);
			HasPermOrgResult hasPermOrgResult = null;
			
			//获取有权组织
			if(Objects.equals("bos_org", dimType)){
				orgView = getPermOrgViewSchemeByOrgField(entityNum,fieldKey);
				//是否包含下级为true
				hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, orgView, true, appId, entityNum, permItemId);
				//查询所有组织是否要转换[子看父]
				if(mustQuery && hasPermOrgResult.hasAllOrgPerm()){
					// This adds to the set held by hasPermOrgResult itself, and dimIdSet is copied
					// from that set below.
					hasPermOrgResult.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgView));
				}
				//查询且是组织,兼容为原条件
				sfr.setCompareType(CompareTypeEnum.ORGIN.getId());
			}else{
				//是否包含下级为false
				hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, null, false, appId, entityNum, permItemId);
				//查询且是非组织
				sfr.setCompareType(CompareTypeEnum.IN.getId());
			}
			//比较类型描述替换为我的有权
			sfr.setCompareTypeDesc(DrHelper.getMyHasRightPrefixDesc() + permCtrlType.getName());
			//获取权限字段
			String fieldName = sfr.getFieldName();
			// The last segment is forced to "id", e.g. "org.number" becomes "org.id". A name
			// without a dot is left as is.
			if(fieldName.contains(".")){
				fieldName = fieldName.substring(0,fieldName.lastIndexOf('.')) +".id";
				sfr.setFieldName(fieldName);
			}
			List<FilterValue> valueList = new ArrayList<>();
			boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
			//权限拦截场景，所有组织将其转换
			if(!mustQuery && hasAllOrgPerm){
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("999");
				valueList.add(fv);
				sfr.setValue(valueList);
				continue;
			}else if(!mustQuery && !hasAllOrgPerm){
				//非查询场景且不是所有权限，同样写入占位值999
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("999");
				valueList.add(fv);
				sfr.setValue(valueList);
				continue;
			}

			//查询我的有权，获取所有组织
			dimIdSet = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
			// Only in query mode with partial organization permission is the set narrowed by
			// organization duty for the view. With all-org permission the full view list added
			// above is used as it stands.
			if(mustQuery && !hasAllOrgPerm && Objects.equals("bos_org", dimType)){
				IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				List<Long> dimIdList = orgService.filterOrgDuty(new ArrayList<>(dimIdSet), orgView);
				dimIdSet = new HashSet<>(dimIdList);
			}
			//如果有权,写值
			if (null != dimIdSet && !dimIdSet.isEmpty()) {
				for (Long dimId : dimIdSet) {
					FilterValue fv = new FilterValue();
					fv.setId(Uuid16.create().toString());
					fv.setValue(String.valueOf(dimId));
					valueList.add(fv);
				}
			} else{
				// When no dimension id is permitted, a single "-1" value is written so the value
				// list is never empty.
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("-1");
				valueList.add(fv);
			}
			sfr.setValue(valueList);
		}
		return fc;
	}


	/**
	 * 验证过滤条件是否合法
	 * @param pEntityNum 实体Num
	 * @param fc 过滤条件
	 */
	public static void  validateFilterCondition(String pEntityNum, FilterCondition fc){
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		validateFilterCondition(entityType,fc);
	}

	/**
	 * 验证过滤条件是否合法
	 *
	 * @param entityType 实体Type
	 * @param fc 过滤条件
	 */
	public static void validateFilterCondition(MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return;
		}
		// mustQuery is false and appId is empty here, so only placeholder values are written. The
		// caller's fc is still changed in place.
		fc = replaceMyHasRight("", entityType, fc, false);
		FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, fc);
		// buildFilter runs only for its checks. The resulting filter is discarded.
		fbp.setNeedParse(false);
		FilterBuilder builder = new FilterBuilder(fbp);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
	}

	/**
	 * 从FilterCondition生成的SQLWhere
	 */
	public static String getDataRuleScriptFromFilterCond(MainEntityType entityType,FilterCondition fc){
		if (fc == null) {
			return null;
		}
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String dataRuleScript = builder.buildFilterScript()[0];
		return dataRuleScript;
	}

	/**
	 * 从JsonStr转换为SQLWhere（用于权限控制+字段权限通使用）
	 */
	public static String getDataRuleScriptFromJson(MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String[] buildFilterScript = builder.buildFilterScript();
		// Unlike getDataRuleScriptFromFilterCond, a null or empty script array yields null here.
		if (buildFilterScript == null || buildFilterScript.length == 0) {
			return null;
		}
		String dataRuleScript = buildFilterScript[0];
		return dataRuleScript;
	}

	/**
	 * @param entityNum 实体Num
	 * @param srcQFilter 要转换QFilter
	 * @return QFilter
	 *
	 * Qfilter转换(视图转实体)
	 */
	public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
		// A fresh memo map per call means results are not reused across separate calls.
		Map<String , QFilter> convertRuleRowMap = new HashMap<>(16);
		return convertQFilter(entityNum,srcQFilter,convertRuleRowMap);
	}

	/**
	 * Qfilter转换(视图转实体)
	 * convertRuleRowMap缓存,防止重复转化
	 *
	 * @param entityNum 实体Num
	 * @param srcQFilter 要转换QFilter
	 * @param convertRuleRowMap 转换过且Key相同的装此map中
	 * @return QFilter
	 */
	public static QFilter convertQFilter(String entityNum,QFilter srcQFilter,Map<String , QFilter> convertRuleRowMap) {
		if (srcQFilter == null) {
			return null;
		}
		// The serialized text of the whole filter is the memo key. A hit returns the stored
		// instance, not a copy.
		String serializedQFilterStr = srcQFilter.toSerializedString();
		QFilter resultFromMap = convertRuleRowMap.get(serializedQFilterStr);
		//convertRuleRowMap中存在直接返回
		if(resultFromMap!=null){
			return resultFromMap;
		}

		// Caches entity metadata lookups for the duration of this single conversion.
		Map<String , MainEntityType> entityTypeInfo= new HashMap<>(16);
		QFilter resultQFilter = srcQFilter.trans(q -> {
			//convertRuleRowMap中已有相同Key的直接返回(防重复转换)
			QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());
			if(hasConvertQFilter!=null){
				return hasConvertQFilter;
			}
			String propKey = q.getProperty();
			String[] propPartArr = propKey.split("\\.");
			// Single-segment properties need no view-to-entity mapping.
			if (propPartArr.length == 1) {
				return q;
			}
			QFilter returnQFilter =null;
			MainEntityType entityType = entityTypeInfo.get(entityNum);
			if (entityType == null) {
				entityType = EntityMetadataCache.getDataEntityType(entityNum);
				entityTypeInfo.put(entityNum, entityType);
			}
			DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);
			// For a join, the first segment is stripped, the remainder is converted against the
			// join's entity, and the result is re-prefixed. For example, "j.f.id" is converted as
			// "f.id" in entity "j" and then becomes "j.<converted>".
			if ((Object) dyProp instanceof JoinProperty) {
				JoinProperty jp = (JoinProperty) (Object) dyProp;
				String subEntNum = jp.getName();
				String subEntPropKey = q.getProperty();
				int dotIndex = subEntPropKey.indexOf('.');
				if (dotIndex == -1) {
					return q;
				}
				String newSubEntPropKey = subEntPropKey.substring(dotIndex + 1);
				q = new QFilter(newSubEntPropKey, q.getCP(), q.getValue());
				// The recursion shares convertRuleRowMap, so nested results are memoized too.
				q = convertQFilter(subEntNum, q, convertRuleRowMap);
				q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());
			}else if(dyProp instanceof BasedataProp || dyProp instanceof RefBillProp || dyProp instanceof MulBasedataProp){
				return propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);
			}else if(dyProp instanceof EntryProp){
				// For an entry, the second segment is resolved inside the entry's item type. Only
				// base-data or bill references with at least three segments are converted;
				// everything else falls through unchanged.
				dyProp = ((EntryProp) dyProp).getDynamicCollectionItemPropertyType().getProperty(propPartArr[1]);
				if((dyProp instanceof BasedataProp || dyProp instanceof RefBillProp || dyProp instanceof MulBasedataProp) && propPartArr.length>=3){
					String baseEntityId = getBaseOrBillEntityNum(dyProp);
					QFilter bdPropInEntry = null;
					// 基础资料内代开分录情况，如 基础资料.单据分录.单据分录.基础资料.字段
					MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
					DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);
					// 基础资料内部单据分录和基础资料分录兼容
					if (dyProp instanceof MulBasedataProp) {
						// The path is rebuilt from the segment after the entry. "id" is appended
						// when the path ends at the nested reference, e.g. "e.bd.sub" becomes
						// {"bd", "sub", "id"}.
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3]}, dyProp);
						}
					} else if (subEntProp instanceof BasedataProp || subEntProp instanceof RefBillProp) {
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3]}, dyProp);
						}
					} else if (subEntProp instanceof EntryProp) {
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else if (propPartArr.length == 4) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3], propPartArr[4]}, dyProp);
						}
					} else {
						bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2]}, dyProp);
					}
					// An empty-value comparison keeps its own operator. Otherwise the operator
					// becomes "in", or stays "not in".
					if(bdPropInEntry.getValue() instanceof QEmptyValue){
						returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), bdPropInEntry.getCP(), bdPropInEntry.getValue());
					}else{
						String finalCP = "in";
						if("not in".equals(bdPropInEntry.getCP())){
							finalCP = "not in";
						}
						returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), finalCP, bdPropInEntry.getValue());
					}
					// q is still the original node here, so the memo is keyed by the unconverted
					// filter.
					convertRuleRowMap.put(q.toSerializedString(),returnQFilter);
					return returnQFilter;
				}
			}
			return q;
		});
		// The whole converted filter is stored under the source's key, so a repeat call with the
		// same map returns it directly.
		convertRuleRowMap.put(serializedQFilterStr,resultQFilter);
		return resultQFilter;
	}

	/**
	 * Returns an empty string for any property that is not a base-data or bill reference.
	 */
	private static String getBaseOrBillEntityNum(IDataEntityProperty prop) {
		String entityNum = "";
		if (prop instanceof BasedataProp) {
			entityNum = ((BasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof MulBasedataProp) {
			entityNum = ((MulBasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof RefBillProp) {
			entityNum = ((RefBillProp) prop).getBillEntityId();
		}
		return entityNum;
	}
}
