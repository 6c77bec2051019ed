/*
 * Shared keys and limits for the forms that assign permissions, such as the role and
 * permission-assignment forms: form-show and custom-filter parameter names, page-cache keys,
 * control keys for tabs, trees, toolbars and entries, status and display-mode codes, and operation
 * and callback ids. As interface fields, all of them are implicitly public, static and final, and
 * any type that extends this interface, such as AlterPermConst, sees them unqualified along with
 * CommonConst's. The numeric caps are plain ints, but the ratio threshold is the string 0.50,
 * which a caller must parse (it gives 0.5). The two static getters fetch localized messages from
 * ResManager.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分配权限相关表单(如角色、分配权限)共享的常量
 */
public interface AssignPermConst extends CommonConst{

    /**
     * 用户id参数
     */
    public static final String PARAM_USER_ID="paramUserId";

    /**
     * 分配权限时默认的单次操作最大数量限制
     */
    public static final int MAXCOUNT_ASSIGNPERM=400000;

    /**
     * 角色用户分配时默认的单次操作最大数量限制
     */
    public static final int MAXCOUNT_USERROLE=1000000;
    
    /**
     * 功能权限（功能权限禁用和功能权限设置）分配时对于全权限时默认的单次操作最大数量限制
     */
    public static final int USERDISFUNC_MAX_COUNT=1000000;
    
    /**
     * 功能权限（功能权限禁用和功能权限设置）分配时对于功能权限禁用界面默认组织数量限制
     * 是20个*/
    public static final int USERDISFUNC_ORG_COUNT=20;
    
    /**
     * 功能权限（功能权限禁用和功能权限设置）分配时对于功能权限设置界面默认组织单元下所有权限数量限制
     * 是4万条*/
    public static final int USERDISFUNC_ALLFUN_COUNT=40000;
    
    /**
     * 功能权限（功能权限禁用和功能权限设置）分配时使用的比例阈值
     */
    public static final String USERDISFUNC_DIS_RATE="0.50";

    /**
     * 分配字段查看权限、数据权限表单标识
     */
    public static final String FORM_CHOOSE_FIELD_PAGE="perm_choosefieldpage";
    /**
     * 功能权限, 授权范围 ,字段点击字段,传递类型
     */
    public static final String FORM_PERM_ADD_AUTH_SCOPE="perm_add_auth_scope";
    /**
     * 选择字段页面Key
     * 云列表,(分析云可能有2个, 需要用:分开)
     */
    public static final String FSP_CLOUDNUMS="FormShowParam_cloudNums";
    /**
     * 选择字段页面Key
     * 业务应用编号,必录
     */
    public static final String FSP_APPNUM="FormShowParam_appNum";
    /**
     * 选择字段页面Key
     * 维度对象编码或上下文(上一条分配列表数据的维度值带到字段选择页面)
     * 数据维度值和 ctrlType 一起传递进来,传递到字段选择页面后,过滤维度基础资料字段,以及查询维度特有功能权限,数据权限
     */
    public static final String FSP_DIM="FormShowParam_dimension";
    /**
     * 选择字段页面Key
     * 编辑状态下数据权限维度值(通过左树的焦点节点传递到字段选择页面)
     */
    public static final String FSP_DIM_EDIT="FormShowParam_dimension_edit";
    /**
     * 选择字段页面Key
     * ctrlType
     */
    public static final String FSP_CTRLTYPE_ENT="FormShowParam_CtrlType_EntityNum";
    /**
     * 选择字段页面Key
     * ctrlType name
     */
    public static final String FSP_CTRLTYPE_NAME="FormShowParam_CtrlType_Name";
    /**
     * 选择字段页面Key
     * 维度对象ids, ctrlType mapping写false的标识
     */
    public static final String FSP_DIMOBJIDS="FormShowParam_dimensionObjIds";
    /**
     * 选择字段页面Key
     * 指定上下文参数指定: showAdminOrgViewType=true，表单上边已选分录展示的
     */
    public static final String FSP_SHOWFORSPECIAL="FormShowParam_ShowForSpecialUser";
    /**
     * 选择字段页面Key
     * 维度对应的字段不支持时，界面上显示明细  infomsg
     */
    public static final String FORMSHOWPARM_SHOW_UNABLEINFO="formShowParm_show_unableInfo";
    /**
     * 选择字段页面Key
     * 隐藏字段权限tab
     */
    public static final String FSP_HIDE_FIELDPERMTAB="FormShowParam_Hide_FieldPermTab";
    /**
     * 选择字段页面Key
     * 隐藏数据权限tab
     */
    public static final String FSP_HIDE_DATAPERMTAB="FormShowParam_Hide_DataPermTab";
    
