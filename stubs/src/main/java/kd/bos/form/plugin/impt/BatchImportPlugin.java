// Stand-in for the host platform's BatchImportPlugin: TODO
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}
