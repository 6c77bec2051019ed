// Stand-in for the host platform's FormShowParameter: TODO
package kd.bos.form;

public class FormShowParameter {
}
