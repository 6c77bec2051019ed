/*
 * String keys for the admin-scheme entity, its fields, entry grids and edit-form controls, shared
 * by plugins in this package. Code that reads or writes scheme data or finds controls uses these
 * keys instead of literals, so a renamed field in the form metadata needs one change here.
 */
package kd.bos.permission.formplugin;

/**
 * Holds constants only and has no methods.
 */
public class AdminSchemeConst {

    /** 管理方案清单属性 */
    public static final String MAINENTITYTYPE = "perm_adminscheme";

    /** 基础资料编号 */
    public static final String NUMBER = "number";

    /** 基础资料名称 */
    public static final String NAME = "name";

    /** 是否预置 */
    public static final String PRESET = "ispreset";

    /** 是否允许业务操作 */
    public static final String ISALLOWBIZOPERATE = "isallowbizoperate";

    /** 说明 */
    public static final String DESCRIPTION = "description";

    /** 管理范围 */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Both grids list their column keys right after the entry key, so each group belongs to the
     * entry above it.
     */
    public static final String ADMINTYPE = "admintype";
    /**
     * The "_id" suffix is the form this package uses to read a reference field's stored id, as the
     * list plugin does with user_id.
     */
    public static final String ADMINTYPE_ID = "admintype_id";

    /** 功能权限 */
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String BIZAPP = "bizapp";
    public static final String ENTITY = "entity";
    public static final String ENTITY_ID = "entity_id";
    public static final String PERMITEM = "permitem";

    /** 管理方案编辑 */
    public static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";

    /** 管理方案编辑 - 工具栏 */
    public static final String TOOLBAR = "toolbarmain";

    /** 管理方案编辑 - 保存 */
    public static final String SAVE = "baritem_save";

    /** 管理方案编辑 - 授权范围 */
    public static final String MULADMINTYPEF7 = "muladmintypef7";

    /** 管理方案ID */
    public static final String ADMINSCHEMEID = "adminschemeid";

    /** 功能权限 - 工具栏*/
    public static final String ADVCONTOOLBAR = "advcontoolbar";

    /** 功能权限 - 新增 */
    public static final String ADVCONBARITEMADD = "advconbaritemadd";

    /** 功能权限 - 删除*/
    public static final String ADVCONBARITEMDEL = "advconbaritemdel";

    /** 功能权限 - 云之家功能权限树*/
    public static final String SYSFUNCPERMTREE = "sysfuncpermtree";

    /** 功能权限 - 金蝶云功能权限树 */
    public static final String FUNCPERMTREE = "funcpermtree";

    /** 加子节点*/
    public static final String ADDNODE = "addnode";

    /** 删除节点*/
    public static final String DELNODE = "delnode";

    /**
     * Unlike most fields here, this key and the two time fields below have no group comment and
     * sit apart from either entry grid.
     */
    public static final String ENTRY_PK = "entrypk";

    public static final String MODIFYTIME = "modifytime";

    public static final String  CREATETIME = "createtime";
}
