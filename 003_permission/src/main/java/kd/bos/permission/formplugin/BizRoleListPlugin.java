/*
 * Deprecated subclass that only adds a form-id constant to BusiRoleListPlugin.
 */
package kd.bos.permission.formplugin;

@Deprecated
public class BizRoleListPlugin extends BusiRoleListPlugin {
    public static final String FORM_BIZROLE = "perm_bizrole";



}
