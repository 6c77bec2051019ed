/*
 * Keys for the user role assignment form: form show parameters, help and toolbar buttons, page
 * cache keys, the org list and two role lists with their entry fields, the permission trees,
 * panels, tabs and delete operations. It extends no interface, so its constants are only those
 * declared here.
 */
package kd.bos.permission.formplugin.constant.form;

public interface UserAssignRoleConst {

    /**
     * Same paramUserId key as the direct and disable-permission assignment interfaces.
     */
    String PARAM_USER_ID = "paramUserId";
    //FormShowParam：表示该form由哪个op打开传过来的参数FormShowParam的key
    String FSP_APPNUM = "FormShowParam_appNum";
    //mainEntity
    String ENTITY_ORG     = "bos_org";

    //基础面板组件识别
    //特殊常量
    String FIELD_USER = "user";
    //帮助按钮
    String HELP_ORG = "help_org";
    String HELP_ROLE = "help_role";
    String HELP_ROLE_BAT = "help_role_batch";

    //主工具条
    String TOOLBAR_MAIN = "toolbarap";
    //主工具条——保存
    String BARITEM_SAVE = "baritem_save";
    //组织工具条
    String TOOLBAR_ORG = "toolbar_org";
    //组织工具条——新增行
    String BARITEM_ORG_ADD = "baritem_org_add";
    //组织工具条——删除行
    String BARITEM_ORG_DELETE = "baritem_org_delete";
    //角色工具条——新增行
    String BARITEM_ROLE_ADD = "baritem_role_add";
    //角色工具条——删除行
    String BARITEM_ROLE_DELETE = "baritem_role_delete";
    //批量角色工具条——新增行
    String BARITEM_ROLE_ADD_BAT = "baritem_role_add_batch";
    //批量角色工具条——删除行
    String BARITEM_ROLE_DELETE_BAT = "baritem_role_delete_batch";

    //权限树相关
    String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";
    /**
     * Lower-case c in datachanged, so this string differs from the pgCache_custom_dataChanged key
     * used by RoleAssignUserEditConst and UserDirectAssignPermConst.
     */
    String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_datachanged";
    String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";


    //主附加面板识别列表识别
    //组织
    String LIST_ORG = "list_org";
    //角色
    String LIST_ROLE = "list_role";
    //批量角色
    String LIST_ROLE_BAT = "list_role_batch";

    //组织列表识别
    String ENTRYFIELD_DIMOBJ_ID = "dim_identity";               //维度标识
    /**
     * org_number, dim_num, dim_name and dimentitynum also appear in UserDirectAssignPermConst with
     * the same values.
     */
    String ENTRYFIELD_ORG_NUMBER = "org_number";                //组织编码
    String ENTRYFIELD_ORG_NAME = "org_name";                    //组织名称
    String ENTRYFIELD_ORG_INCLUDE_SUB = "org_include_sub";      //包含子组织
    String ENTRYFIELD_DIM_NUM = "dim_num";                      //维度编码
    String ENTRYFIELD_DIM_NAME = "dim_name";                    //维度名称
    String ENTRYFIELD_DIM_ENTITYNUM = "dimentitynum";           //维度实体编码

    //角色列表识别
    String ENTRYFIELD_USERROLE_ID = "userrole_id";//用户角色关系标识
    String ENTRYFIELD_ROLE_ID = "role_identity";//角色标识
    String ENTRYFIELD_ROLE_NUMBER = "role_number";//角色编码
    String ENTRYFIELD_ROLE_NAME = "role_name";//角色名称
    String ENTRYFIELD_ROLE_REMARK = "role_remark";//描述
    /**
     * starttime and endtime match RoleAssignUserEditConst.PROP_STARTTIME and PROP_ENDTIME.
     */
    String ENTRYFIELD_ROLE_STARTTIME = "starttime";//开始时间
    String ENTRYFIELD_ROLE_ENDTIME = "endtime";//结束时间

    //批量角色列表识别
    String ENTRYFIELD_USERROLE_ID_BAT = "userrole_id_batch";//用户角色关系标识
    /**
     * Each batch field key is the single-list key plus _batch, so role_number becomes
     * role_number_batch; this lets both role lists sit on one form without their field keys
     * clashing.
     */
    String ENTRYFIELD_ROLE_ID_BAT = "role_identity_batch";//角色标识
    String ENTRYFIELD_ROLE_NUMBER_BAT = "role_number_batch";//角色编码
    String ENTRYFIELD_ROLE_NAME_BAT = "role_name_batch";//角色名称
    String ENTRYFIELD_ROLE_REMARK_BAT = "role_remark_batch";//描述
    String ENTRYFIELD_ROLE_STARTTIME_BAT = "starttime_batch";//开始时间
    String ENTRYFIELD_ROLE_ENDTIME_BAT = "endtime_batch";//结束时间


    String TREE_ALLPERM = "tree_allperm";//所有权限树
    String TREE_DISFUNPERM = "tree_disfunperm";//取消授权权限树

    //按钮识别
    String BTN_ADD_DISABLE = "btn_add_disable";//添加禁用
    String BTN_REMOVE_DISABLE = "btn_remove_disable";//移除禁用

    //主附加面板识别面板识别
    String FLEXPNL_ORG = "flexpanelap2";//组织面板
    /**
     * flexpanelap here, not the flexpanelap4 middle panel of RoleAssignUserEditConst.
     */
    String FLEXPNL_MIDDLE = "flexpanelap";//中间面板

    //复选框识别
    String SHOW_NUM = "shownum";

    //页签识别
    String TAB_ASSIGN = "tab_assign_roleperm";//配置角色授权
    String TABPAGE_ROLE = "tabpage_assign_role";//角色
    String TABPAGE_ROLE_BAT = "tabpage_assign_role_batch";//角色(批量)
    String TABPAGE_DISABLE = "tabpage_disable";//取消授权

    /**
     * continue_close matches RoleEditNewConst.CALLBACKID_UPDATE_CHECK.
     */
    String CALLBACKID_UPDATE_CHECK = "continue_close";
    //操作与plugin中类保持一致
    //删除对应的操作
    String OP_DELROLE = "deleteentry_role";
    /**
     * Delete operations take the form deleteentry_ plus the list's target, e.g.
     * deleteentry_role_batch for the batch role list, unlike the org_deleteentry form in
     * RoleAssignUserEditConst.
     */
    String OP_DELROLE_BAT = "deleteentry_role_batch";
    String OP_DELORG = "deleteentry_org";

}