    /**
     * 表单的参数: 
     * 传递这参数, 用户就摆脱平台管理员组织的使用限制
     */
    public static final String FSP_NOADMINCHARGEORGFILTER="NoAdminChargeOrgFilter";
    
    /**
     * 表单参数; 字段查看权限，维度无法创建，是否弹框
     * showDialog(弹框), annotation(不弹框,界面注释显示)
     */
    public static final String FSP_CURDIMNULLSHOW = "FormShowParam_curDimNullShow";

    /**
     * 表单CustomFilter
     * 通过组织过滤用户
     * @deprecated 使用CUSTOMFILTER_DIMOBJIDS
     */
    @Deprecated
    public static final String CUSTOMFILTER_ORGIDS="CustomFilter_OrgIds";
    
    /**
     * 表单CustomFilter
     * 通过维度对象过滤用户和模型维度
     */
    public static final String CUSTOMFILTER_DIMOBJIDS="CustomFilter_DimObjIds";

    /**
    * 表单CustomFilter
    * 用户id过滤
    */
    public static final String CUSTOMFILTER_USERIDS="CustomFilter_UserIds";
    
    /**
    * 表单CustomFilter
    * 角色id过滤
    */
    public static final String CUSTOMFILTER_ROLEIDS="CustomFilter_RoleIds";
    
    /**
     * 表单CustomQFilter
     * 通过维度Ids过滤
     */
    public static final String CUSTOM_QFILTER_DIMOBJ="CustomQFilter_DimObjIds";
    /**
    * 表单CustomQFilter
    * 用户id过滤
    */
    public static final String CUSTOM_QFILTER_USER="CustomQFilter_UserIds";
    
    /**
    * 表单CustomQFilter
    * 角色id过滤
    */
    public static final String CUSTOM_QFILTER_ROLE="CustomQFilter_RoleIds";
    
    /**
    * 表单CustomQFilter
    * 功能权限package Ids
    */
    public static final String CUSTOM_QFILTER_FPS="CustomQFilter_Fps";
    
    /**
     * dim 设置角色对应的控制类型
     */
    public static final String FSP_FILTERROLETYPE="FormShowParam_FilterRoleType";
    /**
     * 上下文：是否仅仅显示平台管理员维护的组织和该组织下的用户
     */
    public static final String CUSTPARAM_SHOWADMINORGVIEWTYPE="showAdminOrgViewType";

    /**
     * 上下文：是否是该平台管理员维护的组织
     */
    public static final String CUSTPARAM_ADMINCHARGEORG="isOrgBaseAdmin";
    /**
     * 上下文：是否查看外部用户页面
     */
    public static final String CUSTPARAM_EXTERNALUSERTYPE="externalUserType";

    /**
     *  分配权限相关表单(如角色、分配权限)主Tab页面标识
     */
    public static final String TAB_PERM="tabap";

    /**
     * 分配权限界面回话内功能全开或全关确认页面回调标识
     */
    public static final String CALLBACKID_UPDATE_CHECK="continue_close";


    /** ############# 标识界面设置是否进行过相关类型过权限的设置  ############# */
    public static final String HASSET_FIELDPERM="fieldshowsetup";
    /**
     * Has-set flag keys; of the three, only the data-rule one carries a show_ prefix
     * (fieldshowsetup, datashowsetup, show_datarulesetup).
     */
    public static final String HASSET_DATAPERM="datashowsetup";
    public static final String HASSET_DATARULE="show_datarulesetup";

