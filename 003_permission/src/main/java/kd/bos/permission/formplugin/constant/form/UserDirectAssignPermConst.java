/*
 * Keys for the user direct permission assignment form: the user parameter, buttons, the org and
 * field-permission lists, org entry fields, entry operations and data rule entries, page cache
 * keys, tabs and a search box. These are added to the keys inherited from AssignPermConst. Its
 * data rule entry, tab and operation keys carry the same values as the same-named RoleEditNewConst
 * keys.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * @description 用户直接授权页面
 */
public interface UserDirectAssignPermConst extends AssignPermConst{

    // 入参用户ID
    String PARAM_USER_ID = "paramUserId";

    /*工具条*/

    // 设置用的组织按钮标识
    String BTN_ASSGIN_PERM = "btn_assgin_perm";

    //删除分配组织按钮标识
    String BTN_DISABLE_PERM = "btn_disable_perm";

    // 维度实体
    String ENTITY_ORG = "bos_org";

    /*面板控件识别*/
    // 基础面板控件识别

    // 人员识别
    String FIELD_USER = "user";

    // 组织识别
    String FIELD_ORG = "orgf7";

    // 列表识别
    String LIST_ORG = "orglist";
    /**
     * orglist, and orgf7 in FIELD_ORG, are the same values RoleAssignUserEditConst uses for its
     * org list and org F7 field.
     */
    String LIST_FIELDPERM = "list_fieldperm";

    // 附加面板识别
    String TOOLBAR_ORG = "toolbar_org";

    // 转单时缓存识别
    String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";

    // 工具条控件识别
    String BARITEM_CHOOSE_ORG = "choose_org";

    String BARITEM_DELETE_ORG = "delete_org";

    /*ENTRY字段定义*/
    // 用户权限识别
    String ENTRYFIELD_USERPERM_ID = "userperm_id";

    // 组织ID识别
    String ENTRYFIELD_ORG_ID = "org_id";

    // 组织编号识别
    String ENTRYFIELD_ORG_NUMBER = "org_number";

    // 组织名称识别
    String ENTRYFIELD_ORG_NAME = "org_name";

    // 包含子组织标识
    String ENTRYFIELD_ORG_INCLUDE_SUB_ORG = "org_include_sub_org";

    // 权限维度编号
    String ENTRYFIELD_DIM_NUM = "dim_num";

    // 权限维度名称
    String ENTRYFIELD_DIM_NAME = "dim_name";

    // 对应维度类型实体编码
    String ENTRYFIELD_DIM_ENTITYNUM = "dimentitynum";

    /*Entry操作字段定义*/
    // 操作列表字段识别
    String OP_DELFIELD = "deletefieldentry";

    // Entry参数key常量
    String ENTRYPROP_PERMITEM = "permitem";

    String ENTRYPROP_DATARULE = "datarule";

    String ENTRYPROP_BASEDATATYPE = "basedatatype";

    String ENTRYENT_DATARULE = "entryentity_datarule";
    /**
     * Data rule and base data rule entries have separate entry keys, and separate newentry_ and
     * deleteentry_ operations below act on them.
     */
    String ENTRYENT_BDDATARULE = "entryentity_bddatarule";

    String ENTRYPROP_BDPROPKEY = "bdpropkey";

    String ENTRYPROP_BDPROPNAME = "bdpropname";

    String ENTRYPROP_BDENTITY = "bdentity";

    String ENTRYPROP_BDDATARULE = "bddatarule";

    // FormShowParameter 参数初始化常量
    String FSP_NOADMINCHARGEORGFILTER = "NoAdminChargeOrgFilter";

    //PageCache常量
    String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";//拉取权限项数据，在pageCache中标记已拉取。
    String PGCACHE_TEMPREMOVE_ALLFUNCTREE= "PGCache_TempRemove_AllFuncPermTree";//临时移除，在保存时即可下达于后台。
    String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_dataChanged";//自定义数据改变
    /**
     * Shared with RoleAssignUserEditConst and UserAssignRoleConst under the same value.
     */
    String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";

    //数据规则拉取方式初始化缓存
    String PGCACHE_HASINIT_DATARULETREE = "PGCache_hasInitialDataruleTree";// 拉取对应维度下的所有数据规则，本地缓存
    String PGCACHE_DATARULE_DELETEDIMOBJID  = "PGCache_dataRuleCache_deleteDimObjId"; // 缓存存储移除维度数据

    /**
     * Four tab keys, each tab_perm_ plus funcperm, fieldperm, dataperm or datarules.
     */
    String TAB_PERM_FUNCPERM = "tab_perm_funcperm";
    String TAB_PERM_FIELDPERM = "tab_perm_fieldperm";
    String TAB_PERM_DATAPERM = "tab_perm_dataperm";
    String TAB_PERM_DATARULES = "tab_perm_datarules";


    /**
     * The value is shownum, not a showid string, matching the show-number checkbox keys in
     * RoleEditNewConst and UserAssignRoleConst.
     */
    String CHKBOX_SHOWID = "shownum";

    /**
     *  data rule setting
     */
    // 分录的新增操作ID
    String OP_NEWENTRY_DATARULE     = "newentry_datarule";
    /**
     * newentry_bddatarule is a different key from OP_ADD_BDDATARULE further down, whose value is
     * add_bddatarule.
     */
    String OP_NEWENTRY_BDDATARULE   = "newentry_bddatarule";


    String OP_DELENTRY_DATARULE     = "deleteentry_datarule";
    String OP_DELENTRY_BDDATARULE   = "deleteentry_bddatarule";
    String TABPAGE_DATARULE   = "tabpage_datarule";
    String TABPAGE_BDDATARULE   = "tabpage_bddatarule";

    // 数据规则页签
    String TAB_DATARULE = "tab_datarule";

    // 动态参数按钮
    String OP_ADD_BDDATARULE = "add_bddatarule";

    //搜索框
    String SEARCH_DATARULE = "datarulesearchap";

}
