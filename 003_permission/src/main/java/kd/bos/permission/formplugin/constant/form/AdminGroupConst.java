/*
 * Collects the string keys and a few numbers shared by the admin-group form plugins: entity
 * identifiers, control keys for toolbars, tabs, trees and buttons, keys for change flags and added
 * or deleted id lists, and page-cache keys holding the original and current data of each scope.
 * Because the class implements CommonConst, every constant CommonConst declares is also reachable
 * through this class. Nothing here holds state. The only behaviour is in the two message getters,
 * which look up localized prompt text through ResManager with SYSTEM_TYPE as the resource owner.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 管理员组共享数据结构，包括常量等。
 */
public class AdminGroupConst implements CommonConst{

    /************************************************** 业务性常量 **************************************************/

    /******************************************** 标识实体相关常量 ********************************************/

    /**多语言资源所属系统*/
    public static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**管理员组*/
    public static final String PERM_ADMINGROUP = "perm_admingroup";
    /**
     * Entity key declared next to PERM_ADMINGROUP; like every entity key in this block, its value
     * starts with perm_.
     */
    public static final String PERM_USERADMINGROUP = "perm_useradmingroup";
    /**
     * Unlike its neighbours, this value separates words with underscores, so any matching must use
     * perm_admin_group_detail exactly as written.
     */
    public static final String PERM_ADMIN_GROUP_DETAIL = "perm_admin_group_detail";
    /**管理员组功能权限实体*/
    public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";
    /**管理员组组织业务单元实体*/
    public static final String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit";
    /**管理员组组织管理单元实体*/
    public static final String PERM_ADMINGROUPORG = "perm_admingrouporg";
    /**管理员组应用范围实体*/
    public static final String PERM_ADMINGROUPAPP = "perm_admingroupapp";
    /**管理员组加人实体*/
    public static final String PERM_ADMINGROUPADDUSER = "perm_admingroupadduser";
    /**管理范围方案实体*/
    public static final String PERM_ADMINSCHEME = "perm_adminscheme";

    /******************************************** 标识控件相关常量 ********************************************/

    public static final String TBMAIN = "tbmain";
    /**
     * Toolbar key separate from TBMAIN; the two strings address different controls.
     */
    public static final String TOOLBARAP = "toolbarap";
    /**
     * The value tabap is the same string as AssignPermConst.TAB_PERM, so both constants reach a
     * control with the same key.
     */
    public static final String TAB_MAIN = "tabap";
    /**应用范围页签*/
    public static final String TABPAGE_APP = "tabpage_app";
    /**组织业务单元*/
    public static final String TABPAGE_BIZUNIT = "tabpage_bizunit";
    /**
     * Tab page for the management-unit scope, which goes with TREE_ADMINORG and the add and delete
     * admin-org buttons below.
     */
    public static final String TABPAGE_ADMINORG = "tabpage_adminorg";
    /**系统树所在tab页*/
    public static final String TABPAGE_SYS = "tabpage_sys";

    /**
     * Candidate-side tree keys; each of these four has a selected-side twin declared below under a
     * TREE_SEL name.
     */
    public static final String TREE_SYS = "systree";
    public static final String TREE_BIZUNIT = "orgtree";
    public static final String TREE_ADMINORG = "adminorgtree";
    public static final String TREE_APP = "apptree";
    /**已选系统树*/
    public static final String TREE_SELSYS = "selectedsystree";
    /**
     * Each selected-side value is its left key with selected in front, for example orgtree becomes
     * selectedorgtree and apptree becomes selectedapptree.
     */
    public static final String TREE_SELBIZUNIT = "selectedorgtree";
    public static final String TREE_SELADMINORG = "selectedadminorgtree";
    public static final String TREE_SELAPP = "selectedapptree";

    /**例外用户*/
    public static final String EXCEPTION_USER = "admin_exception_user";

    /**
     * Add button for function-permission nodes, paired with BTN_DELSYS below.
     */
    public static final String BTN_ADDSYS = "btn_addsys";
    /** 删除功能权限按钮 */
    public static final String BTN_DELSYS = "btn_delsys";
    /** 新增授权范围按钮 */
    public static final String BTN_ADDBIZUNIT = "btn_addorg";
    /** 删除授权范围按钮 */
    public static final String BTN_DELBIZUNIT = "btn_deleteorg";
    /**新增管理范围*/
    public static final String BTN_ADDADMINORG = "btn_addadminorg";
    /**删除管理范围*/
    public static final String BTN_DELADMINORG = "btn_deleteadminorg";
    /**新增应用范围*/
    public static final String BTN_ADDAPP = "btn_addapp";
    /**删除应用范围*/
    public static final String BTN_DELAPP = "btn_delapp";

    /**
     * Save button key; note that the add and delete user button keys below carry no btn_ prefix
     * (add_user, del_user).
     */
    public static final String BTN_SAVE = "btn_save";
    /**新增管理人*/
    public static final String BTN_ADD_USER = "add_user";
    /**删除管理人*/
    public static final String BTN_DEL_USER = "del_user";
    /**管理员字段*/
    public static final String PROP_USER = "user";
    /**管理员分录*/
    public static final String ENTRY_USER = "entryentity";