    /**记录是否进行过某类权限或规则的设置*/
    public static final String PGCACHE_HASSET_FIELDPERM="pageCache_hasSetFieldPerm";
    /**
     * Page-cache key for data permissions, paired with PGCACHE_HASSET_FIELDPERM above.
     */
    public static final String PGCACHE_HASSET_DATAPERM="pageCache_hasSetDataPerm";
    /**
     * Its value ends in EntKeys rather than Perm, so it is a separate entry from the two has-set
     * keys above it.
     */
    public static final String PGCACHE_DATARULE_HASSET_ENTKEYS="pageCache_DataRule_hasSetEntKeys";

    /**
     * Page-cache key tied to the chkincludeall check box.
     */
    public static final String PGCACHE_CHKBX_INCLUDEALL="pageCache_chkincludeall";
    /**临时记录删除的字段查看权限(仅在TreeItem节点上操作使用)*/
    public static final String PGCACHE_TEMP_DELFIELD="pageCache_temp_delField";

    /** ############# 标识一些权限管理员相关信息的变量标识  ############# */
    public static final String PGCACHE_ADMINCHARGEAPP="pageCache_adminChargeApp";

    /**
     * Paired with PGCACHE_ADMINCHARGEAPP under the administrator-information heading above.
     */
    public static final String PGCACHE_ADMINSYSPERM="pageCache_adminSysPerm";

    /** ############# 标识控件  ############# */
    public static final String TABPAGE_FUNCPERM="tabpage_roleperm";
    /**
     * Tab page keys for field, data and data-rule permissions; beside them, TABPAGE_FUNCPERM has
     * the value tabpage_roleperm, which does not follow its constant name.
     */
    public static final String TABPAGE_FIELDPERM="tabpage_fieldperm";
    public static final String TABPAGE_DATAPERM="tabpage_dataperm";
    public static final String TABPAGE_DATARULES="tabpage_datarules";


    /**功能权限TAB左树(所有功能权限)*/
    public static final String TREE_ALLFUNPERM = "tree_allfunctionperm";
    /**功能权限设置TAB 右树(已经分配的功能权限)*/
    public static final String TREE_FUNCPERM = "tree_funcperm";
    /**字段权限TAB 左树*/
    public static final String TREE_FIELDPERM = "tree_fieldperm";
    /**数据权限TAB 左树*/
    public static final String TREE_DATAPERM = "tree_dataperm";
    /**数据规则TAB 左树*/
    public static final String TREE_DATARULE="tree_datarule";

    /**
     * The value tree_disfunperm is spelled without the c that tree_funcperm has, so the two are
     * easy to confuse when matching control keys.
     */
    public static final String TREE_DISFUNCPERM = "tree_disfunperm";
    /**数据权限规则过滤条件记录*/
    public static final String FILTERGRID_DATAPERM="filtergrid_dataperm";

    /**字段查看列表*/
    public static final String LIST_FIELDPERM="list_fieldperm";

    /**工具条*/
    public static final String TOOLBAR_MAIN="tbmain";
    /**
     * Field-permission toolbar key; TOOLBAR_MAIN above reuses tbmain, the same value as
     * AdminGroupConst.TBMAIN.
     */
    public static final String TOOLBAR_FIELDPERM="toolbar_fieldperm";

    /**字段查看 工具条*/
    /**保存*/
    public static final String BARITEM_SAVE="baritem_save";
    /**关闭*/
    public static final String BARITEM_CLOSE="baritem_close";
    /**选择字段*/
    public static final String BARITEM_CHOOSE_FIELD="baritem_choosefield";
    /**删除字段*/
    public static final String BARITEM_DELETE_FIELD="baritem_deletefield";
    /**数据权限  左树按钮*/
    public static final String BTN_ADDNODE="btn_addnode";
    /**
     * Delete counterpart of BTN_ADDNODE for the data-permission left tree.
     */
    public static final String BTN_DELNODE="btn_delnode";
    /**添加维度按钮 */
    public static final String BARITEM_DIM_ADD="baritem_dim_add";

