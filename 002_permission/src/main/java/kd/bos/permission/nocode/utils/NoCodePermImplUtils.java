/*
 * Static helpers shared by the no-code permission code. They build an OperateOption with
 * permission-check variables switched on, and copy an OperationResult's successes and errors into
 * IPermResult objects. They run handlers inside a rolled-back-on-failure transaction, delete rows
 * or entry collections, clear caches after an operation, and build role filters. transHandle is
 * the central piece: a handler runs inside it, and afterwards any failure recorded in the
 * IPermResult turns into a rollback.
 */
package kd.bos.permission.nocode.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.api.IPermHandler;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 无代码平台--权限实现工具类
 * 
 */
public class NoCodePermImplUtils {

    private static final Log log = LogFactory.getLog(NoCodePermImplUtils.class);

    private NoCodePermImplUtils() {
    }

    /**
     * Sets the variables ishasright, skipCheckDataPermission and skipCheckSpecialDataPermission to
     * the string "true" on a fresh option each call.
     */
    public static OperateOption getOperateOption() {
        String skipCheckPermission = Boolean.toString(true);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", skipCheckPermission);
        operateOption.setVariableValue("skipCheckDataPermission", skipCheckPermission);
        operateOption.setVariableValue("skipCheckSpecialDataPermission", skipCheckPermission);
        return operateOption;
    }

