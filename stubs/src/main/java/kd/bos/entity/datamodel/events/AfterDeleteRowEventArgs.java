// Stand-in for the host platform's AfterDeleteRowEventArgs: TODO
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
