/*
 * Configures a role list before it opens by writing a fixed set of custom parameters into its show
 * parameter. These are string flags set to "true", a dimension key, dialog and edit form names,
 * localized labels and comma-separated id lists. Everything happens in one preOpenForm call and
 * the plugin keeps no state, so the receiving form must read exactly the key strings declared in
 * the constants.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Acts only on the open event; all other list behavior comes unchanged from AbstractListPlugin.
 */
public class DemoRoleListPlugin extends AbstractListPlugin {
    /**
     * Custom-parameter keys. Every value written under them is a string, so a flag is passed as
     * "true" and a list as one comma-joined string such as "1000001,1000002".
     */
    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    private static final String FSP_DIM = "FormShowParam_dimension";
    private static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
    private static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";
    private static final String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    private static final String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    private static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    private static final String FSP_APPNUM = "FormShowParam_appNum";
    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    /**
     * Resource project passed with each key to ResManager.loadKDString, so the localized labels
     * are looked up under this project.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Base handling runs first, and the parameters below are then added to the same show
        // parameter it worked on.
        super.preOpenForm(e);
        // This is the parameter object used to open the form, so values written to it here reach
        // the opened form; the labels are resolved now, in the current request's language.
        FormShowParameter fsp = e.getFormShowParameter();
        // 左侧展示维度信息树
        fsp.setCustomParam(FSP_SHOWFORSPECIAL,"true");
        // 维度信息。
        fsp.setCustomParam(FSP_DIM,"DIM_COUNTRY");
        // 复制到指定用户对话框名字
        fsp.setCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT,"ctry_roleorguser");
        // 复制到指定维度用户对话框名字
        fsp.setCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT,"ctry_roleuserorg");
        // 不可见提示信息。
        fsp.setCustomParam(FORMSHOWPARM_SHOW_UNABLEINFO,"You can't see");
        // 按维度分配显示名
        fsp.setCustomParam(FSP_ITEMNAME_DIM2USER, ResManager.loadKDString("分配国家用户", "DemoRoleListPlugin_0", SYSTEM_TYPE, new Object[0]));
        // 按用户分配显示名
        fsp.setCustomParam(FSP_ITEMNAME_USER2DIM, ResManager.loadKDString("分配用户国家", "DemoRoleListPlugin_1", SYSTEM_TYPE, new Object[0]));
        // 隐藏列表中的应用标识。
        fsp.setCustomParam(FSP_APPNUM,"base,sys");
        // 角色的编辑页面
        fsp.setCustomParam(FSP_ROLE_EDIT_FORMNUM,"ctry_role_edit");
        // 隐藏 复制到指定维度包含下级
        fsp.setCustomParam(FSP_HIDE_CHKINCLUDEALL,"true");
        // 角色类型属性必录
        fsp.setCustomParam(FSP_ROLETYPE_MUSTINPUT,"true");
        // 角色拥有的权限体系名字。
        fsp.setCustomParam(FSP_CTRLTYPE_NAME, ResManager.loadKDString("国家", "DemoRoleListPlugin_2", SYSTEM_TYPE, new Object[0]));
        // 维度组织的示例，可多个组织。
        fsp.setCustomParam(FSP_DIMOBJIDS,"1000001,1000002");
        // 隐藏字段权限页签。
        fsp.setCustomParam(FSP_HIDE_FIELDPERMTAB,"true");
        // 隐藏数据权限页签。
        fsp.setCustomParam(FSP_HIDE_DATAPERMTAB,"true");
    }

}
