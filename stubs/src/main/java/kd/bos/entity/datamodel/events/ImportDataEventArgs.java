// Stand-in for the host platform's ImportDataEventArgs: data imported into a screen.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends java.util.EventObject {
    public ImportDataEventArgs(Object source) { super(source); }
}
