/*
 * Collects the string constants of the permission log: entity numbers, data source and field keys,
 * sort clauses, tree node ids, log entry keys and database table names. As interface fields they
 * are implicitly public, static and final, so callers read them as PermLogConst.NAME or get them
 * by implementing the interface. Nothing here computes anything, so a changed value changes every
 * place that reads it. Entity and table names must keep matching the metadata and the database
 * they name.
 */
package kd.bos.permission.cache.constant;

public interface PermLogConst {
    /**
     * The exact lower-case spelling is the value, so any comparison against it depends on it.
     */
    public static final String SUCCESS = "success";

    /**
     * Entity numbers for the log records, their archive, the log setting, the backup time setting
     * and the business type list.
     */
    public static final String ENTITY_PERM_LOG = "perm_log";
    public static final String ENTITY_PERM_LOG_ARCHIVE = "perm_log_archive";
    public static final String ENTITY_PERM_LOG_SETTING = "perm_log_setting";
    public static final String ENTITY_PERMLOG_BAKTIME_SET = "permlog_baktime_set";
    public static final String ENTITY_PERMLOG_BUSITYPE = "permlog_busitype";

    /**
     * Keys for three data sources, one each for clouds, entities and permission items.
     */
    public static final String CLOUD_APP_DS = "cloudAppDS";
    public static final String ENTITY_DS = "entityDS";
    public static final String PERM_ITEM_DS = "permItemDS";

    /**
     * Field keys are grouped by their prefix (app_, rolepd_, cloudl_, entd_, permitem_ and
     * permiteml_), and the value of each key is the key text itself.
     */
    public static final String FIELD_APP_ID = "app_id";
    public static final String FIELD_ROLEPD_ENTNUM = "rolepd_entnum";
    public static final String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";

    public static final String FIELD_CLOUDL_ID = "cloudl_id";
    public static final String FIELD_CLOUDL_NAME = "cloudl_name";
    public static final String FIELD_APP_NUM = "app_num";
    public static final String FIELD_APP_INDUSTRY = "app_industry" ;
    public static final String FIELD_ENTD_NUM = "entd_num";
    public static final String FIELD_ENTD_ID = "entd_id";

    public static final String FIELD_PERMITEML_ID = "permiteml_id";
    public static final String FIELD_PERMITEM_NUM = "permitem_num";
    public static final String FIELD_PERMITEML_NAME = "permiteml_name";

    /**
     * Sort clauses made from field keys above plus " asc". Entities sort by number, while clouds,
     * apps and permission items sort by id.
     */
    public static final String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";
    public static final String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";
    public static final String ORDER_BY_APP_ID_ASC = "app_id asc";
    public static final String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";

    /**
     * The root id and all four node suffixes use '#' as separator, so node ids of every kind share
     * one shape.
     */
    public static final String ID_ROOTNODE = "root#FIRST";
    public static final String NODESUFFIX_CLOUD = "#cloud";
    public static final String NODESUFFIX_APP = "#app";
    public static final String NODESUFFIX_ENTITY = "#entity";
    public static final String NODESUFFIX_PERMITEM = "#permItem";

    /**
     * Keys of a single log entry's values. The mix of camelCase (operTime, langStr) and snake_case
     * (op_desc, diff_content) is the stored key text, so it must not be normalised.
     */
    public static final String EVENT_ID = "eventId";
    public static final String NUMBER = "number";
    public static final String TYPE = "type";
    public static final String TYPE_NUM = "typeNum";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_NUMBER = "itemNumber";
    public static final String ITEM_NAME = "itemName";
    public static final String OPERATION_TIME = "operTime"; // 操作时间
    public static final String OPERATION_DESC = "op_desc";
    public static final String FDIFF_CONTENT = "diff_content";
    public static final String LANG_STR = "langStr";

    /**
     * Main log table and its archive copy. Every table name below also starts with t_perm_log.
     */
    public static final String T_PERM_LOG = "t_perm_log";
    public static final String T_PERM_LOG_ARCHIVE = "t_perm_log_archive";

