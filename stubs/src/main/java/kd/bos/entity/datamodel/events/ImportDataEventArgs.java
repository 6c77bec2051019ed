// Stand-in for the host platform's ImportDataEventArgs: TODO
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
