/*
 * Adds toolbar-item and field keys for the permission-change edit form on top of everything
 * AlterPermConst and AssignPermConst declare.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * 变更权限单据编辑状态才有到常量
 */
@Deprecated
public interface AlterPermEditConst extends AlterPermConst {
  // 删除
  String BARITEM_DEL = "baritem_delete";

  // 禁用
  String BARITEM_DISABLE = "baritem_disable";
  
  // 启用
  String BARITEM_ENABLE = "baritem_enable";



  String FIELD_BIZAPP = "bizapp";

  String FIELD_TYPE = "type";

}
