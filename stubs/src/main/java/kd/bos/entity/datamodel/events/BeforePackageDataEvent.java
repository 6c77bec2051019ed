// Stand-in for the host platform's BeforePackageDataEvent: TODO
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent {
}
