/*
 * Keeps event-center subscriptions in step with user-group sync rules. For a source entity and
 * operation, it makes sure an evt_event record exists and subscribes the UgStdEvtListenPlugin
 * class to it. It removes that subscription once no rule row still uses the old operation.
 * getSourceEntitySubscription reads the current plugin subscriptions from the workflow database as
 * a number to [eventId, subscriptionId] map; callers pass this map and its key set to
 * deleteSubscription. Ids of subscriptions created or deleted are gathered in a list, which
 * eventCacheHandle turns into event numbers added to a distributed cache set per entity group.
 */
package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class EventCenterService {
    private static final Log logger = LogFactory.getLog(EventCenterService.class);
    /**
     * 删除用户组扩展数据时，处理监听。
     * @param userGroupId
     */
    public static void deleteUsrGrpEventData(Long userGroupId){
        // Only a user group that has a sync rule can own a subscription; with no rule there is
        // nothing to remove.
        DynamicObject syncRule = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_usrgrpsync_rule", new QFilter[]{new QFilter("usergroup", "=", userGroupId)});
        if(syncRule == null){
            return;
        }
        String entityNum = syncRule.getString("source_entity.number");
        String operation = syncRule.getString("oper");
        // The map is keyed by event number in the form entity.operation; deleteSubscription looks
        // up the rule's operation in it.
        Map<String, Long[]> existOperation = getSourceEntitySubscription(entityNum);
        Set<String> existOperationNum = existOperation.keySet();
        List<Long> updateCacheIds = new ArrayList(10);
        deleteSubscription(entityNum, operation, existOperation, existOperationNum, new ArrayList(10));
        // 上行处理事件变更，执行缓存处理
        eventCacheHandle(updateCacheIds);
    }

    /**
     * 事件监听
     * 1.和当前监听操作不同，删除当前监听操作的监听（最多一个）；
     * 2.判断是否有对应的事件/操作，没有则创建；
     * 3.判断是否已创建监听，没有则创建；
     * @param sourceNum
     * @param newOperationKey
     * @param oldOperationKey
     */
    public static void createListenEvent(String sourceNum, String newOperationKey, String oldOperationKey){
        // An unchanged operation means the existing subscription still fits, so nothing is deleted
        // or created.
        if(newOperationKey.equals(oldOperationKey)){
            return;
        }
        List<Long> updateCacheIds = new ArrayList(10);
        Map<String, Long[]> existOperation = getSourceEntitySubscription(sourceNum);
        Set<String> existOperationNum = existOperation.keySet();
        // 前一操作是否存在监听，有则删除（不包含用户组分配，也不应该进入本方法）
        deleteSubscription(sourceNum, oldOperationKey, existOperation, existOperationNum, updateCacheIds);
        // 新事件编号
        String eventNum = sourceNum + "." + newOperationKey;
        // Events in this map already carry a plugin subscription, so if the new event number is
        // present no second subscription is created.
        if(existOperationNum.contains(eventNum)){
            return; // 存在事件
        }
        // 创建事件及监听
        // existEventNum(number, id)
        DynamicObject[] events = BusinessDataServiceHelper.load("evt_event",
                "id,number", new QFilter[]{new QFilter("entity", "=", sourceNum)});
        // Maps each evt_event number of the source entity to its id, so an event that exists
        // without a plugin subscription is reused rather than created again.
        Map<String, Long> existEventNum = new HashMap(16);
        for(DynamicObject event : events){
            Long id = event.getLong("id");
            String number = event.getString("number");
            existEventNum.put(number, id);
        }
        DynamicObject sourceEntity = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                "id,number,name", new QFilter[]{new QFilter("number", "=", sourceNum)});
        String entityName = sourceEntity.getString("name");
        // Looked up in the entity's operation metadata; null if the key is not found there.
        String operationName = getOperationName(sourceNum, newOperationKey);
        String appId = BizAppServiceHelp.getAppIdByFormNum(sourceNum);
        // Example: entity name "Material" and operation name "Audit" give "Material.Audit", which
        // becomes the event's name and description and the prefix of the subscription name.
        String eventName = entityName + "." + operationName;
        Long eventId;
        if(existEventNum.containsKey(eventNum)){
            // 存在对应事件
            eventId = existEventNum.get(eventNum);
        }else {
            // 创建事件
            Object[] eventInfo = createEvent(sourceNum, appId, operationName, newOperationKey, eventNum, eventName);
            // Element 0 is the saved primary key; the returned number is not needed here.
            eventId = (Long) eventInfo[0];
        }
        Long subscriptionId = createSubscription(eventId, eventNum, eventName);
        // The list now holds the new subscription and any subscription deleted for the old
        // operation.
        updateCacheIds.add(subscriptionId);
        // 上行处理事件变更，执行缓存处理
        eventCacheHandle(updateCacheIds);
    }

    /**
     * 删除对应的监听，存在使用其他授权，则不删除。
     * @param sourceNum
     * @param oldOperationKey
     * @param existOperation
     * @param existOperationNum
     * @param updateCacheIds
     */
    public static void deleteSubscription(String sourceNum, String oldOperationKey, Map<String, Long[]> existOperation, Set<String> existOperationNum, List<Long> updateCacheIds) {
        // Example: sourceNum "bd_material" and key "audit" give "bd_material.audit", the same form
        // createListenEvent uses for event numbers.
        String oldEventNum = sourceNum + "." + oldOperationKey;
        // An empty old key means there was no previous operation; an event number missing from the
        // set means there is no plugin subscription to delete.
        if(StringUtils.isNotEmpty(oldOperationKey) && existOperationNum.contains(oldEventNum)){
            // 其他授权方案
            String sql = " SELECT count(1) FROM t_perm_usrgrprel_ruleent WHERE fsrcentity = ? and foper = ? ";
            // Counts user-group rule rows that still use this entity and operation; the handler
            // returns 0 when the result set has no row.
            int count = DB.query(DBRoute.permission, sql, new Object[]{sourceNum, oldOperationKey}, rs -> {
                int result = 0;
                if(rs.next()){
                    return rs.getInt(1);
                }
                return result;
            });
            // If another rule still needs the old operation, the subscription is kept; it is
            // deleted only when the count is zero.
            if(count == 0){
                // 前一操作无有效授权，删除对应监听
                Long subscriptionId = existOperation.get(oldEventNum)[1];
                updateCacheIds.add(subscriptionId);
                DeleteServiceHelper.delete("evt_subscription", new QFilter[]{new QFilter("id", "=", subscriptionId)});
            }
        }
    }

    /**
     * 查询源实体对应的监听信息。
     * @param sourceNum 源实体标识
     * @return exsitOperation<number, [eventId, subscriptionId]>
     */
    public static Map<String, Long[]> getSourceEntitySubscription(String sourceNum){
        // 加载对应业务的订阅、取消订阅，使用流程库，跟随流程事件。
        String sql = " SELECT a.fid event_id, a.fnumber, b.fid subscription_id "
                + "FROM t_evt_event a INNER JOIN t_evt_subscription b ON a.fid = b.fevent "
                + "WHERE a.fentity = ? "
                + "AND b.fserviceconfig LIKE '%kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin%' ";
        // The LIKE filter keeps only subscriptions whose service config names the plugin class
        // that createSubscription writes, so subscriptions of other services are ignored.
        return DB.query(DBRoute.workflow, sql, new Object[]{sourceNum}, new ResultSetHandler<Map<String, Long[]>>() {
            @Override
            public Map<String, Long[]> handle(ResultSet rs) throws Exception {
                Map<String, Long[]> result = new HashMap(16);
                while (rs.next()){
                    // Column 1 is the event id, column 2 the event number used as key, and column
                    // 3 the subscription id; a later row for the same event number overwrites the
                    // earlier one.
                    result.put(rs.getString(2), new Long[]{rs.getLong(1), rs.getLong(3)});
                }
                return result;
            }
        });
    }

    /**
     * 将订阅对应的事件编号写入事件缓存
     * @param ids
     */
    public static void eventCacheHandle(List<Long> ids){
        // Reloads the subscriptions by id to read their event numbers; ids whose rows were deleted
        // find no record and add nothing.
        DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load("evt_subscription", "eventnumber", new QFilter[]{new QFilter("id", "in", ids)});
        // 将事件分组，增加不同的key，使取消监听到扫描范围变小。
        Map<String, List<String>> needCachedEvtNums = new HashMap();
        for(DynamicObject o : savedSubscriptions){
            String evtNumber = o.getString("eventnumber");
            String groupNumber;
            // The group is the text before the first dot, so "bd_material.audit" goes to group
            // "bd_material"; a number without a dot goes to "defaultGroup".
            if(evtNumber.contains(".")){
                groupNumber = evtNumber.split("\\.")[0];
            }else {
                groupNumber = "defaultGroup";
            }

            List<String> needRemovedEvent = needCachedEvtNums.computeIfAbsent(groupNumber, k -> new ArrayList());
            needRemovedEvent.add(evtNumber);
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy(true, true));
        StringBuilder sb = new StringBuilder();
        // The key prefix starts with the account id, so each account writes to its own keys.
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNums.entrySet();
        for(Map.Entry<String,List<String>> entry : entrySet){
            // Example: account "1001" and group "bd_material" give the key
            // "1001.evt.cacheEvent.bd_material".
            String  deleteKey = String.format("%s.%s",sb, entry.getKey());
            // Adds all event numbers of the group to the set under that key, passing
            // Integer.MAX_VALUE as the timeout argument.
            cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
        }
    }

    /**
     * Builds and saves a subscription that binds the event to the executePlugin service under the
     * number eventNum + ".executePlugin", with the listener class in serviceconfig. Returns the
     * generated primary key, which callers add to the cache list.
     */
    private static Long createSubscription(Long eventId, String eventNum, String eventName){
        DynamicObject opEventSubscrpObj = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
        opEventSubscrpObj.set("event", eventId);
        opEventSubscrpObj.set("service", 904236026388547584L);
        opEventSubscrpObj.set("number", eventNum + ".executePlugin");
        opEventSubscrpObj.set("eventnumber", eventNum);
        opEventSubscrpObj.set("isconcurrent", "1");
        opEventSubscrpObj.set("status", "1");
        opEventSubscrpObj.set("errorstrategy", "retry");
        opEventSubscrpObj.set("servicenumber", "executePlugin");
        opEventSubscrpObj.set("name", eventName + ResManager.loadKDString(".自动同步", "EventCenterService_0", "bos-mservice-permission"));
        opEventSubscrpObj.set("ispreinsdata", "0");
        opEventSubscrpObj.set("ismodified", "1");
        opEventSubscrpObj.set("serviceconfig", "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"base\\\",\\\"class\\\":\\\"kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin\\\"}\"}");
        SaveServiceHelper.save(ArrayUtils.toArray(new DynamicObject[]{opEventSubscrpObj}));
        return (Long) opEventSubscrpObj.getPkValue();
    }


    /**
     * Creates and saves an operate-scene event for the entity and application, writing the event
     * number to both number and numberview. Returns its primary key and number.
     */
    private static Object[] createEvent(String entityNum, String appId, String operationName, String operationKey, String eventNum, String eventName){
        DynamicObject opEventObj = BusinessDataServiceHelper.newDynamicObject("evt_event");
        opEventObj.set("type", "cosmic");
        opEventObj.set("entity", entityNum);
        opEventObj.set("source", appId);
        opEventObj.set("operation", operationName);
        opEventObj.set("opernumber", operationKey);
        opEventObj.set("scene", "operate");
        opEventObj.set("numberview", eventNum);
        opEventObj.set("number", eventNum);
        opEventObj.set("name", eventName);
        opEventObj.set("description", eventName);
        opEventObj.set("status", "1");
        opEventObj.set("ismodified", "1");
        opEventObj.set("ispreinsdata", "0");
        SaveServiceHelper.save(ArrayUtils.toArray(new DynamicObject[]{opEventObj}));
        return new Object[]{opEventObj.getPkValue(), opEventObj.getString("number")};
    }

    /**
     * Finds the localized display name of an operation key by matching the "key" entry of each
     * operation in the entity's metadata; an empty key or no match returns null.
     */
    public static String getOperationName(String entityNum, String operationKey){
        // 从实体操作元数据中查找编号对应的名称
        String operationName = null;
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);
        if(StringUtils.isNotEmpty(operationKey)){
            for(Map<String, Object> operationInfo : operationList){
                String key = (String)operationInfo.get("key");
                if(key.equals(operationKey)){
                    Map operationNameMap = (Map) operationInfo.get("name");
                    // The name entry arrives as a plain map, so it is serialized to JSON and read
                    // back as a LocaleString to get its localized text.
                    LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                    operationName = operationLocaleName.toString();
                    break;
                }
            }
        }
        return operationName;
    }
}
