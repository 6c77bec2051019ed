// Stand-in for the host platform's AbstractFormPlugin: TODO
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