    /************************************************** 非业务性常量 **************************************************/

    /**
     * 功能权限是否有变更
     */
    public static final String SYS_CHANGE = "sys_change";

    /**
     * 删除的功能权限id
     */
    public static final String SYS_DEL_IDS = "sys_del_ids";

    /**
     * 新增的功能权限id
     */
    public static final String SYS_ADD_IDS = "sys_add_ids";

    /**
     * 组织业务单元是否有变更
     */
    public static final String BIZ_CHANGE = "biz_change";

    /**
     * 删除的组织业务单元id
     */
    public static final String BIZ_DEL_IDS = "biz_del_ids";

    /**
     * 新增的组织业务单元id
     */
    public static final String BIZ_ADD_IDS = "biz_add_ids";
    /**
     * 组织管理单元是否有变更
     */
    public static final String ADMIN_CHANGE = "admin_change";

    /**
     * 删除的组织管理单元id
     */
    public static final String ADMIN_DEL_IDS = "admin_del_ids";

    /**
     * 新增的组织管理单元id
     */
    public static final String ADMIN_ADD_IDS = "admin_add_ids";
    /**
     * 应用范围是否有变更
     */
    public static final String APP_CHANGE = "app_change";

    /**
     * 删除的应用范围
     */
    public static final String APP_DEL_IDS = "app_del_ids";

    /**
     * 新增的应用范围
     */
    public static final String APP_ADD_IDS = "app_add_ids";

    /**
     * 管理人是否有变更
     */
    public static final String EXTRAUSER_CHANGE = "extraUser_change";

    /**
     * 删除管理人
     */
    public static final String USER_DEL_IDS = "user_del_ids";

    /**
     * 新增管理人
     */
    public static final String USER_ADD_IDS = "user_add_ids";

    /**
     * 功能权限左树(可选集)根节点
     */
    public static final String SYS_TREE_LEFT_ROOT = "sysTreeLeftRoot";
    /**
     * 功能权限右树(已选集)根节点
     */
    public static final String SYS_TREE_RIGHT_ROOT = "sysTreeRightRoot";

    /************************************************** 非业务性常量 *************************************************/

    /**
     * 组织业务单元左树根节点
     */
    public static final String ORGTREE_LEFT_ROOTCACHE = "orgTreeLeftRoot";
    /**组织业务单元树左树已经加载的子节点*/
    public static final String ORGTREE_LEFT_NODEIDS_CACHE= "orgTreeLeftNodeIds";
    /**组织业务单元树右树根节点*/
    public static final String ORGTREE_RIGHT_ROOTCACHE = "orgTreeRightRoot";
    /**组织业务单元树右树已经加载的子节点*/
    public static final String ORGTREE_RIGHT_NODEIDS_CACHE= "orgTreeRightNodeIds";

    /**组织管理单元左树根节点*/
    public static final String ADMINORGTREE_LEFT_ROOTCACHE = "AdminOrgTreeLeftRoot";
    /**组织管理单元左树已经加载的子节点*/
    public static final String ADMINORGTREE_LEFT_NODEIDS_CACHE = "AdminOrgTreeLeftNodeIds";
    /**
     * Right-tree counterparts of the two admin-org cache keys above. These values start with an
     * upper-case letter, unlike the orgTree keys, so lookups must match case exactly.
     */
    public static final String ADMINORGTREE_RIGHT_ROOTCACHE = "AdminOrgTreeRightRoot";
    public static final String ADMINORGTREE_RIGHT_NODEIDS_CACHE = "AdminOrgTreeRightNodeIds";

    /**应用树根节点*/
    public static final String APPTREE_ROOTCACHE = "AppTreeRoot";
    /**应用树左树已经加载的子节点*/
    public static final String APPTREE_CHILDNODEIDS_CACHE = "AppTreeNodeIds";
    /**应用树左树已经加载的选中节点*/
    public static final String APPTREE_SELNODEIDS_CACHE="AppTreeSelectedNodeIds";

    /**
     * pageCache 原始功能权限数据
     */
    public static final String PGCACHE_ORIGIN_SYSDATA = "Origin_SysData";

    /**
     * Current-state counterpart of PGCACHE_ORIGIN_SYSDATA; the two keys let the original and
     * current copies sit in the page cache side by side.
     */
    public static final String PGCACHE_CURRENT_SYSDATA = "Current_SysData";

    /**
     * This is a suffix, not a full key: it begins with an underscore, so appending it to some
     * prefix p gives p_BizDatas.
     */
    public static final String PGCACHE_BIZDATA_SUFFIX = "_BizDatas";

    /**
     * This value also ends with _BizDatas, so an endsWith test on PGCACHE_BIZDATA_SUFFIX would
     * match keys built with either suffix.
     */
    public static final String PGCACHE_CURRENT_BIZDATA_SUFFIX = "_current_BizDatas";

