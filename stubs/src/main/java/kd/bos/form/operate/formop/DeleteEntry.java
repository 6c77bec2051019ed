// Stand-in for the host platform's DeleteEntry: TODO
package kd.bos.form.operate.formop;

public class DeleteEntry {
}
