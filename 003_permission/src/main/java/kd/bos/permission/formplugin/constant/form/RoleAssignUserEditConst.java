/*
 * Keys for the role-to-user assignment edit form: toolbar and button keys, org and user F7 fields,
 * the org and user lists with their field and visibility keys, entity numbers, delete operations,
 * page cache keys and container keys. The two assign-mode values are the same strings as
 * RoleEditNewConst.FORM_ROLE_ORG2USER and FORM_ROLE_USER2ORG, perm_roleorguser and
 * perm_roleuserorg.
 */
package kd.bos.permission.formplugin.constant.form;

public interface RoleAssignUserEditConst {

    //tool bar
    String TOOLBAR_ORG = "toolbar_org";
    String TOOLBAR_USER = "toolbar_user";
    String TOOLBAR_MAIN = "toolbarap";

    String BAR_SAVE = "bar_save";

    String BAR_ADDORG = "org_new";
    String BAR_CLEARORG = "org_del";

    String BAR_ADDUSR = "user_new";
    String BAR_DELUSR = "user_del";

    String BAR_PREVIOUS = "bar_previous";
    String BAR_NEXT = "bar_next";


    //base data filed
    String BD_ORGF7 = "orgf7";
    String BD_USERF7 = "userf7";


    //list
    String LIST_ORG = "orglist";
    String LIST_USER = "userlist";


    //list's fields
    //(dim Id orgId orgNum orgName)

    //hidden fields
    String PROP_DIMOBJ_ID = "org_id_temp";

    // Extension Dimension  field
    String PROP_ORG_NUMBER = "org_number";
    /**
     * Unlike PROP_ORG_NAME2, this key has the form field.property and names the name property
     * under org_number; PROP_USER_NAME follows the same form under user.
     */
    String PROP_ORG_NAME = "org_number.name";
    String PROP_ORG_NAME2 = "org_name";
    String PROP_ORG_INCLUDESUBORG = "org_includesuborg";

    //other dimension
    String PROP_DIM_ENTITYNUM = "dimentitynum";
    String PROP_DIMOBJ_NUM = "dim_num";
    String PROP_DIMOBJ_NAME = "dim_name";

    //features fields for list mode
    String PROP_DIM_ENTITYNUM_VIS = "dimentitynum_visible";
    String PROP_DIMOBJ_NUM_VIS = "dim_num_visible";
    String PROP_DIMOBJ_NAME_VIS = "dim_name_visible";


    //basic fields
    String PROP_ROLE = "role_number";
    String PROP_USER = "user";
    String PROP_USER_NAME = "user.name";
    String PROP_USER_ID = "user_id_temp";
    String PROP_STARTTIME = "starttime";
    String PROP_ENDTIME = "endtime";

    //features fields for list mode
    String PROP_ORG_ID_VISIABLE = "org_id_temp_visiable";
    String PROP_ORG_NUMBER_VISIABLE = "org_number_visiable";
    String PROP_ORG_NAME_VISIABLE = "org_name_visiable";
    String PROP_ORG_INCLUDESUBORG_VISIABLE = "includesuborg_visiable";
    String PROP_USER_ID_VISIABLE = "user_id_temp_visiable";
    String PROP_USER_VISIABLE = "user_visiable";


    String PROP_NUMBER_VISIBLE = "number_visible";
    String PROP_STARTTIME_VISIABLE = "starttime_visiable";
    String PROP_ENDTIME_VISIABLE = "endtime_visiable";

    //org dimension org/user or user/org

    String ASSIGNMODE_ORGUSER = "perm_roleorguser";
    String ASSIGNMODE_USERORG = "perm_roleuserorg";


    //entities
    String ENTITY_ORG = "bos_org";
    String ENTITY_USER = "bos_user";

    // org delete opreation key
    String OP_DELORG = "org_deleteentry";
    /**
     * The delete operation keys here put the list first, as in org_deleteentry, whereas
     * UserAssignRoleConst uses deleteentry_org for its org delete.
     */
    String OP_DELUSER = "user_deleteentry";


    //page cache key
    String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL = "pgCache_orgRowCount_beforeDel";
    String PGCACHE_USR_ROWCOUNT_BEFORE_DEL = "pgCache_userRowCount_beforeDel";
    /**
     * Written with a capital C, matching UserDirectAssignPermConst but not UserAssignRoleConst,
     * whose key ends in lower-case datachanged; the two strings are not equal.
     */
    String PGCACHE_CUSTOM_DATACHANGED = "pgCache_custom_dataChanged";


    //container.
    String ADVPNL_ORG_LEFT = "orguser_org";
    /**
     * Differs from UserAssignRoleConst.FLEXPNL_MIDDLE, which is flexpanelap without the trailing
     * 4.
     */
    String FLEXPNL_MIDDLE = "flexpanelap4";
    String ADVPNL_USER_RIGHT ="orguser_user_visiable";
    String IMG_MIDDLE = "imageap";


}