    /**
     * Matches results by primary key. It does nothing if the result is null or the map is empty.
     */
    public static void convertPermResult(OperationResult operationResult, Map<Object, IPermResult> permResultMap) {
        if (operationResult == null || CollectionUtils.isEmpty(permResultMap)) {
            return;
        }
        // Success keys are applied first, then errors. A key that appears in both ends up failed.
        // For example, successes [1,2] with an error on 2 leave 1 successful and 2 failed with its
        // message.
        List<Object> ids =  operationResult.getSuccessPkIds();
        if (!CollectionUtils.isEmpty(ids)) {
            for (Object pk : ids) {
                IPermResult permParam = permResultMap.get(pk);
                if(permParam != null){
                    permParam.setSuccess(true);
                }
            }
        }
        // Keys missing from the map are ignored. Several errors for one key each append a message.
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(errorInfoList)) {
            for (IOperateInfo info : errorInfoList) {
                Object pk = info.getPkValue();
                IPermResult permParam = permResultMap.get(pk);
                if (permParam != null) {
                    permParam.setSuccess(false);
                    permParam.getErrors().add(info.getMessage());
                }
            }
        }
    }

    /**
     * Concatenates every error or validation message with no separator. A null result or one with
     * no errors gives "".
     */
    public static String convertPermResult(OperationResult operationResult){
        if(operationResult == null){
            return "";
        }
        StringBuilder errors = new StringBuilder();
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(errorInfoList)) {
            for (IOperateInfo info : errorInfoList) {
                errors.append(info.getMessage());
            }
        }
        return errors.toString();
    }

    /**
     * Ignores null or blank error text. Otherwise it behaves exactly like addErrorPermResult.
     */
    public static void addPermResult(IPermResult permResult,String error){
        if(StringUtils.isNotBlank(error)){
            addErrorPermResult(permResult, error);
        }
    }

    /**
     * A null result is ignored. Otherwise the result is marked failed and the error appended,
     * which requires getErrors to return a modifiable collection.
     */
    public static void addErrorPermResult(IPermResult permResult,String error){
        if(permResult != null){
            permResult.setSuccess(false);
            permResult.getErrors().add(error);
        }
    }

    /**
     * Calls the optional row handler on each row before anything is deleted, so the handler still
     * sees stored data. It then deletes all rows by primary key and empties the in-memory
     * collection. A null or empty collection is a no-op.
     */
    public static void clearEntryEntity(DynamicObjectCollection entryEntity, IPermHandler rowHandler) {
        if(CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        int index = 0;
        Object[] pks = new Object[entryEntity.size()];
        for(DynamicObject entryObj : entryEntity){
            pks[index++] = entryObj.getPkValue();
            if(rowHandler != null){
                rowHandler.handle(entryObj);
            }
        }
        if(pks.length > 0) {
            delete(entryEntity.getDynamicObjectType(), pks);
        }
        // Clearing after the delete keeps the in-memory collection in step with the store.
        entryEntity.clear();
    }

    /**
     * Returns the handler's result, or null if the handler is null or throws.
     */
    public static Object transHandle(IPermResult permResult, IPermHandler handler){
        if(handler == null){
            return null;
        }
        Object result = null;
        // The handle is closed by try-with-resources, so the transaction ends even when the
        // handler fails.
        try(TXHandle txHandle = TX.required("NoCodePermission")){
            try{
                result = handler.handle();
                // A handler may report failure through permResult without throwing. Checking
                // permResult here turns that failure into a rollback too.
                if(permResult != null && !permResult.isSuccess()){
                    txHandle.markRollback();
                }
            }catch(Exception ex){
                // The exception is recorded on permResult with its message appended to a localized
                // prefix, logged, and the transaction is rolled back. It does not propagate.
                addErrorPermResult(permResult, ResManager.loadKDString("处理权限数据事务时发生异常：","NoCodePermImplUtils_0", "bos-mservice-permission") + ex.getMessage());
                log.error("NoCodePermImplUtils.transHandle处理权限数据事务时发生异常：",ex);
                txHandle.markRollback();
            }
        }
        return result;
    }

    /**
     * The ids are only logged. Cache clearing always covers the entity's data cache, while the
     * global permission cache is cleared only when clearCache is true.
     */
    public static void afterOperation(String entityNumber,String operation,boolean clearCache, List<String> ids){
        log.info("NoCodePermImplUtils.afterOperation开始权限操作后续处理：【entityNumber】{}【operation】{}【clearCache】{}【ids】{}",
                entityNumber,operation,clearCache,ids);
        if(clearCache){
            PermissionServiceHelper.clearAllCache();
        }
        removeCache(entityNumber);
        log.info("NoCodePermImplUtils.afterOperation完成权限操作后续处理。");
    }

    //----------------------------------------特殊处理---------------------------------------------------------------------------
    public static void delete(String entityNumber, QFilter filter){
        // With a null filter the call is logged but nothing is deleted.
        log.info("NoCodePermImplUtils.delete删除》根据编码：【单据】{}【过滤条件】{}",entityNumber,filter);
        if(filter != null){
            DeleteServiceHelper.delete(entityNumber, new QFilter[]{filter});
        }
    }
    /**
     * A null type or a null or empty key array is a no-op.
     */
    public static void delete(IDataEntityType type, Object[] pks) {
        if(type == null || pks == null || pks.length == 0){
            return;
        }
        log.info("NoCodePermImplUtils.delete删除》根据类型：【单据】{}【过滤条件】{}",type.getName(),pks);
        DeleteServiceHelper.delete(type, pks);
    }
    //----------------------------------------公共方法-----------------------------------------------------
    public static List<String> toRoleIds(Role role){
        // Wraps one role's id in a list so single-role callers can use the list-based filter
        // builders. The role must not be null.
        List<String> roleIds = new ArrayList<>(1);
        roleIds.add(role.getId());
        return roleIds;
    }

    public static QFilter[] getRoleFilters(List<String> roleIds){
        return new QFilter[]{getRoleFilter(roleIds)};
    }

    /**
     * Filters on the field named "role". getRoleIdFilter is identical except that it uses
     * "roleid", so pick the one matching the target entity's field name.
     */
    public static QFilter getRoleFilter(List<String> roleIds){
        return new QFilter("role", "in", roleIds);
    }
    
    public static QFilter[] getRoleIdFilters(List<String> roleIds){
        return new QFilter[]{getRoleIdFilter(roleIds)};
    }

    public static QFilter getRoleIdFilter(List<String> roleIds){
        return new QFilter("roleid", "in", roleIds);
    }

    /**
     * Builds a new QFilter on each call.
     */
    public static QFilter getNoPermissionFilter(){
        return new QFilter("1", "=", 17);
    }
    
    public static void removeCache(String entityId) {
    	// A null or blank entity id is skipped.
    	if (StringUtils.isBlank(entityId)) {
            return;
        }
    	// Loads the entity type from the metadata cache and drops all cached data entries of that
    	// type.
    	DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
        log.info("NoCodePermImplUtils.removeCache清除基础资料的缓存："+entityId);
    }
}
