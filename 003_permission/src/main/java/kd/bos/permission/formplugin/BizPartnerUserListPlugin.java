/*
 * Drives the list of business-partner users shown beside a partner tree. On startup it hides the
 * group buttons and limits the tree to enabled nodes. setFilter narrows the rows to the orgs the
 * current user administers, plus that admin's extra users. Toolbar clicks are checked so that New
 * needs a partner node and Delete skips admin users. A search records the chosen partner id under
 * the page-cache key "bizPartner", and the user-name F7 in the filter panel asks for external
 * users only.
 */
package kd.bos.permission.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BizPartnerUserListPlugin extends AbstractTreeListPlugin {

    /**
     * Records exceptions that beforeItemClick and deleteValidate catch and do not rethrow, so a
     * failed check never blocks the click.
     */
    private static Log logger = LogFactory.getLog(BizPartnerUserListPlugin.class);

    public static final String BTN_NEW = "tblnew";
    public static final String BTN_DEL = "tbldel";
    public static final String PNL_TREEBTNLIST = "flexpanel_treebtn";
    private static final String BTN_NEWGROUP = "btnnew";
    private static final String BTN_EDITGROUP = "btnedit";
    private static final String BTN_DELGROUP = "btndel";
    /**
     * Filter-panel field name that filterContainerSearchClick looks for to pick out the chosen
     * partner id.
     */
    private static final String BIZ_PARTNER_FILEDNAME = "bizpartner.id";

    private static final String KEY_IS_ADMIN = "isadmin";

    private static final String KEY_ENABLE = "enable";

    private static final String YES = "1";

    private static final String PARTNER_ENTITY = "bos_bizpartneruser";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // set group manage operate hidden
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEWGROUP, BTN_EDITGROUP, BTN_DELGROUP});
        // The tree filter list is read, extended and set back, so filters added by the base class
        // stay and the "enable = 1" condition is appended to them.
        ITreeListView treeListView = this.getTreeListView();
        if (treeListView != null) {
            TreeListModel treeModel = (TreeListModel)treeListView.getTreeModel();
            if (treeModel != null) {
                List<QFilter> treeFilter = treeModel.getTreeFilter();

                treeFilter.add(new QFilter(KEY_ENABLE, QCP.equals, YES));
                treeModel.setTreeFilter(treeFilter);
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Long userId = RequestContext.get().getCurrUserId();
        // When the result covers all orgs, the if below is skipped and no row filter is added, so
        // the user sees every row.
        HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
        if (!result.hasAllOrgPerm()) {
            List<Long> orgIds = result.getHasPermOrgs();
            // An admin with no administered orgs gets a filter matching no row, so the list is
            // empty; a user who is no admin is not narrowed here.
            if (CollectionUtils.isEmpty(orgIds)) {
                if (PermissionServiceHelper.isAdminUser(userId)) {
                    e.getQFilters().add(new QFilter("id", QCP.is_null, null));
                }
                return;
            }
            // The rows are limited to the administered orgs. For example, orgs [10, 20] give "org
            // in (10, 20)".
            QFilter orgQFilter = new QFilter("org", QCP.in, orgIds);
            // When the admin also has extra users, for example [5], a "user in (5)" filter is
            // joined to the org filter with or().
            List<Long> extraUserId = PermissionServiceHelper.getAdminExtraUser(userId);
            QFilter userQFilter = null;
            if (!CollectionUtils.isEmpty(extraUserId)) {
                userQFilter = new QFilter("user", QCP.in, extraUserId);
            }
            if (userQFilter != null) {
                orgQFilter.or(userQFilter);
            }
            e.getQFilters().add(orgQFilter);
            return;
        }

    }

    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
    }

    /**
     * 工具栏按钮点击逻辑
     *
     * @param evt Information for the beforeItemClick event
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // For New, the click is cancelled with a two-second tip when the focused tree node is the
        // root id. When the tree control is absent, the click goes on unchecked.
        if (BTN_NEW.equals(evt.getItemKey())) {
            TreeView tv;
            try {
                tv = this.getControl("treeview");
                if (null != tv) {
                    String focusNodeId = tv.getTreeState().getFocusNodeId();
                    // root node of the partner tree
                    if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                        evt.setCancel(true);
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择商务伙伴。", "BizPartnerUserListPlugin_0", SYSTEM_TYPE,
                                new Object[0]),
                            2000);

                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                logger.error(e);
            }
        } else if (BTN_DEL.equals(evt.getItemKey())) {
            // Delete is validated against admin users. Any other toolbar item passes through
            // untouched.
            this.deleteValidate(evt);
        }
    }

    /**
     * 管理员用户不能删除
     *
     * @param evt
     */
    private void deleteValidate(BeforeItemClickEvent evt) {
        // The lookup first tries the admin user of the focused partner node. When the root is
        // focused or that partner has no admin, it tries an admin among the selected rows instead.
        // When neither lookup finds one, deletion proceeds.
        try {
            TreeView tv = this.getControl("treeview");
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            QFilter adminFilter = new QFilter(KEY_IS_ADMIN, QCP.equals, Boolean.TRUE);
            QFilter bizpartnerFilter = new QFilter("bizpartner", QCP.equals, focusNodeId);
            QFilter[] qfilters = {adminFilter, bizpartnerFilter};
            // The root node is no partner, so the selected rows are checked below instead.
            DynamicObject dynamicObject = "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId) ? null
                : BusinessDataServiceHelper.loadSingle(PARTNER_ENTITY, "", qfilters);
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] values = selectedRows.getPrimaryKeyValues();
            if (dynamicObject == null) {
                QFilter[] selectedFilters = {adminFilter, new QFilter("id", QCP.in, values)};
                dynamicObject = BusinessDataServiceHelper.loadSingle(PARTNER_ENTITY, "", selectedFilters);
                if (dynamicObject == null) {
                    return;
                }
            }
            // The admin's primary key is compared with each selected row key. The first match
            // cancels the delete and shows a tip.
            Object pkValue = dynamicObject.getPkValue();
            for (Object object : values) {
                if (pkValue.equals(object)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("管理员用户不能删除。", "BizPartnerUserListPlugin_1",
                            SYSTEM_TYPE, new Object[0]),
                        2000);
                    return;
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 查询面板点击事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the "customfilter" group is read; without it the method returns before calling the
        // base class.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        // The cached partner is removed before each search, so a search that no longer filters by
        // partner leaves no stale id.
        this.getPageCache().remove("bizPartner");
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            // Only the first FieldName and the first Value of an entry are used, and the loop
            // stops at the first partner filter that has a value.
            if (!CollectionUtils.isEmpty(fieldNames) && BIZ_PARTNER_FILEDNAME.equals(fieldNames.get(0))) {

                List<Object> bizPartnerIds = customFiter.get("Value");
                if (!CollectionUtils.isEmpty(bizPartnerIds)) {
                    this.getPageCache().put("bizPartner", String.valueOf(bizPartnerIds.get(0)));
                    break;
                }
            }
        }
        // The base search runs only after the cache is updated.
        super.filterContainerSearchClick(args);
    }

    /**
     * 用户F7查找时过滤外部用户
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // For the user-name F7, a params map is created when none exists, so the two flags always
        // reach the lookup.
        if ("user.name".equals(args.getFieldName())) {
            Map<String, Object> customParams = args.getCustomParams();
            if (customParams == null) {
                customParams = new HashMap<>();
                args.setCustomParams(customParams);
            }
            customParams.put("isOnlyShowExternalUser", Boolean.TRUE);
            customParams.put("externalUserType", "all");
        }
    }
}
