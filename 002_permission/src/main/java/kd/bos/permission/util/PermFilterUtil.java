/*
 * Builds the query filter that limits which rows of an entity a user may view. getViewPermFilter
 * resolves the user and app, then joins three filters with AND: one from permission dimension
 * objects, one from data rules with organisation, and one from operation rules for the view
 * operation. Each part starts as a match-all condition and is replaced only when its source
 * returns a non-null filter.
 */
package kd.bos.permission.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;

public class PermFilterUtil {

    public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
        // A null or zero user id falls back to the current request user.
        if (userId == null || userId == 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

        PermissionServiceImpl permServ = new PermissionServiceImpl();
        QFilter finalFilter = null;
        // 功能范围资源和数据范围规则的filter初始为无过滤,包含所有
        QFilter funcPermDimFilter = new QFilter("1", "=", 1);
        QFilter dataRuleFilter = new QFilter("1", "=", 1);
        QFilter opRuleFilter = new QFilter("1", "=", 1);

        QFilter tempDimFilter = getHasPermDimFilter(userId, appId, entityNum);
        if (tempDimFilter != null) {
            funcPermDimFilter = tempDimFilter;
        }

        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId, appId, entityNum);
        if (tempDataRuleFilter != null) {
            dataRuleFilter = tempDataRuleFilter;
        }

        String viewOpKey = "view";
        QFilter tempOpRuleFilter = permServ.getOperationRuleFilter(userId, appId, entityNum, viewOpKey, null);
        if (tempOpRuleFilter != null) {
            opRuleFilter = tempOpRuleFilter;
        }

        finalFilter = funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);

        return finalFilter;
    }

    /**
     * Returns null when the entity needs no dimension control or the user holds every dimension
     * object, so the caller keeps its match-all filter. Otherwise it filters the first dimension
     * field by the permitted ids, ORed with the second field when one is defined; with no first
     * field it also returns null.
     */
    private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
        QFilter resultFilter = null;
        boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);
        if (!needDimCtrl) {
            return null;
        }

        PermissionServiceImpl permServ = new PermissionServiceImpl();
        String viewPermId = "47150e89000000ac";
        HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
        if (hasPermDimObjs.hasAllDimObjPerm()) {
            return null;
        }

        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        String firstDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        String secDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");
        if (StringUtils.isNotEmpty(firstDimFieldKey)) {
            List<Long> hasPermDimObjIds = hasPermDimObjs.getHasPermDimObjs();
            resultFilter = new QFilter(firstDimFieldKey, "in", hasPermDimObjIds);
            if (StringUtils.isNotEmpty(secDimFieldKey)) {
                resultFilter = resultFilter.or(new QFilter(secDimFieldKey, "in", hasPermDimObjIds));
            }
        }

        return resultFilter;
    }
}
