/*
 * Tree-list plugin that shows user groups for the standard picked in the "usrgrpstd" combo and
 * filters the list to the clicked group. Changing the standard rebuilds the tree through
 * UserGroupService and clicks the root. A search instead lays the matching groups flat under one
 * root node. The new and delete buttons check the current user's permission on "bos_usrgrp" before
 * the click goes through. buildTreeListFilter turns the clicked node into an id filter, adding
 * descendants when "chkincludechild" is set. No filter is added for the root node, or when the
 * list's bill form inherits from "bos_usergroup_user".
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserGroupTemplateTreePlugin extends AbstractTreeListPlugin {

    /**
     * Fixed id of the synthetic root node; it is shared by tree building, search and the root
     * check in buildTreeListFilter.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String TREE_USERGROUP = "treeview";
    private static final String BTN_SEARCH = "searchap";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";

    public static void setSearchEvent(SearchEnterEvent searchEvent, TreeView tree, Long usrGrpStd) {
        String text = searchEvent.getText();
        // An empty search restores the full tree for the standard rather than searching for every
        // name.
        if (StringUtils.isEmpty(text)) {
            UserGroupService.initTree(tree, ID_ROOTNODE, usrGrpStd);
            return;
        }
        tree.deleteAllNodes();
        // 生成根节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ID_ROOTNODE);
        root.setText(ResManager.loadKDString("全部", "UserGroupTemplateTreePlugin_0",
                "bos-permission-formplugin", new Object[0]));
        tree.addNode(root);
        // The request language is matched against flocaleid, so only names stored in the current
        // language can match.
        String lang = RequestContext.get().getLang().name();
        String sql = "select ugl.fid,ugl.fname from t_sec_usergroup_l ugl  join t_sec_usergroup ug on (ug.fid = ugl.fid)  where ugl.fname like ? and ugl.flocaleid = ? and ug.fusrgrpstdid = ?";
        // The text is wrapped in % for a substring match and passed as a bound parameter, not
        // spliced into the SQL.
        Object[] params = {"%" + text + "%", lang, usrGrpStd};
        DB.query(DBRoute.basedata, sql, params, resultSet -> {
            while (resultSet.next()) {
                String id = resultSet.getString("fid");
                String name = resultSet.getString("fname");
                // Every match is added as a direct child of the root, so search results show no
                // group hierarchy.
                TreeNode treeNode = new TreeNode(ID_ROOTNODE, id, name, false);
                tree.addNode(treeNode);
            }
            // The handler's return value is not used; the nodes are added inside the loop.
            return true;
        });
        tree.expand(ID_ROOTNODE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search userGroupTreeSearch = this.getControl(BTN_SEARCH);
        if (userGroupTreeSearch != null) {
            TreeView tree = this.getControl(TREE_USERGROUP);
            // usrgrpstd is read when a search is entered, so the search uses the standard then
            // selected; it must hold a numeric string at that time.
            userGroupTreeSearch.addEnterListener(enterEvent -> {
                Long usrGrpStd = Long.valueOf((String) getModel().getValue("usrgrpstd"));
                setSearchEvent(enterEvent, tree, usrGrpStd);
            });
        }
        Vector btnNew = getControl(BTN_NEW);
        if (btnNew != null) {
            btnNew.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    // Before a new group is created, the current user must hold the given
                    // permission item on "bos_usrgrp". Otherwise the click is cancelled and the
                    // message names the form caption and the permission item.
                    if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            "83bfebc8000037ac", "bos_usrgrp", "47156aff000000ac")) {
                        evt.setCancel(true);
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                                        "UserGroupTemplateTreePlugin_1", "bos-permission-formplugin",
                                        new Object[0]),
                                FormMetadataCache.getFormConfig("bos_usrgrp")
                                        .getCaption().toString(),
                                PermItemHelper.getPermItemNameById("47156aff000000ac")));

                    }
                }
            });
        }
        Vector btnDel = getControl(BTN_DEL);
        if (btnDel != null) {
            btnDel.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    // Same check as for the new button, but for the delete permission item; a
                    // failure cancels the delete click.
                    if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            "83bfebc8000037ac", "bos_usrgrp", "4715e1f1000000ac")) {
                        evt.setCancel(true);
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                                        "UserGroupTemplateTreePlugin_1", "bos-permission-formplugin",
                                        new Object[0]),
                                FormMetadataCache.getFormConfig("bos_usrgrp")
                                        .getCaption().toString(),
                                PermItemHelper.getPermItemNameById("4715e1f1000000ac")));
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit comboEdit = getControl("usrgrpstd");
        // The standard combo is made mandatory and filled with all standards. It is then given a
        // fixed default id, and the tree is built with the two-argument initTree.
        comboEdit.setMustInput(true);
        comboEdit.setComboItems(UserGroupService.getAllUsrGrpStd());
        getModel().setValue("usrgrpstd", "1404221671421785088");
        TreeView tree = getControl(TREE_USERGROUP);
        UserGroupService.initTree(tree, ID_ROOTNODE);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        TreeView source = (TreeView) e.getSource();
        // The focused node's text, id and parent id are cached as strings; String.valueOf stores
        // "null" for a missing key.
        Map<String, Object> focusNode = source.getTreeState().getFocusNode();
        if (focusNode != null) {
            String curUserGroupName = String.valueOf(focusNode.get("text"));
            this.getView().getPageCache().put("userGroupName", curUserGroupName);
            String focusNodeId = String.valueOf(focusNode.get("id"));
            this.getView().getPageCache().put("focusNodeId", focusNodeId);
            String parentId = String.valueOf(focusNode.get("parentid"));
            // 缓存父节点ID
            this.getView().getPageCache().put("focusNodeParentId", parentId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("chkincludechild".equals(proName)) {// 是否包含下级节点
            TreeView treeView = this.treeListView.getTreeView();
            Map<String, Object> focusMap = treeView.getTreeState().getFocusNode();
            if (focusMap != null) {
                // Replays a click on the focused node so the list refilters with the new
                // include-children setting.
                treeView.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(
                        focusMap.get("id")));
            }
        } else if ("usrgrpstd".equals(proName)) {
            // Takes the new value from the first change set; an empty value leaves the current
            // tree in place.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                TreeView treeView = this.getControl(TREE_USERGROUP);
                UserGroupService.initTree(treeView, ID_ROOTNODE,
                        Long.valueOf(Long.parseLong(newValue)), true);
                // Clicking the root after rebuilding refreshes the list to the root, which
                // buildTreeListFilter leaves unfiltered.
                treeView.treeNodeClick("", ID_ROOTNODE);
            }
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Cancelling the event leaves the list filter to this method, so the only restriction is
        // the QFilter added at the end.
        e.setCancel(true);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object billFormId = formShowParameter.getCustomParam("billFormId");
        // When the list's bill form is "bos_usergroup_user" or an entity inheriting it, no filter
        // is added. The "billFormId" custom parameter is checked first, and the
        // ListShowParameter's bill form id only when that parameter is absent.
        List<String> extEntNumList = FormHelper.getInheritedEntity("bos_usergroup_user", true);
        //扩展实体的基础资料树
        if (billFormId != null) {
            if (extEntNumList.contains(billFormId + "")) {
                return;
            }
        } else if (formShowParameter != null && formShowParameter instanceof ListShowParameter) {
            String billFormId2 = ((ListShowParameter) formShowParameter).getBillFormId();
            if (extEntNumList.contains(billFormId2)) {
                return;
            }
        }
        String nodeIdStr = e.getNodeId().toString();
        // The root node adds no filter, so every group is listed.
        if (ID_ROOTNODE.equals(nodeIdStr)) {
            return;
        }
        // Only the part before the first dash is parsed, so a node id "123-4" filters on group
        // 123.
        long nodeId = Long.parseLong(nodeIdStr.split("-")[0]);
        Set<Long> usrGrpIds = new HashSet<>(10);
        usrGrpIds.add(nodeId);
        // Unboxed directly, so the checkbox value must be non-null when a node is clicked.
        boolean chkincludechild = (Boolean) getModel().getValue(
                "chkincludechild");
        if (chkincludechild) {
            // 根据当前节点获取所有的下级节点
            DynamicObject[] objects = BusinessDataServiceHelper.load(
                    "perm_usrgrp_inh", "parent,children", null);
            usrGrpIds.addAll(UserGroupService.getAllParentOrChildrenGroup(objects,
                    nodeId, 1));
        }
        // The set always holds at least the clicked group, so the filter is never empty.
        e.addQFilter(new QFilter("id", "in", usrGrpIds));
    }
}
