/*
 * Collects the string keys that the permission log form plugins share, so that each literal is
 * written once and referred to through a constant; the utility class uses some of them as data
 * model field names.
 */
package kd.bos.permission.log.formplugin.constant;

/**
 * @Description 权限日志插件常量接口
 */
public interface PermLogPluginConst {

	String FUNCTION = "function";

	String FIELDPERM = "fieldperm";

	String FPS = "fps";

	String FPS_SENSITIVE = "fps_sensitive";

	String DATARULES = "datarules";

	String DATARANGE = "datarange";

	String USESCOPE = "usescope";

	/**
	 * EVENT_ID, EVENT_TYPE, USER_NUM, USER_NAME and OPERATION_TIME are the keys
	 * PermLogCommUtil.getFieldAndKey hands to IDataModel.setValue as field names, so changing one
	 * changes which model field gets filled.
	 */
	String EVENT_ID = "eventid";

	String PERM_LOGID = "perm_logid";

	String EVENT_TYPE = "eventtype";

	String USER_NUM = "usernum";

	String USER_NAME = "username";

	String OPERATION_TIME = "operationtime";

	String BUSIUNIT = "busiunit";

	String ADMORG = "admorg";

	String APP = "app";

	String EXTRA_USERS = "extrausers";

	String USERS = "users";

	String ADMIN_GROUP = "admingroup";

	String ADMIN_NUMBER = "adminnumber";

	String ROLE = "role";

	String BCPERM = "bcperm";

	String DISPERM = "disperm";

	String DIMRANGE = "dimrange";

	String ROLE_ID = "roleid";

	String ROLENAME = "rolename";

	String TABAP = "tabap";

	String BIZ_USER = "bizuser";

	String DIM_USER = "dimuser";

	String DIM_UG = "dimug";

	String BUSIROLE_UG = "busiroleug";

	String DIFF_LIST = "difflist";

	String DIM_ROLE = "dimrole";

	String BIZ_ROLE = "bizrole";

	String DIM_DIS = "dimdis";

	String COM_ROLE = "comrole";

	String COPY_TAR = "copytar";

	String FROM_USER = "fromuser";

	String USRGRPUSER = "usrgrpuser";

	String USRGRPNUMBER = "usrgrpnumber";

	String USRGRPNAME = "usrgrpname";

	String BUSIROLENUM = "busirolenum";

	String BUSIROLENAME = "busirolename";

	String OPITEMNUM = "opitemnum";

	String OPITEMNAME = "opitemname";
}
