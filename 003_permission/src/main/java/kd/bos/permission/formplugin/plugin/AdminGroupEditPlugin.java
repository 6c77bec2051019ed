/*
 * Drives the admin-group edit form. Before opening, it counts rows in t_perm_admindomain and, if
 * any exist, flags the form to show the isdomain and domain fields; it then calls
 * PermCommonUtil.showMesIfUserIsNotAdmin. New records take their scheme, type and parent from the
 * opener's custom parameters. The domain fields are then shown, copied from a domain parent, or
 * locked according to the parent's level and the form status. After a successful save it rebuilds
 * the parent view's tree, focuses the saved node and closes, and closing an edit form releases its
 * modify lock.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupEditPlugin extends AbstractFormPlugin
    implements IBillPlugin, preOpenPermFormCheck {
    private static final Log logger =
        LogFactory.getLog(AdminGroupEditPlugin.class);

    public void initialize() {
        super.initialize();
    }

    public void preOpenPermForm(PreOpenFormEventArgs e) {
        // The count query returns a single row, so the loop leaves exist true exactly when at
        // least one domain row exists.
        boolean exist =
            (Boolean)DB.query(DBRoute.permission,
                "SELECT count(0) FROM t_perm_admindomain",
                new ResultSetHandler<Boolean>() {
                    public Boolean handle(ResultSet rs) throws Exception {
                        boolean exist = false;

                        while (rs.next()) {
                            long count = rs.getLong(1);
                            exist = count > 0L;
                        }

                        return exist;
                    }
                });
        if (exist) {
            FormShowParameter formShowParameter = e.getFormShowParameter();
            // setDomain later reads this flag from the same show parameter; the form height is
            // changed only in this case.
            formShowParameter.getCustomParams().put("show_domain", "true");
            formShowParameter.getFormConfig().setHeight(new LocaleString("345"));
        }

    }

    public void afterCreateNewData(EventObject e) {
        // setDefaultValue must run first, because setDomain reads the parent value that it fills
        // in.
        this.setDefaultValue();
        this.setDomain();
    }

    private void setDomain() {
        FormShowParameter formShowParameter =
            this.getView().getFormShowParameter();
        String showDomain =
            (String)formShowParameter.getCustomParams().get("show_domain");
        // No flag means no domain rows existed at open, so both domain fields are hidden.
        if (StringUtils.isEmpty(showDomain)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "isdomain", "domain" });
        } else {
            OperationStatus status = formShowParameter.getStatus();
            DynamicObject parentGroup = (DynamicObject)this.getModel().getValue("parent");
            if (parentGroup != null) {
                boolean parentIsDomain = parentGroup.getBoolean("isdomain");
                // The group takes the parent's isdomain flag and domain id whenever the parent is
                // a domain.
                if (parentIsDomain) {
                    Long domainId = parentGroup.getLong("domain.id");
                    this.getModel().setValue("isdomain", parentIsDomain);
                    this.getModel().setValue("domain", domainId);
                }

                Long parentLevel = parentGroup.getLong("level");
                // Under a level-1 parent only domain is locked, so isdomain can still be toggled;
                // under a deeper parent, such as level 2, both fields are locked.
                if (parentLevel != 1L) {
                    this.getView().setEnable(Boolean.FALSE, new String[] { "isdomain", "domain" });
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[] { "domain" });
                }
            }

            // In edit status both fields are locked, whatever the parent is.
            if (OperationStatus.EDIT.equals(status)) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "isdomain", "domain" });
            }
        }

    }

    private void setDefaultValue() {
        FormShowParameter formShowParameter =
            this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Long originAdminScheme = (Long)model.getValue("adminscheme");
        Integer originAdminType = (Integer)model.getValue("admintype");
        Object originParent = model.getValue("parent");
        // Fields that already hold a value are kept. Empty ones need the matching custom parameter
        // as a numeric string, since Long.parseLong throws NumberFormatException otherwise.
        if (originAdminScheme == null) {
            Long adminScheme = Long.parseLong((String)formShowParameter.getCustomParam("adminScheme"));
            model.setValue("adminscheme", adminScheme);
        }

        if (originAdminType == null) {
            Long adminType = Long.parseLong((String)formShowParameter.getCustomParam("adminType"));
            model.setValue("admintype", adminType);
        }

        if (originParent == null) {
            Long parent = Long.parseLong((String)formShowParameter.getCustomParam("focusNodeToBeParent"));
            model.setValue("parent", parent);
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IFormView parentView = this.getView().getParentView();
        // Only save is handled; other operations pass through.
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                List<Object> successPkIds =
                    e.getOperationResult().getSuccessPkIds();
                // Without a parent view or saved ids, a successful save shows nothing and the form
                // stays open.
                if (parentView != null
                    && !CollectionUtils.isEmpty(successPkIds)) {
                    // Only the first saved id is used to locate the node to focus.
                    DynamicObject updateGroup =
                        (DynamicObject)BusinessDataServiceHelper.loadSingle(successPkIds.get(0),
                            "perm_admingroup", "id,parent,level");
                    parentView.showSuccessNotification(ResManager.loadKDString("管理员组保存成功。",
                        "AdminGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    TreeView treeview = (TreeView)parentView.getControl("treeview");

                    try {
                        AdminGroupService.initAdminGroupTree(treeview, parentView.getPageCache());
                    } catch (Exception ex) {
                        // If the tree cannot be rebuilt, the error is shown and logged and the
                        // form stays open.
                        parentView.showErrorNotification(ex.getMessage());
                        logger.error("[AdminGroupEditPlugin]重新加载管理员组树异常：", ex);
                        return;
                    }

                    long level = updateGroup.getLong("level");
                    Long id = updateGroup.getLong("id");
                    Long parentId = updateGroup.getLong("parent.id");
                    TreeNode node = new TreeNode();
                    // Tree node ids take the form "id_level": group 100 at level 3 with parent 50
                    // gives node "100_3" under "50_2". Level-1 groups hang under the fixed root
                    // id.
                    node.setId(id + "_" + level);
                    if (level == 1L) {
                        node.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
                        treeview.focusNode(node);
                        treeview.treeNodeClick("8609760E-EF83-4775-A9FF-CCDEC7C0B689",
                            node.getId());
                    } else {
                        node.setParentid(parentId + "_" + (level - 1L));
                        treeview.focusNode(node);
                        treeview.treeNodeClick(parentId + "_" + (level - 1L),
                            node.getId());
                    }

                    // Parent view changes are pushed first; clearing the changed flag then lets
                    // close proceed without treating the saved data as modified.
                    this.getView().sendFormAction(parentView);
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
            } else {
                (parentView != null ? parentView : this.getView())
                    .showErrorNotification(e.getOperationResult().getMessage());
            }
        }

    }

    public void afterLoadData(EventObject e) {
        // The number of a loaded group cannot be edited.
        this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
        this.setDomain();
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.preOpenPermForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    public void beforeClosed(BeforeClosedEvent e) {
        Object id = this.getModel().getValue("id");
        if (id != null) {
            String adminGroupId = String.valueOf(id);
            OperationStatus status =
                this.getView().getFormShowParameter().getStatus();
            // The modify mutex on this group id is released only in edit status; new and view
            // forms skip it.
            if (OperationStatus.EDIT.equals(status)) {
                MutexHelper.release("perm_admingroup", "modify",
                    adminGroupId);
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("isdomain".equals(propName)) {
            boolean isDomain = (Boolean)e.getChangeSet()[0].getNewValue();
            if (isDomain) {
                this.getView().setEnable(Boolean.TRUE, new String[] { "domain" });
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[] { "domain" });
                // Unchecking also clears domain, so a non-domain group keeps no domain value.
                this.getModel().setValue("domain", null);
            }
        }

    }
}
