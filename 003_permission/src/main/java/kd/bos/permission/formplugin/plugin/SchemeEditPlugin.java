/*
 * Backs the encryption-scheme edit form: it turns away non-administrators before the form opens,
 * fills the algorithm drop-down from SchemeUtil's map of algorithm names to supported lengths, and
 * refills the length drop-down whenever the algorithm changes. When source is "1" (trust mode) the
 * trust_key field is visible and required. Clicking that field opens the perm_trust_key modal with
 * the chosen algorithm and length, and closedCallBack writes the returned string into three model
 * fields. Changing source, or reopening the dialog, clears those fields first. Submit is cancelled
 * while source is "1" and trust_data_key_tag is blank.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SchemeEditPlugin extends AbstractBasePlugIn {
    /**
     * Action id set on the CloseCallBack in click and matched again in closedCallBack, so both
     * places must use this same constant.
     */
    private static final String ACTION_TRUST_KEY = "ActionTrustKey";
    private static final String PERM_TRUST_KEY = "perm_trust_key";
    private static final String OP_SUBMIT = "submit";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Algorithm names, taken as the key set of lenSupport in initialize and turned into the
     * algorithm drop-down in afterBindData.
     */
    private Set<String> transformations;
    /**
     * Maps each algorithm name to its supported lengths; propertyChanged uses the first length as
     * the default value.
     */
    private Map<String, List<Integer>> lenSupport;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断是否管理员
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdminUser) {
            e.setCancelMessage(ResManager.loadKDString("该功能只有管理员才能操作。", "SchemeEditPlugin_0",
                    SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both fields are loaded here, before binding, so afterBindData and propertyChanged can
        // read them.
        this.lenSupport = SchemeUtil.getSupportAlgorithms();
        this.transformations = this.lenSupport.keySet();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit trustKeyEdit = this.getControl("trust_key");
        // Makes clicks on the trust_key text field reach click() below.
        trustKeyEdit.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // String.valueOf turns a null source into "null", which is not "1", so the trust key field
        // starts hidden.
        String source = String.valueOf(this.getModel().getValue("source"));
        setTrustDataKeyStyle(source);
        ComboEdit algorithmEdit = this.getView().getControl("algorithm");
        // Each algorithm becomes one item whose id, value and caption are all its name; an empty
        // set gives an empty drop-down.
        List<ComboItem> comboItems = createAlgorithmComboItems(this.transformations);
        algorithmEdit.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // 当加密算法被修改时，同步修改加密长度字段的下拉框。
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read.
        switch (fieldKey) {
            case "algorithm": {
                String algorithm = String.valueOf(changeSet[0].getNewValue());
                ComboEdit lengthEdit = this.getView().getControl("length");
                // Example: if the map held [128, 256] for the new algorithm, the length drop-down
                // gets "128" and "256" and length is set to "128".
                List<Integer> lengths = this.lenSupport.get(algorithm);
                List<ComboItem> comboItems = createLengthComboItems(lengths);
                // An unknown algorithm, or one with no lengths, gives no items, so the length
                // drop-down and value stay as they were; the guard also makes lengths.get(0) safe.
                if (!comboItems.isEmpty()) {
                    lengthEdit.setComboItems(comboItems);
                    this.getModel().setValue("length", lengths.get(0).toString());
                }
                break;
            }
            case "source": {
                String source = String.valueOf(changeSet[0].getNewValue());
                setTrustDataKeyStyle(source);
                // 加密方式发生变化后，需要清除掉托管相关数据
                cleatTrustDataKeyValue();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), "trust_key")) {
            String algorithm = (String) this.getModel().getValue("algorithm");
            String length = (String) this.getModel().getValue("length");
            // Both values are passed to the dialog, which parses length as an int, so the dialog
            // is not opened until both are set.
            if (StringUtils.isBlank(algorithm) || StringUtils.isBlank(length)) {
                String msg = ResManager.loadKDString("请先设置加密算法及长度。",
                        "SchemeEditPlugin_1", SYSTEM_TYPE, new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // Clearing before opening means that if the dialog is closed without a result, the
            // fields stay empty and submit in trust mode is blocked.
            cleatTrustDataKeyValue();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PERM_TRUST_KEY);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("algorithm", algorithm);
            parameter.setCustomParam("length", length);
            // Routes the dialog's returned data to closedCallBack under ACTION_TRUST_KEY.
            parameter.setCloseCallBack(
                    new CloseCallBack(this, ACTION_TRUST_KEY));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        if (StringUtils.equals(op.getOperateKey(), OP_SUBMIT)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String source = dataEntity.getString("source");
            String trustDataKey = dataEntity.getString("trust_data_key_tag");
            // Only trust mode needs a stored key; other sources pass this check even with an empty
            // tag.
            if (StringUtils.equals(source, "1") && StringUtils.isBlank(trustDataKey)) {
                String msg = ResManager.loadKDString("加密方案启用了托管模式，请填写托管密钥。",
                        "SchemeEditPlugin_2", SYSTEM_TYPE, new Object[0]);
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            // 方案号去除空格
            String number = dataEntity.getString("number");
            // The number is trimmed on the entity and the view refreshed so the saved and shown
            // values match.
            dataEntity.set("number", number.trim());
            this.getView().updateView("number");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, ACTION_TRUST_KEY)) {
            Object returnData = e.getReturnData();
            // Only a non-blank String result is stored; any other return leaves the fields cleared
            // by click().
            if (returnData instanceof String && StringUtils.isNotBlank((String) returnData)) {
                // trust_key only holds a fixed mask for display, trust_data_key holds at most the
                // first 255 characters, and trust_data_key_tag holds the full string that the
                // submit check reads.
                this.getModel().setValue("trust_key", "********");
                this.getModel().setValue("trust_data_key", subString((String) returnData));
                this.getModel().setValue("trust_data_key_tag", returnData);
            }
        }
    }

    /**
     * Sets all three trust fields to null; used when source changes and before the dialog opens.
     */
    private void cleatTrustDataKeyValue() {
        this.getModel().setValue("trust_key", null);
        this.getModel().setValue("trust_data_key", null);
        this.getModel().setValue("trust_data_key_tag", null);
    }

    /**
     * Toggles both the required flag and the visibility of trust_key from the source value, so
     * they always change together.
     */
    private void setTrustDataKeyStyle(String source) {
        // 托管模式下托管密钥字段必填且可见，否则隐藏
        boolean isTrust = StringUtils.equals(source, "1");
        TextEdit edit = getControl("trust_key");
        edit.setMustInput(isTrust);
        this.getView().setVisible(isTrust, "trust_key");
    }

    private List<ComboItem> createAlgorithmComboItems(Set<String> algorithms) {
        if (CollectionUtils.isEmpty(algorithms)) {
            return new ArrayList<>(0);
        }
        List<ComboItem> items = new ArrayList<>(algorithms.size());
        for (String algorithm : algorithms) {
            ComboItem item = new ComboItem();
            item.setId(algorithm);
            item.setValue(algorithm);
            item.setCaption(new LocaleString(algorithm));
            items.add(item);
        }
        return items;
    }

    /**
     * Each length becomes one item with its decimal string as id, value and caption; a null or
     * empty list gives no items.
     */
    private List<ComboItem> createLengthComboItems(List<Integer> lengths) {
        if (CollectionUtils.isEmpty(lengths)) {
            return new ArrayList<>(0);
        }
        List<ComboItem> items = new ArrayList<>(lengths.size());
        for (int length : lengths) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(length));
            item.setValue(String.valueOf(length));
            item.setCaption(new LocaleString(String.valueOf(length)));
            items.add(item);
        }
        return items;
    }

    /**
     * Example: a 300-character value returns its first 255 characters; a value of 255 or fewer is
     * returned unchanged. The value must be non-null.
     */
    private String subString(String value) {
        int length = value.length();
        if (length > 255) {
            return value.substring(0, 255);
        }
        return value;
    }
}