    /**
     * Original-data suffix for management units, built the same way as the biz-unit suffix.
     */
    public static final String PGCACHE_ADMINORGDATA_SUFFIX = "_AdminOrgDatas";

    /**
     * Ends with _AdminOrgDatas as well, so the same endsWith overlap applies as with the biz-unit
     * pair.
     */
    public static final String PGCACHE_CURRENT_ADMINORGDATA_SUFFIX = "_current_AdminOrgDatas";


    /**
     * pageCache 管理范围原始已选应用数据
     */
    public static final String PGCACHE_ORIGIN_APPDATA = "Origin_AppData";

    public static final String PGCACHE_CURRENT_APPDATA = "Current_AppData";


    /**
     * pageCache 例外人员
     */
    public static final String PGCACHE_ORIGIN_EXTRAUSER = "Origin_ExtraUser";

    public static final String PGCACHE_CURRENT_EXTRAUSER = "Current_ExtraUser";

    /**
     * Callback id for the confirmation shown before closing; the code that raises the confirmation
     * and the code that handles its answer both need this same string.
     */
    public static final String CONFIRMCALLBACKID_BEFORECLOSE = "beforeCloseConfirm";
    /**
     * 是否有数据变更
     */
    public static final String FLAG_DATACHANGED = "dataChanged";

    /**
     * parentid here and parent in PROP_PARENT are two separate keys, so they are not
     * interchangeable.
     */
    public static final String KEY_PARENTID = "parentid";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_NUMBER = "number";
    public static final String PROP_LONGNUMBER = "longnumber";
    public static final String PROP_APP_ID = "app_id";
    /**
     * Its value is usergroup, which does not follow the constant name PROP_ADMIN_GROUP.
     */
    public static final String PROP_ADMIN_GROUP = "usergroup";
    public static final String PROP_LEVEL = "level";
    public static final String PROP_ID = "id";
    /**
     * Joining ids 12 and 34 with this text gives 12_split_34, and splitting that on it returns 12
     * and 34. The text has no regex metacharacters, so String.split treats it literally, and ids
     * with single underscores stay whole.
     */
    public static final String ID_SPLIT = "_split_";

    /**
     * 组织管理模式，0：多组织管理，1：单组织管理
     */
    public static final int ORG_MANAGE_MODE_SINGLE = 1;
    /**
     * 业务单元树顶级结点
     */
    public static final String TOP_BIZ_TREE="15_super";
    /**
     * 管理单元树顶级结点
     */
    public static final String TOP_ADMIN_TREE = "01_super";

    /**
     * 应用树顶级结点
     */
    public static final String TOP_APP_TREE = "app_super";

    public static final String SEARCH_SUFFIX = "_search";

    /**
     * A single string that holds two space-separated class names.
     */
    public static final String FA_REN = "kdfont kdfont-faren";

    /**
     * The text true; equals against it is case-sensitive, so TRUE or True would not match.
     */
    public static final String VALUE_TRUE = "true";

    /**组织业务单元左树数据源*/
    public final static String BIZ_LEFT_SOURCE = "bizLeftSource";
    /**组织业务单元右树数据源*/
    public final static String BIZ_RIGHT_SOURCE = "bizRightSource";
    /**组织管理单元左树数据源*/
    public final static String ADMIN_LEFT_SOURCE="adminLeftSource";
    /**组织管理单元右树数据源*/
    public final static String ADMIN_RIGHT_SOURCE="adminRightSource";

    /**组织业务单元左树法人*/
    public static final String BIZ_LEFT_SHOW_CORPORATE = "bizleftshowcorporate";

    /**组织管理单元左树法人*/
    public static final String ADMIN_LEFT_SHOW_CORPORATE = "adminleftshowcorporate";



    /**组织业务单元树是否已经加载标识*/
    public static final String TREE_BIZUNIT_LOADED = "tree_bizunit_loaded";
    /**组织管理单元树是否已经加载标识*/
    public static final String TREE_ADMINORG_LOADED = "tree_adminorg_loaded";
    /**应用树是否已经加载*/
    public static final String TREE_APP_LOADED = "tree_app_loaded";

    /**
     * Runs ResManager.loadKDString on every call, with key AdminGroupConst_0 and owner
     * SYSTEM_TYPE, so the lookup happens at call time and not at class load; the Chinese argument
     * is the default text.
     */
    public static String getMSG_CANCEL_EDITNEWADMIN() {
        return ResManager.loadKDString("新增管理员未保存，是否放弃保存？", "AdminGroupConst_0", SYSTEM_TYPE);
    }

    /**
     * Same lookup, with key AdminGroupConst_1; the two keys must stay distinct, or both prompts
     * would resolve to one resource entry.
     */
    public static String getMSG_CURADMIN_SAVEORNOT() {
        return ResManager.loadKDString("当前管理员未保存，是否放弃保存？", "AdminGroupConst_1", SYSTEM_TYPE);
    }

}
