/*
 * Central constants for the permission helpers: integer limits for counts and SQL batches, key
 * delimiters, data-source and field aliases, fixed ids of preset user groups, strategies and
 * menus, and property, form, callback and page-cache keys. The integers are boxed Integer and the
 * ids boxed Long, so comparing them with == against other boxed values compares references; use
 * equals or unbox them. SUPERADMIN_STRATEGY_ID and THREE_STRATEGY_ID hold the same values as
 * PermIdConst.ADMIN_STRTGYID_ONEADMIN and ADMIN_STRTGYID_THREEADMIN, so a change must be made in
 * both places.
 */
package kd.bos.permission.cache.constant;

public interface PermHelperConst {

    /**
     * 数量整型常量
     */
    Integer CONST_100 = 100;
    /**
     * Has the same value as SQL_IN_QUERY_NUM, but the two are separate constants, and changing one
     * leaves the other as it is.
     */
    Integer CONST_200 = 200;

    /**
     * sql批量插入最大数量
     */
    Integer SQL_INSERT_BATCH_NUM = 1000;

    /**
     * Larger batch size next to SQL_INSERT_BATCH_NUM; a caller that picks it sends five times as
     * many rows per batch.
     */
    Integer SQL_INSERT_BATCH_NUM_5000 = 5000;

    /**
     * sql in查询语句最大数量
     */
    Integer SQL_IN_QUERY_NUM = 200;


    /**
     * @Desc 字符串拼接符、key拼接分隔符
     */
    String delimiter = "@@";
    /**
     * Single-character delimiter; String.split takes a regular expression, so splitting a key on
     * the pipe needs it escaped.
     */
    String delimiter2 = "|";
    /**
     * Same value as NormalConst.UNDERLINE; the two are declared independently.
     */
    String DELIMITER_UNDERLINE = "_";


    /**
     * 数据源标识
     */
    String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
    /**
     * The FIELD_ constants below use short prefixes that echo these source names, for example
     * burf_ beside BIZ_UNIT_REL_FORM_DS and entd_ beside ENTITY_DESIGN_DS.
     */
    String BIZ_OBJ_APP_DS = "bizObjAppDS";
    String ALLUSERAPP_ENT_DS = "allUserAppEntDS";
    String ENTITY_DESIGN_DS = "entityDesignDS";
    String FUNC_PERM_DS = "funcPermDS";
    String ENT_DS = "entDS";

    String CLOUD_APP_DS = "cloudAppDS";
    String CLOUD_DS = "cloudDS";
    String APP_DS = "appDS";

    String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
    String FIELD_ENT_NUM = "ent_num";

    String FIELD_ENTAPP_APPID = "entapp_appid";
    String FIELD_ENT_ID = "ent_id";

    String FIELD_FUNCPERM_ENTID = "funcperm_entid";


    String FIELD_BURF_FORMID = "burf_formid";
    String FIELD_BURF_APPID = "burf_appid";

    String FIELD_ENTD_ID = "entd_id";
    String FIELD_ENTD_NUM = "entd_num";
    String FIELD_ENTD_MODELTYPE = "entd_modeltype";

    /**
     * Same value as NormalConst.F_NAME, and unlike its neighbours it carries no source prefix.
     */
    String FIELD_FNAME = "fname";

    String FIELD_APP_ID = "app_id";
    /**
     * Unlike the other app fields, this value has no app_ prefix.
     */
    String FIELD_APP_FBIZCLOUDID = "fbizcloudid";


    String FIELD_CLOUD_NAME = "cloud_name";
    String FIELD_CLOUD_NUM = "cloud_num";
    String FIELD_CLOUD_SEQ = "cloud_seq";
    String FIELD_CLOUD_ID = "cloud_id";

    String FIELD_APP_NUM = "app_num";

    String FIELD_PERMITEML_NAME = "permiteml_name";

    String FIELD_PERMITEM_NUM = "permitem_num";

    String FIELD_FUNCPERM_ID = "funcperm_id";
    String FIELD_FUNCPERM_ENTNUM = "funcperm_entnum";

    String FIELD_PERMITEML_ID = "permiteml_id";
    String FIELD_PERMITEM_SEQ = "permitem_seq";


    /**
     * 普通用户分组类型ID
     */
    Long NORMAL_USERGROUPTYPE_ID = 1153540503615065088L;

    /**
     * 未分类人员分组
     */
    Long NOTCLASSIFY_STDID = 1404221671421785088L;

