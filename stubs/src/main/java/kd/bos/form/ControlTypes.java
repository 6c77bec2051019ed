// Stand-in for the host platform's ControlTypes: TODO
package kd.bos.form;

public class ControlTypes {
}
