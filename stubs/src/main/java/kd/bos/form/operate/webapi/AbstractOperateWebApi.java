// Stand-in for the host platform's AbstractOperateWebApi: runs an entity's operation from a data pack
// ({"data": {field: value}}): the record (loaded when the data has an id that exists, else new) gets
// the values and the operation runs through OperationServiceHelper with its plug-ins.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractOperateWebApi {
    private final String operation;
    private String entity;
    private Map<String, Object> data;

    public AbstractOperateWebApi(String entity, String operation) {
        this.entity = entity;
        this.operation = operation;
    }

    @SuppressWarnings("unchecked")
    public void initialize(String entity, Map<String, Object> dataPack) {
        this.entity = entity;
        this.data = (Map<String, Object>) dataPack.get("data");
    }

    public ApiResult execute() {
        Object id = data == null ? null : data.get("id");
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
        }
        OperationResult r = OperationServiceHelper.executeOperate(operation, entity, new DynamicObject[] {obj}, OperateOption.create());
        return r.isSuccess() ? ApiResult.success(r) : ApiResult.fail(r.getMessage(), "");
    }
}
