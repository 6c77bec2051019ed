/*
 * Tree half of a user-group tree list, with the tree model built lazily from "bos_usrgrp"
 * metadata. initialize registers this view with the plugin proxy and routes the new, edit and
 * delete buttons to it. It then takes the model; when the model has no root, plugins build one.
 * Root visibility, custom parameters and toolbar setup follow in that order. refreshTreeNode
 * redraws one node and keeps the user's focused node.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

public class UserGroupTreeListView extends AbstractTreeListView implements ClickListener {
	private ListViewPluginProxy pluginProxy;

	public void initialize(IListView view, TreeView treeView) {
		super.initialize(view, treeView);
		// setTreeListView gives the plugins behind the proxy access to this view.
		this.pluginProxy = ((ListViewPluginProxy) view.getService(FormViewPluginProxy.class));
		this.pluginProxy.setTreeListView(this);
		addButtonClickListener(new String[] { "btnnew", "btnedit", "btndel" });
		treeModel = getTreeModel();
		this.root = this.treeModel.getRoot();
		// A model without a root asks the plugins to build one; the node is added to the tree only
		// if a root was produced.
		if (this.root == null) {
			this.pluginProxy.fireInitializeTree();
			this.root = this.treeModel.getRoot();
			if (this.root != null)
				treeView.addNode(this.root);
			this.treeModel.setRoot(this.root);
		}
		if (!this.treeModel.isRootVisable()) {
			treeView.setRootVisible(false);
		}
		this.pluginProxy.fireSetCustomerParam();

		this.pluginProxy.fireInitTreeToolbar();
	}

	private void addButtonClickListener(String... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			// Buttons absent from the view are skipped, so the same view works with any subset of
			// the three.
			Button btn = (Button) this.view.getControl(ctlKey);
			if (btn != null)
				btn.addClickListener(this);
		}
	}

	public void click(EventObject e) {
		// Every clicked button is forwarded to the plugins' tree toolbar handlers.
		this.pluginProxy.fireTreeToolbarClick(e);
	}

	public void refreshTreeNode(String nodeId) {
		TreeNode node = getRoot().getTreeNode(nodeId, 20);
		// An id not found under the root leaves the tree untouched.
		if (node == null) {
			return;
		}
		List<TreeNode> childNodes = node.getChildren();
		if ((childNodes != null) && (childNodes.size() == 0)) {
			node.setChildren(null);
		}
		getTreeView().updateNode(node);
		Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
		// With no focused node, focus moves to the refreshed node; otherwise the previous focus is
		// rebuilt from the focus map and set again.
		if (focusNode == null) {
			getTreeView().focusNode(node);
			return;
		}
		String parentId = (String) focusNode.get("parentid");
		String id = (String) focusNode.get("id");
		String text = (String) focusNode.get("text");
		TreeNode node4Focus = new TreeNode(parentId, id, text);
		getTreeView().focusNode(node4Focus);
	}

	public ITreeModel getTreeModel() {
		// Created once per view, for the page id. The model uses the page cache and the plugin
		// proxy, and a ParentBasedataProp group property is set not to show its tree immediately.
		if (this.treeModel == null) {
			MainEntityType groupType = EntityMetadataCache.getDataEntityType("bos_usrgrp");
			this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
			IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
			((TreeListModel) this.treeModel).setCache(pageCache);

			((TreeListModel) this.treeModel)
					.setPluginProxy((ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));

			GroupProp groupProp = ((TreeListModel) this.treeModel).getGroupProp();
			if ((Object) groupProp instanceof ParentBasedataProp) {
				((ParentBasedataProp) (Object) groupProp).setShowTreeNow(false);
			}
		}
		return this.treeModel;
	}
}