    /**
     * String form of NOTCLASSIFY_STDID for comparisons with string ids; the two must be changed
     * together.
     */
    String NOTCLASSIFY_STDID_STR = "1404221671421785088";

    /**
     * 特权人员 - 超级管理员 - 单权限项
     */
    Long SUPERADMIN_STRATEGY_ID = 586817719983145984L;

    /**
     * 三员管理 - 三权 - 单权限项
     */
    Long THREE_STRATEGY_ID = 586840171824022528L;

    /**
     * 三员管理 - 三权 - 管理员
     */
    Long THREE_STRATEGY_1_ADMIN_ENTRYID = 586840171824022529L;

    /**
     * 三员管理 - 三权 - 审计员
     */
    Long THREE_STRATEGY_2_AUDITOR_ENTRYID = 586840171824022530L;

    /**
     * 三员管理 - 三权 - 安全员
     */
    Long THREE_STRATEGY_3_SECURITY_ENTRYID = 586840171824022531L;

    /**
     * 多角色类型管理界面功能
     */
    String THREE_MEMBER_MANAGE_LIST_MENUID = "1376969428704443392";

    /**
     * 多角色类型管理单据界面功能
     */
    String THREE_MEMBER_MANAGE_FORM_MENUID = "1376833233034946560";

    /**
     * 多角色类型列表界面打开单据标识
     */
    String PERM_USERROLE_MULTYPE = "perm_userrole_multype";

    /**
     * 是否含下级
     */
    String PROP_INCLUDESUBORG = "includesuborg";

    /**
     * 生效时间
     */
    String PROP_STARTTIME = "starttime";

    /**
     * 失效时间
     */
    String PROP_ENDTIME = "endtime";

    /**
     * 角色来源
     */
    String PROP_SOURCE = "source";

    /**
     * 业务角色标识
     */
    String PROP_BIZROLEID = "bizroleid";

    /**
     * 角色标识
     */
    String PROP_ROLE = "role";

    /**
     * 用户标识
     */
    String PROP_USER = "user";

    /**
     * 对象分类标识
     */
    String PROP_ITEMCLASS = "itemclass";

    /**
     * 对象分类列标识
     */
    String PROP_ITEMCLASSTYPEFIELD = "itemclasstypefield";

    /**
     * 控制类型-组织
     */
    String CTRLTYPE_ORG = "bos_org";

    /**
     * 控制类型-空
     */
    String CTRLTYPE_NULL = "bos_objecttype";

    /**
     * 增加授权弹窗标识
     */
    String FORM_PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";

    /**
     * 关闭弹窗后回调标识-增加授权域
     */
    String CLOSECALLBACK_ADDAUTHSCOPE = "closeCallBack_addAuthScope";

    /**
     * 角色权限总览单据标识
     */
    String FORM_PERM_ROLERIGHTOVERVIEW = "perm_rolerightoverview";

    /**
     * 角色批量设置对象操作权限（系统角色）
     */
    String FORM_PERM_ROLEBATCHASSIGNOBJ = "perm_rolebatchassignobj";

    /**
     * 云应用注册信息中，选择实体单据标识
     */
    String FORM_PERM_CLOUDAPPENTFORM = "perm_cloudappentform";

    /**
     * 单据弹框时传参-已存在维度或业务对象号码（单据界面类型：权限控制标识）。单个逗号分隔，整串分号分隔。
     */
    String SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES = "showFormCustomParam_existCtrlTypes";

    /**
     * 单据弹框时传参-可选维度或业务对象号码（单据界面类型：权限控制标识）单个逗号分隔，整串分号分隔。
     * (无不控制按钮的传此参数，value空字符串)
     */
    String SHOWFORMCUSTOMPARAM_CTRLTYPERANGE = "showFormCustomParam_ctrlTypeRange";

    /**
     * 维度标签删除回调
     */
    String DELDIMTAB_CALLBACK = "deldimtab_callback";

    /**
     * 保存回调
     */
    String SAVE_CALLBACK = "save_callback";

    /**
     * 页面缓存-多维度标签页组权限范围-key
     */
    String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

    /**
     * 页面缓存-多维度标签页组权限范围-当前页签
     */
    String PGCACHE_CURRENTTABKEY = "pgcache_currenttabkey";

    /**
     * 我有以下权限-自定义对比类型key前缀
     */
    String MYHASRIGHT_DR_CUSCOMPARETYPE_PREFIX = "perm_myhasright_";
}
