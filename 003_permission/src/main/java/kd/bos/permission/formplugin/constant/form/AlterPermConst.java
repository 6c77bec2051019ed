/*
 * Two localized messages for the permission-change form, each fetched through ResManager under its
 * own AlterPermConst key, on top of every constant inherited from AssignPermConst.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更权限单据共享的常量
 */
@Deprecated
public interface AlterPermConst extends AssignPermConst {
  /**
   * Static interface methods are not inherited, so this method and
   * AssignPermConst.getINFO_DEL_SUCCESS are separate and read different keys.
   */
  static String getINFO_DEL_SUCCESS()
  {
    return ResManager.loadKDString("删除成功", "AlterPermConst_0", "bos-permission-formplugin", new Object[0]);
  }

  static String getINFO_SEL_LEFTTREEFIRST()
  {
    return ResManager.loadKDString("请先选择左侧功能权限树的节点", "AlterPermConst_1", "bos-permission-formplugin", new Object[0]);
  }
}
