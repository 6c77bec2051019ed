// Stand-in for the host platform's IFormController: TODO
package kd.bos.mvc.form;

public interface IFormController {
}
