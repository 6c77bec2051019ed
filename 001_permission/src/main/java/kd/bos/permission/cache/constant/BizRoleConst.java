/*
 * Collects the string keys for the business role entity and its entries (roles, organizations,
 * dimensions, common roles, business permissions and forbidden permissions), and for the user
 * business role entity. Extending NormalConst makes the shared keys such as ID, NUMBER and NAME
 * reachable through this interface. STATUS and ENABLE are redeclared here with the same values, so
 * either reference gives the same string.
 */
package kd.bos.permission.cache.constant;

/**
 * 业务角色实体常量
 */
public interface BizRoleConst extends NormalConst {

	/** 业务角色实体标识 */
	String ENTITY = "perm_bizrole";

	/**
	 * A second entity key kept next to ENTITY; the two strings differ, so a caller has to pick the
	 * one that matches the entity it loads.
	 */
	String ENTITY_BUSI = "perm_busirole";

	/**
	 * Property key of the user type field; unlike the org_ and dim_ keys below, it carries no
	 * entry prefix.
	 */
	String USERTYPE ="usertype";

	/** 角色实体-分录标识 */
	String ROLE_ENTRY = "role_entry";

	/** 角色实体-角色 */
	String ROLENUMBER = "role";

	/** 角色实体-启用 : 对应子分录的列表上的需要展示在前台的字段。*/
	String ISENABLE = "isenable";

	/** 角色实体-组织实体-分录标识 */
	String ORG_ENTRY = "org_entry";

	/** 角色实体-组织 */
	String ORGNUMBER = "org";

	/** 角色实体-组织-组织id */
	String ORG_ID = "org_id";

	/** 角色实体-组织-组织名称 */
	String ORG_NAME = "org_name";

	/** 角色实体-组织-含下级 */
	String INCLUDESUBORG = "isincludesuborg";

	/** 角色实体-维度类型(及下级维度)*/
	String DIMTYPE = "dimtype";

	/** 角色实体-维度id */
	String DIM_NUM = "dim_num";

	/** 角色实体-维度名称 */
	String DIM_NAME = "dim_name";

	/** 角色实体-启用 */
	String ENABLE = "enable";

	/** 角色实体-状态 */
	String STATUS = "status";

	/** 分录-公共角色*/
	String BIZROLECOMMONROLE = "bizrolecomrole";

	/** 分录-业务组织*/
	String BIZROLEORG = "bizroleorg";

	/** 分录-业务权限*/
	String BIZROLEPERM = "bizroleperm";

	/** 分录-业务权限项*/
	String PERMITEM = "permitem";

	/** 分录-业务权限项(ID)*/
	String PERMITEM_ID = "permitem_id";

	/** 分录-业务权限项(所属实体)*/
	String ENTITYTYPE = "entitytype";

	/** 分录-业务权限项(所属实体ID)*/
	String ENTITYTYPE_ID = "entitytype_id";

	/** 分录-业务权限项(所属应用)*/
	String BIZAPP = "bizapp";

	/** 分录-业务权限项(所属应用ID)*/
	String BIZAPP_ID = "bizapp_id";

	/** 分录-业务异常权限*/
	String BIZROLEDISPERM = "bizroledisperm";

	/** 分录-业务权限项异常*/
	String PERMITEMFORBID = "permitemforbid";

	/** 分录-业务权限项(所属实体)*/
	String ENTITYTYPEFORBID = "entitytypeforbid";

	/** 分录-业务权限项(所属应用)*/
	String BIZAPPFORBID = "bizappforbid";

	/** 实体-用户业务角色*/
	String USERBIZROLE = "perm_userbizrole";

	/** 业务角色-用户*/
	String USER = "user";

	/** 业务角色-角色*/
    String BIZROLE = "bizrole";

	/** 角色实体属性-角色标识 */
	String ENTRYPROP_ROLE = "role_visible";

	/** 角色实体属性-维度类型标识 */
	String ENTRYPROP_DIMENT = "dimentitynum";

	/** 角色实体属性-维度id名称 */
	String ENTRYPROP_DIMNUM = "dim_num";
}
