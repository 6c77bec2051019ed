/*
 * Shows one field-permission-scheme change record. Through the base class, the two list controls
 * are filtered by the log id taken from the eventId show parameter. When the base class asks for
 * the field mapping on new data, this class also loads the before and after scheme JSON for that
 * log id and deserializes both. It then writes the entity and the field details into the model.
 * Each detail takes the after value unless that is empty, except the entity number, which prefers
 * the before value.
 */
package kd.bos.permission.log.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.util.StringUtils;

/**
 * 字段权限方案formplugin
 */
public class PermLogFpsPlugin extends PermLogPlugin {

    private static Log log = LogFactory.getLog(PermLogFpsPlugin.class);

    @Override
    public List<BillList> getBillList() {
        // The base initialize calls this and adds the same perm_logid filter to both lists.
        List<BillList> billList= new ArrayList<>(8);
        billList.add(this.getControl("fieldperm"));
        billList.add(this.getControl("users"));
        return billList;
    }

    /**
     * 获取公共信息
     * @return
     */
    @Override
    public Map<String, String> getFieldAndKey() {
        // This is the base mapping without the roleid and rolename entries; the base class uses it
        // to copy the number, type and operTime show parameters into the model.
        Map<String,String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid", "number");
        modelNameAndCustomParam.put("eventtype", "type");
        modelNameAndCustomParam.put("operationtime", "operTime");
        try {
            // 单据变更id，后续用于对日志表的查询
            String eventId = (String)this.getView().getFormShowParameter().getCustomParam("eventId");
            // Without an eventId only the basic mapping is returned, and the scheme fields stay
            // untouched.
            if (StringUtils.isEmpty(eventId)){
                return modelNameAndCustomParam;
            }
            // 将单据变更id转换为Long类型，后续用于对日志表的查询
            Long logId = Long.valueOf(eventId);

            // 用于存放查询的字段名和界面展示字段名的映射
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("pre_data", "fpre_data");
            selectField.put("after_data", "fafter_data");

            // The result is keyed by the selectField keys, so the JSON is read back under pre_data
            // and after_data.
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, logId);

            if (null == results || results.isEmpty()) {
                return modelNameAndCustomParam;
            }
            // 反序列化变更前后的字段权限方案
            String fpre_data = results.get("pre_data");
            String fafter_data = results.get("after_data");
            // An empty side, such as the before data of a newly created scheme, becomes an empty
            // scheme object, so the fallbacks below always have an object to read.
            FieldPermScheme pre = StringUtils.isEmpty(fpre_data) ? new FieldPermScheme() : new ObjectMapper().readValue(fpre_data, FieldPermScheme.class);
            FieldPermScheme after = StringUtils.isEmpty(fafter_data) ? new FieldPermScheme() : new ObjectMapper().readValue(fafter_data, FieldPermScheme.class);
            // 获取实体编码
            String entnum = StringUtils.isEmpty(pre.getEntityNumber()) ? after.getEntityNumber() : pre.getEntityNumber();
            String formName = FormHelper.getFormName(entnum);
            IDataModel dataModel = this.getModel();
            dataModel.setValue("entname", formName);
            dataModel.setValue("entnumber", entnum);
            // 初始化组件
            buildControlFieldTypeComboEditInPlugin();
            // 字段名
            String op_item_name = StringUtils.isEmpty(after.getName()) ? pre.getName() : after.getName();
            dataModel.setValue("op_item_name", op_item_name);
            // 字段编码
            String op_item_number = StringUtils.isEmpty(after.getNumber()) ? pre.getNumber() : after.getNumber();
            dataModel.setValue("op_item_number", op_item_number);
            // 字段来源
            String fieldfrom = StringUtils.isEmpty(after.getFieldFrom()) ? pre.getFieldFrom() : after.getFieldFrom();
            dataModel.setValue("fieldfrom", fieldfrom);
            // 字段类型
            String controlfieldtype = StringUtils.isEmpty(after.getControlFieldType()) ? pre.getControlFieldType() : after.getControlFieldType();
            dataModel.setValue("controlfieldtype", controlfieldtype);
            // 控制模式
            String controlmode = StringUtils.isEmpty(after.getControlMode()) ? pre.getControlMode() : after.getControlMode();
            dataModel.setValue("controlmode", controlmode);
            // 描述
            String desc = StringUtils.isEmpty(after.getDesc()) ? pre.getDesc() : after.getDesc();
            dataModel.setValue("desc", desc);
        } catch (Exception e) {
            // Any failure here, such as a non-numeric eventId, a failed query or bad JSON, is only
            // logged. The basic mapping is still returned, so the header fields are filled anyway.
            log.error("PermLogFpsPlugin.getFieldAndKey error", e);
        }
        return modelNameAndCustomParam;
    }

    private void buildControlFieldTypeComboEditInPlugin() {
        Object entNumObj = this.getModel().getValue("entnumber");
        if (Objects.isNull(entNumObj)){
            return;
        }
        String entNum = (String) entNumObj;

        ComboEdit selectControlFieldTypeComboEdit = (ComboEdit) this.getControl("controlfieldtype");
        FieldPermSchemeHelper.buildControlFieldTypeComboEdit(entNum,selectControlFieldTypeComboEdit);
    }
}
