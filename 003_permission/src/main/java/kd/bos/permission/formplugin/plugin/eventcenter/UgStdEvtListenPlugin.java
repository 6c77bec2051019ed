/*
 * Reacts to entity events from the business event center by re-syncing user group members.
 * handleEvent drops events that are not entity events or that lack an entity number or business
 * keys. It then loads the user group sync rules whose source entity is the event's entity and
 * passes their distinct user group ids to UserGroupService.syncUserByUserGroup. That call is
 * tagged as an event sync and carries a log request from getPermLogReq. Every path returns null,
 * and any exception is only logged.
 */
package kd.bos.permission.formplugin.plugin.eventcenter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 监听标准业务事件，用于用户组的自动变更
 */
public class UgStdEvtListenPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(UgStdEvtListenPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            if (!(evt instanceof EntityEvent)) {
                return null;
            }
            EntityEvent event = (EntityEvent) evt;
            List<String> businesskeys = event.getBusinesskeys();
            String entityNumber = event.getEntityNumber();
            if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(businesskeys)) {
                logger.info("UgStdEvtListenPlugin.handleEvent, entityNumber or businesskeys is empty");
                return null;
            }
            // The map is keyed by rule id and loads only usergroup_id; several rules may name the
            // same group.
            Map<Object, DynamicObject> userSyncRuleMap = BusinessDataServiceHelper.loadFromCache("perm_usrgrpsync_rule", "usergroup_id", new QFilter[]{
                    new QFilter("source_entity", "=", entityNumber)});
            if (!CollectionUtils.isEmpty(userSyncRuleMap)) {
                // Collecting into a Set makes each group sync once, however many matching rules
                // point to it.
                Set<Object> userGroupIdSet = userSyncRuleMap.values().stream().map(x -> x.get("usergroup_id")).collect(Collectors.toSet());
                //用户组id，添加用户类型，日志请求参数
                UgSyncUserParam param = new UgSyncUserParam(userGroupIdSet, GrpUsrFromTypeEnum.EVENT_SYNC, getPermLogReq(event));
                UserGroupService.syncUserByUserGroup(param);
            } else {
                logger.info("UgStdEvtListenPlugin.handleEvent, entityNumber:{},  userSyncRuleMap is empty", entityNumber);
            }
        } catch (Exception e) {
            // The exception is logged at info level and not rethrown, so a failed sync never
            // reaches the event caller.
            logger.info("UgStdEvtListenPlugin.handleEvent, exception", e);
        }
        return null;
    }

    /**
     * Builds the log request for the sync; when permission logging is off, only the sign flag is
     * set (to false) and the other fields stay unset.
     */
    private PermLogReq getPermLogReq(EntityEvent event) {
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }
        String entityNumber = event.getEntityNumber();
        String operation = event.getOperation();
        // opbtn starts as the raw operation code and is replaced by the value of the entry whose
        // key equals it in the entity's operation map; with no matching key it keeps the code.
        String opbtn = operation;
        Map<String, String> operationTypeInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumber);
        for (Map.Entry<String, String> entry : operationTypeInfoMap.entrySet()) {
            if (operation.equals(entry.getKey())) {
                opbtn = entry.getValue();
            }
        }
        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_syncbyevent");
        // When the usergroup_syncbyevent business type is not found, both busiFrom and busiType
        // become empty strings rather than null.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(entityNumber);
        permLogReq.setOp(operation);
        permLogReq.setOpbtn(opbtn);
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin.handleEvent");
        permLogReq.setOperTime(TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        permLogReq.setClientType(requestContext.getClient());
        // An empty login IP is logged as the IPv6 loopback literal.
        permLogReq.setClientIp(StringUtils.isEmpty(requestContext.getLoginIP()) ? "[0:0:0:0:0:0:0:1]" : requestContext.getLoginIP());
        return permLogReq;
    }

}
