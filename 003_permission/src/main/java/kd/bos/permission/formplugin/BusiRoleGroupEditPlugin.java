/*
 * Edits a business-role group in a tree whose dotted long numbers, such as "A.B", encode the path
 * from the root. After binding, it narrows the parent picker so it leaves out the current group
 * and its descendants. Before save it rejects a parent that would make a cycle. After save it
 * reloads the record and rewrites its long number from the parent's long number and its own
 * number. preOpenForm lets only super users or admin users open the form.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class BusiRoleGroupEditPlugin extends AbstractFormPlugin {
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_LONGNUMBER = "longnumber";
    public static final String ENTITY_BUSIROLEGROUP = "perm_busirolegroup";

    @Override
    public void afterBindData(EventObject e) {
        // A new group has no long number yet, so no picker filter is set for it. For "A.B" the
        // filter leaves out "A.B" itself and groups such as "A.B.C".
        String curLongNum = (String)this.getModel().getValue(FIELD_LONGNUMBER);
        if (StringUtils.isNotEmpty(curLongNum)) {
            ParentBasedataEdit parentEdit = (ParentBasedataEdit)this.getControl(FIELD_PARENT);
            parentEdit.setQFilter(new QFilter(FIELD_LONGNUMBER, QCP.not_like, curLongNum + '%'));
        }

        // Clears the changed flag that binding would otherwise leave set on the model.
        getModel().setDataChanged(false);//已经加载
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("save")) {
            String curLongNum = (String)this.getModel().getValue(FIELD_LONGNUMBER);
            DynamicObject parent = (DynamicObject)this.getModel().getValue(FIELD_PARENT);
            if (parent != null) {
                // Example: when the current group is "A.B", a parent of "A.B" or "A.B.C" cancels
                // the save, while a parent of "A" is allowed.
                String parentLongNum = parent.getString("longnumber");
                // Save is cancelled when the chosen parent's long number equals the current
                // group's long number or starts with it followed by a dot.
                if(StringUtils.isNotEmpty(curLongNum)
                    && (parentLongNum.equals(curLongNum) || parentLongNum.startsWith(curLongNum + "."))){
                    args.cancel = true;
                    this.getView().showErrorNotification(ResManager.loadKDString("上级业务角色分组不能是当前分组的下级。",
                        "BusiRoleGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 组合上级长编码与编码并更新longNumber
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (operateKey.equals("save")) {
            // Only the first successfully saved id is handled.
            List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
            if (pkIds != null && !pkIds.isEmpty()) {
                Long pkId = (Long)pkIds.get(0);
                DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_BUSIROLEGROUP,
                    "parent,number,longnumber");
                DynamicObject parentObj = dObj.getDynamicObject("parent");
                String number = dObj.getString("number");
                if (parentObj != null) {
                    Long parentId = parentObj.getLong("id");
                    // A parent with a null or zero id leaves the long number as it was saved.
                    if (parentId != null && parentId != 0L) {
                        DynamicObject qParentObj = QueryServiceHelper.queryOne(ENTITY_BUSIROLEGROUP, "longnumber",
                            new QFilter[] {new QFilter("id", "=", parentId)});
                        // The parent's long number is read fresh from the database. Example:
                        // parent "A" and number "B" give "A.B".
                        String parentLongNum = qParentObj.getString("longnumber");
                        String newLongNum = parentLongNum + "." + number;
                        dObj.set("longnumber", newLongNum);
                        // The second save runs in a required transaction. A failure only marks the
                        // transaction for rollback and is swallowed, so no error reaches the user.
                        try (TXHandle txHandle = TX.required()) {
                            try {
                                SaveServiceHelper.save(new DynamicObject[] {dObj});
                            } catch (Exception ex) {
                                txHandle.markRollback();
                            }
                        }
                    }
                } else {
                    // 没有上级，长编码等于编码
                    dObj.set("longnumber", number);
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            SaveServiceHelper.save(new DynamicObject[] {dObj});
                        } catch (Exception ex) {
                            txHandle.markRollback();
                        }
                    }

                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Long userId = RequestContext.get().getCurrUserId();
        // The form is blocked with a message unless the current user is a super user or an admin
        // user.
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(
                ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "BusiRoleGroupEditPlugin_1", "bos-permission-formplugin", new Object[0]));
        }
    }
}
