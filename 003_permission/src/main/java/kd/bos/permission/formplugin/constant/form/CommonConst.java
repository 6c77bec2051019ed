/*
 * Holds string keys shared by the permission form plugins: a resource group name, fixed node and
 * cloud ids, tree node prefixes, tree search-mode keys, and field and tab keys.
 */
package kd.bos.permission.formplugin.constant.form;

public interface CommonConst {

    String SYSTEM_TYPE = "bos-permission-formplugin";

    String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    String SYS_CLOUD_ID = "83bfebc800000bac";

    /**
     * Every prefix ends in '#', so a prefix joined to an id, e.g. "entity#" + "bos_user", yields
     * "entity#bos_user".
     */
    String PREFIX_ROOT = "root#";
    String PREFIX_CLOUD = "cloud#";
    String PREFIX_APP = "app#";
    String PREFIX_ENTITY = "entity#";
    String PREFIX_PERMITEM = "permitem#";

    String ID = "id";


    String OP_DELETEENTRY = "deleteentry";


    String TREE_ALLFUNCPERM_SEARCH_MODE = "allFuncPermTreeSearchMode";
    String TREE_USERFUNCPERM_SEARCH_MODE = "userFuncPermTreeSearchMode";
    String TREE_FIELDPERM_SEARCH_MODE = "fieldPermTreeSearchMode";
    String TREE_DATAPERM_SEARCH_MODE = "dataPermTreeSearchMode";
    String TREE_DATARULE_SEARCH_MODE = "dataRuleTreeSearchMode";
    String TREE_DISFUNCPERM_SEARCH_MODE = "disFuncPermTreeSearchMode";

    String FIELD_USER = "user";

    //tab标识
    String TAB_DATARULE = "tab_datarule";
    String TAB_FIELDPERM = "tab_fieldperm";
}
