/*
 * Empty form plugin that adds nothing, so the form gets only AbstractFormPlugin's default
 * behaviour.
 */
package kd.bos.permission.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AdministratorEditNewPlugin extends AbstractFormPlugin {
}
