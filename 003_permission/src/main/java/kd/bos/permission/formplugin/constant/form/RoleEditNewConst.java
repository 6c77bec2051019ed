/*
 * Keys for the role edit form: related assignment forms, toolbar items, header and entry fields,
 * checkboxes, page cache keys, confirm callback ids, form show parameters, tabs and entry
 * operations. It also supplies three localized messages built by ResManager on each call. It
 * extends AssignPermConst, whose constants implementers also see, and a constant redeclared here
 * hides an inherited one of the same name.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 快速新增 ：编辑角色
 */
public interface RoleEditNewConst extends AssignPermConst {
    // base form
    String SYSTEM_TYPE = "bos-permission-formplugin";

    // form
    String FORM_NAME                    = "perm_role_edit";
    /**
     * perm_roleorguser and perm_roleuserorg are also the assign-mode values in
     * RoleAssignUserEditConst.
     */
    String FORM_ROLE_ORG2USER           = "perm_roleorguser";
    String FORM_ROLE_DIM2USER           = "perm_roleassignuser_multi";
    String FORM_ROLE_DIM2USRGRP         = "perm_roleassignusrgrp_mul";
    String FORM_ROLE_USER2ORG           = "perm_roleuserorg";

    // toolbar
    String BARITEM_NEW                  = "baritem_new";
    String BARITEM_COPY                 = "baritem_copy";
    /**
     * The sub-interface RoleEditConst redeclares this key, along with BARITEM_DISABLE,
     * BARITEM_ENABLE and FIELD_BIZAPP, with other values; code that reads them through
     * RoleEditConst gets those values instead.
     */
    String BARITEM_DEL                  = "bar_delete";
    String BARITEM_DISABLE              = "bar_disable";
    String BARITEM_ENABLE               = "bar_enable";
    String BARITEM_ORG2USER             = "baritem_org2user";
    String BARITEM_DIM2USER             = "baritem_dim2user";
    String BARITEM_USER2ORG             = "baritem_user2org";
    String BARITEM_CHOOSE_FIELD         = "baritem_choosefield";
    String BARITEM_NEWDATARULE          = "add_datarule";
    String BARITEM_SAVE                 = "bar_save";

    // page field
    String FIELD_NUMBER     = "number";
    String FIELD_NAME       = "name";
    String FIELD_BIZAPP     = "bizdomain";
    String FIELD_TYPE       = "roletype";
    String FIELD_GROUP      = "group";
    String FIELD_REMARK      = "remark";
    String FIELD_ROLEID      = "roleid";
    String FIELD_DIMTYPE    = "dimtypeid";
    String FIELD_DIMTYPE_ID = "dimtypeid_id";

    /* page field - entry , need use full qualified name */
    String ENTRY_ASSIGNUSER              = "entryentity_assignuser";
    String ENTRYENT_DATARULE             = "entryentity_datarule";
    String ENTRYENT_BDDATARULE           = "entryentity_bddatarule";
    String ENTRYENT_ADMINGRP             = "entry_assign_admingrp";
    /**
     * The property keys from permitem to bdentity, apart from basedatatype, admingrp and
     * rolemodifiable, recur with the same values in UserDirectAssignPermConst and in both
     * multi-dimension interfaces.
     */
    String ENTRYPROP_PERMITEM            = "permitem";
    String ENTRYPROP_DATARULE            = "datarule";
    String ENTRYPROP_BASEDATATYPE        = "basedatatype";
    String ENTRYPROP_BDPROPKEY           = "bdpropkey";
    String ENTRYPROP_BDPROPNAME          = "bdpropname";
    String ENTRYPROP_BDENTITY            = "bdentity";
    String ENTRYPROP_BDDATARULE          = "bddatarule";
    String ENTRYPROP_ADMINGRP            = "admingrp";
    String ENTRYPROP_ROLEMODIFIABLE      = "rolemodifiable";

