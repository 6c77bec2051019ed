/*
 * Lists an entity's operations from metadata, keeping entity operations plus the view, modify and
 * push types. It exposes them as a raw list or as type-to-name and code-to-name maps. Both map
 * methods fall back to "bos_billtpl" when no id is given, then delegate to getOpInfoList.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.util.StringUtils;

public class OperationHelper {

    /**
     * 获取操作类型，K-操作类型，V-操作名称
     * @param bizObjectId 业务对象id
     * @return Map
     */
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }
        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        // The map is keyed by operation type, so when several operations share a type, the name of
        // the last one read is kept.
        Map<String, String> operationTypeInfoMap = new HashMap<>(operationInfoList.size());
        for (Map<String, String> operationInfo : operationInfoList) {
            String operationType = operationInfo.get("operation_type");
            String oneOperationName = operationInfo.get("operation_name");
            operationTypeInfoMap.put(operationType, oneOperationName);
        }
        return operationTypeInfoMap;
    }

    /**
     * 获取操作信息
     */
    public static List<Map<String, String>> getOpInfoList(String entityNum) {
        // The argument is treated as a form number and replaced by the entity type id from its
        // form config before operations are read.
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);
        List<Map<String, String>> result = new ArrayList<>(operationList.size());
        for (Map<String, Object> operationInfo : operationList) {
            Map operationNameMap = (Map) operationInfo.get("name");
            // The raw name map is converted to JSON and back into a LocaleString, and toString
            // then gives the name text.
            LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
            String operationName = operationLocaleName.toString();
            String operationKey = (String) operationInfo.get("key");
            String operationType = (String) operationInfo.get("type");
            boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);
            // View, modify and push operations are kept even when they are not entity operations.
            // All other non-entity operations are dropped.
            boolean includeOperationType = "view".equalsIgnoreCase(operationType) || "modify".equalsIgnoreCase(operationType) || "push".equalsIgnoreCase(operationType);
            if (entityOperation || includeOperationType) {
                Map<String, String> oneOfResult = new HashMap<>();
                result.add(oneOfResult);
                oneOfResult.put("operation_code", operationKey);
                oneOfResult.put("operation_name", operationName);
                oneOfResult.put("operation_type", operationType);
            }
        }
        return result;
    }

    /**
     * 获取操作编码与操作名称的映射
     * @param bizObjectId 业务对象id
     * @return Map
     */
    public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }
        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        // The map is keyed by operation code rather than type, so operations that share a type
        // stay separate here unless their codes repeat.
        Map<String, String> operationInfoMap = new HashMap<>(operationInfoList.size());
        for (Map<String, String> operationInfo : operationInfoList) {
            String operationCode = operationInfo.get("operation_code");
            String oneOperationName = operationInfo.get("operation_name");
            operationInfoMap.put(operationCode, oneOperationName);
        }
        return operationInfoMap;
    }

}
