// Stand-in for the host platform's PackageDataEvent: TODO
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
