/*
 * Names the perm_userdataperm entity and its property keys for user, org, dataperm, dimtype and
 * includesuborg. Constant names and keys differ for PROP_INCLUDESUB.
 */
package kd.bos.permission.cache.constant;

public interface UserDataPermConst {
	public static final String MAIN_ENTITY_TYPE = "perm_userdataperm";
	
	public static final String PROP_USER = "user";
	
	public static final String PROP_ORG = "org";
	
	public static final String PROP_DATAPERM = "dataperm";
	
	public static final String PROP_DIMTYPE = "dimtype";
	
	public static final String PROP_INCLUDESUB = "includesuborg";
}
