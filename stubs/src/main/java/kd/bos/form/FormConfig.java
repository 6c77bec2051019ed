// Stand-in for the host platform's FormConfig: TODO
package kd.bos.form;

public class FormConfig {
}
