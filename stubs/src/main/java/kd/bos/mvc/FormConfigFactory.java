// Stand-in for the host platform's FormConfigFactory: TODO
package kd.bos.mvc;

public class FormConfigFactory {
}
