/*
 * Keys for the multi-select disable-permission page; it adds a user parameter, entry operations
 * and entry property keys to those inherited from AssignPermConst.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * 多选取消授权页面常量
 */
public interface UserAssignDisPermMultiConst extends AssignPermConst{

    /**
     * paramUserId is the same parameter key as in UserAssignRoleConst and
     * UserDirectAssignPermConst.
     */
    String PARAM_USER_ID = "paramUserId";

    String OP_DELETE_DIMENTRY = "deleteentry_dim";
    String OP_DELETE_FIELDPERMENTRY = "deleteentry_fieldperm";
    String OP_CHOOSEFIELD = "donothing_choosefield";
    String OP_NEWENTRY_BDDATARULE = "newentry_bddatarule";
    String OP_DELETE_DATARULEENTRY = "deleteentry_datarule";
    String OP_DELETE_BDDATARULEENTRY =  "deleteentry_bddatarule";

    String ENTRYPROP_PERMITEM = "permitem";
    String ENTRYPROP_DATARULE = "datarule";
    String ENTRYPROP_BDDATARULE = "bddatarule";
    String ENTRYPROP_BDPROPKEY = "bdpropkey";
    String ENTRYPROP_BDPROPNAME = "bdpropname";
    String ENTRYPROP_BDENTITY = "bdentity";
}
