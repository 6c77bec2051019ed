// Stand-in for the host platform's TreeView: keeps the nodes the plug-in added (with checked, focused and
// expanded ids) and its listeners; treeNodeClick / queryTreeNodeChildren fire them as the client would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) { nodes.add(node); }
    public void addNodes(List<TreeNode> list) { nodes.addAll(list); }
    public void deleteAllNodes() { nodes.clear(); treeState.checked.clear(); }
    public void deleteNode(String id) { nodes.removeIf(n -> id.equals(n.getId())); }
    public void deleteNodes(List<String> ids) { nodes.removeIf(n -> ids.contains(n.getId())); }
    public List<TreeNode> getNodes() { return nodes; }
    /** A node changed by the plug-in: the one of the same id is replaced. */
    public void updateNode(TreeNode node) { nodes.replaceAll(n -> node.getId().equals(n.getId()) ? node : n); }
    public void setRootVisible(boolean visible) { state.put("rootVisible", visible); }
    public void expand(String id) { expanded.add(id); }

    public void focusNode(TreeNode node) {
        treeState.focus = node == null ? null : toMap(node);
        if (node != null) {
            treeState.selected.clear();
            treeState.selected.add(treeState.focus);
        }
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            treeState.checked.put(n.getId(), toMap(n));
        }
    }
    public void uncheckNode(String id) { treeState.checked.remove(id); }
    public void uncheckNodes(List<String> ids) { ids.forEach(treeState.checked::remove); }

    public TreeState getTreeState() { return treeState; }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) { listeners.add(listener); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) { listeners.add(listener); }
    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) { listeners.add(listener); }

    /** A click on a node: it becomes the focus, then the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodes, nodeId);
        Map<String, Object> focus = node != null ? toMap(node) : new HashMap<>();
        focus.put("id", nodeId);
        focus.putIfAbsent("parentid", parentId);
        treeState.focus = focus;
        treeState.selected.clear();
        treeState.selected.add(focus);
        fire(TreeNodeClickListener.class, l -> l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId)));
    }

    /** An expanded node: the query listeners add its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expanded.add(nodeId);
        fire(TreeNodeQueryListener.class, l -> l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId)));
    }

    /** The node of that id among the added nodes and their children, or null. */
    public static TreeNode find(List<TreeNode> list, String id) {
        if (list == null) {
            return null;
        }
        for (TreeNode n : list) {
            if (id.equals(n.getId())) {
                return n;
            }
            TreeNode c = find(n.getChildren(), id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static Map<String, Object> toMap(TreeNode n) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", n.getId());
        m.put("parentid", n.getParentid());
        m.put("text", n.getText());
        return m;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TreeView " + key + " focus=" + treeState.getFocusNodeId()
                + " checked=" + treeState.checked.keySet() + " expanded=" + expanded);
        print(sb, nodes, "  ");
        return sb.toString();
    }

    private static void print(StringBuilder sb, List<TreeNode> list, String indent) {
        if (list != null) {
            for (TreeNode n : list) {
                sb.append('\n').append(indent).append(n.getId()).append(' ').append(n.getText());
                print(sb, n.getChildren(), indent + "  ");
            }
        }
    }

    /** Focused, selected and checked nodes as the client would report them (maps with id, parentid, text). */
    public class TreeState {
        private Map<String, Object> focus;
        private final List<Map<String, Object>> selected = new ArrayList<>();
        private final Map<String, Map<String, Object>> checked = new java.util.LinkedHashMap<>();

        public String getKey() { return key; }
        public Map<String, Object> getFocusNode() { return focus; }
        public String getFocusNodeId() { return focus == null ? null : (String) focus.get("id"); }
        public List<Map<String, Object>> getSelectedNodes() { return selected; }
        public List<String> getSelectedNodeId() { List<String> ids = new ArrayList<>(); selected.forEach(m -> ids.add((String) m.get("id"))); return ids; }
        public List<Map<String, Object>> getCheckedNodes() { return new ArrayList<>(checked.values()); }
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked.keySet()); }
    }
}
