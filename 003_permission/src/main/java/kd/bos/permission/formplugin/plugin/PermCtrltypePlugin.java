/*
 * Controls editing of a single permission control type. On load, afterLoadData locks the system
 * flag. For system-preset types it also locks the main fields, and for types referenced by data
 * rule schemes it locks the business object and audit fields. propertyChanged stops an existing,
 * referenced type from having its data rule checkbox cleared by putting the value back. The
 * business object picker only offers objects whose model type is BaseFormModel. Before any
 * operation, beforeDoOperation cancels when number or name repeat, and gives new records the next
 * sequence number.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 权限管理工具，权限控制类型 单据界面 构建
 */
public class PermCtrltypePlugin extends AbstractBasePlugIn {

    private final static Log logger = LogFactory.getLog(PermCtrltypePlugin.class);

    /**
     * Field key of the checkbox that propertyChanged guards.
     */
    private static final String PROP_MYHASRIGHTDR = "myhasrightdr";

    /**
     * 新增单据初始化
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 系统预置标识不允许修改
        this.getView().setEnable(Boolean.FALSE, "system");
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // 根据ID取单据数据
        if (null != pkValue) {
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq();
            // The lookup takes string ids, so the primary key is converted with String.valueOf
            // before querying and again before reading the map.
            permCtrlTypeReq.setIdSet(Sets.newHashSet(String.valueOf(pkValue)));
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(permCtrlTypeReq);

            if (null == permCtrlTypeMap || permCtrlTypeMap.isEmpty()) {
                return;
            }
            PermCtrlType permCtrlType = permCtrlTypeMap.get(String.valueOf(pkValue));
            if (null == permCtrlType) {
                return;
            }
            // 系统预置的不允许修改
            String system = permCtrlType.getSystem();
            // System-preset types get nearly every field locked, including the data rule checkbox.
            // The non-preset branch locks fewer fields and leaves the checkbox editable, since
            // propertyChanged handles it.
            if (StringUtils.isNotEmpty(system) && Objects.equals("1", system)) {
                this.getView().setEnable(Boolean.FALSE, "number", "status", "enable", "masterid",
                        "bizobjectid", "systreefilter", "myhasrightdr", "creator", "createtime", "modifier", "modifytime");
            } else {
                // 被数据规则方案引用时，业务对象等字段不允许修改
                String compareTypeStr = "perm_myhasright_" + permCtrlType.getBizobjectid();
                // Uses the same compare-type rule as the list delete check, so a type blocked from
                // deletion there also has its business object locked here.
                Set<String> numberSet = DrHelper.getUsedDrNumFirst4SetByCompareType(compareTypeStr);
                if (null != numberSet && !numberSet.isEmpty()) {
                    this.getView().setEnable(Boolean.FALSE, "bizobjectid", "creator", "createtime", "modifier", "modifytime");
                }
            }
        }
    }

    /**
     * 属性值改变后，针对“数据规则方案”是否关联过此“权限控制类型”进行校验
     *
     * @param e 属性改变事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only this checkbox is handled; changes to other properties pass through with just the
        // base behavior.
        if (Objects.equals(PROP_MYHASRIGHTDR, propName)) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // 是否修改状态
            boolean addNew = !dataEntity.getDataEntityState().getFromDatabase();
            // 新增时候取消操作
            if (addNew) {
                return;
            }
            // 编辑修改才有此操作
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // 值未改变不处理
            if (Objects.equals(newValue, oldValue)) {
                return;
            }
            // 关闭复选框的情况下才进行判断
            if (Objects.equals(newValue, false)) {
                // 数据规则方案是否有引用
                Object id = this.getModel().getValue("id");
                // The business object id is read back from the stored record, not from the form,
                // so the check uses the saved business object even if the field was just edited.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "perm_ctrltype",
                        "bizobjectid_id");
                String bizobjectid_id = object.getString("bizobjectid_id");
                String compareTypeStr = "perm_myhasright_" + bizobjectid_id;
                Set<String> numberSet = DrHelper.getUsedDrNumFirst4SetByCompareType(compareTypeStr);
                // When referenced, the user is notified and the checkbox is set back to true
                // between beginInit and endInit, then redrawn, so the clearing is undone on the
                // form.
                if (null != numberSet && !numberSet.isEmpty()) {
                    StringBuilder numberSetStr = StrUtil.wrapNumericTips(numberSet, 3);
                    this.getView().showTipNotification(ResManager.loadKDString("当前“权限控制类型”被“数据规则方案”所引用。数据规则方案的编码：%s。", "PermCtrltypePlugin_0",
                            "bos-permission-formplugin", numberSetStr));
                    this.getModel().beginInit();
                    this.getModel().setValue(PROP_MYHASRIGHTDR, Boolean.TRUE);
                    this.getModel().endInit();
                    this.getView().updateView(PROP_MYHASRIGHTDR);
                    // 给出提示，阻塞后续操作
                }
            }
        }
    }

    /**
     * 注册监听
     * 绑定 基础资料 过滤条件
     *
     * @param e 注册事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizObject = this.getControl("bizobjectid");
        // Adds the filter on every open of the picker, limiting choices to objects whose modeltype
        // equals BaseFormModel.
        bizObject.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getCustomQFilters().add(new QFilter("modeltype", "=", "BaseFormModel")));
    }

    /**
     * 进行业务操作前执行：校验编号/名称重复，新增时自动生成序号
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation on the form, not only save, so a repeated number or name
        // cancels any operation.
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 校验编号/名称重复问题
        PermResult permResult = IsoDimHelper.checkPropRepeat(dataEntity);
        // A result code of -1 means a repeat was found; its message is shown and the operation is
        // stopped before the sequence number is assigned.
        if (Objects.equals(-1, permResult.getCode())) {
            this.getView().showTipNotification(permResult.getMsg());
            args.setCancel(true);
            return;
        }
        // 自动生成序号
        boolean addNew = !dataEntity.getDataEntityState().getFromDatabase();
        // 新增的时候才自动生成
        if (addNew) {
            // Only records not loaded from the database get a number, one above the current
            // maximum. For example, a maximum of 12 gives 13. Existing records keep theirs.
            Integer maxSeq = IsoDimHelper.getMaxSeq();
            this.getModel().setValue("seqnum", maxSeq + 1);
        }
    }
}