    /* page field - checkbox */
    String CHKBX_INCLUDEALL = "chkincludeall";
    /**
     * shownum is also UserAssignRoleConst.SHOW_NUM and UserDirectAssignPermConst.CHKBOX_SHOWID.
     */
    String CHKBX_SHOWNUM    = "shownum";

    /* page field - hidden field */
    String PAGECACHE_ROLEID      = "roleId";
    String PGCACHE_DELFIELD      = "pageCache_temp_delField";


    // callback id
    String CALLBACKID_DEL         	= "CallBackId_del";
    /**
     * Same value as UserAssignRoleConst.CALLBACKID_UPDATE_CHECK.
     */
    String CALLBACKID_UPDATE_CHECK 	= "continue_close";
    String CALLBACKID_ISNEWROLE   	= "confirm_isNewRole";
    String CALLBACKID_DATARULE_BDPROPKEY   	= "CallBackId_bdPropKey";
    String CALLBACKID_NEWENTRY_ADMINGRP   	= "CallBackId_newEntry_AdminGrp";
    String CALLBACKID_DELENTRY_ADMINGRP   	= "CallBackId_delEntry_AdminGrp";
    String CALLBACKID_USESCOPE_PUBLIC2PRIVATE   	= "CallBackId_usescope_public2private";


    // FormShow parameter
    String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

    // tab key
    String TAB_DATARULE       = "tab_datarule";
    /**
     * Three tab page keys differ only slightly: tabpage_datarule, tabpage_datarules, and
     * tabpage_bddatarule (TABPAGE_BDDATARULE, declared further down).
     */
    String TABPAGE_DATARULE   = "tabpage_datarule";
    String TABPAGE_DATARULES  = "tabpage_datarules";
    String TABPAGE_ASSIGNUSER = "tabpage_assignuser";
    String TABPAGE_ASSIGNADMGRP = "tabpage_assignadmingrp";

    // operation key
    String OP_NEWENTRY_DATARULE    = "newentry_datarule";
    /**
     * Entry operations take the form newentry_ or deleteentry_ plus the entry suffix, while the
     * admin group buttons use addadmingrp and deleteadmingrp without an underscore.
     */
    String OP_NEWENTRY_BDDATARULE  = "newentry_bddatarule";
    String OP_NEWENTRY_ADMINGRP    = "newentry_admingrp";
    String OP_DELENTRY_ADMINGRP    = "deleteentry_admingrp";
    String OP_DELENTRY_DATARULE    = "deleteentry_datarule";
    String OP_DELENTRY_BDDATARULE  = "deleteentry_bddatarule";
    String OP_ASSIGNUSER           = "assignuser";
    String OP_DISABLE              = "disable";
    String OP_ENABLE               = "enable";
    String BTN_ADDADMINGRP         = "addadmingrp";
    String BTN_DELADMINGRP         = "deleteadmingrp";

    // DonotHing plugin operation key
    @Deprecated
    String OP_DONOTHING_SAVE       = "donothing_forsave";

    // authorize constant
    String CURRENT_ROLE_ID         = "current_role_id";
    String COPY_ROLE_ID            = "copy_role_id";
    String TABPAGE_BDDATARULE = "tabpage_bddatarule";

    String DATARULE_CHANGE = "datarule_change";
    String ADMINGRP_CHANGE = "adminGrp_change";

    /**
     * These return the same Chinese texts as the RoleEditConst methods, but under the resource
     * keys RoleEditNewConst_0 to _2. Each call goes through ResManager.loadKDString with the
     * literal bos-permission-formplugin as its third argument.
     */
    static String getINFO_CANT_DEL() {
        return ResManager.loadKDString("当前角色尚未保存，无法删除","RoleEditNewConst_0","bos-permission-formplugin");
    }
    static String getINFO_DEL_DISABLE() {
        return ResManager.loadKDString("当前角色已禁用，无法删除","RoleEditNewConst_1","bos-permission-formplugin");
    }
    static String getINFO_SAVEFIRST() {
        return ResManager.loadKDString("请先保存","RoleEditNewConst_2","bos-permission-formplugin");
    }

}
