// Stand-in for the host platform's OperationServiceHelper: runs an entity's operation. The classes
// registered for it in the entity map ("operations" of the entity) are op plug-ins, which add
// validators, or validators themselves. The validators check the data entities; entities with
// errors drop out; beginOperationTransaction may replace the rest or cancel; then they are deleted
// (operation type "delete") or saved (types "enable" and "disable" first set the enable field).
// The result carries the ids done and every error.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.EntityMap;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            if (obj == null) {
                OperateErrorInfo info = new OperateErrorInfo("notfound", ErrorLevel.Error, id);
                info.setMessage("No " + entityNumber + " with id " + id);
                result.addErrorInfo(info);
            } else {
                objs.add(obj);
            }
        }
        return run(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option, result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return run(operationKey, entityNumber, dataEntities, option, new OperationResult());
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] objs, OperateOption option, OperationResult result) {
        OperateOption op = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
        for (String cls : EntityMap.operations(entity, opKey)) {
            Object o;
            try {
                o = Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + cls, e);
            }
            if (o instanceof AbstractValidator) {
                addArgs.getValidators().add((AbstractValidator) o);
            } else {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
                p.initialize(entity, opKey, op, result);
                plugins.add(p);
            }
        }
        plugins.forEach(p -> p.onAddValidators(addArgs));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            extended[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator v : addArgs.getValidators()) {
            v.initialize(entity, opKey, op, extended);
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(v.getClass().getSimpleName(), vr);
                vr.getAllErrorInfo().stream().filter(e -> e.getErrorLevel() != ErrorLevel.Warning).forEach(e -> failed.add(String.valueOf(e.getPkValue())));
            }
        }
        DynamicObject[] passed = Arrays.stream(objs).filter(o -> !failed.contains(String.valueOf(o.getPkValue()))).toArray(DynamicObject[]::new);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, passed);
        // Only onAddValidators and beginOperationTransaction reach the plug-ins in this stub; the
        // platform also raises later events such as endOperationTransaction and
        // afterExecuteOperationTransaction, which are never called here.
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        String type = opType(entity, opKey);
        if (!begin.isCancelOperation() && begin.getDataEntities() != null && begin.getDataEntities().length > 0) {
            DynamicObject[] todo = begin.getDataEntities();
            if ("delete".equalsIgnoreCase(type)) {
                Object[] pks = Arrays.stream(todo).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(todo[0].getDataEntityType(), pks);
                result.getSuccessPkIds().addAll(Arrays.asList(pks));
            } else {
                if ("enable".equalsIgnoreCase(type) || "disable".equalsIgnoreCase(type)) {
                    for (DynamicObject o : todo) {
                        if (o.containsProperty("enable")) {
                            o.set("enable", "enable".equalsIgnoreCase(type) ? "1" : "0");
                        }
                    }
                }
                SaveServiceHelper.save(todo);
                Arrays.stream(todo).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
            }
        }
        result.setBillCount(objs.length);
        result.setSuccess(!begin.isCancelOperation() && result.isSuccess() && failed.isEmpty() && result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** The operation's type (its key unless the entity map names one). */
    private static String opType(String entity, String opKey) {
        JSONObject spec = EntityMap.spec(entity);
        JSONObject ops = spec == null ? null : spec.getJSONObject("operations");
        Object op = ops == null ? null : ops.get(opKey);
        String type = op instanceof JSONObject ? ((JSONObject) op).getString("type") : null;
        return type == null ? opKey : type;
    }
}