    /**字段查看权限暂存的PageCache标识*/
    public static final String PAGECACHE_FIELDPERM="fieldPermCache";
    /**数据过滤条件暂存的PageCache标识*/
    public static final String PAGECACHE_DATAPERM="dataPermCache";
    /**数据规则暂存的PageCache标识*/
    public static final String PAGECACHE_DATARULE="dataRuleCache";

    /**功能权限检查需要用此记录动态表下条数据*/
    public static final String PAGECACHE_CLOUDSEQ="pgcache_cloudseq";

    /**
     * Its value differs from PARAM_USER_ID's paramUserId, so the two keys reach separate entries.
     */
    public static final String PGKEY_TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";

    /**
     * Mixed-case value pgcache_EntityCtrlDim, matched case-sensitively.
     */
    public static final String PAGECACHE_CTRL_DIM = "pgcache_EntityCtrlDim";

    /**PageCache中标记上一点击的组织节点(分支节点)*/
    public static final String PAGECACHE_DATAPERM_PREVIOUS_FOCUSNODE="pagecache_dataperm_previous_focusNode";

    /**PageCache中标记上一点击的组织节点（叶子节点）*/
    public static final String PAGECACHE_DATAPERM_PREVIOUS_ORGID="pagecache_dataperm_previous_orgId";


    /**数据权限状态*/
    public static final String DATAPERM_STATUS_NONE = "0";

    /**
     * The status codes are the one-character strings 0 to 3 (none, insert, delete, update). They
     * are compared as text, so the number 1 would not equal DATAPERM_STATUS_INSERT.
     */
    public static final String DATAPERM_STATUS_INSERT = "1";

    public static final String DATAPERM_STATUS_DELETE = "2";

    public static final String DATAPERM_STATUS_UPDATE = "3";

    /**字段查看权限设置模式（勾选后只显示已分配字段）*/
    public static final String TREESTYLE_FILEDPERM = "treestyle_fieldperm";

    /**数据规则设置模式（勾选后只显示已分配数据权限规则）*/
    public static final String TREESTYLE_DATARULE="treestyle_datarule";

    /**数据权限设置模式（勾选后只显示已分配数据权限）*/
    public static final String TREESTYLE_DATAPERM = "treestyle_dataperm";

    /** ############# 其它常量  ############# */

    /**勾选框 显示方式取全部*/

    public static final String TREESTYLE_VALUE_ALL="1";

    /**
     * TREESTYLE_VALUE_ALL is 1 and this is 2. The field, data-rule and data-permission variants
     * below also use 2, while the function-permission variant uses 3, so a check against 2 cannot
     * tell the first three apart.
     */
    public static final String TREESTYLE_VALUE_ASSIGNED="2";

    /**
     * 查看权限 显示方式 部分字段已分配
     */
    public static final String TREESTYLE_VALUE_ASSIGNED_FIELDPERM="2";

    /**
     * 数据规则 显示方式 部分字段已分配
     */
    public static final String TREESTYLE_VALUE_ASSIGNED_DATARULE = "2";

    /**
     * 数据权限 显示方式 部分字段已分配
     */
    public static final String TREESTYLE_VALUE_ASSIGNED_DATAPERM = "2";

    /**
     * 菜单权限、单据权限、列表权限 显示方式 部分权限已分配
     * 分配权限相关表单(如角色、分配权限)对于菜单权限、单据权限、列表权限中的勾选框params属性
     */
    public static final String TREESTYLE_VALUE_ASSIGNED_FUNCPERM="3";

    /**数据们改变标识*/
    public static final String FIELD_DATACHANGED = "datachangeflag";

    /**编辑界面中 Op - 删除组织*/
    public static final String OP_DELORG = "deleteentry";

    /**
     * Save operation key, next to OP_DELORG, whose value deleteentry is a generic entry-delete
     * key.
     */
    public static final String OP_SAVE = "save";