    /**
     * Table for the users of a log entry. The tables after it are diff tables, named
     * t_perm_log_diff_ plus a short code for each kind of change.
     */
    public static final String T_PERM_LOG_USER = "t_perm_log_user";
    public static final String T_PERM_LOG_DIFF_FUNCPERM = "t_perm_log_diff_funcperm";
    public static final String T_PERM_LOG_DIFF_FIELDPERM = "t_perm_log_diff_fieldperm";
    public static final String T_PERM_LOG_DIFF_NEWDR = "t_perm_log_diff_newdr";
    public static final String T_PERM_LOG_DIFF_NEWDRPROP = "t_perm_log_diff_newdrprop";
    public static final String T_PERM_LOG_DIFF_DIMUSER = "t_perm_log_diff_dimuser";
    public static final String T_PERM_LOG_DIFF_COMMROLE = "t_perm_log_diff_commrole";
    public static final String T_PERM_LOG_DIFF_BUSIROLE = "t_perm_log_diff_busirole";
    public static final String T_PERM_LOG_DIFF_BCPERM = "t_perm_log_diff_bcperm";
    public static final String T_PERM_LOG_DIFF_DISPERM = "t_perm_log_diff_disperm";
    public static final String T_PERM_LOG_DIFF_DIMRANGE = "t_perm_log_diff_dimrange";

    public static final String T_PERM_LOG_DIFF_USER = "t_perm_log_diff_user";
    public static final String T_PERM_LOG_DIFF_UGBIZROLE = "t_perm_log_diff_ugbizrole";
    public static final String T_PERM_LOG_DIFF_DIMROLE = "t_perm_log_diff_dimrole";
    public static final String T_PERM_LOG_DIFF_DIMFUNC = "t_perm_log_diff_dimfunc";
    public static final String T_PERM_LOG_DIFF_DIMFIELD = "t_perm_log_diff_dimfield";
    public static final String T_PERM_LOG_DIFF_DIMNEWDR = "t_perm_log_diff_dimnewdr";
    public static final String T_PERM_LOG_DIFF_DIMNEWDRP = "t_perm_log_diff_dimnewdrp";
    public static final String T_PERM_LOG_DIFF_DIMDIS = "t_perm_log_diff_dimdis";

    /**
     * Like t_perm_log_user, this table name has no _diff_ part.
     */
    public static final String T_PERM_LOG_COPYTARUSER = "t_perm_log_copytaruser";

    /**
     * The two spaces before '=' do not affect the value.
     */
    public static final String T_PERM_LOG_DIFF_BUSIUNIT  = "t_perm_log_diff_busiunit";

    public static final String T_PERM_LOG_DIFF_ADMORG = "t_perm_log_diff_admorg";
    public static final String T_PERM_LOG_DIFF_ADMORGUSR = "t_perm_log_diff_admorgusr";

    //向导式 begin
    public static final String T_PERM_LOG_DIFF_APP = "t_perm_log_diff_app";     //应用权限
    public static final String T_PERM_LOG_DIFF_OPRINFO = "t_perm_log_diff_oprinfo"; //操作项信息
    public static final String T_PERM_LOG_DIFF_OPRDIRECT = "t_perm_log_diff_oprdirect"; //指定用户授权信息
    public static final String T_PERM_LOG_DIFF_OPREXUSR = "t_perm_log_diff_oprexusr"; //指定用户禁用信息
    public static final String T_PERM_LOG_DIFF_OPREXUSGR = "t_perm_log_diff_oprexusgr"; //指定用户组织禁用信息
    public static final String T_PERM_LOG_DIFF_OPREXROLE = "t_perm_log_diff_oprexrole"; //指定角色禁用信息
    public static final String T_PERM_LOG_DIFF_DRINFO = "t_perm_log_diff_drinfo"; //数据规则

    public static final String T_PERM_LOG_DIFF_USRGRPU = "t_perm_log_diff_usrgrpu"; //自定义用户组中的用户
    public static final String T_PERM_LOG_DIFF_UGROLEDIM = "t_perm_log_diff_ugroledim"; //自定义用户组中的角色与维度

    //向导式 end
    public static final String T_PERM_LOG_DIFF_FPSD = "t_perm_log_diff_fpsd";//功能权限分配-指定对象
    public static final String T_PERM_LOG_DIFF_FPS = "t_perm_log_diff_fps";//功能权限分配-功能对象	
    public static final String T_PERM_LOG_DIFF_DIMFPS = "t_perm_log_diff_dimfps";//功能权限分配-指定对象-维度	
    /**
     * The stored value ends in roleadmgr, which is shorter than the constant name, so look it up
     * by the constant rather than by the string.
     */
    public static final String T_PERM_LOG_DIFF_ROLEADMGRP = "t_perm_log_diff_roleadmgr";//角色的管控方案

}
