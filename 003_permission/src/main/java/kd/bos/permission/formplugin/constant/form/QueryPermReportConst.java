/*
 * Keys and localized texts for the permission query report page: filter control keys, report
 * entity numbers, form model keys and selection keys. The two static methods fetch the query name
 * and the query-success text through ResManager.loadKDString, and the lookup runs on every call.
 * Being static interface methods, they are called as QueryPermReportConst.getOP_NAME_LOGIN() and
 * similar, and they are not inherited by implementing classes.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

public interface QueryPermReportConst {
    static String getOP_NAME_LOGIN() {
        return ResManager.loadKDString("查询","QueryPermReportConst_2","bos-permission-formplugin");
    }
    static String getOP_DESC_LOGINSUCCESS() {
        return ResManager.loadKDString("查询成功","QueryPermReportConst_3","bos-permission-formplugin");
    }

    //页面所有字段
    String SELECT_DIM_TYPE = "selectdimtype";
    String ORG_FILTER = "orgfilter";
    String DIM_FILTER = "dimfilter";
    String USER_FILTER = "userfilter";
    String CLOUD_FILTER = "cloudfilter";
    String APP_FILTER = "appfilter";
    String ENTITY_FILTER = "entityfilter";
    String PERM_FILTER = "permitemfilter";
    String SELECT_PERM_STATUS = "selectpermstatus";
    /**
     * ROLE_FILTER and SELECT_ROLE share the value "selectrole", and BIZROLE_FILTER and
     * SELECT_BIZROLE share "selectbizrole", so each pair names one control; changing one value of
     * a pair alone would make them name different controls.
     */
    String ROLE_FILTER = "selectrole";
    String BIZROLE_FILTER = "selectbizrole";

    //基础平台系统ID
    String BASE_APP_ID = "83bfebc8000037ac";
    //组织角色授权关系表
    String ROLE_PERM_REPORT_ENTITY = "role_perm_report";
    //用户直接授权关系表
    String USER_PERM_REPORT_ENTITY = "userspermreport";

    /**
     * form model组织
     */
    String ORGS = "orgs";

    /**
     * form model用户
     */
    String USERS = "users";

    /**
     * form model应用
     */
    String APPS = "apps";

    /**
     * form model实体
     */
    String OBJECT_TYPES = "objecttypes";

    /**
     * 选择角色
     */
    String SELECT_ROLE = "selectrole";

    /**
     * 选择业务角色
     */
    String SELECT_BIZROLE = "selectbizrole";

    /**
     * 选择云
     */
    String SELECT_CLOUD = "selectcloud";

    /**
     * 选择应用
     */
    String SELECT_APP = "selectapp";

    /**
     * 选择实体类型
     */
    String SELECT_ENTITY_TYPE = "selectentitytype";

    /**
     * 选择权限项
     */
    String SELECT_PERM = "selectperm";
}
