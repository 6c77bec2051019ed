// Stand-in for the host platform's ImportLogger: TODO
package kd.bos.entity.plugin;

public class ImportLogger {
}