    /**
     * Callback id for the data-rule bdPropKey flow; the same string has to be used where the
     * callback is raised and where it is handled.
     */
    public static final String CALLBACKID_DATARULE_BDPROPKEY="CallBackId_bdPropKey";

    /**
     * Close-callback id for the add-dimension form; it has to equal the action id checked when
     * that child form closes.
     */
    public static final String CLOSECALLBACK_ADDDIM="closeCallBack_addDim";


    /**由于分配维度界面废弃添加页面的按钮,为方便分配方案的添加,而替换的 H5组件加载页面,其页面标识类型
     * 利用Form.setResult返回到父窗体e.getResult().getTaskId() == "task_closeCallback";
     **/
    public static final String TASK_CLOSE_CALLBACK="task_closeCallback";

    public static final String DIM_TYPE = "dimtype";

    public static final String TAB_DIM = "dimtab";

    public static final String SHOW_NUM = "shownum";

    public static final String INCLUDE_SUB_ORG="includesuborg";

    /**
     * Same value, datachangeflag, as FIELD_DATACHANGED above, so either constant reaches the same
     * field.
     */
    public static final String FIELD_DATA_CHANGE="datachangeflag";

    /**
     * The setup keys fieldpermsetup, datapermsetup and datarulesetup differ from the has-set keys
     * fieldshowsetup, datashowsetup and show_datarulesetup, so the two groups name different
     * entries.
     */
    public static final String SETUP_FIELDPERM="fieldpermsetup";

    public static final String SETUP_DATAPERM="datapermsetup";

    public static final String SETUP_DATARULE="datarulesetup";

    /**
     * Entry keys for dimensions and data rules; BDDATARULE_ENTRY below is a third, separate entry.
     */
    public static final String DIM_ENTRY="dim_entry";

    public static final String DATARULE_ENTRY="datarule_entry";

    /**分配业务数据权限规则维度对应的数据权限规则实体（非表单实体以读取access下bdPropKey相关数据）
     * 同时作为业务规则根据BdDataRuleTreeList标识树的设置模式*/
    public static final String BDDATARULE_ENTRY="bddatarule_entry";

    /**使用Tab页面，增加此字段应对功能指引JS插件的规则匹配*/
    public static final String TAB_PERM_FUNCPERM="tab_perm_funcperm";
    /**
     * These mirror TAB_PERM_FUNCPERM for field, data and data-rule permissions; each value is its
     * constant name in lower case.
     */
    public static final String TAB_PERM_FIELDPERM="tab_perm_fieldperm";
    public static final String TAB_PERM_DATAPERM="tab_perm_dataperm";
    public static final String TAB_PERM_DATARULE="tab_perm_datarule";

    /** 作为查看权限视图和数据权限视图切换显示和隐藏字段 */
    public static final String TREE_VIEW="treeview";
    /** 作为查看权限视图和数据权限视图切换显示和隐藏字段 */
    public static final String CTRL_SEARCH="searchap";

    /** 选择字段按钮事件  */
    public static final String OP_CHOOSEFIELD="donothing_choosefield";
    /** 删除字段按钮事件  */
    public static final String OP_DELETE_FIELDPERMENTRY="deleteentry_fieldperm";

    /**
     * Page-cache key whose value, lastClickFieldPermNode, has no cache prefix.
     */
    public static final String PGCACHE_LASTCLICK_FIELDPERM_NODE="lastClickFieldPermNode";

    /**
     * Custom-parameter keys for an entity number and an app id; both values share the
     * formShowCustomParam_ prefix.
     */
    public static final String FSP_CUSTPARAM_ENTITYNUM="formShowCustomParam_entityNum";
    public static final String FSP_CUSTPARAM_APPID="formShowCustomParam_appId";


    /**
     * Heads the fps group: the entry entity, its fps field, the deleteentry and newentry
     * operations, a change flag, page-cache keys and a close callback. The sensitive group further
     * down repeats this pattern.
     */
    public static final String ENTRYENTITY_FPS = "entryentity_fps";

