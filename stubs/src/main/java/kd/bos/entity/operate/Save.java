// Stand-in for the host platform's Save operation: the form operation that saves.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
