// Stand-in for the host platform's AbstractOperate: an operation of a screen: its key, name, entity,
// view and option (the runner's `op KEY` makes one).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    private String operateKey;
    private String operateName;
    private String entityId;
    private IFormView view;
    private final OperateOption option = OperateOption.create();

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public kd.bos.dataentity.entity.LocaleString getOperateName() { return new kd.bos.dataentity.entity.LocaleString(operateName != null ? operateName : operateKey); }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public OperateOption getOption() { return option; }
}
