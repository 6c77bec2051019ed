// Stand-in for the host platform's OperationServiceHelper: runs an entity's operation. The op
// plug-ins registered for it ("operations": {opKey: [class, ...]} of the entity in every
// schema/entities.json) add validators, which check the data entities; entities with errors drop
// out; beginOperationTransaction may replace the rest or cancel; then they are deleted (opKey
// "delete") or saved ("enable"/"disable" first set the enable field). The result carries the ids
// done and every error.
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
        for (String cls : pluginClasses(entity, opKey)) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.initialize(entity, opKey, op, result);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + cls, e);
            }
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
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
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        if (!begin.isCancelOperation() && begin.getDataEntities() != null && begin.getDataEntities().length > 0) {
            DynamicObject[] todo = begin.getDataEntities();
            if ("delete".equalsIgnoreCase(opKey)) {
                Object[] pks = Arrays.stream(todo).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(todo[0].getDataEntityType(), pks);
                result.getSuccessPkIds().addAll(Arrays.asList(pks));
            } else {
                if ("enable".equalsIgnoreCase(opKey) || "disable".equalsIgnoreCase(opKey)) {
                    for (DynamicObject o : todo) {
                        if (o.containsProperty("enable")) {
                            o.set("enable", "enable".equalsIgnoreCase(opKey) ? "1" : "0");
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

    /** Operation plug-in classes of the entity's operation, from every schema/entities.json. */
    private static List<String> pluginClasses(String entity, String opKey) {
        List<String> list = new ArrayList<>();
        try {
            Enumeration<URL> urls = OperationServiceHelper.class.getClassLoader().getResources("schema/entities.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JSONObject map = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject spec = map.getJSONObject(entity);
                    JSONObject ops = spec == null ? null : spec.getJSONObject("operations");
                    JSONArray classes = ops == null ? null : ops.getJSONArray(opKey);
                    if (classes != null) {
                        classes.forEach(c -> list.add(String.valueOf(c)));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
