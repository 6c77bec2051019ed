/*
 * Base for permission change-log forms. Each subclass supplies its list controls, and initialize
 * filters every one by perm_logid equal to the id parsed from the eventId show parameter, or 0
 * when that is absent. On new data with a non-zero id, the model fields are filled from show
 * parameters following getFieldAndKey, which maps a model field key to a custom parameter name.
 * Subclasses may override that method.
 */
package kd.bos.permission.log.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.util.StringUtils;

/**
 * 权限变更日志Plugin
 */
public abstract class PermLogPlugin extends AbstractFormPlugin {


    /**
     * 获取BillList列表，用于动态设置过滤条件
     * @return
     */
    public abstract List<BillList> getBillList();

    @Override
    public void initialize() {
        super.initialize();
        // 动态设置组件过滤条件
        addSetFilterListeners();
    }

    /**
     * 新建数据后，事件触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 如果没有变更记录信息，则不会获取到logId
        Long logId = getLogId();
        // Opening without an eventId gives 0, and the header fields are then left empty.
        if(logId != 0){
            // 填充基础字段：变更单据号、变更类型等
            fillBasicInformation();
        }
    }

    /**
     * 动态设置过滤条件
     */
    private void addSetFilterListeners() {
        List<BillList> billList = getBillList();
        // A null or empty list skips filtering entirely.
        if(CollectionUtils.isEmpty(billList)){
            return;
        }
        Long logId = getLogId();

        QFilter qFilter = new QFilter("perm_logid", "=", logId);
        PermLogCommUtil.setFilter(billList,qFilter);
    }

    /**
     * 获取日志id，未传入时为0
     * @return
     */
    private Long getLogId(){
        // 获取日志id，此处用于后续对日志表的查询
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");

        // 将日志Id转换为Long类型
        Long logId = 0L;
        if (!StringUtils.isEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        return logId;
    }

    /**
     * 填充单据基础字段：变更单据号、变更类型、变更时间等
     */
    private void fillBasicInformation() {
        PermLogCommUtil.fillField(this.getModel(),this.getView(), getFieldAndKey());
    }

    /**
     * The default mapping adds the role id and name, read from the itemNumber and itemName
     * parameters.
     */
    public Map<String,String> getFieldAndKey(){
        Map<String,String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid", "number");
        modelNameAndCustomParam.put("eventtype", "type");
        modelNameAndCustomParam.put("roleid", "itemNumber");
        modelNameAndCustomParam.put("rolename", "itemName");
        modelNameAndCustomParam.put("operationtime", "operTime");
        return modelNameAndCustomParam;
    }




}
