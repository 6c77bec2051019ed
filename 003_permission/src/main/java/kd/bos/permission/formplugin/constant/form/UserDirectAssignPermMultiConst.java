/*
 * Entry operation and property keys for the multi-dimension user direct assignment page, added to
 * AssignPermConst; each value equals the same-named key in UserAssignDisPermMultiConst, so both
 * pages name their entries alike.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * @description 用户多维度直接授权页面
 */
public interface UserDirectAssignPermMultiConst extends AssignPermConst {



    /*Entry操作字段定义*/
    // 操作列表字段识别
    String OP_DELETE_DIMENTRY = "deleteentry_dim";
    String OP_NEWENTRY_BDDATARULE = "newentry_bddatarule";
    String OP_DELETE_DATARULEENTRY = "deleteentry_datarule";
    String OP_DELETE_BDDATARULEENTRY =  "deleteentry_bddatarule";

    // Entry参数key常量
    String ENTRYPROP_PERMITEM = "permitem";

    String ENTRYPROP_DATARULE = "datarule";


    String ENTRYPROP_BDDATARULE = "bddatarule";

    String ENTRYPROP_BDPROPKEY = "bdpropkey";

    String ENTRYPROP_BDPROPNAME = "bdpropname";

    String ENTRYPROP_BDENTITY = "bdentity";

}