    public static final String ENTRYPROP_FPS = "fps";

    public static final String OP_DELENTRY_FPS = "deleteentry_fps";

    public static final String OP_NEWENTRY_FPS = "newentry_fps";

    /**
     * Some fps cache keys use the constant name itself as the value, upper case included, while
     * PGCACHE_DELFPS and PGCACHE_FPS use lower-case prefixes; each string is looked up exactly as
     * written.
     */
    public static final String PGCACHE_FPS_STR = "PGCACHE_FPS_STR";

    public static final String FPS_CHANGE = "fps_change";

    public static final String PGCACHE_MAYCHANGE_FPS_STR= "PGCACHE_MAYCHANGE_FPS_STR";

    public static final String PGCACHE_DELFPS = "pageCache_temp_delFps";

    /**
     * Close-callback id for the fps add form; it has to equal the action id checked when that form
     * closes.
     */
    public static final String CLOSECALLBACK_ADDFPS = "CLOSECALLBACK_ADDFPS";

    public static final String PGCACHE_FPS = "pgcache_fps";


    /**
     * Sensitive twin of ENTRYENTITY_FPS. Each key in this group is its fps twin with _sensitive or
     * _SENSITIVE added, for example fps becomes fps_sensitive, except pgcache_fpssensitive, which
     * has no underscore before sensitive.
     */
    public static final String ENTRYENTITY_FPS_SENSITIVE = "entryentity_fps_sensitive";

    public static final String ENTRYPROP_FPS_SENSITIVE = "fps_sensitive";

    public static final String OP_DELENTRY_FPS_SENSITIVE = "deleteentry_fps_sensitive";

    public static final String OP_NEWENTRY_FPS_SENSITIVE = "newentry_fps_sensitive";

    public static final String PGCACHE_FPS_SENSITIVE_STR = "PGCACHE_FPS_SENSITIVE_STR";

    public static final String FPS_SENSITIVE_CHANGE = "fps_sensitive_change";

    public static final String PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR= "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";

    public static final String PGCACHE_DELFPS_SENSITIVE= "pageCache_temp_delFps_sensitive";

    public static final String CLOSECALLBACK_ADDFPS_SENSITIVE = "CLOSECALLBACK_ADDFPS_SENSITIVE";

    public static final String PGCACHE_FPSSENSITIVE = "pgcache_fpssensitive";

    /**
     * Field-permission detail entry and its columns; every column key below begins with
     * fieldperm_.
     */
    public static final String FIELDPERM_ENTRY="fieldperm_entry";
    public static final String ENTRYFIELD_ENTRYID="fieldperm_entryid";
    public static final String ENTRYFIELD_FIELDNUM="fieldperm_fieldnum";
    public static final String ENTRYFIELD_FIELDNAME="fieldperm_fieldname";
    public static final String ENTRYFIELD_ROWCONDITION="fieldperm_rowcondition";
    public static final String ENTRYFIELD_NOT_ALLOW_EDIT="fieldperm_not_allow_edit";
    public static final String ENTRYFIELD_NOT_ALLOW_QUERY="fieldperm_not_allow_query";

    /**
     * Page-cache key for the field-permission detail data.
     */
    public static final String PGCACHE_FIELDPERMDETAIL="pgcache_fieldpermdetail";

    /**
     * A static interface method is not inherited, so callers write
     * AssignPermConst.getINFO_DEL_SUCCESS(); AlterPermConst declares its own version reading
     * AlterPermConst_0 instead of AssignPermConst_0. The empty Object array supplies no format
     * arguments.
     */
    static String getINFO_DEL_SUCCESS() {
        return ResManager.loadKDString("删除成功", "AssignPermConst_0", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Looks up AssignPermConst_1 under the same resource owner; the Chinese string is the default
     * text passed to loadKDString.
     */
    static String getINFO_SEL_LEFTTREEFIRST() {
        return ResManager.loadKDString("请先选择左侧功能权限树的节点", "AssignPermConst_1", "bos-permission-formplugin", new Object[0]);
    }

}
