// Stand-in for the host platform's DeleteEntry operation: deletes the selected entry rows (a FormOperate of that kind).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
