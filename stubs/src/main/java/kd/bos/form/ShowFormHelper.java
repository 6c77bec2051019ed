// Stand-in for the host platform's ShowFormHelper: TODO
package kd.bos.form;

public class ShowFormHelper {
}
