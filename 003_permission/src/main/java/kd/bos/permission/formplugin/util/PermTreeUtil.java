package kd.bos.permission.formplugin.util;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 功能权限树工具
 */
public class PermTreeUtil {

    /** 遍历、查找整棵功能权限树的递归深度（比权限项层多一层） */
    public static final int RECURSIVE_MAXLEVEL = PermTreeLevel.FIFTH.getIntLevel() + 1;

    private PermTreeUtil() {
    }

    /**
     * Level of a node id "ID#suffix", from the text after the first '#'.
     */
    public static int getTreeNodeLevel(String nodeId) {
        // With no '#' in nodeId, indexOf gives -1, so the whole id goes to findPermTreeLevel. A
        // null nodeId throws NullPointerException.
        return PermTreeLevel.findPermTreeLevel(nodeId.substring(nodeId.indexOf('#') + 1)).getIntLevel();
    }

    /**
     * Deep copy (through JSON), so changes to the copy leave the original tree untouched.
     */
    public static TreeNode copyNewTreeNode(TreeNode treeNode) {
        // Null in, null out. Each call serializes the whole subtree to JSON and back, so the cost
        // grows with the size of the subtree.
        return treeNode == null ? null
                : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(treeNode), TreeNode.class);
    }

    /**
     * The app's menus in menu order, as the platform returns them.
     */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        return BizAppServiceHelp.getAllAppMenusByAppID(appId);
    }
}
