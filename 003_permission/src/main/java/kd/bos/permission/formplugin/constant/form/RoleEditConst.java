/*
 * Deprecated role edit key set extending RoleEditNewConst. Its redeclared fields hide the
 * inherited ones, so here BARITEM_DEL is baritem_delete, not bar_delete, and FIELD_BIZAPP is
 * bizapp, not bizdomain.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 快速新增 ：编辑角色
 */
@Deprecated
public interface RoleEditConst extends RoleEditNewConst {

    // base form
    String SYSTEM_TYPE = "bos-permission-formplugin";

    // base form
    String BARITEM_DEL                  = "baritem_delete";
    String BARITEM_DISABLE              = "baritem_disable";
    String BARITEM_ENABLE               = "baritem_enable";

    // page field
    String FIELD_BIZAPP     = "bizapp";
    String FIELD_TYPE       = "type";


    /**
     * Static interface methods are not inherited, so this exists beside
     * RoleEditNewConst.getINFO_CANT_DEL() under its own resource key.
     */
    static String getINFO_CANT_DEL() {
        return ResManager.loadKDString("当前角色尚未保存，无法删除","RoleEditConst_0","bos-permission-formplugin");
    }
    static String getINFO_DEL_DISABLE() {
        return ResManager.loadKDString("当前角色已禁用，无法删除","RoleEditConst_1","bos-permission-formplugin");
    }
    static String getINFO_SAVEFIRST() {
        return ResManager.loadKDString("请先保存","RoleEditConst_2","bos-permission-formplugin");
    }

}
