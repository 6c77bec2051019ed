// Stand-in for the host platform's ImportBillData: TODO
package kd.bos.form.plugin.impt;

public class ImportBillData {
}
